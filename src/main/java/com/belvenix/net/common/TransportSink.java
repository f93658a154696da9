package com.belvenix.net.common;

/**
 * Takes each message a TransportChannel receives.
 */
public interface TransportSink {

	public void onDataReceived(byte[] data, TransportChannel channel);
}
