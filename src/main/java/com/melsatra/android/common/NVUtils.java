/*
 * Decides from a camera serial number whether the music configuration step is supported, and
 * builds the error dialog shown when it is not.
 */
package com.melsatra.android.common;

import android.app.Activity;
import android.app.AlertDialog;

import com.belvenix.business.NVBusinessUtil;
import com.melsatra.netviewalibs.R;

public class NVUtils {
	
	/**
	 * Serials starting with "00" are refused. Serials starting with "01" are refused, with a
	 * different message string, when their ROM build number is below that of the reference serial.
	 * Any other prefix is accepted. The serial must not be null.
	 */
	public static boolean supportMusicConfig(String cameraSN, Activity activity){
		if(cameraSN.startsWith("00")){
			getErrorAlertDialogWithMessage(R.string.addcamstep3_unsupport_musicconfig, activity).show();
			return false;
		}else if(cameraSN.startsWith("01")){
			if(NVBusinessUtil.getCameraRomBuildNum(cameraSN) < NVBusinessUtil.getCameraRomBuildNum("0100060622")){
				getErrorAlertDialogWithMessage(R.string.addcamstep3_unsupport_qrconfig, activity).show();
				return false;
			}else{
				return true;
			}
		}else{
			return true;
		}
	}
	
	public static AlertDialog getErrorAlertDialogWithMessage(int srcID, Activity activity) {
		return getErrorAlertDialogWithMessage(activity.getString(srcID), activity);
	}
	
	/**
	 * Returns the dialog without showing it. Its one OK button has no listener, so it only closes
	 * the dialog.
	 */
	public static AlertDialog getErrorAlertDialogWithMessage(String message, Activity activity) {
		return new AlertDialog.Builder(activity)
		.setTitle(R.string.util_err_alert_title_str)
		.setMessage(message)
		.setPositiveButton(R.string.util_err_alert_button_ok_str, null)
		.create();
	}

}
