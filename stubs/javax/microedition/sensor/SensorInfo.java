// Stand-in for the JSR-256 accelerometer API, as small as it can be: a sensor's URL and channels.
package javax.microedition.sensor;

public final class SensorInfo {

	private final String url;
	private final ChannelInfo[] channels;

	public SensorInfo(String url, ChannelInfo[] channels) {
		this.url = url;
		this.channels = channels;
	}

	public String getUrl() {
		return url;
	}

	public ChannelInfo[] getChannelInfos() {
		return channels;
	}

}
