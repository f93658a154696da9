/*
 * Opens a TCP connection to the address the server gives for a camera session, then performs a
 * login exchange before payload traffic. connect asks through RequestMaker.doTCPTra, connects,
 * sends a TSTCPTraClientLoginPkt carrying the session id and, except for live tasks, waits for a
 * channel-created reply. Every failure, including a null reply and any exception, ends in close.
 * send and recv frame payloads with a packet head and share the streams opened in connect.
 */
package com.belvenix.net.common;

import com.belvenix.net.Const;
import com.belvenix.net.NetviewAddrPair;
import com.belvenix.net.packet.NetviewPacket;
import com.belvenix.net.packet.NetviewPacketHead;
import com.belvenix.net.packet.app.resp.ClientNormalTranChannelCreatedInfoPkt;
import com.belvenix.net.packet.app.resp.ClientTCPTraAckPkt;
import com.belvenix.net.packet.tran.TSTCPTraClientLoginPkt;
import com.belvenix.util.common.NetviewType;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;

public class NetviewTcptraSocket extends NetViewSocket {
	private String camIp = null;
	private int camPort = 0;
	private int sid = 0;
	private Socket tsocket = null;
	private OutputStream out = null;
	private InputStream in = null;

	public NetviewTcptraSocket(NetviewSocketContext context) {
		setUserid(context.getUserId());
		setSrvIp(context.getSrvIp());
		setSrvPort(context.getSrvPort());
		password = context.getPassword();
		taskType = context.getTaskType();
	}
	
	public NetviewTcptraSocket(String uid, String password, String ip, int port, int taskType) {
		setUserid(uid);
		setSrvIp(ip);
		setSrvPort(port);
		this.password = password;
		this.taskType = taskType;
	}

	public boolean connect(String id) {
		boolean ret = true;
		
		// Only a 16-character camera id is accepted. Any other length returns false at once and
		// does not close anything.
		if (id.length() != 16) {
			return false;
		} else {
			cameraid = id;
		}
		
		try {
			NetviewAddrPair nap = NetviewAddrPair.getInstance(srvIp + ":" + srvPort);
			RequestMaker rm = new RequestMaker(nap, true);
			ClientTCPTraAckPkt pkt = rm.doTCPTra(userid, password, cameraid, taskType);
			
			if (pkt != null) {
				this.sid = pkt.sid;
				this.camIp = pkt.addr.addr;
				this.camPort = pkt.addr.port;
				tsocket = new Socket();
				InetSocketAddress isa = new InetSocketAddress(camIp, camPort);
				// The connect attempt is limited to 15 seconds.
				tsocket.connect(isa, 15000);
				
				// NVRFS tasks keep the socket's default of no read timeout. Every other task gets
				// a 20-second read timeout, so a silent peer makes the reply wait in connect, or
				// recv, fail.
				if (taskType != Const.TASK_TYPE_NVRFS) {
					tsocket.setSoTimeout(20000);
				}
				
				this.out = tsocket.getOutputStream();
				this.in = tsocket.getInputStream();
				//send connection meta information
				TSTCPTraClientLoginPkt req2 = new TSTCPTraClientLoginPkt();
				req2.sid = sid;
				// Unlike the LAN socket, the session id is sent inside an encoded login packet.
				req2.encode().socketSend(out);
				//get response meta information
				if (taskType != Const.TASK_TYPE_LIVING) {
					NetviewPacket np = NetviewPacket.socketRecv(in);
					if (np != null) {
						ClientNormalTranChannelCreatedInfoPkt ack = new ClientNormalTranChannelCreatedInfoPkt();
						if (!ack.decode(np))
							ret = false;
					} else {
						ret = false;
					}
				}
			} else {
				ret = false;
			}
		} catch (Exception e) {
			ret = false;
			e.printStackTrace();
		}
		// This single close covers every failure path above.
		if (!ret)
			close();
		return ret;
	}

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
			this.out.write(pldpkt);
		} catch (IOException e) {
			e.printStackTrace();
			return -1;
		}
		return buff.length;
	}

	/**
	 * Works like the LAN socket's recv: it assembles a full head, then a full payload, and returns
	 * only data frames, cut to buff.length. It returns a negative value at end of stream and -1 on
	 * IOException.
	 */
	public int recv(byte[] buff) {

		try {
			while (true) {
				byte[] bh = new byte[Const.NETVIEW_PKTHEAD_SIZE];
				int rsize = this.in.read(bh);
				if (rsize < 0)
					return rsize;
				while (rsize < bh.length) {
					byte[] tb = new byte[bh.length - rsize];
					int tsize = this.in.read(tb);
					System.out.println("transfer channel, loop");
					if (tsize < 0)
						return tsize;
					NetviewType.memcpy(bh, rsize, tb, 0, tsize);
					rsize += tsize;
				}
				
				NetviewPacketHead head = new NetviewPacketHead(bh);
				int payloadSize = head.getHeadSize();
				// A head size outside 1..65540 is skipped with no payload read.
				if (payloadSize < 1 || payloadSize > 65540) {
					continue;
				}
				byte[] bb = new byte[payloadSize];
				rsize = this.in.read(bb);
				
				while (rsize < bb.length) {
					byte[] tb = new byte[bb.length - rsize];
					int tsize = this.in.read(tb);
					if (tsize < 0)
						return tsize;
					NetviewType.memcpy(bb, rsize, tb, 0, tsize);
					rsize += tsize;
				}
				
				if (head.getHeadType() == Const.NETVIEW_PAYLOAD_DTPKT) {
					// For example, a 3000-byte payload into a 1024-byte buff returns 1024, and the
					// rest is lost.
					rsize = buff.length > bb.length ? bb.length : buff.length;
					NetviewType.memcpy(buff, 0, bb, 0, rsize);
					return rsize;
				}
				continue;
			}
		} catch (java.io.IOException e) {
			return -1;
		}
	}

	/**
	 * in, out and tsocket are each closed if set. An IOException is printed, and any later close
	 * in the chain is skipped.
	 */
	public void close() {
		try {
			if (this.in != null)
				this.in.close();
			if (this.out != null)
				this.out.close();
			if (tsocket != null)
				tsocket.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
