/*
 * Keeps a camera's local switches and its temperature and humidity bounds, loads them from JSON
 * text or a parsed JSON object, and writes them back as JSON. The text path parses the text and
 * hands the result to the object path. The object path updates only the keys it finds, so a later
 * load keeps any value its input leaves out. The last raw text and object seen are cached in
 * setting and joSetting. The field setters do not touch that cache, which is refreshed only by a
 * load or by toJSONObject.
 */
package com.belvenix.business;

import org.json.JSONException;
import org.json.JSONObject;

public class CameraLocalSetting {

	public final static String KEY_ALERTON = "alert_on";
	public final static String KEY_IRON = "ir_on";
	public final static String KEY_AUDIOON = "audio_on";
	public final static String KEY_THEXON = "thex_on";

    public final static String KEY_MIN_TEMPERATURE = "min_t";
    public final static String KEY_MAX_TEMPERATURE = "max_t";
    public final static String KEY_MIN_HUMIDITY = "min_h";
    public final static String KEY_MAX_HUMIDITY = "max_h";

	
	/**
	 * Raw JSON text from the last string load or toJSONObject call; it can lag behind the fields
	 * after any setter call.
	 */
	private String setting;
	private JSONObject joSetting;
	
	private boolean alertOn = false;
	private boolean irOn = false;
	private boolean audioOn = false;
	private boolean thexOn = false;

    /**
     * These defaults hold until a load supplies the matching key; nothing checks that a minimum
     * stays at or below its maximum.
     */
    private int minTemperature = 18;
    private int maxTemperature = 25;
    private int minHumidity = 40;
    private int maxHumidity = 60;
	
	public CameraLocalSetting() {
		super();
	}
	
	public CameraLocalSetting(String setting) {
		super();
		fromSetting(setting);
	}
	
	/**
	 * Null input is ignored. The text is stored before parsing, so malformed text stays in setting
	 * while every field and joSetting keep their values and the parse error is only printed.
	 */
	public void fromSetting(String setting) {
		JSONObject jo;
		if (setting != null) {
			this.setting = setting;
			try {
				jo = new JSONObject(setting);
				fromSetting(jo);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Each key is read only if present, and a key holding the wrong type is printed while its
	 * field keeps its earlier value. For example, {"min_t":20} sets minTemperature to 20 and
	 * leaves the other seven fields unchanged, whatever they held before.
	 */
	public void fromSetting(JSONObject setting) {
		if (setting != null) {
			joSetting = setting;
			if (setting.has(KEY_ALERTON)) {
				try {
					alertOn = setting.getBoolean(KEY_ALERTON);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			if (setting.has(KEY_IRON)) {
				try {
					irOn = setting.getBoolean(KEY_IRON);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			if (setting.has(KEY_AUDIOON)) {
				try {
					audioOn = setting.getBoolean(KEY_AUDIOON);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			if (setting.has(KEY_THEXON)) {
				try {
					thexOn = setting.getBoolean(KEY_THEXON);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
            if (setting.has(KEY_MIN_TEMPERATURE)) {
                try {
                    minTemperature = setting.getInt(KEY_MIN_TEMPERATURE);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            if (setting.has(KEY_MAX_TEMPERATURE)) {
                try {
                    maxTemperature = setting.getInt(KEY_MAX_TEMPERATURE);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            if (setting.has(KEY_MIN_HUMIDITY)) {
                try {
                    minHumidity = setting.getInt(KEY_MIN_HUMIDITY);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            if (setting.has(KEY_MAX_HUMIDITY)) {
                try {
                    maxHumidity = setting.getInt(KEY_MAX_HUMIDITY);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
		}
	}
	
	/**
	 * Writes all eight keys from the current fields, then replaces both cached forms, so
	 * getSetting and getJoSetting match the fields only right after this call.
	 */
	public JSONObject toJSONObject() {
		JSONObject jo = new JSONObject();

		try {
			jo.put(KEY_ALERTON, alertOn);
			jo.put(KEY_IRON, irOn);
			jo.put(KEY_AUDIOON, audioOn);
			jo.put(KEY_THEXON, thexOn);
            jo.put(KEY_MIN_TEMPERATURE, minTemperature);
            jo.put(KEY_MAX_TEMPERATURE, maxTemperature);
            jo.put(KEY_MIN_HUMIDITY, minHumidity);
            jo.put(KEY_MAX_HUMIDITY, maxHumidity);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		joSetting = jo;
		setting = jo.toString();
		
		return jo;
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

	public boolean isAlertOn() {
		return alertOn;
	}

	public void setAlertOn(boolean alertOn) {
		this.alertOn = alertOn;
	}

	public boolean isIrOn() {
		return irOn;
	}

	public void setIrOn(boolean irOn) {
		this.irOn = irOn;
	}

	public boolean isAudioOn() {
		return audioOn;
	}

	public void setAudioOn(boolean audioOn) {
		this.audioOn = audioOn;
	}

	public boolean isThexOn() {
		return thexOn;
	}

	public void setThexOn(boolean thexOn) {
		this.thexOn = thexOn;
	}

    public int getMinTemperature() {
        return minTemperature;
    }

    public void setMinTemperature(int minTemperature) {
        this.minTemperature = minTemperature;
    }

    public int getMaxTemperature() {
        return maxTemperature;
    }

    public void setMaxTemperature(int maxTemperature) {
        this.maxTemperature = maxTemperature;
    }

    public int getMinHumidity() {
        return minHumidity;
    }

    public void setMinHumidity(int minHumidity) {
        this.minHumidity = minHumidity;
    }

    public int getMaxHumidity() {
        return maxHumidity;
    }

    public void setMaxHumidity(int maxHumidity) {
        this.maxHumidity = maxHumidity;
    }
}
