import javax.microedition.io.Connector;
import javax.microedition.sensor.ChannelInfo;
import javax.microedition.sensor.Data;
import javax.microedition.sensor.DataListener;
import javax.microedition.sensor.SensorConnection;
import javax.microedition.sensor.SensorInfo;
import javax.microedition.sensor.SensorManager;

public final class SensorReader implements DataListener {

	public static final SensorReader create(GameCanvas game) {
		return new SensorReader(game);
	}

	public GameCanvas game;
	public SensorConnection accelConnection;

	public SensorReader(GameCanvas game) {
		this.game = game;
	}

	/**
	 * Falls back to every sensor when no acceleration sensor is found. Only a sensor with the three
	 * channels x, y and z that dataReceived reads is taken. With several matches the last one
	 * listed wins; with none the result is an empty string and open ends in its catch.
	 */
	public final String findSensorUrl() {
		SensorInfo[] sinfo = SensorManager.findSensors("sensor:acceleration");
		if (sinfo == null || sinfo.length < 1) {
			sinfo = SensorManager.findSensors(null, null);
		}
		String connectionUrl = new String();
		for (int i = 0; i < sinfo.length; i++) {
			SensorInfo info = sinfo[i];
			if (info.getChannelInfos().length >= 3) {
				connectionUrl = info.getUrl();
			}
		}
		return connectionUrl;
	}

	public final void open() {
		try {
			String sensorUrl = findSensorUrl();
			accelConnection = (SensorConnection) Connector.open(sensorUrl);
			// A buffer size of 1 hands over each sample on its own.
			accelConnection.setDataListener(this, 1);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public int accelX;
	public int accelY;
	public int accelZ;

	/**
	 * Channels 0, 1 and 2 are taken as x, y and z, first sample each, and only channel 0's type is
	 * checked. Doubles are scaled by 1000, so 9.81 becomes 9810. Other types pass the previous
	 * values on again.
	 */
	public final void dataReceived(SensorConnection con, Data[] data,
			boolean isDataLost) {
		ChannelInfo[] inf = con.getSensorInfo().getChannelInfos();
		if (inf[0].getDataType() == ChannelInfo.TYPE_INT) {
			accelX = data[0].getIntValues()[0];
			accelY = data[1].getIntValues()[0];
			accelZ = data[2].getIntValues()[0];
		} else if (inf[0].getDataType() == ChannelInfo.TYPE_DOUBLE) {
			accelX = (int) (data[0].getDoubleValues()[0] * 1000);
			accelY = (int) (data[1].getDoubleValues()[0] * 1000);
			accelZ = (int) (data[2].getDoubleValues()[0] * 1000);
		}
		game.setTilt(accelX, accelY, accelZ);
	}

}
