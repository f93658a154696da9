/*
 * Holds where a camera stores its recordings: a type, plus an NVR id or a tfs status depending on
 * that type. The JSON constructors store the object first, then init reads the type and only the
 * field that type uses.
 */
package com.belvenix.business;

import org.json.JSONException;
import org.json.JSONObject;

public class CameraStorageSetting {
	public static final String KEY_STORAGE_TYPE = "st_type";
	public static final String KEY_STORAGE_NVR_ID = "st_ni";
	public static final String KEY_STORAGE_TFSTAT = "st_tfs";
	public static final String KEY_STORAGE_PARAM2 = "st_p2";

	public static final int VALUE_STORAGE_TYPE_UNKNOWN = -1;
	/**
	 * TF mode
	 */
	public static final int VALUE_STORAGE_TYPE_TF = 0;
	/**
	 * NVR mode
	 */
	public static final int VALUE_STORAGE_TYPE_NVR = 1;
	/**
	 * S3 mode
	 */
	public static final int VALUE_STORAGE_TYPE_S3 = 2;

	public static final int VALUE_STORAGE_TFSTS_UNKNOWN = 0;
	public static final int VALUE_STORAGE_TFSTS_ENABLED = 1;
	public static final int VALUE_STORAGE_TFSTS_DISABLED = 2;

	private JSONObject setting;
	private int type;
	private String NVRID;
	private int tfs;

	public CameraStorageSetting() {
		super();
		type = VALUE_STORAGE_TYPE_TF;
		tfs = VALUE_STORAGE_TFSTS_UNKNOWN;
	}

	/**
	 * A null string or malformed JSON leaves setting null. Type and tfs then stay at 0, the same
	 * TF type and unknown status the no-argument constructor sets.
	 */
	public CameraStorageSetting(String setting) {
		super();
		if (setting != null) {
			try {
				this.setSetting(new JSONObject(setting));
			} catch (JSONException e) {
				e.printStackTrace();
			}
			init();
		}
	}

	public CameraStorageSetting(JSONObject setting) {
		super();
		this.setSetting(setting);
		init();
	}

	/**
	 * A missing type key keeps the current type, which still drives the switch. NVR reads st_ni
	 * and TF reads st_tfs; S3 and any other value read nothing, and a field the type skips keeps
	 * its old value. Returns this so calls can chain.
	 */
	public CameraStorageSetting init() {
		if (setting != null) {
			try {
				type = setting.getInt(KEY_STORAGE_TYPE);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			switch (type) {
			default:
				break;
			case VALUE_STORAGE_TYPE_NVR:
				try {
					NVRID = setting.getString(KEY_STORAGE_NVR_ID);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				break;
			case VALUE_STORAGE_TYPE_TF:
				try {
					tfs = setting.getInt(KEY_STORAGE_TFSTAT);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				break;
			case VALUE_STORAGE_TYPE_S3:
				break;
			}
		}

		return this;
	}

	/**
	 * Writes all three keys whatever the type; when NVRID is null, put removes st_ni, so that key
	 * is absent. The result replaces setting.
	 */
	public JSONObject toJSONObject() {
		setting = new JSONObject();
		try {
			setting.put(KEY_STORAGE_TYPE, type);
			setting.put(KEY_STORAGE_NVR_ID, NVRID);
			setting.put(KEY_STORAGE_TFSTAT, tfs);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return setting;
	}

	public JSONObject getSetting() {
		return setting;
	}

	public void setSetting(JSONObject setting) {
		this.setting = setting;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public String getNVRID() {
		return NVRID;
	}

	public void setNVRID(String nVRID) {
		NVRID = nVRID;
	}

	public int getTfs() {
		return tfs;
	}

	public void setTfs(int tfs) {
		this.tfs = tfs;
	}

}
