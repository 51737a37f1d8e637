package syteto.execagent;

/**
 * The outcome of a start job request: the result sent back to the client and, if the job could be
 * started, the thread that runs it (null otherwise).
 */
public class ExecAgentClientThreadStartJobResult {

	private ExecAgentStartJobResult execAgentStartJobResult = null;
	/**
	 * This is null when the job could not be started. Then the result is the only outcome.
	 */
	private ExecAgentJobThread jobThread = null;

	public ExecAgentClientThreadStartJobResult(ExecAgentStartJobResult execAgentStartJobResult, ExecAgentJobThread jobThread) {
		this.execAgentStartJobResult = execAgentStartJobResult;
		this.jobThread = jobThread;
	}

	public ExecAgentStartJobResult getExecAgentStartJobResult() {
		return execAgentStartJobResult;
	}
}
