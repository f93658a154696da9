/*
 * Exercises NVClient and RequestMaker end to end against the server that StandIns runs, whose host
 * and port come from StandIns.load() before each test. Each test builds fresh clients with
 * client() and calls one request per server action. It then checks either the parsed result or,
 * after a failure, getRetType() and getErrCode(), which hold the outcome of that client's latest
 * call. Tests that change server data rely on setUp's StandIns.reset(), so each test starts from
 * the same accounts, cameras and shares. The link test goes below NVClient to the socket classes
 * and opens and closes each link through link().
 */
package com.belvenix.net.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.belvenix.business.CameraLocalSetting;
import com.belvenix.business.CameraSetting;
import com.belvenix.business.ClientCameraNode;
import com.belvenix.business.NVUserCredentials;
import com.belvenix.net.Const;
import com.belvenix.net.NetviewAddrPair;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;

import standin.StandIns;

public class NVClientTest {
	/**
	 * Camera ids as the server's data lists them: alice owns C001 and C002, and bob owns C003, as
	 * signInAndCameraLists shows.
	 */
	private static final String C001 = "NV01A0000000C001", C002 = "NV01A0000000C002", C003 = "NV02B0000000C003";
	private String host;
	private int port;

	@Before
	public void setUp() throws Exception {
		// Resetting first matters because several tests remove, add, share or delete; without it,
		// test order would change what later tests see.
		StandIns.reset();
		JSONObject data = StandIns.load();
		host = data.getString("host");
		port = data.getJSONObject("ports").getInt("server");
		// Every client built afterwards talks to this default server; errorPaths points it at a
		// dead port, and the next setUp points it back.
		RequestMaker.setDefaultServer(host, port);
	}

	private static NVClient client(String user, String password) {
		return new NVClient().setCredentials(new NVUserCredentials(user, password)).setUCID("YOUR_UCID").build();
	}

	/**
	 * Renders each node as "id name owner>target", so C001 shows as "... Front door alice>" when
	 * it has no target; comparing the whole list as one string also fixes its order.
	 */
	private static List<String> ids(List<ClientCameraNode> nodes) {
		List<String> ids = new ArrayList<String>();
		for (ClientCameraNode n : nodes)
			ids.add(n.cameraId + " " + n.cameraName + " " + n.fromWho + ">" + n.toWho);
		return ids;
	}

	private static boolean link(NetViewSocket socket, String cameraId) {
		// The socket is closed only after a successful connect; a failed connect is only reported
		// through the return value.
		boolean ok = socket.connect(cameraId);
		if (ok)
			socket.close();
		return ok;
	}

	@Test
	public void signInAndCameraLists() {
		NVClient alice = client("alice", "alice123");
		// A successful login leaves RET_TYPE_SUCCESS as the client's last outcome; login2 then
		// signs in again under a device id, which registerPNS and logout2 use later.
		assertTrue(alice.login());
		assertEquals(NVClient.RET_TYPE_SUCCESS, alice.getRetType());
		assertTrue(alice.login2("udid-1"));
		List<ClientCameraNode> mine = alice.getMyCameraList();
		assertEquals("[" + C001 + " Front door alice>, " + C002 + " Garage alice>]", ids(mine).toString());
		assertTrue(mine.get(0).online);
		assertFalse(mine.get(1).online);
		assertEquals("0300010622", mine.get(0).romVersion);
		assertTrue(mine.get(0).unread_pn > 0);
		// C003 appears as bob>alice, owner first, so a friend list names the sharer while the
		// shared list below names the receiver.
		assertEquals("[" + C003 + " Nursery bob>alice]", ids(alice.getFriendCameraList()).toString());
		assertEquals("[" + C001 + " Front door alice>bob]", ids(alice.getSharedCameraList()).toString());
		assertTrue(alice.registerPNS("udid-1", "reg-1"));
		assertTrue(alice.logout2("udid-1"));
	}

