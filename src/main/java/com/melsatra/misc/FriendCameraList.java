package com.melsatra.misc;

import android.app.Activity;

import com.belvenix.business.ClientCameraNode;
import com.belvenix.net.common.NVClient;

import java.util.List;

/**
 * The cameras others share with the signed-in user; rows as MycamList's.
 */
public class FriendCameraList extends MycamList {

	public FriendCameraList(Activity activity) {
		super(activity);
	}

	@Override
	protected List<ClientCameraNode> fetch(NVClient client) {
		return client.getFriendCameraList();
	}
}
