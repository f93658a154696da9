/*
 * Runs a NetViewSocket's receive side on a background thread and passes each received payload to
 * the registered sinks. connect hands the remote id to the socket. start spawns a thread that runs
 * runLoop until stop clears running or recv returns a negative value. onDataReceived gives every
 * sink the same copied array and counts the bytes. send runs on the caller's thread over the same
 * socket.
 */
package com.belvenix.net.common;

import com.belvenix.net.Const;

import java.util.LinkedList;
import java.util.logging.Logger;

public abstract class TransportChannel {
	static Logger LOG = Logger.getLogger(TransportChannel.class.getName());

	private String address = null;
	private int port = 0;

	private String id = null;
	private String localId = null;

	private long bytesReceived = 0;

	protected NetViewSocket socket = null;

	private LinkedList<TransportSink> sinks = new LinkedList<TransportSink>();

	/**
	 * This is volatile so that a stop from another thread is seen by the loop.
	 */
	protected volatile boolean running = false;
	private Thread thread = null;

	public TransportChannel(NetViewSocket socket, String address, int port, String id, String localId) {
		this.address = address;
		this.port = port;
		this.id = id;
		this.localId = localId;
		this.socket = socket;
	}

	public boolean connect() {
		boolean ret = false;
		LOG.info(String.format("Connecting to %s:%d  for %s with local id %s ", getAddress(), getPort(), getId(), getLocalId()));
		try {
			if (!socket.connect(getId())) {
				ret = false;
				LOG.severe("Unable to connect");
			} else {
				ret = true;
				LOG.info("Connected");
			}
		} catch (Exception ioe) {
			LOG.info(String.format("Unable to connect to %s:%d, reason: %s ", getAddress(), getPort(), ioe.getMessage()));
			disconnect();
		}
		return ret;
	}

	public void disconnect() {
		if (socket != null)
			socket.close();
	}

	protected void runLoop() {
		// The buffer is reused across reads, so each payload is copied into its own array before
		// delivery.
		byte[] buf = new byte[Const.NETVIEW_PAYLOAD_SIZE];
		while (running) {
			int size = socket.recv(buf);
			// A size of 0 is delivered as an empty array. A negative size ends the loop, and the
			// thread then clears running.
			if (size >= 0) {
				byte[] data = new byte[size];
				System.arraycopy(buf, 0, data, 0, size);
				onDataReceived(data);
			} else {
				LOG.severe("receive message error");
				break;
			}
		}
	}

	/**
	 * Throws when the socket reports fewer bytes than data.length, including -1 on failure.
	 */
	public void send(byte[] data) {
		if (socket == null) {
			throw new RuntimeException("Can't send on data on an uninitialized channel, please connect it first");
		} else if (socket.send(data) != data.length)
			throw new RuntimeException("send error");
	}

	public void start() {
		// A second start is ignored while running or while the old thread is still alive.
		if (running || (thread != null && thread.isAlive())) {
			return;
		} else {
			running = true;
			thread = new Thread() {
				public void run() {
					bytesReceived = 0;
					runLoop();
					running = false;
				}
			};
			thread.start();
		}
	}

	public void stop() {
		// Only clears the flag. The loop exits after the current recv returns.
		running = false;
	}
	
	/**
	 * Only interrupts the thread. It neither clears running nor closes the socket.
	 */
	public void stopForce() {
		if (thread != null) {
			thread.interrupt();
		}
	}
	
	public boolean isActive() {
		return running && thread != null && thread.isAlive();
	}

	protected void onDataReceived(byte[] data) {
		synchronized (sinks) {
			// Sinks are called on a snapshot, so they can add or remove sinks during the callback
			// without disturbing the iteration.
			TransportSink[] ts = sinks.toArray(new TransportSink[0]);
			for (TransportSink sink : ts) {
				sink.onDataReceived(data, this);
			}
		}
		bytesReceived += data.length;
	}

	public long getByteReceived() {
		return bytesReceived;
	}

	public void addSink(TransportSink sink) {
		synchronized (sinks) {
			sinks.add(sink);
		}
	}

	synchronized public void removeSink(TransportSink sink) {
		synchronized (sinks) {
			sinks.remove(sink);
		}
	}

	synchronized public TransportSink[] getSinks() {
		synchronized (sinks) {
			return sinks.toArray(new TransportSink[0]);
		}
	}

	/* simple getters */

	public String getAddress() {
		return address;
	}

	public int getPort() {
		return port;
	}

	public String getId() {
		return id;
	}

	public String getLocalId() {
		return localId;
	}
}