	@Test
	public void addRemoveShareRevokeShowInNextList() {
		NVClient alice = client("alice", "alice123");
		NVClient carol = client("carol", "carol123");
		NVClient bob = client("bob", "bob12345");
		// Removing C002 first frees it, which is why carol can add it under her own name next.
		assertTrue(alice.removeMyCamera(C002));
		assertEquals(1, alice.getMyCameraList().size());
		assertTrue(carol.addCamera(C002, "Shed"));
		assertEquals("[" + C002 + " Shed carol>]", ids(carol.getMyCameraList()).toString());
		// Once carol holds C002, alice's attempt fails with the already-registered code even
		// though she owned it a moment ago.
		assertFalse(alice.addCamera(C002, "Garage"));
		assertEquals(NVClient.RR_ERR_DEVICE_ALREADY_REGTO_USER, alice.getErrCode());

		assertTrue(alice.shareCamera(C001, "carol"));
		assertEquals("[" + C001 + " Front door alice>carol]", ids(carol.getFriendCameraList()).toString());
		// Two shares now: the preloaded one to bob and the new one to carol.
		assertEquals(2, alice.getSharedCameraList().size());
		// Each refused share sets its own code: a repeat share, a share to the owner herself, and
		// a share to an unknown user.
		assertFalse(alice.shareCamera(C001, "carol"));
		assertEquals(NVClient.RR_ERR_DEVICE_ALREADY_SHARETO_THISUSER, alice.getErrCode());
		assertFalse(alice.shareCamera(C001, "alice"));
		assertEquals(NVClient.RR_ERR_DEVICE_CANNOT_SHARE_TO_OWNER, alice.getErrCode());
		assertFalse(alice.shareCamera(C001, "nobody"));
		assertEquals(NVClient.RR_ERR_TARGET_NOT_EXIST, alice.getErrCode());
		assertTrue(alice.revokeCamera(C001, "carol"));
		assertTrue(carol.getFriendCameraList().isEmpty());
		// Revoking a share that no longer exists reports TARGET_NOT_EXIST, the same code as
		// sharing to an unknown user.
		assertFalse(alice.revokeCamera(C001, "carol"));
		assertEquals(NVClient.RR_ERR_TARGET_NOT_EXIST, alice.getErrCode());

		// The receiver can drop a share too; it then vanishes from the owner's shared list, which
		// is empty here because carol's share was revoked above.
		assertTrue(bob.removeFriendCamera(C001));
		assertTrue(bob.getFriendCameraList().isEmpty());
		assertTrue(alice.getSharedCameraList().isEmpty());
		assertFalse(bob.removeFriendCamera(C001));
		assertEquals(NVClient.RR_ERR_DEVICE_NOT_SHARE_TOYOU, bob.getErrCode());
	}

	@Test
	public void settingsRoundTrip() throws Exception {
		NVClient alice = client("alice", "alice123");
		// getCameraSetting returns text that CameraSetting parses; its local part is parsed again
		// by CameraLocalSetting, and each part is written back as a JSON string.
		CameraSetting setting = new CameraSetting(alice.getCameraSetting(C001));
		CameraLocalSetting local = new CameraLocalSetting(setting.getLocalSetting());
		assertEquals(26, local.getMaxTemperature());
		assertEquals(1, setting.getStorageSetting().getInt("st_tfs"));
		local.setMaxTemperature(28);
		// Only the local part is sent back, with the maximum raised from 26 to 28; the push
		// setting goes separately as its own JSON text.
		assertTrue(alice.setCameraLocalSetting(C001, local.toJSONObject().toString()));
		assertTrue(alice.setCameraPNSSetting(C001, "{\"on\":false,\"begin\":0,\"end\":60000}"));
		setting = new CameraSetting(alice.getCameraSetting(C001));
		assertEquals(28, new CameraLocalSetting(setting.getLocalSetting()).getMaxTemperature());
		assertFalse(new JSONObject(setting.getPnsSetting()).getBoolean("on"));
	}

	@Test
	public void motionListPagedByIdAndDeleteAlert() {
		NVClient bob = client("bob", "bob12345");
		// Each request starts from the last id received, so the server must list alerts after
		// from, not at it, or the loop would fetch the last alert forever.
		long from = 1, now = System.currentTimeMillis();
		List<CameraMoveDetectInfo> all = new ArrayList<CameraMoveDetectInfo>();
		List<CameraMoveDetectInfo> page;
		while (!(page = bob.getCameraMoveList(C001, from, 2)).isEmpty()) {
			assertTrue(page.size() <= 2);
			all.addAll(page);
			from = page.get(page.size() - 1).getId();
		}
		// The 11 alerts, ids 101 to 111, arrive as five pages of two and one of one; a seventh,
		// empty page ends the loop.
		assertEquals(11, all.size());
		assertEquals(101, all.get(0).getId());
		assertEquals("c001_111", all.get(10).getCaptureUri());
		// The first alert is older than two days (2 × 86,400,000 ms) and the last is under ten
		// minutes old (600,000 ms), so the server dates its data relative to now.
		assertTrue(all.get(0).getTime() < now - 2 * 86400000L);
		assertTrue(all.get(10).getTime() > now - 600000);

		// bob can list C001's alerts as a friend but cannot delete one; only the owner alice can.
		assertFalse(bob.deleteAlert(C001, 105));
		assertEquals(NVClient.RR_ERR_DEVICE_USER_NOT_MATCH, bob.getErrCode());
		NVClient alice = client("alice", "alice123");
		assertTrue(alice.deleteAlert(C001, 105));
		// With 105 gone, the first alert after 104 is 106.
		assertEquals(106, alice.getCameraMoveList(C001, 104, 1).get(0).getId());
		assertFalse(alice.deleteAlert(C001, 105));
		assertEquals(NVClient.RR_ERR_TARGET_NOT_EXIST, alice.getErrCode());
	}

