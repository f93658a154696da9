/*
 * Splits a camera's settings JSON into three parts and rebuilds JSON from them. The "pns" and
 * "local" entries are kept as strings and the "stor" entry as a JSON object. Text goes through the
 * string setSetting, which parses it and hands the result to the object overload.
 */
package com.belvenix.business;

import org.json.JSONException;
import org.json.JSONObject;

public class CameraSetting {

	public final static String KEY_PNS = "pns";
	public final static String KEY_LOCAL = "local";
	public final static String KEY_STORAGE = "stor";

	private String setting;
	private JSONObject joSetting;
	private String pnsSetting;
	private String localSetting;
	private JSONObject storageSetting;

	public CameraSetting() {
		super();
	}

	public CameraSetting(String setting) {
		super();
		setSetting(setting);
	}

	/**
	 * Null is ignored. The raw text is stored before parsing, so malformed text stays stored while
	 * the three parts keep their earlier values.
	 */
	public void setSetting(String setting) {
		JSONObject jo;
		if (setting != null) {
			this.setting = setting;
			try {
				jo = new JSONObject(setting);
				setSetting(jo);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Only keys that are present replace a part, so a load lacking "stor" keeps the earlier
	 * storage object.
	 */
	public void setSetting(JSONObject setting) {
		if (setting != null) {
			joSetting = setting;
			if (setting.has(KEY_PNS)) {
				try {
					pnsSetting = setting.getString(KEY_PNS);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			if (setting.has(KEY_LOCAL)) {
				try {
					localSetting = setting.getString(KEY_LOCAL);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			if (setting.has(KEY_STORAGE)) {
				try {
					storageSetting = setting.getJSONObject(KEY_STORAGE);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

		}
	}

	/**
	 * Parts that are null are left out of the result, and both cached forms are replaced by it.
	 */
	public JSONObject toJSONObject() {
		JSONObject jo = new JSONObject();

		if (pnsSetting != null) {
			try {
				jo.put(KEY_PNS, pnsSetting);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		if (localSetting != null) {
			try {
				jo.put(KEY_LOCAL, localSetting);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		if (storageSetting != null) {
			try {
				jo.put(KEY_STORAGE, storageSetting);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		joSetting = jo;
		setting = jo.toString();

		return jo;
	}

	public JSONObject getJoSetting() {
		return joSetting;
	}

	public void setJoSetting(JSONObject joSetting) {
		this.joSetting = joSetting;
	}

	public String getPnsSetting() {
		return pnsSetting;
	}

	public void setPnsSetting(String pnsSetting) {
		this.pnsSetting = pnsSetting;
	}

	public String getLocalSetting() {
		return localSetting;
	}

	public void setLocalSetting(String localSetting) {
		this.localSetting = localSetting;
	}

	public String getSetting() {
		return setting;
	}

	public JSONObject getStorageSetting() {
		return storageSetting;
	}

	public void setStorageSetting(JSONObject storageSetting) {
		this.storageSetting = storageSetting;
	}
}
