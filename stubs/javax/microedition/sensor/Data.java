// Stand-in for the JSR-256 accelerometer API, as small as it can be: the samples of one channel of a sensor.
package javax.microedition.sensor;

public final class Data {

	private final int[] values;

	public Data(int[] values) {
		this.values = values;
	}

	public int[] getIntValues() {
		return values;
	}

	public double[] getDoubleValues() {
		double[] d = new double[values.length];
		for (int i = 0; i < values.length; i++) {
			d[i] = values[i];
		}
		return d;
	}

}
