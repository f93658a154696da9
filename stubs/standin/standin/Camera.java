package standin;

import org.json.JSONObject;

/**
 * Stand-in camera (a device): TODO.
 */
public class Camera {

	public Camera(JSONObject entry) {
		// TODO
	}

	public void open(CameraSession session) {
		// TODO
	}

	public void onMessage(CameraSession session, byte[] message) {
		// TODO
	}

	public void onClose(CameraSession session) {
		// TODO
	}
}
