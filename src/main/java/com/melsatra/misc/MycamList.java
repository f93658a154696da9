package com.melsatra.misc;

import android.app.Activity;

import com.belvenix.business.ClientCameraNode;
import com.belvenix.business.NVUserCredentials;
import com.belvenix.net.common.NVClient;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The signed-in user's own cameras, fetched from the server, as nodes and as rows for MycamAdapter.
 */
public class MycamList {
	private Activity activity;
	private List<ClientCameraNode> nodes = new ArrayList<ClientCameraNode>();
	private List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();

	public MycamList(Activity activity) {
		this.activity = activity;
	}

	protected List<ClientCameraNode> fetch(NVClient client) {
		return client.getMyCameraList();
	}

	/**
	 * Fetches the list; false (and the list as it was) when the server request fails.
	 */
	public boolean refreshCameraList(NVUserCredentials credentials) {
		List<ClientCameraNode> list = fetch(new NVClient().setCredentials(credentials).setUCID("YOUR_UCID").build());
		if (list == null) {
			return false;
		}
		List<Map<String, Object>> newRows = new ArrayList<Map<String, Object>>();
		for (ClientCameraNode node : list) {
			Map<String, Object> row = new HashMap<String, Object>();
			// the thumbnail VView saves; the adapter shows a placeholder while there is none
			row.put("icon", activity.getFilesDir().getAbsolutePath() + "/" + node.cameraId + ".png");
			row.put("online", node.online);
			row.put("dname", node.cameraName);
			row.put("oname", node.fromWho);
			row.put("cinfo", node.cameraId);
			row.put("unread", node.unread_pn > 0 ? String.valueOf(node.unread_pn) : "");
			row.put("cameraid", node.cameraId);
			newRows.add(row);
		}
		nodes = list;
		rows = newRows;
		return true;
	}

	public List<Map<String, Object>> getCameraList() {
		return rows;
	}

	public ClientCameraNode getCameraNode(int position) {
		return position < nodes.size() ? nodes.get(position) : null;
	}
}
