// Stand-in for the JSR-256 accelerometer API, as small as it can be: the data type of one channel of a sensor.
package javax.microedition.sensor;

public final class ChannelInfo {

	public static final int TYPE_INT = 1;
	public static final int TYPE_DOUBLE = 2;

	private final int dataType;

	public ChannelInfo(int dataType) {
		this.dataType = dataType;
	}

	public int getDataType() {
		return dataType;
	}

}
