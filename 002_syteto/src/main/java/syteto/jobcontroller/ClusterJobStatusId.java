package syteto.jobcontroller;

import java.util.Arrays;
import java.util.Comparator;

/**
 * A cluster job id with its status, for sorting the jobs of the job directory.
 */
public class ClusterJobStatusId {
	private int jobId = -1;
	private int status = -1;

	public ClusterJobStatusId(int jobId, int status) {
		this.jobId = jobId;
		this.status = status;
	}

	public int getJobId() {
		return jobId;
	}

	public int getStatus() {
		return status;
	}

	/**
	 * Sorts by job id, highest first.
	 */
	public static void sortReverseByClusterJobId(ClusterJobStatusId[] a) {
		// Compared rather than subtracted, so extreme ids cannot overflow; e.g. ids 3, 7, 5 sort
		// as 7, 5, 3.
		Arrays.sort(a, new Comparator() {
			public int compare(Object o1, Object o2) {
				int i1 = ((ClusterJobStatusId) o1).getJobId();
				int i2 = ((ClusterJobStatusId) o2).getJobId();
				return (i1 == i2) ? 0 : ((i1 > i2) ? -1 : 1);
			}
		});
	}
}
