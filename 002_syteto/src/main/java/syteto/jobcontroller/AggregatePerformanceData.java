package syteto.jobcontroller;

import syteto.execagent.ExecAgentClusterData;
import syteto.execagent.ExecAgentClusterDataMember;
import syteto.execagent.ExecAgentConnectDataItem;
import syteto.execagent.ExecAgentConnectDataList;
import syteto.execagent.ExecAgentJobFileItem;
import syteto.execagent.ExecAgentNetCmd;
import syteto.proxysniffer.Stdout;
import syteto.utils.PerformanceData;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Merges the results of a cluster job: fetches the .prxres of each started exec agent job into the
 * exec agent's subdirectory, corrects its times by the exec agent's clock offset and merges them
 * into one .prxres in the job directory. The job status records which exec agents delivered a
 * result and that the aggregate was made.
 */
public class AggregatePerformanceData {
	private int jobId = -1;

	public AggregatePerformanceData(int jobId) {
		this.jobId = jobId;
	}

	/**
	 * @return the aggregate's file, or null if no exec agent delivered a result
	 */
	public File executeAggregate() throws IOException {
		ClusterJobStatus status = JobControllerClientThread.getClusterJobStatus(jobId);
		ExecAgentClusterData clusterData = JobControllerClientThread.getClusterData(jobId);
		ExecAgentConnectDataList execAgents = JobControllerClientThread.getExecAgentList(jobId);
		ClusterJobInputFile inputFile = JobControllerClientThread.getJobInputFile(jobId);
		// Without cluster data or the exec agent list no member can be matched, so the aggregate
		// fails as a whole.
		if (clusterData == null || execAgents == null) throw new IOException("cluster job " + jobId + ": no cluster data or exec agent list");

		PerformanceData aggregate = new PerformanceData();
		int aggregatedMembers = 0;
		int totalUsers = 0;
		ExecAgentClusterDataMember[] members = clusterData.getMembers();
		for (int i = 0; i < members.length; i++) {
			// A member with no users got no job, so it has no result to fetch.
			if (members[i].getConcurrentUsers() <= 0) continue;
			long execAgentId = members[i].getExecAgentId();
			// A failure of one member is logged and skips only that member; the others still go
			// into the aggregate.
			try {
				ExecAgentJobStartStatus startStatus = JobControllerClientThread.getExecAgentJobStartStatus(jobId, execAgentId);
				// A job id of 0 or less means the exec agent never got a job.
				if (startStatus.getExecAgentJobId() <= 0) continue;
				ExecAgentConnectDataItem cdi = execAgents.getDataItem(execAgentId);
				if (cdi == null) continue;

				String resultFileName = fetchResultFile(new ExecAgentNetCmd(cdi), startStatus.getExecAgentJobId(), execAgentId);
				if (resultFileName == null) continue;

				// Its times are shifted by -delta below, e.g. delta 1500 moves every time 1500 ms
				// earlier to match this clock.
				PerformanceData memberData = new PerformanceData();
				memberData.readObjectFromFile(JobControllerClientThread.getExecAgentSubdir(jobId, execAgentId) + JobController.FILE_SEPARATOR + resultFileName);
				// the exec agent's clock runs delta milliseconds ahead of this one
				memberData.correctClusterMemberTime(-startStatus.getDelta());
				aggregate.addClusterMemberPerformanceData(memberData, resultFileName, cdi.getDescription());
				status.setAggregatePerformanceDataSuccessful(execAgentId);
				aggregatedMembers++;
				// Only members that delivered a result count, e.g. 50 and 30 users delivered in a
				// 100-user cluster give 80 in the file name.
				totalUsers += members[i].getConcurrentUsers();
			} catch (Exception e) {
				Stdout.log("*** cluster job " + jobId + ": no result of exec agent " + execAgentId + ": " + e);
			}
		}

		File aggregateFile = null;
		if (aggregatedMembers > 0) {
			// Snapshots are merged only once every member has been added.
			aggregate.mergePerformanceDataSnapshots();
			aggregate.setClusterJobId(jobId);
			aggregate.setCusterName(clusterData.getClusterName());
			// Without an input file or load test name the file is named after the job, e.g. job_7.
			String prefix = (inputFile != null && inputFile.getLoadTestFilename() != null) ? inputFile.getLoadTestFilename() : "job_" + jobId;
			aggregateFile = new File(JobControllerClientThread.getJobDirectory(jobId) + JobController.FILE_SEPARATOR + PerformanceData.proposeFileName(prefix, totalUsers) + ".prxres");
			aggregate.writeObjectToFile(aggregateFile.getPath());
		}

		// The aggregate is marked as made (1) even when no member delivered and null is returned.
		status.setAggregatePerformanceDataStatus(1);
		status.writeToTextFile(JobControllerClientThread.getJobStatusFileName(jobId));
		return aggregateFile;
	}

	/**
	 * Copies the .prxres of the exec agent's job into the exec agent's subdirectory.
	 * @return its file name, or null if the job has none
	 */
	private String fetchResultFile(ExecAgentNetCmd netCmd, int execAgentJobId, long execAgentId) throws IOException {
		ExecAgentJobFileItem[] files = netCmd.getJobDirectoryLookup(execAgentJobId);
		for (int i = 0; files != null && i < files.length; i++) {
			String name = files[i].getFileName();
			// Only the first .prxres found is fetched; directories and other files are passed
			// over.
			if (files[i].isDirectory() || !name.endsWith(".prxres")) continue;
			byte[] data = netCmd.acquireJobFile(execAgentJobId, name);
			// If that file can't be acquired the job counts as having no result; no other file is
			// tried.
			if (data == null) return null;
			// getName() drops any path in the exec agent's file name, so the copy stays in the
			// subdirectory.
			File dest = new File(JobControllerClientThread.getExecAgentSubdir(jobId, execAgentId), new File(name).getName());
			BufferedOutputStream out = new BufferedOutputStream(new FileOutputStream(dest));
			out.write(data);
			out.close();
			return dest.getName();
		}
		return null;
	}
}
