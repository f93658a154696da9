/*
 * Steps through the shared capture list MainActivity.moveDownList, showing one image with its time
 * and a 1-based counter. show clamps every requested index to the list and closes the gallery once
 * the list is empty. Deleting asks for confirmation, then removes the capture on the server and in
 * the camera's local table off the main thread. On success the item is dropped from the shared
 * list and the gallery redraws at the same index.
 */
package com.melsatra.mynetvuepad;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.TextView;

import com.belvenix.net.common.NVClient;
import com.melsatra.db.MoveListDao;
import com.melsatra.misc.MoveItemDownloadStatus;
import com.melsatra.misc.NVBusinessUtilA;

import java.util.Date;
import java.util.List;

/**
 * Shows the captures of MainActivity.moveDownList one at a time from the given position. A
 * deleted capture is removed on the server and from the camera's database, and the result is
 * RESULT_OK so the timeline counts its pins again.
 */
public class MoveGalleryActivity extends Activity {
	/**
	 * Index into MainActivity.moveDownList; only show assigns it, always to a value clamped to the
	 * list.
	 */
	private int position;
	private String cameraId;
	private ImageView image;
	private TextView time;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.move_gallery_layout);
		cameraId = getIntent().getStringExtra("cameraId");
		image = (ImageView) findViewById(R.id.move_gallery_image_iv);
		time = (TextView) findViewById(R.id.move_gallery_time_tv);
		findViewById(R.id.move_gallery_prev_bt).setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				show(position - 1);
			}
		});
		findViewById(R.id.move_gallery_next_bt).setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				show(position + 1);
			}
		});
		findViewById(R.id.move_gallery_close_bt).setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
		findViewById(R.id.move_gallery_delete_bt).setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				new AlertDialog.Builder(MoveGalleryActivity.this).setMessage(R.string.move_gallery_deletealert_msg)
						.setPositiveButton(R.string.ok_str, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								// Deletes the capture at the index current when OK is pressed.
								new DeleteTask().execute(MainActivity.moveDownList.get(position));
							}
						}).setNegativeButton(R.string.cancel_str, null).show();
			}
		});
		show(getIntent().getIntExtra("position", 0));
	}

	/** Shows the capture at p, held to the list. With none left the gallery closes. */
	private void show(int p) {
		List<MoveItemDownloadStatus> list = MainActivity.moveDownList;
		if (list.isEmpty()) {
			finish();
			return;
		}
		// For example, with 3 items, p 5 becomes 2 and p -1 becomes 0.
		position = Math.max(0, Math.min(p, list.size() - 1));
		MoveItemDownloadStatus mids = list.get(position);
		// A missing or undecodable file gives null, and the default cover is shown instead.
		Bitmap b = BitmapFactory.decodeFile(mids.localPath);
		if (b != null) {
			image.setImageBitmap(b);
		} else {
			image.setImageResource(R.drawable.coverflow_default);
		}
		// For example, the second of three captures shows its time followed by "2/3".
		time.setText(MainActivity.POPTEXT_FORMATER.format(new Date(mids.cmdi.getTime())) + "  " + (position + 1) + "/" + list.size());
		// The previous and next buttons are disabled at either end of the list, so clicks never
		// step past it.
		findViewById(R.id.move_gallery_prev_bt).setEnabled(position > 0);
		findViewById(R.id.move_gallery_next_bt).setEnabled(position < list.size() - 1);
	}

	private class DeleteTask extends AsyncTask<MoveItemDownloadStatus, Void, Boolean> {
		/**
		 * A field so onPostExecute can get the error from this client when the delete fails.
		 */
		private final NVClient client = new NVClient();
		private MoveItemDownloadStatus mids;

		@Override
		protected Boolean doInBackground(MoveItemDownloadStatus... params) {
			mids = params[0];
			client.setCredentials(NVBusinessUtilA.getCurrentUserCredentials(MoveGalleryActivity.this)).setUCID("YOUR_UCID").build();
			// The server delete comes first, and the local row is removed only after it succeeds.
			if (!client.deleteAlert(cameraId, mids.cmdi.getId())) {
				return false;
			}
			new MoveListDao(MoveGalleryActivity.this, cameraId).deleteByOnlineId(mids.cmdi.getId());
			return true;
		}

		@Override
		protected void onPostExecute(Boolean deleted) {
			if (deleted) {
				// After removal, the same index shows the next capture. If the last one was
				// deleted, show clamps back one, and if none are left it finishes.
				MainActivity.moveDownList.remove(mids);
				// Signals the caller that at least one capture was deleted.
				setResult(RESULT_OK);
				show(position);
			} else {
				NVBusinessUtilA.getErrorAlertDialogWithMessage(NVBusinessUtilA.getErrorMessage(MoveGalleryActivity.this, client),
						MoveGalleryActivity.this).show();
			}
		}
	}
}
