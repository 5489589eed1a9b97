// Stand-in for the JSR-256 accelerometer API, as small as it can be: receives the readings of an open sensor.
package javax.microedition.sensor;

public interface DataListener {

	void dataReceived(SensorConnection con, Data[] data, boolean isDataLost);

}
