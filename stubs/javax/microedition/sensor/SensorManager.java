// Stand-in for the JSR-256 accelerometer API, as small as it can be: the device's one sensor, an
// accelerometer with int channels 0, 1, 2 for x, y, z.
package javax.microedition.sensor;

public final class SensorManager {

	public static final SensorInfo ACCELEROMETER = new SensorInfo(
			"sensor:acceleration;contextType=device", new ChannelInfo[] {
					new ChannelInfo(ChannelInfo.TYPE_INT),
					new ChannelInfo(ChannelInfo.TYPE_INT),
					new ChannelInfo(ChannelInfo.TYPE_INT) });

	private SensorManager() {
	}

	/** The sensors whose URL is the given one or begins with it followed by more parameters. */
	public static SensorInfo[] findSensors(String url) {
		String own = ACCELEROMETER.getUrl();
		return own.equals(url) || own.startsWith(url + ";") ? all() : new SensorInfo[0];
	}

	/** The sensors of the given quantity and context type; null matches every one. */
	public static SensorInfo[] findSensors(String quantity, String contextType) {
		return (quantity == null || quantity.equals("acceleration"))
				&& (contextType == null || contextType.equals("device")) ? all()
				: new SensorInfo[0];
	}

	private static SensorInfo[] all() {
		return new SensorInfo[] { ACCELEROMETER };
	}

}
