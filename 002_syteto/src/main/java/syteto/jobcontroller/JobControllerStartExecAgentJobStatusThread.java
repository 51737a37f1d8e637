package syteto.jobcontroller;

/**
 * When a single ExecAgent Job is started and acknowledged, we record one of two possible results:
 * <p>
 * 1) the job was successfully started or
 * <p>
 * 2) a fatal exception occurred while trying to start the job.
 * <p>
 * Whatever the result was, the status is saved to a status file.
 *
 */

public class JobControllerStartExecAgentJobStatusThread extends Thread {
	private JobControllerStartExecAgentJobThread startExecAgentJobThread = null;
	
	public JobControllerStartExecAgentJobStatusThread(JobControllerStartExecAgentJobThread startExecAgentJobThread) {
		this.startExecAgentJobThread = startExecAgentJobThread;
	}

	/**
	 * Waits for the start thread to finish so that the job id and the startup exception are final
	 * before they are read.
	 */
	public void run() {
		try {
			// If interrupted, the status is written anyway, possibly from a start thread that is
			// still running.
			startExecAgentJobThread.join();
		} catch (InterruptedException e) {
		}		
		
		try {
			ExecAgentJobStartStatus execAgentJobStartStatus = new ExecAgentJobStartStatus(
					startExecAgentJobThread.getExecAgentId(),
					startExecAgentJobThread.getExecAgentDescription(),
					startExecAgentJobThread.getExecAgentDeltaTime(),
					startExecAgentJobThread.getConcurrentUsers(),
					startExecAgentJobThread.getExecAgentJobId(),
					startExecAgentJobThread.getStartupException() == null,
					startExecAgentJobThread.getStartupException());
			
			execAgentJobStartStatus.writeToTextFile(JobControllerClientThread.getExecAgentJobStartStatusFileName(
					startExecAgentJobThread.getClusterJobId(),
					startExecAgentJobThread.getExecAgentId()));
			
		} catch (Exception e) {
			// Failures while writing the status file are only printed, so no status file may exist
			// for this exec agent.
			e.printStackTrace();
		}
	}
}
