/*
 * Keeps a list of motion-detection records with a store for one camera, and tallies how many of
 * the records fall in each minute.
 */
package com.melsatra.db;

import android.content.ContentValues;
import android.content.Context;

import com.belvenix.net.common.CameraMoveDetectInfo;

import java.util.List;

public class MoveDetectService {
	
	private List<CameraMoveDetectInfo> infoList = null;
	private MoveListDao dao = null;
	
	public MoveDetectService(List<CameraMoveDetectInfo> infoList, Context context, String cameraid) {
		this.infoList = infoList;
		dao = new MoveListDao(context, cameraid);
	}
	
	/** The records counted per minute, keyed by the minute's start in epoch millis. */
	public ContentValues getMinuteValues() {
		ContentValues values = new ContentValues();
		for (CameraMoveDetectInfo info : infoList) {
			// Integer division drops the seconds: a time of 125000 gives 125000 / 60000 = 2, times
			// 60000 = 120000, which is stored under the key "120000".
			String minute = String.valueOf(info.getTime() / 60000 * 60000);
			Integer n = values.getAsInteger(minute);
			values.put(minute, n == null ? 1 : n + 1);
		}
		return values;
	}

}
