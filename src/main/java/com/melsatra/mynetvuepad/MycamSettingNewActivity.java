/*
 * Loads the current camera's settings from the server into three setting objects, shows them, and
 * sends edits back. onCreate starts a fetching SettingTask, and showSetting fills the views when
 * it succeeds. The time buttons change only the push window in pnsSetting. Done parses the four
 * limits, copies the checkboxes into the objects, and starts a saving SettingTask that finishes
 * the activity on success. The storage type is only displayed and never sent.
 */
package com.melsatra.mynetvuepad;

import android.app.Activity;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.TimePicker;

import com.belvenix.business.CameraLocalSetting;
import com.belvenix.business.CameraPNSSetting;
import com.belvenix.business.CameraSetting;
import com.belvenix.business.CameraStorageSetting;
import com.belvenix.net.common.NVClient;
import com.melsatra.misc.NVBusinessUtilA;
import com.melsatra.misc.ProfileManager;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * The current camera's settings: local functions and alarm limits, push window, storage type.
 */
public class MycamSettingNewActivity extends Activity {
	/**
	 * Shows window times as 24-hour hour:minute, matching the 24-hour picker.
	 */
	private static final SimpleDateFormat TIME_FORMAT = new SimpleDateFormat("HH:mm");
	private String cameraId;
	/**
	 * Updated in place by the fetch through fromSetting and by save, and serialized by the save
	 * task.
	 */
	private CameraLocalSetting localSetting = new CameraLocalSetting();
	private CameraPNSSetting pnsSetting = new CameraPNSSetting();
	/**
	 * Replaced outright by the fetch rather than updated.
	 */
	private CameraStorageSetting storageSetting = new CameraStorageSetting();
	private CheckBox alertCb, irCb, audioCb, thexCb, pushCb;
	private EditText minTEt, maxTEt, minHEt, maxHEt;
	private Button beginBt, endBt;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.camsetting_layout);
		cameraId = ProfileManager.getInstance().getCurrentCamera().cameraId;
		alertCb = (CheckBox) findViewById(R.id.setting_alert_cb);
		irCb = (CheckBox) findViewById(R.id.setting_ir_cb);
		audioCb = (CheckBox) findViewById(R.id.setting_audio_cb);
		thexCb = (CheckBox) findViewById(R.id.setting_thex_cb);
		minTEt = (EditText) findViewById(R.id.setting_min_t_et);
		maxTEt = (EditText) findViewById(R.id.setting_max_t_et);
		minHEt = (EditText) findViewById(R.id.setting_min_h_et);
		maxHEt = (EditText) findViewById(R.id.setting_max_h_et);
		pushCb = (CheckBox) findViewById(R.id.setting_push_cb);
		beginBt = (Button) findViewById(R.id.setting_begin_bt);
		endBt = (Button) findViewById(R.id.setting_end_bt);
		beginBt.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				pickTime(true);
			}
		});
		endBt.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				pickTime(false);
			}
		});
		findViewById(R.id.setting_done_bt).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				save();
			}
		});
		// The views stay unfilled until this fetch succeeds.
		new SettingTask(false).execute();
	}

	private void showSetting() {
		alertCb.setChecked(localSetting.isAlertOn());
		irCb.setChecked(localSetting.isIrOn());
		audioCb.setChecked(localSetting.isAudioOn());
		thexCb.setChecked(localSetting.isThexOn());
		minTEt.setText(String.valueOf(localSetting.getMinTemperature()));
		maxTEt.setText(String.valueOf(localSetting.getMaxTemperature()));
		minHEt.setText(String.valueOf(localSetting.getMinHumidity()));
		maxHEt.setText(String.valueOf(localSetting.getMaxHumidity()));
		pushCb.setChecked(pnsSetting.isOn());
		showWindow();
		((TextView) findViewById(R.id.setting_storage_tv)).setText(getString(R.string.setting_storage_strF,
				getResources().getStringArray(R.array.setting_storage_types)[storageSetting.getType() + 1]));
	}

	private void showWindow() {
		beginBt.setText(getString(R.string.setting_push_begin_strF, TIME_FORMAT.format(pnsSetting.getBegin())));
		endBt.setText(getString(R.string.setting_push_end_strF, TIME_FORMAT.format(pnsSetting.getEnd())));
	}

	/**
	 * Only the time of day of the window's begin or end changes.
	 */
	@SuppressWarnings("deprecation")
	private void pickTime(final boolean begin) {
		// The current begin or end is both the picker's start time and the base for the new value.
		final Date old = begin ? pnsSetting.getBegin() : pnsSetting.getEnd();
		new TimePickerDialog(this, new TimePickerDialog.OnTimeSetListener() {
			@Override
			public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
				// A copy of the old Date is changed, so the date part and seconds are kept and
				// only hour and minute change. For example, 22:00 picked as 23:30 keeps the same
				// day.
				Date time = new Date(old.getTime());
				time.setHours(hourOfDay);
				time.setMinutes(minute);
				if (begin) {
					pnsSetting.setBegin(time);
				} else {
					pnsSetting.setEnd(time);
				}
				showWindow();
			}
		}, old.getHours(), old.getMinutes(), true).show();
	}

	/**
	 * Any limit that is empty or not an integer shows the input error, and nothing is sent. Limits
	 * parsed before the bad one have already been written into localSetting.
	 */
	private void save() {
		try {
			localSetting.setMinTemperature(Integer.parseInt(minTEt.getText().toString()));
			localSetting.setMaxTemperature(Integer.parseInt(maxTEt.getText().toString()));
			localSetting.setMinHumidity(Integer.parseInt(minHEt.getText().toString()));
			localSetting.setMaxHumidity(Integer.parseInt(maxHEt.getText().toString()));
		} catch (NumberFormatException e) {
			NVBusinessUtilA.getErrorAlertDialogWithMessage(R.string.error_input_str, this).show();
			return;
		}
		// Checkboxes are copied only after all four numbers parse.
		localSetting.setAlertOn(alertCb.isChecked());
		localSetting.setIrOn(irCb.isChecked());
		localSetting.setAudioOn(audioCb.isChecked());
		localSetting.setThexOn(thexCb.isChecked());
		pnsSetting.setOn(pushCb.isChecked());
		new SettingTask(true).execute();
	}

	/**
	 * Fetches the setting (save false) or sends the local and push settings (save true).
	 */
	private class SettingTask extends AsyncTask<Void, Void, Boolean> {
		private final boolean save;
		private NVClient client;
		private ProgressDialog dialog;

		SettingTask(boolean save) {
			this.save = save;
		}

		@Override
		protected void onPreExecute() {
			dialog = NVBusinessUtilA.getProgressDialogWithMessage(null, MycamSettingNewActivity.this);
			dialog.show();
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			// The client is kept in a field so onPostExecute can read its error on failure.
			client = new NVClient().setCredentials(ProfileManager.getInstance().getCurrentUser()).setUCID("YOUR_UCID").build();
			if (save) {
				// The && sends the push setting only if the local setting was accepted.
				return client.setCameraLocalSetting(cameraId, localSetting.toJSONObject().toString())
						&& client.setCameraPNSSetting(cameraId, pnsSetting.toJSONObject().toString());
			}
			String setting = client.getCameraSetting(cameraId);
			// A null reply means the request failed; the error comes from client in onPostExecute.
			if (setting == null) {
				return false;
			}
			CameraSetting cameraSetting = new CameraSetting(setting);
			// The local and push objects are reused and updated in place, so the references held
			// by the activity stay valid.
			localSetting.fromSetting(cameraSetting.getLocalSetting());
			pnsSetting.fromSetting(cameraSetting.getPnsSetting());
			storageSetting = new CameraStorageSetting(cameraSetting.getStorageSetting());
			return true;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			dialog.dismiss();
			if (!result) {
				NVBusinessUtilA.getErrorAlertDialogWithMessage(NVBusinessUtilA.getErrorMessage(MycamSettingNewActivity.this, client),
						MycamSettingNewActivity.this).show();
			} else if (save) {
				// Only a successful save finishes the activity; a successful fetch just shows the
				// values.
				setResult(RESULT_OK);
				finish();
			} else {
				showSetting();
			}
		}
	}
}
