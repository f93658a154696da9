/*
 * Maps a camera entry to and from a ten-slot JSON array by position. Both methods use one order,
 * in which appServerAddr sits at index 7, ahead of desKey and md5sum.
 */
package com.belvenix.business;

import org.json.JSONArray;
import org.json.JSONException;

public class ClientCameraNode {
	public String cameraId;
	public String cameraName;
	public String toWho;
	public String fromWho;
	public boolean online;
	public int unread_pn;
	public String romVersion;
	public String desKey;
	public String md5sum;
	public String appServerAddr;

	/**
	 * A missing or mistyped slot throws JSONException after the earlier slots are already
	 * assigned.
	 */
	public ClientCameraNode parseFromJSONArray(JSONArray jsonArray) throws JSONException {
		cameraId = jsonArray.getString(0);
		cameraName = jsonArray.getString(1);
		toWho = jsonArray.getString(2);
		fromWho = jsonArray.getString(3);
		online = jsonArray.getBoolean(4);
		unread_pn = jsonArray.getInt(5);
		romVersion = jsonArray.getString(6);
		appServerAddr = jsonArray.getString(7);
		desKey = jsonArray.getString(8);
		md5sum = jsonArray.getString(9);
		
		return this;
	}

	public JSONArray toJSONArray() {
		return new JSONArray().put(cameraId).put(cameraName).put(toWho)
				.put(fromWho).put(online).put(unread_pn).put(romVersion)
				.put(appServerAddr).put(desKey).put(md5sum);
	}

}
