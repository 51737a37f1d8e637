package syteto.proxysniffer;

import syteto.jobcontroller.JobController;

/**
 * Runs the job controller (port 7995) inside the proxy process (-jobcontroller [-jobdir d]).
 */
class ProxySnifferJobControllerThread extends Thread
{
    private String jobDir = null;

    ProxySnifferJobControllerThread(String jobDir)
    {
	this.jobDir = jobDir;
    }

    public void run()
    {
	Thread.currentThread().setName("jobcontrol");
	// A null or blank job dir passes no arguments. Otherwise the directory is passed untrimmed.
	if (jobDir == null || jobDir.trim().length() == 0) JobController.main(new String[0]);
	else JobController.main(new String[] { "-jobdir", jobDir });
    }
}
