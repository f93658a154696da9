package com.belvenix.net.common;

import com.belvenix.business.ClientCameraNode;
import com.belvenix.business.NVUserCredentials;

import java.util.List;

/**
 * The account requests to the NetView server. Each request returns false or null on failure;
 * getRetType and getErrCode then tell why.
 */
public class NVClient {
	public static final int RET_TYPE_SUCCESS = 0;
	public static final int RET_TYPE_SERVER_ERROR = 1;
	public static final int RET_TYPE_LOCAL_ERROR = 2;

	public NVClient setCredentials(NVUserCredentials credentials) {
		return this; // TODO
	}

	public NVClient setUCID(String ucid) {
		return this; // TODO
	}

	public NVClient build() {
		return this; // TODO
	}

	public int getRetType() {
		return 0; // TODO
	}

	public int getErrCode() {
		return 0; // TODO
	}

	public boolean login() {
		return false; // TODO
	}

	public boolean login2(String udid) {
		return false; // TODO
	}

	public List<ClientCameraNode> getMyCameraList() {
		return null; // TODO
	}

	public List<ClientCameraNode> getFriendCameraList() {
		return null; // TODO
	}

	public List<ClientCameraNode> getSharedCameraList() {
		return null; // TODO
	}

	public boolean addCamera(String cameraId, String cameraName) {
		return false; // TODO
	}

	public boolean removeMyCamera(String cameraId) {
		return false; // TODO
	}

	public boolean removeFriendCamera(String cameraId) {
		return false; // TODO
	}

	public boolean shareCamera(String cameraId, String toUser) {
		return false; // TODO
	}

	public boolean revokeCamera(String cameraId, String toUser) {
		return false; // TODO
	}

	public String getCameraSetting(String cameraId) {
		return null; // TODO
	}

	public boolean setCameraLocalSetting(String cameraId, String setting) {
		return false; // TODO
	}

	public boolean setCameraPNSSetting(String cameraId, String setting) {
		return false; // TODO
	}

	public List<CameraMoveDetectInfo> getCameraMoveList(String cameraId, long fromId, int amount) {
		return null; // TODO
	}

	public boolean deleteAlert(String cameraId, long onlineId) {
		return false; // TODO
	}

	public String getAwsToken(String level) {
		return null; // TODO
	}

	public boolean registerPNS(String udid, String regId) {
		return false; // TODO
	}

	public boolean logout2(String udid) {
		return false; // TODO
	}
}
