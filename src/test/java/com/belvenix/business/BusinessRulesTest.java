/*
 * Runs under Robolectric and checks rules of the business and protocol classes. It covers settings
 * JSON round trips that keep existing fields when keys are missing or unparseable, and the push
 * window, including windows that cross midnight. It also checks that binary readers give up on
 * short input, that camera commands parse back as packets, host:port parsing, and the
 * serial-number check for music configuration.
 */
package com.belvenix.business;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;

import com.belvenix.net.NetviewAddrPair;
import com.belvenix.video.VideoChannel;
import com.melsatra.android.common.NVUtils;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BusinessRulesTest {

	@Test
	public void settingsRoundTripAndKeepFieldsOnMissingOrBadKeys() throws Exception {
		CameraLocalSetting local = new CameraLocalSetting();
		local.setAlertOn(true);
		local.setMaxHumidity(70);
		CameraLocalSetting back = new CameraLocalSetting(local.toJSONObject().toString());
		assertTrue(back.isAlertOn());
		assertEquals(70, back.getMaxHumidity());
		// An unparseable alert_on and a missing max key must leave the earlier values (true and
		// 70), while min_t is applied.
		back.fromSetting("{\"alert_on\":\"maybe\",\"min_t\":5}");
		assertTrue(back.isAlertOn());
		assertEquals(5, back.getMinTemperature());
		assertEquals(70, back.getMaxHumidity());

		CameraPNSSetting pns = new CameraPNSSetting();
		pns.setOn(true);
		// Only the hour and minute of these Dates matter to the assertions.
		pns.setBegin(new Date(2020, 1, 1, 22, 0));
		CameraPNSSetting pnsBack = new CameraPNSSetting(pns.toJSONObject().toString());
		assertTrue(pnsBack.isOn());
		assertEquals(22, pnsBack.getBegin().getHours());

		CameraSetting all = new CameraSetting();
		all.setLocalSetting(local.toJSONObject().toString());
		all.setStorageSetting(new JSONObject("{\"st_type\":1,\"st_ni\":\"NVR7\"}"));
		CameraSetting allBack = new CameraSetting(all.toJSONObject().toString());
		assertEquals(local.getSetting(), allBack.getLocalSetting());
		// A push setting that was never set comes back as null.
		assertNull(allBack.getPnsSetting());
		assertEquals("NVR7", new CameraStorageSetting(allBack.getStorageSetting()).getNVRID());
		// A non-numeric st_type is expected to fall back to the TF type, and st_tfs 2 to read as
		// the disabled status.
		CameraStorageSetting badType = new CameraStorageSetting("{\"st_type\":\"x\",\"st_tfs\":2}");
		assertEquals(CameraStorageSetting.VALUE_STORAGE_TYPE_TF, badType.getType());
		assertEquals(CameraStorageSetting.VALUE_STORAGE_TFSTS_DISABLED, badType.getTfs());
	}

	@Test
	public void pnsWindowAcrossMidnight() {
		// Begin at 22:00 with end at 00:30 wraps past midnight: 23:15 and 00:15 are inside, 01:00
		// and 21:59 are outside.
		CameraPNSSetting pns = new CameraPNSSetting();
		pns.setBegin(new Date(2020, 1, 1, 22, 0));
		pns.setEnd(new Date(2020, 1, 1, 0, 30));
		assertTrue(pns.isBetween(new Date(2020, 1, 1, 23, 15)));
		assertTrue(pns.isBetween(new Date(2020, 1, 1, 0, 15)));
		assertFalse(pns.isBetween(new Date(2020, 1, 1, 1, 0)));
		assertFalse(pns.isBetween(new Date(2020, 1, 1, 21, 59)));
		// Moving the end to 06:00 brings 01:00 inside the window.
		pns.setEnd(new Date(2020, 1, 1, 6, 0));
		assertTrue(pns.isBetween(new Date(2020, 1, 1, 1, 0)));
		pns.setBegin(new Date(2020, 1, 1, 0, 10));
		pns.setEnd(new Date(2020, 1, 1, 0, 20));
		// A ten-minute window just after midnight must not wrap to cover noon.
		assertFalse(pns.isBetween(new Date(2020, 1, 1, 12, 0)));
		pns.setBegin(new Date(2020, 1, 1, 8, 0));
		pns.setEnd(new Date(2020, 1, 1, 20, 0));
		assertFalse(pns.isBetween(new Date(2020, 1, 1, 7, 0)));
		// In a same-day window, 07:00 before begin is outside, while exactly 20:00 is counted
		// inside.
		assertTrue(pns.isBetween(new Date(2020, 1, 1, 20, 0)));
	}

	@Test
	public void cameraProtocolReadersStopAtShortInput() throws Exception {
		// The buffer ends partway through a second record, and only the complete first one is
		// expected back.
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(baos);
		dos.writeByte(2);
		dos.write(new byte[] {1, 15});
		dos.writeShort(320);
		dos.writeShort(240);
		dos.writeInt(256);
		dos.writeByte(VideoChannel.VIDEO_CHANNEL_TYPE_LIVE);
		dos.write(new byte[] {2, 15, 1});
		List<VideoChannel> channels = CameraProtocol.readChannelInfo(baos.toByteArray());
		assertEquals(1, channels.size());
		assertTrue(channels.get(0).isLive());
		assertEquals(320, channels.get(0).getWidth());

		// Inputs too short for their record must give null rather than a partial object.
		assertNull(CameraProtocol.readChannelStatus(new byte[] {1}));
		assertNull(CameraProtocol.readFirmwareInfo(new byte[] {0, 0, 0, 1}));
		byte[] wifi = {2, 0, 2, 'a', 'b', 0, 4, 'W', 'P', 'A', '2', 70, 1, 0, 5, 'g'};
		// Only one complete network is expected from this array, with its name and connected flag
		// read correctly.
		List<WifiInfo> networks = CameraProtocol.readWifiInfo(wifi);
		assertEquals(1, networks.size());
		assertEquals("ab", networks.get(0).getSsid());
		assertTrue(networks.get(0).isConnected());
	}

	@Test
	public void cameraCommandsAreTypeTwoPacketsWithTheCommandFirst() throws Exception {
		// Each command is re-read with Protocol.readPacket to check the packet type and payload
		// bytes the builders produce.
		ProtocolPacket ptz = Protocol.readPacket(CameraProtocol.makePTZCmd(true, 20, false, 0));
		assertEquals(2, ptz.getType());
		assertEquals(80, ptz.getPayload()[0]);
		assertEquals(17, ptz.getPayload().length);
		assertEquals(3, Protocol.readPacket(CameraProtocol.makeMoto1Cmd(CameraProtocol.MOTO1_ORIENTATION_RIGHT, 500)).getPayload()[1]);
		byte[] restart = CameraProtocol.restartSystem();
		assertTrue(Arrays.equals(new byte[] {65}, Protocol.readPacket(restart).getPayload()));
	}

	@Test
	public void addrPairParse() {
		// The text splits into address and integer port at the colon.
		NetviewAddrPair pair = NetviewAddrPair.getInstance("10.0.0.2:18600");
		assertEquals("10.0.0.2", pair.addr);
		assertEquals(18600, pair.port);
		// Extra colons, a non-numeric port and null input each give null.
		assertNull(NetviewAddrPair.getInstance("::1:80"));
		assertNull(NetviewAddrPair.getInstance("host:port"));
		assertNull(NetviewAddrPair.getInstance(null));
	}

	@Test
	public void musicConfigSupportBySerial() {
		// A real Robolectric activity is needed because an unsupported serial also shows an alert
		// dialog, which is checked next.
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		assertFalse(NVUtils.supportMusicConfig("0012345678", activity));
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		assertFalse(NVUtils.supportMusicConfig("0100010605", activity));
		assertTrue(NVUtils.supportMusicConfig("0100060622", activity));
		assertTrue(NVUtils.supportMusicConfig("0400010100", activity));
	}
}
