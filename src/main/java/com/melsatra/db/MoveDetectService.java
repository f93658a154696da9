package com.melsatra.db;

import android.content.ContentValues;
import android.content.Context;

import com.belvenix.net.common.CameraMoveDetectInfo;

import java.util.List;

public class MoveDetectService {
	
	private List<CameraMoveDetectInfo> infoList = null;
	private MoveListDao dao = null;
	
	/**
	 * The list is kept as given. The DAO works on the per-camera database named from cameraid.
	 */
	public MoveDetectService(List<CameraMoveDetectInfo> infoList, Context context, String cameraid) {
		this.infoList = infoList;
		dao = new MoveListDao(context, cameraid);
	}
	
	public ContentValues getMinuteValues() {
		ContentValues values = new ContentValues();
		for (CameraMoveDetectInfo info : infoList) {
		}
		return null;
	}

}
