package com.belvenix.business;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Date;

/**
 * An on flag plus a daily window. Only the time of day of begin and end is used.
 */
public class CameraPNSSetting {

	public final static String KEY_PNS_ON = "on";
	public final static String KEY_PNS_BEGIN = "begin";
	public final static String KEY_PNS_END = "end";

	public final static Date DEFAULT_BEGIN = new Date(2012, 2, 15, 0, 0);
	public final static Date DEFAULT_END = new Date(2012, 2, 15, 23, 59);

	protected String setting;
	protected JSONObject joSetting;
	protected boolean on = false;
	protected Date begin = DEFAULT_BEGIN;
	protected Date end = DEFAULT_END;

	public CameraPNSSetting() {
		super();
	}
	
	public CameraPNSSetting(String setting) {
		super();
		fromSetting(setting);
	}

	public void fromSetting(String setting) {
		JSONObject jo;
		if (setting != null) {
			this.setting = setting;
			try {
				jo = new JSONObject(setting);
				if (jo != null) {
					joSetting = jo;
					fromSetting(jo);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * All three keys are read in one try. A missing "on" stops begin and end from being read. A
	 * failure on end leaves begin already updated.
	 */
	public void fromSetting(JSONObject setting) {
		if (setting != null) {
			try {
				on = setting.getBoolean(KEY_PNS_ON);
				begin = new Date(setting.getLong(KEY_PNS_BEGIN));
				end = new Date(setting.getLong(KEY_PNS_END));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	public JSONObject toJSONObject() {
		JSONObject jo = new JSONObject();

		try {
			jo.put(KEY_PNS_ON, on);
			// Times are stored as epoch milliseconds and read back with getLong.
			jo.put(KEY_PNS_BEGIN, begin.getTime());
			jo.put(KEY_PNS_END, end.getTime());
		} catch (JSONException e) {
			e.printStackTrace();
		}
		joSetting = jo;
		setting = jo.toString();

		return jo;
	}

	/**
	 * Compares minutes since midnight in the default time zone, with both ends inclusive. Example:
	 * begin 22:00 is 1320 and end 00:30 becomes 30 + 1440 = 1470, so 23:15 (1395) is inside the
	 * window, and so is 00:15, taken as 15 + 1440 = 1455.
	 */
	public boolean isBetween(Date time) {
		boolean ret = false;
		int mins, minBegin, minEnd;
		mins = time.getHours() * 60 + time.getMinutes();
		minBegin = begin.getHours() * 60 + begin.getMinutes();
		minEnd = end.getHours() * 60 + end.getMinutes();
		// a time before the begin falls on the following day of a window that ends at or before its begin
		if (mins < minBegin && minEnd <= minBegin) {
			mins += 24 * 60;
		}
		if (mins >= minBegin) {
			// an end at or before the begin is on the following day
			if (minEnd <= minBegin) {
				minEnd += 24 * 60;
			}
			if (mins <= minEnd) {
				ret = true;
			}
		}

		return ret;
	}

	public boolean isOn() {
		return on;
	}

	public void setOn(boolean on) {
		this.on = on;
	}

	public Date getBegin() {
		return begin;
	}

	public void setBegin(Date begin) {
		this.begin = begin;
	}

	public Date getEnd() {
		return end;
	}

	public void setEnd(Date end) {
		this.end = end;
	}
	
	public String getSetting() {
		return setting;
	}

	public void setSetting(String setting) {
		this.setting = setting;
	}

	public JSONObject getJoSetting() {
		return joSetting;
	}

	public void setJoSetting(JSONObject joSetting) {
		this.joSetting = joSetting;
	}

}
