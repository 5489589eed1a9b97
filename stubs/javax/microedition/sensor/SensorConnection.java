// Stand-in for the JSR-256 accelerometer API, as small as it can be: an open sensor, as Connector.open gives it.
package javax.microedition.sensor;

import javax.microedition.io.Connection;

public interface SensorConnection extends Connection {

	SensorInfo getSensorInfo();

	void setDataListener(DataListener listener, int bufferSize);

}
