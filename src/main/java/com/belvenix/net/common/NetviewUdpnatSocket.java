/*
 * Opens a UDP path to a camera through NAT traversal. connect asks the server (doUDPNAT) for a
 * session id and a NAT address, sends that address a UDPNATTaskTryPkt, and reads the reply into
 * the shared cmdpkt buffer. getPeerInfo pulls the camera address out of cmdpkt, then
 * tryUdpnatTravel exchanges request and acknowledgement packets with the camera directly, updating
 * camIp and camPort. Those two fields are the destination for send and the peer for recv. The
 * order matters because each step reads what the previous one wrote into cmdpkt and the fields.
 */
package com.belvenix.net.common;

import com.belvenix.net.Const;
import com.belvenix.net.NetviewAddrPair;
import com.belvenix.net.packet.NetviewPacketHead;
import com.belvenix.net.packet.app.resp.ClientUDPNATAckPkt;
import com.belvenix.net.packet.nat.UDPNATTaskTryPkt;
import com.belvenix.util.common.NetviewType;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;

public class NetviewUdpnatSocket extends NetViewSocket {
	/**
	 * One buffer of NETVIEW_CMDPKT_SIZE bytes is reused for the NAT reply and for every traversal
	 * packet. NetviewPacketHead reads and writes its head in place.
	 */
	private byte[] cmdpkt = null;
	private DatagramSocket udpSocket = null;
	private int nat = 0;
	private String natIp = null;
	private int natPort = 0;
	private String camIp = null;
	private int camPort = 0;
	private int sid = 0;
	
	public NetviewUdpnatSocket(String uid, String password, String ip, int port, int taskType) {
		cmdpkt = new byte[Const.NETVIEW_CMDPKT_SIZE];
		udpSocket = null;
		nat = 0;
		natIp = null;
		natPort = 0;
		camIp = null;
		camPort = 0;
		sid = 0;
		
		// In this constructor, nat comes from a context built from the credentials rather than
		// from the caller.
		NetviewSocketContext context = new NetviewSocketContext(uid, password, ip, port);
		
		setUserid(context.getUserId());
		setSrvIp(context.getSrvIp());
		setSrvPort(context.getSrvPort());
		setNat(context.getNat());
		this.password = password;
		this.taskType = taskType;
	}
	
	public NetviewUdpnatSocket(String uid, String password, String ip,
			int port, int nat, int taskType) {
		cmdpkt = new byte[Const.NETVIEW_CMDPKT_SIZE];
		udpSocket = null;
		this.nat = 0;
		natIp = null;
		natPort = 0;
		camIp = null;
		camPort = 0;
		sid = 0;
		setUserid(uid);
		setSrvIp(ip);
		setSrvPort(port);
		setNat(nat);
		this.password = password;
		this.taskType = taskType;
	}

	public void getPeerInfo() {
		camIp = (cmdpkt[19] & 255) + "." + (cmdpkt[18] & 255) + "."
				+ (cmdpkt[17] & 255) + "." + (cmdpkt[16] & 255);
		byte b[] = NetviewType.subarray(cmdpkt, 20, 2);
		camPort = NetviewType.sbyte2int(b);
	}

	public boolean tryUdpnatTravel() {
		// getPeerInfo must have run first. udpSocket must already exist, which connect ensures.
		if (camPort == 0 || camIp == null)
			return false;
		NetviewPacketHead head = new NetviewPacketHead(cmdpkt);
		head.setHeadCrc(null);
		head.setHeadFlag(0);
		head.setHeadSeqn(0);
		head.setHeadSize(20);
		head.setHeadType(Const.NETVIEW_NATTRAV_REQPKT);
		try {
			udpSocket.setSoTimeout(3000);
			int loop = 0;
			// loop becomes 1 on each pass, so the loop ends after one pass unless a matching reply
			// resets it to 0. A timeout leaves loop at 1, so the traversal fails.
			while (loop < 1) {
				loop++;
				DatagramPacket udpPacket = new DatagramPacket(cmdpkt, cmdpkt.length, InetAddress.getByName(camIp), camPort);
				// The sid is written into bytes 16–19 after the DatagramPacket is built.
				// DatagramPacket refers to cmdpkt rather than copying it, so the sid still goes
				// out.
				NetviewType.memcpy(cmdpkt, 16, NetviewType.int2byte(sid), 0, 4);
				udpSocket.send(udpPacket);
				// receive overwrites cmdpkt, so head now describes the incoming packet. The
				// address given here is replaced by the sender's.
				DatagramPacket udpPacket1 = new DatagramPacket(cmdpkt, cmdpkt.length, InetAddress.getByName(null), 0);
				try {
					udpSocket.receive(udpPacket1);
				} catch (SocketTimeoutException sse) {
					continue;
				}
				// Only packets whose bytes 16–19 equal sid count. Anything else leaves loop at 1
				// and fails the traversal.
				if (head.getHeadType() == Const.NETVIEW_NATTRAV_REQPKT && 
						NetviewType.byte2int(NetviewType.subarray(cmdpkt, 16, 4)) == sid) {
					// The camera address is now taken from the datagram's source, replacing the
					// one the NAT reply gave.
					camIp = udpPacket1.getAddress().getHostAddress();
					camPort = udpPacket1.getPort();
					head.setHeadType(Const.NETVIEW_NATTRAV_ACKPKT);
					head.setHeadSize(16);
					NetviewType.memcpy(cmdpkt, 16, NetviewType.int2byte(sid), 0, 4);
					// one more round sends this reply and waits for the peer's acknowledgement
					loop = 0;
				} else if (head.getHeadType() == Const.NETVIEW_NATTRAV_ACKPKT
						&& NetviewType.byte2int(NetviewType.subarray(cmdpkt, 16, 4)) == sid) {
					camIp = udpPacket1.getAddress().getHostAddress();
					camPort = udpPacket1.getPort();
					head.setHeadType(Const.NETVIEW_NATTRAV_ACKPKT);
					head.setHeadSize(16);
					DatagramPacket udpPacket2 = new DatagramPacket(cmdpkt, cmdpkt.length, InetAddress.getByName(camIp), camPort);
					NetviewType.memcpy(cmdpkt, 16, NetviewType.int2byte(sid), 0, 4);
					udpSocket.send(udpPacket2);
					loop = 0;
					break;
				}
			}
			// A final loop of 1 means no matching reply arrived. connect will call close again
			// afterwards.
			if (loop >= 1) {
				udpSocket.close();
				return false;
			}
			// The read timeout is cleared, so recv blocks until a datagram arrives.
			udpSocket.setSoTimeout(0);
			return true;
		} catch (java.io.IOException e) {
			e.printStackTrace();
			return false;
		}
	}

