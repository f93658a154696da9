// Starts the app: MainActivity launched under Robolectric (the app's host here) against the stand-ins.
package standin;

import static com.melsatra.mynetvuepad.MainScreen.waitFor;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.provider.Settings;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.google.android.gcm.GCMRegistrar;
import com.melsatra.mynetvuepad.LoginNewActivity;
import com.melsatra.mynetvuepad.MainActivity;
import com.melsatra.mynetvuepad.R;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.FileOutputStream;

/**
 * Run with `mvn test -Dtest=AppLauncher`: signs in through the login screen with the first
 * account of the stand-in data and writes the main screen to target/main-screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppLauncher {

	@Test
	public void start() throws Exception {
		StandIns.startAll();
		JSONObject user = StandIns.load().getJSONArray("users").getJSONObject(0);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// The tablet's own id, which Android gives every device: the app signs in with it (login2) and registers it for push.
		Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "5e1f0c2a9b7d4e36");
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, launch).setup();
		Intent login = shadowOf(main.get()).getNextStartedActivityForResult().intent;
		main.pause().stop();
		LoginNewActivity screen = Robolectric.buildActivity(LoginNewActivity.class, login).setup().get();
		((EditText) screen.findViewById(R.id.login_username_et)).setText(user.getString("name"));
		((EditText) screen.findViewById(R.id.login_password_et)).setText(user.getString("password"));
		screen.findViewById(R.id.login_login_bt).performClick();
		waitFor("the login screen to finish", screen::isFinishing);
		shadowOf(main.get()).receiveResult(login, shadowOf(screen).getResultCode(), null);
		main.restart().resume();
		ListView cameras = (ListView) main.get().findViewById(R.id.main_mycam_listview);
		waitFor("the camera list and push registration", () -> cameras.getAdapter() != null && cameras.getChildCount() > 0 && GCMRegistrar.isRegisteredOnServer(main.get()));

		View root = main.get().getWindow().getDecorView();
		Bitmap shot = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(shot));
		try (FileOutputStream out = new FileOutputStream("target/main-screen.png")) {
			shot.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Signed in as " + user.getString("name") + " with " + cameras.getAdapter().getCount()
				+ " cameras, registered for push; the main screen is in target/main-screen.png");
	}
}
