package com.belvenix.sensor;

/**
 * Takes the sensor readings a camera sends.
 */
public interface SensorDataHandler {

	public void sensorDataUpdate(Object sensorData);
}
