package com.belvenix.net.common;

import com.belvenix.business.ClientCameraNode;
import com.belvenix.business.NVUserCredentials;
import com.belvenix.net.Const;
import com.belvenix.net.packet.NetviewPacket;
import com.belvenix.util.common.NetviewType;

import org.json.JSONArray;
import org.json.JSONException;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The account requests to the NetView server. Each request returns false or null on failure;
 * getRetType and getErrCode then tell why.
 * A request's payload is a JSON object holding "user", "pwd", "ucid" and its own fields; its answer
 * (type request + 1) holds UTF-8 text, and a refusal is a NETVIEW_ERR_PKT holding one RR_ERR_* code
 * as a little-endian int.
 */
public class NVClient {
	public static final int RET_TYPE_SUCCESS = 0;
	public static final int RET_TYPE_SERVER_ERROR = 1;
	public static final int RET_TYPE_LOCAL_ERROR = 2;

	/* the server's error codes, named after the rr_err_* strings */
	public static final int RR_ERR_INVALID_PARAM = 1;
	public static final int RR_ERR_USER_NOT_EXIST = 2;
	public static final int RR_ERR_USER_PWD_NOT_MATCH = 3;
	public static final int RR_ERR_CMD_NOT_SUPPORT = 4;
	public static final int RR_ERR_DEVICE_NOT_EXIST = 5;
	public static final int RR_ERR_DEVICE_USER_NOT_MATCH = 6;
	public static final int RR_ERR_DEVICE_NOT_SHARE_TOYOU = 7;
	public static final int RR_ERR_DEVICE_OFFLINE = 8;
	public static final int RR_ERR_DEVICE_ALREADY_REGTO_USER = 9;
	public static final int RR_ERR_DEVICE_ALREADY_REGTO_THISUSER = 10;
	public static final int RR_ERR_DEVICE_ALREADY_SHARETO_THISUSER = 11;
	public static final int RR_ERR_DEVICE_CANNOT_SHARE_TO_OWNER = 12;
	public static final int RR_ERR_TARGET_NOT_EXIST = 13;
	public static final int RR_ERR_UNKNOWN = Const.NETVIEW_BRR_ERR_UNKNOWN;

	private NVUserCredentials credentials;
	private String ucid;
	private RequestMaker requestMaker;
	private int retType = RET_TYPE_SUCCESS;
	private int errCode = 0;

	public NVClient setCredentials(NVUserCredentials credentials) {
		this.credentials = credentials;
		return this;
	}

	public NVClient setUCID(String ucid) {
		this.ucid = ucid;
		return this;
	}

	public NVClient build() {
		requestMaker = new RequestMaker(null, false);
		return this;
	}

	public int getRetType() {
		return retType;
	}

	public int getErrCode() {
		return errCode;
	}

	public boolean login() {
		return request(Const.NETVIEW_LOGIN_REQPKT) != null;
	}

	public boolean login2(String udid) {
		return request(Const.NETVIEW_CLIENT_LOGIN2_REQPKT, "udid", udid) != null;
	}

	public List<ClientCameraNode> getMyCameraList() {
		return cameraList(Const.NETVIEW_MYCAM_LIST_REQPKT);
	}

	/**
	 * The cameras others share with this user.
	 */
	public List<ClientCameraNode> getFriendCameraList() {
		return cameraList(Const.NETVIEW_FRIENDCAM_LIST_REQPKT);
	}

	/**
	 * This user's cameras as shared: one node per camera and user it is shared with (toWho).
	 */
	public List<ClientCameraNode> getSharedCameraList() {
		return cameraList(Const.NETVIEW_SHAREDCAM_LIST_REQPKT);
	}

	public boolean addCamera(String cameraId, String cameraName) {
		return request(Const.NETVIEW_ADDCAM_REQPKT, "camera", cameraId, "name", cameraName) != null;
	}

	public boolean removeMyCamera(String cameraId) {
		return request(Const.NETVIEW_REMOVE_MYCAM_REQPKT, "camera", cameraId) != null;
	}

	public boolean removeFriendCamera(String cameraId) {
		return request(Const.NETVIEW_REMOVE_FDCAM_REQPKT, "camera", cameraId) != null;
	}

	public boolean shareCamera(String cameraId, String toUser) {
		return request(Const.NETVIEW_SHARECAM_REQPKT, "camera", cameraId, "to", toUser) != null;
	}

	public boolean revokeCamera(String cameraId, String toUser) {
		return request(Const.NETVIEW_RVKCAM_REQPKT, "camera", cameraId, "to", toUser) != null;
	}

	/**
	 * The CameraSetting JSON: "pns" and "local" as strings, "stor" as an object.
	 */
	public String getCameraSetting(String cameraId) {
		return request(Const.NETVIEW_CLIENT_GETCAMERASETTING_REQPKT, "camera", cameraId);
	}

