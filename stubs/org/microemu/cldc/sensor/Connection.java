// Stand-in for the JSR-256 accelerometer API, as small as it can be: MicroEmulator's Connector.open
// reaches this class for a "sensor:" URL. It is the open accelerometer; setReading gives it a reading.
package org.microemu.cldc.sensor;

import java.io.IOException;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.sensor.Data;
import javax.microedition.sensor.DataListener;
import javax.microedition.sensor.SensorConnection;
import javax.microedition.sensor.SensorInfo;
import javax.microedition.sensor.SensorManager;

import org.microemu.microedition.io.ConnectionImplementation;

public class Connection implements ConnectionImplementation, SensorConnection {

	private static Connection opened;

	private SensorInfo info;
	private DataListener listener;

	public javax.microedition.io.Connection openConnection(String name, int mode,
			boolean timeouts) throws IOException {
		SensorInfo[] found = SensorManager.findSensors(name);
		if (found.length < 1) {
			throw new ConnectionNotFoundException(name);
		}
		Connection con = new Connection();
		con.info = found[0];
		opened = con;
		return con;
	}

	/**
	 * The accelerometer reads x, y and z: the listener of the open connection receives them as one
	 * sample each on channels 0, 1 and 2, on the calling thread.
	 */
	public static void setReading(int x, int y, int z) {
		Connection con = opened;
		if (con != null && con.listener != null) {
			con.listener.dataReceived(con, new Data[] { new Data(new int[] { x }),
					new Data(new int[] { y }), new Data(new int[] { z }) }, false);
		}
	}

	public SensorInfo getSensorInfo() {
		return info;
	}

	public void setDataListener(DataListener listener, int bufferSize) {
		this.listener = listener;
	}

	public void close() {
		listener = null;
	}

}
