package syteto.proxysniffer;

import syteto.execagent.ExecAgent;

/**
 * Runs the exec agent (port 7993) inside the proxy process (-execagent [-jobdir d]).
 */
class ProxySnifferExecAgentThread extends Thread
{
    private String jobDir = null;

    ProxySnifferExecAgentThread(String jobDir)
    {
	this.jobDir = jobDir;
    }

    public void run()
    {
	Thread.currentThread().setName("execagent ");
	// A null or blank job dir passes only -nowelcome. Otherwise the directory is passed untrimmed.
	if (jobDir == null || jobDir.trim().length() == 0) ExecAgent.main(new String[] { "-nowelcome" });
	else ExecAgent.main(new String[] { "-nowelcome", "-jobdir", jobDir });
    }
}
