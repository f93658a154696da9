package standin;

/**
 * One data connection from the app to a stand-in camera, over whichever transport set it up.
 */
public interface CameraSession {

	int taskType();

	/** 0 TCP LAN, 1 NAT UDP, 2 transfer, as NetViewStream.getConnectMode gives them. */
	int connectMode();

	/** One message: one type-41 payload, the bytes of one ProtocolPacket. */
	void send(byte[] message);

	boolean isOpen();

	void close();
}