	@Test
	public void awsToken() throws Exception {
		// getAwsToken returns a JSON array of four strings: item 0 must match the s3 access value
		// in the loaded data, and item 3, read as milliseconds, must lie in the future.
		JSONArray token = new JSONArray(client("alice", "alice123").getAwsToken("10"));
		assertEquals(4, token.length());
		assertEquals(StandIns.load().getJSONObject("s3").getString("access"), token.getString(0));
		assertTrue(Long.parseLong(token.getString(3)) > System.currentTimeMillis());
	}

	@Test
	public void hostingLookUpAndCameraLinks() {
		// Used only for the hosting lookup and direct link requests, bypassing NVClient.
		RequestMaker rm = new RequestMaker(null, false);
		NetviewAddrPair hosting = rm.doQueryHostingServer(C001);
		// C001's hosting server is the default server itself, and its address and port feed the
		// socket constructors below.
		assertEquals(host + ":" + port, hosting.toString());
		assertNull(rm.doQueryHostingServer("NV09X0000000C999"));

		assertTrue(link(new NetviewTcplanSocket("alice", "alice123", hosting.addr, hosting.port, 1), C001));
		assertTrue(link(new NetviewTcptraSocket("bob", "bob12345", hosting.addr, hosting.port, 2), C001));
		// C003 is bob's own camera, reached here over the UDP NAT link.
		assertTrue(link(new NetviewUdpnatSocket("bob", "bob12345", hosting.addr, hosting.port, 0, 1), C003));
		// A wrong password makes connect return false, so link() has nothing to close.
		assertFalse(link(new NetviewTcplanSocket("alice", "wrong", hosting.addr, hosting.port, 1), C001));
		// carol has no right to C001, and alice's C002 cannot be reached over transfer, so both
		// direct requests give null.
		assertNull(rm.doTCPLan("carol", "carol123", C001, 1));
		assertNull(rm.doTCPTra("alice", "alice123", C002, 1));
	}

	@Test
	public void errorPaths() throws Exception {
		NVClient wrong = client("alice", "wrong123");
		// A refused password counts as a server error: the server answered, and its reason lands
		// in getErrCode.
		assertFalse(wrong.login());
		assertEquals(NVClient.RET_TYPE_SERVER_ERROR, wrong.getRetType());
		assertEquals(NVClient.RR_ERR_USER_PWD_NOT_MATCH, wrong.getErrCode());
		NVClient nobody = client("nobody", "nobody12");
		// Calls that return lists give null on failure rather than an empty list.
		assertNull(nobody.getMyCameraList());
		assertEquals(NVClient.RR_ERR_USER_NOT_EXIST, nobody.getErrCode());

		NVClient alice = client("alice", "alice123");
		assertNull(alice.getCameraSetting("NV09X0000000C999"));
		assertEquals(NVClient.RR_ERR_DEVICE_NOT_EXIST, alice.getErrCode());
		assertFalse(alice.removeMyCamera(C003));
		assertEquals(NVClient.RR_ERR_DEVICE_USER_NOT_MATCH, alice.getErrCode());
		NVClient carol = client("carol", "carol123");
		assertNull(carol.getCameraMoveList(C001, 1, 2));
		assertEquals(NVClient.RR_ERR_DEVICE_USER_NOT_MATCH, carol.getErrCode());
		// A later successful call on the same client sets the error code back to 0, clearing the
		// DEVICE_USER_NOT_MATCH left by removeMyCamera.
		assertTrue(alice.login());
		assertEquals(0, alice.getErrCode());

		NVClient none = new NVClient().setCredentials(null).setUCID("YOUR_UCID").build();
		// Null credentials fail as a local error with a code from Const rather than a server one.
		assertFalse(none.login());
		assertEquals(NVClient.RET_TYPE_LOCAL_ERROR, none.getRetType());
		assertEquals(Const.LOCAL_ERR_INVALID_NVUSER_CREDENTIAL, none.getErrCode());

		// Binding to port 0 takes a free port, and closing it at once leaves a port where nothing
		// listens, so the next request cannot connect.
		ServerSocket closed = new ServerSocket(0);
		closed.close();
		RequestMaker.setDefaultServer(host, closed.getLocalPort());
		NVClient unreachable = client("alice", "alice123");
		assertNull(unreachable.getMyCameraList());
		assertEquals(NVClient.RET_TYPE_LOCAL_ERROR, unreachable.getRetType());
		// A refused connection is a local error, LOCAL_ERR_NETWORK_EXCEPTION, not a server one.
		assertEquals(Const.LOCAL_ERR_NETWORK_EXCEPTION, unreachable.getErrCode());
	}
}