	public boolean setCameraLocalSetting(String cameraId, String setting) {
		return request(Const.NETVIEW_CLIENT_SETCAMERALOCALSETTING_REQPKT, "camera", cameraId, "setting", setting) != null;
	}

	public boolean setCameraPNSSetting(String cameraId, String setting) {
		return request(Const.NETVIEW_CLIENT_SETCAMERAPNSSETTING_REQPKT, "camera", cameraId, "setting", setting) != null;
	}

	/**
	 * At most amount records whose id is above fromId, in ascending id order; the answer is a JSON
	 * array of [id, time in epoch milliseconds, capture name].
	 */
	public List<CameraMoveDetectInfo> getCameraMoveList(String cameraId, long fromId, int amount) {
		String answer = request(Const.NETVIEW_CLIENT_GETMOVELIST_REQPKT, "camera", cameraId, "from", fromId, "amount", amount);
		if (answer == null)
			return null;
		List<CameraMoveDetectInfo> list = new ArrayList<CameraMoveDetectInfo>();
		try {
			JSONArray ja = new JSONArray(answer);
			for (int i = 0; i < ja.length(); i++) {
				CameraMoveDetectInfo info = new CameraMoveDetectInfo();
				info.setId(ja.getJSONArray(i).getLong(0));
				info.setTime(ja.getJSONArray(i).getLong(1));
				info.setCaptureUri(ja.getJSONArray(i).getString(2));
				list.add(info);
			}
		} catch (JSONException e) {
			return invalidAnswer();
		}
		return list;
	}

	public boolean deleteAlert(String cameraId, long onlineId) {
		return request(Const.NETVIEW_CLIENTSET_DELALERT_REQPKT, "camera", cameraId, "id", onlineId) != null;
	}

	/**
	 * A JSON array of 4 strings: access key, secret key, session token, expiry in epoch milliseconds.
	 */
	public String getAwsToken(String level) {
		return request(Const.NETVIEW_CLIENTGET_AWSTOKEN_REQPKT, "level", level);
	}

	public boolean registerPNS(String udid, String regId) {
		return request(Const.NETVIEW_CLIENT_REGPNS2_REQPKT, "udid", udid, "regid", regId) != null;
	}

	public boolean logout2(String udid) {
		return request(Const.NETVIEW_CLIENT_LOGOUT2_REQPKT, "udid", udid) != null;
	}

	private List<ClientCameraNode> cameraList(int type) {
		String answer = request(type);
		if (answer == null)
			return null;
		List<ClientCameraNode> list = new ArrayList<ClientCameraNode>();
		try {
			JSONArray ja = new JSONArray(answer);
			for (int i = 0; i < ja.length(); i++)
				list.add(new ClientCameraNode().parseFromJSONArray(ja.getJSONArray(i)));
		} catch (JSONException e) {
			return invalidAnswer();
		}
		return list;
	}

	private <T> T invalidAnswer() {
		retType = RET_TYPE_LOCAL_ERROR;
		errCode = Const.LOCAL_ERR_RECV_DATA_INVALID;
		return null;
	}

	/**
	 * Sends the request with the credentials; the answer's text, or null with retType and errCode set.
	 */
	private String request(int type, Object... keyValues) {
		retType = RET_TYPE_LOCAL_ERROR;
		if (credentials == null || credentials.getUsername() == null || credentials.getPassword() == null) {
			errCode = Const.LOCAL_ERR_INVALID_NVUSER_CREDENTIAL;
			return null;
		}
		if (ucid == null) {
			errCode = Const.LOCAL_ERR_UCID_ERROR;
			return null;
		}
		if (requestMaker == null) {
			errCode = Const.LOCAL_ERR_INVALID_REQUESTMAKER;
			return null;
		}
		Object[] kv = Arrays.copyOf(keyValues, keyValues.length + 6);
		kv[keyValues.length] = "user";
		kv[keyValues.length + 1] = credentials.getUsername();
		kv[keyValues.length + 2] = "pwd";
		kv[keyValues.length + 3] = credentials.getPassword();
		kv[keyValues.length + 4] = "ucid";
		kv[keyValues.length + 5] = ucid;
		NetviewPacket answer = requestMaker.doJSONRequest(type, kv);
		if (answer == null) {
			errCode = requestMaker.getError();
			return null;
		}
		byte[] payload = answer.getPayload();
		if (answer.getType() == type + 1) {
			retType = RET_TYPE_SUCCESS;
			errCode = 0;
			return new String(payload, StandardCharsets.UTF_8);
		}
		if (answer.getType() == Const.NETVIEW_ERR_PKT && payload.length == 4) {
			retType = RET_TYPE_SERVER_ERROR;
			errCode = NetviewType.byte2int(payload);
			return null;
		}
		return invalidAnswer();
	}
}
