package com.belvenix.sensor.data;

import com.belvenix.business.ProtocolPacket;

public class SensorData {

	public static Object decode(ProtocolPacket packet) {
		return null; // TODO
	}
}
