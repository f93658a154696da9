package com.belvenix.sensor.data;

import com.belvenix.business.ProtocolPacket;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

/**
 * One reading of the camera's sensors. A type 8 payload is the temperature in tenths of a degree
 * Celsius as a big-endian short, then the relative humidity in percent as one byte.
 */
public class SensorData {
	private double temperature;
	private int humidity;

	public double getTemperature() {
		return temperature;
	}

	public int getHumidity() {
		return humidity;
	}

	/**
	 * Returns a SensorData for a type 8 packet, or null when its payload is too short.
	 */
	public static Object decode(ProtocolPacket packet) {
		DataInputStream dis = new DataInputStream(new ByteArrayInputStream(packet.getPayload()));
		SensorData sd = new SensorData();
		try {
			sd.temperature = dis.readShort() / 10.0;
			sd.humidity = dis.readUnsignedByte();
		} catch (IOException e) {
			return null;
		}
		return sd;
	}
}