	public boolean connect(String id) {
		boolean ret = true;
		if (id.length() != 16)
			return false;
		else
			cameraid = id;
		try {
			NetviewAddrPair nap = NetviewAddrPair.getInstance(srvIp + ":" + srvPort);
			RequestMaker rm = new RequestMaker(nap, true);
			ClientUDPNATAckPkt pkt = rm.doUDPNAT(userid, password, cameraid, taskType, nat);
			if (pkt == null)
				ret = false;
			else {
				sid = pkt.sid;
				natIp = pkt.addr.addr;
				natPort = pkt.addr.port;
				UDPNATTaskTryPkt natreq = new UDPNATTaskTryPkt();
				natreq.sid = sid;
				natreq.id = userid;
				// The socket is created unbound, and the first send binds it to an ephemeral port.
				// Traversal and payload traffic later use that same port.
				udpSocket = new DatagramSocket(null);
				// A 3-second timeout makes a silent NAT address throw in receive, and connect then
				// fails.
				udpSocket.setSoTimeout(3000);
				byte[] sendData = natreq.encode().getAllBytes();
				DatagramPacket udpPacket = new DatagramPacket(sendData, sendData.length, InetAddress.getByName(natIp), natPort);
				udpSocket.send(udpPacket);
				DatagramPacket udpPacket1 = new DatagramPacket(cmdpkt, cmdpkt.length, InetAddress.getByName(natIp), natPort);
				// The reply lands in cmdpkt, where getPeerInfo reads the camera address.
				udpSocket.receive(udpPacket1);
				getPeerInfo();
				ret = tryUdpnatTravel();
			}
		} catch (Exception e) {
			e.printStackTrace();
			ret = false;
		}
		if (!ret)
			close();
		return ret;
	}

	/**
	 * Uses the same head framing as the TCP sockets and sends the frame as one datagram to
	 * camIp:camPort. It returns buff.length, or -1 on IOException.
	 */
	public int send(byte[] buff) {
		byte[] pldpkt = new byte[buff.length + Const.NETVIEW_PKTHEAD_SIZE];
		NetviewPacketHead head = new NetviewPacketHead(pldpkt);
		head.setHeadCrc(null);
		head.setHeadFlag(0);
		head.setHeadSeqn(0);
		head.setHeadSize(buff.length);
		head.setHeadType(Const.NETVIEW_PAYLOAD_DTPKT);
		NetviewType.memcpy(pldpkt, Const.NETVIEW_PKTHEAD_SIZE, buff, 0, buff.length);
		try {
			DatagramPacket udpPacket = new DatagramPacket(pldpkt, pldpkt.length, InetAddress.getByName(camIp), camPort);
			udpSocket.send(udpPacket);
		} catch (IOException e) {
			e.printStackTrace();
			return -1;
		}
		return buff.length;
	}

	/**
	 * head covers pldpkt, so it reflects each new datagram. Heartbeats are answered, and anything
	 * but a data packet with head size of at least 1 is skipped.
	 */
	public int recv(byte[] buff) {
		byte[] pldpkt = new byte[65536];
		int rsize = 0;
		NetviewPacketHead head = new NetviewPacketHead(pldpkt);
		try {
			do {
				DatagramPacket udpPacket = new DatagramPacket(pldpkt, pldpkt.length, InetAddress.getByName(camIp), camPort);
				udpSocket.receive(udpPacket);
				// answer heartbeat requests by echoing the header
				if (head.getHeadType() == Const.NETVIEW_CLIENT_HTBEAT_PKT) {
					DatagramPacket udpPacket1 = new DatagramPacket(NetviewType.subarray(pldpkt, 0, Const.NETVIEW_PKTHEAD_SIZE), Const.NETVIEW_PKTHEAD_SIZE, InetAddress.getByName(camIp), camPort);
					udpSocket.send(udpPacket1);
				}
			} while (head.getHeadType() != Const.NETVIEW_PAYLOAD_DTPKT || head.getHeadSize() < 1);
			// The copy length comes from the head size field, not from the datagram's length. A
			// head size of 3000 into a 1024-byte buff copies 1024 bytes.
			rsize = buff.length < head.getHeadSize() ? buff.length : head.getHeadSize();
			NetviewType.memcpy(buff, 0, pldpkt, Const.NETVIEW_PKTHEAD_SIZE, rsize);
		} catch (IOException e) {
			return -1;
		}
		return rsize;
	}

	/**
	 * Only the UDP socket needs releasing. A second close after a failed traversal has no further
	 * effect.
	 */
	public void close() {
		if (udpSocket != null)
			udpSocket.close();
	}
	
	public void setNat(int nat) {
		this.nat = nat;
	}

	public int getNat() {
		return nat;
	}
}
