package syteto.execagent;

/**
 * Measures the speed of this system by timing a fixed CPU workload. The speed factor is the time
 * the workload takes on a reference system (REFERENCE_MILLIS) divided by the time it takes here,
 * so it is larger on faster systems. The web admin stores it as the load factor of a cluster
 * member.
 */
public class ExecAgentMeasureSystemPower {

	private static final int WORKLOAD_LOOPS = 20;
	private static final int WORKLOAD_SIZE = 200000;
	private static final float REFERENCE_MILLIS = 1000.0f;

	private float speedFactor = 0.0f;
	private long checksum = 0;

	public void execute() {
		long start = System.nanoTime();
		for (int i = 0; i < WORKLOAD_LOOPS; i++) {
			int[] values = new int[WORKLOAD_SIZE];
			int x = i + 1;
			for (int j = 0; j < values.length; j++) {
				// Int overflow wraps, so this sequence is the same on every run and every system
				// sorts identical data.
				x = x * 1103515245 + 12345;
				// The unsigned shift keeps every value non-negative, in 0 to 2^24 - 1.
				values[j] = x >>> 8;
			}
			java.util.Arrays.sort(values);
			// The median feeds checksum, so the sorted result is used.
			checksum += values[values.length / 2];
		}
		float elapsedMillis = (System.nanoTime() - start) / 1000000.0f;
		// The 1 ms floor avoids a division by zero. For example, 250 ms gives a factor of 4.0 and
		// 2000 ms gives 0.5.
		if (elapsedMillis < 1.0f) elapsedMillis = 1.0f;
		speedFactor = REFERENCE_MILLIS / elapsedMillis;
	}

	public float getSpeedFactor() {
		return speedFactor;
	}
}
