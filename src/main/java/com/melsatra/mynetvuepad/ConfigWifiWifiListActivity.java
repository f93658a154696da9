/*
 * Lists the Wi-Fi networks the current camera reports and sends the chosen network's name and
 * password back to it. On create, a WifiTask with a null ssid opens the stream and fetches the
 * list. Tapping a row asks for a password, and a second WifiTask uses the same stream to send the
 * configuration. Every outcome except a shown list ends the activity through finishWithResult.
 */
package com.melsatra.mynetvuepad;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;

import com.belvenix.business.NVUserCredentials;
import com.belvenix.business.WifiInfo;
import com.belvenix.net.Const;
import com.belvenix.net.common.NetViewException;
import com.belvenix.net.common.NetViewStream;
import com.melsatra.misc.NVBusinessUtilA;
import com.melsatra.misc.ProfileManager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Lists the Wi-Fi networks the current camera sees and configures the one picked. Returns to
 * request 19 with type 1, status and errorMsg.
 */
public class ConfigWifiWifiListActivity extends Activity {
	/**
	 * Opened only by the list fetch and reused by the configure task, so configuring needs a list
	 * fetch to have succeeded first. onDestroy closes it.
	 */
	private NetViewStream stream;
	/**
	 * Filled on the background thread; onPostExecute builds the rows from it in the same order, so
	 * a row's position indexes this list.
	 */
	private List<WifiInfo> wifiList;
	private ListView listView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.wifilist_layout);
		listView = (ListView) findViewById(R.id.wifilist_lv);
		listView.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Rows exist only after a successful fetch, so stream is already open when the
				// password dialog's task runs.
				final String ssid = wifiList.get(position).getSsid();
				final EditText passwordEt = new EditText(ConfigWifiWifiListActivity.this);
				passwordEt.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
				passwordEt.setHint(R.string.input_wifi_password_str);
				new AlertDialog.Builder(ConfigWifiWifiListActivity.this).setTitle(ssid).setView(passwordEt)
						.setPositiveButton(R.string.ok_str, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								new WifiTask(ssid, passwordEt.getText().toString()).execute();
							}
						}).setNegativeButton(R.string.cancel_str, null).show();
			}
		});
		new WifiTask(null, null).execute();
	}

	@Override
	protected void onDestroy() {
		try {
			if (stream != null) {
				stream.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		super.onDestroy();
	}

	/**
	 * The result is always RESULT_OK with type 1, and the outcome travels in the status extra.
	 */
	private void finishWithResult(boolean status, String errorMsg) {
		Intent data = new Intent();
		data.putExtra("type", 1);
		data.putExtra("status", status);
		data.putExtra("errorMsg", errorMsg);
		setResult(RESULT_OK, data);
		finish();
	}

	/**
	 * Connects and fetches the list (ssid null), or configures the camera for ssid.
	 */
	private class WifiTask extends AsyncTask<Void, Void, Boolean> {
		private final String ssid, password;
		private ProgressDialog dialog;

		WifiTask(String ssid, String password) {
			this.ssid = ssid;
			this.password = password;
		}

		@Override
		protected void onPreExecute() {
			// The dialog text depends on the mode: fetching the list or configuring.
			dialog = NVBusinessUtilA.getProgressDialogWithMessage(
					getString(ssid == null ? R.string.getting_wifi_list_str : R.string.configing_wifi_str), ConfigWifiWifiListActivity.this);
			dialog.show();
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			if (ssid != null) {
				return stream.configWifiInfo(ssid, password);
			}
			NVUserCredentials user = ProfileManager.getInstance().getCurrentUser();
			try {
				stream = new NetViewStream(ProfileManager.getInstance().getCurrentCamera().cameraId, user.getUsername(),
						user.getPassword(), Const.TASK_TYPE_CONFIG_WIFI);
			} catch (NetViewException e) {
				// A connect failure returns false, and onPostExecute turns that into the network
				// error result.
				return false;
			}
			wifiList = stream.getWifiInfoList();
			return true;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			dialog.dismiss();
			// The configure path always finishes, with a null errorMsg, whether or not
			// configWifiInfo succeeded.
			if (ssid != null) {
				finishWithResult(result, null);
			} else if (!result) {
				finishWithResult(false, getString(R.string.error_net_str));
			} else if (wifiList.isEmpty()) {
				finishWithResult(false, getString(R.string.wifi_list_empty_str));
			} else {
				List<String> items = new ArrayList<String>();
				for (WifiInfo wi : wifiList) {
					// The connected marker is an empty string for networks that are not connected,
					// so only the current network's row carries it.
					items.add(getString(R.string.wifi_item_strF, wi.getSsid(), wi.getSecurity(), wi.getSignal(),
							wi.isConnected() ? getString(R.string.wifi_connected_str) : ""));
				}
				listView.setAdapter(new ArrayAdapter<String>(ConfigWifiWifiListActivity.this, android.R.layout.simple_list_item_1, items));
			}
		}
	}
}
