package syteto.webadmininterface;

import syteto.execagent.ExecAgentClusterData;
import syteto.execagent.ExecAgentClusterList;
import syteto.execagent.ExecAgentConnectDataItem;
import syteto.execagent.ExecAgentConnectDataList;
import syteto.execagent.ExecAgentJob;
import syteto.execagent.ExecAgentNetCmd;
import syteto.jobcontroller.ClusterJob;
import syteto.jobcontroller.JobControllerNetCmd;
import syteto.utils.Base64Encoder;
import syteto.utils.UserInputField;
import syteto.xml.LoadTestTemplateXmlData;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * Checks a load test template against its program and sends the job request, all inside the
 * constructor; callers read the outcome through the getters. Success means jobId is not -1. Every
 * failed check sets errMessage and returns early. errException is set only when an exception
 * caused the failure.
 */
public class XmlConfigJob
{
	// set results
	int
		jobId;
	boolean
		executeFromCluster;
	long
		execAgentId;
	String
		errMessage;
	Throwable
		errException;

	/**
	 * Load test template XML data constructor,
	 * configures a job and if successfull transmits the job request.
	 */
	public XmlConfigJob(LoadTestTemplateXmlData xmlData)
	{
		// init
		jobId = -1;
		// Defaults describe "nothing transmitted": -1 ids, and a non-cluster job until the
		// template says otherwise.
		executeFromCluster = false;
		execAgentId = -1;
		errMessage = null;
		errException = null;

		// load program
		boolean useZipped = false;
		File filePath = new File(xmlData.getLoadTestProgramPath());
		String programClassName = filePath.getName();
		UserInputField[] userInputFieldArray = null;
		PopupDirectoryNavigatorMimeZippedLoadTestProgram loadTestProgram = null;
		// The choice is made by file name only; for a ZIP, the real class name and the user input
		// fields come from the archive, not from the path.
		if(PopupDirectoryNavigatorMime.isZipFile(programClassName))
		{
			// is a zipped load test program file
			useZipped = true;

			// load the load test program and it's bound classes from ZIP file
			try
			{
				loadTestProgram = new PopupDirectoryNavigatorMimeZippedLoadTestProgram(filePath);

				// set class name
				programClassName = loadTestProgram.getClassName();

				// get user input fields
				userInputFieldArray = loadTestProgram.getUserInputFields();
			}
			catch(Exception ex)
			{
				// set error
				errException = ex;
				errMessage = "unable to extract load test program from ZIP file";

				// bye
				return;
			}
		}
		else
		{
			// load load test program binary class and user input field names
			try
			{
				// read file
				byte[] programClassData = PopupDirectoryNavigatorClassLoader.readFileBytes(filePath);

				// create classloader
				PopupDirectoryNavigatorClassLoader programClassLoader = new PopupDirectoryNavigatorClassLoader();

				// to bytecode
				programClassLoader.defineClass(null, programClassData);

				// get user input fields
				userInputFieldArray = programClassLoader.extractUserInputFields();
			}
			catch(Exception ex)
			{
				// set error
				errException = ex;
				errMessage = "invalid load test program";

				// bye
				return;
			}
			catch(Error ex)
			{
				// set error
				errException = ex;
				// Defining arbitrary bytes as a class can fail with an Error rather than an
				// Exception, so both end in the same message.
				errMessage = "invalid load test program";

				// bye
				return;
			}
		}

		// check that every user input field is defined in the template
		for(int i=0; i<userInputFieldArray.length; i++)
		{
			// check
			if(!xmlData.hasUserInputField(userInputFieldArray[i].getVarName()))
			{
				// set error
				errMessage = "definition for user input field " + userInputFieldArray[i].getVarName() + " (\"" + userInputFieldArray[i].getVarLabelText() + "\") missing in load test template";

				// bye
				return;
			}
		}

		// extract base name for the job from program class name
		String baseName = programClassName.substring(0, programClassName.length() - 6); // get class name without ".class"

		// get cluster data
		executeFromCluster = (xmlData.getStartFromClusterName().trim().length() > 0);
		// Exactly one of cluster and connectData is set, matching executeFromCluster; the other
		// stays null, and the error text after transmitting relies on that.
		ExecAgentClusterData cluster = null; // only used if executeFromCluster == true
		ExecAgentConnectDataList connectList = WebAdmin.getExecAgentConnectDataList();
		ExecAgentConnectDataItem connectData = null;
		if(executeFromCluster)
		{
			// cluster

			try
			{
				// get cluster list
				ExecAgentClusterList clusterList = new ExecAgentClusterList();
				// The cluster definitions are read from disk on every call.
				ExecAgentClusterList.readFromDisk(clusterList);

				// check reference
				cluster = clusterList.getCluster(xmlData.getStartFromClusterName().trim());
				if(cluster == null)
				{
					// set error
					errMessage = "undefined Cluster Name \"" + xmlData.getStartFromClusterName().trim() + "\"";

					// bye
					return;
				}
			}
			catch(IOException ex)
			{
				// set error
				errException = ex;
				errMessage = "unable to read cluster definition list";

				// bye
				return;
			}
		}
		else
		{
			// exec agent host

			// check reference
			connectData = connectList.getDataItem(xmlData.getStartFromExecAgentName().trim());
			if(connectData == null)
			{
				// set error
				errMessage = "undefined Exec Agent name \"" + xmlData.getStartFromExecAgentName().trim() + "\"";

				// bye
				return;
			}

			// set exec agent id
			execAgentId = connectData.getId();
		}

		// check concurrent users
		if(xmlData.getConcurrentUsers() <= 0)
		{
			// set error
			errMessage = "invalid number of users: " + xmlData.getConcurrentUsers();

			// bye
			return;
		}

		// encode program parameters (result is not used)
		String progParams = xmlData.getProgramParams();
		Base64Encoder.encodeForCGI(progParams);

		// create job
		ExecAgentJob execAgentJob = null;
		// Only the job type matching executeFromCluster is created; the other stays null.
		ClusterJob clusterJob = null;
		try
		{
			// zipped file ?
			if(!useZipped)
			{
				// read bytes
				int classDataLen = (int)filePath.length();
				byte[] classData = new byte[classDataLen];
				BufferedInputStream in = new BufferedInputStream(new FileInputStream(filePath));
				// A single read may return fewer bytes than asked, so reading repeats until the
				// array is full or EOF. If the file shrank since length() was taken, the tail
				// stays zero.
				int off = 0;
				int rlen = in.read(classData, off, classDataLen - off);
				while(rlen != -1)
				{
					// increment offset
					off += rlen;

					// is end of file ?
					if(off == classDataLen)
					{
						// end of data
						break;
					}

					// next round
					rlen = in.read(classData, off, classDataLen - off);
				}

				// close input stream
				in.close();

				// check target type
				if(executeFromCluster)
				{
					// create ClusterJob
					clusterJob = new ClusterJob(xmlData.getLoadTestProgramPath(), baseName, progParams, classData);
				}
				else
				{
					// create ExecAgentJob
					execAgentJob = new ExecAgentJob(xmlData.getLoadTestProgramPath(), baseName, progParams, classData);
				}
			}
			else
			{
				// check target type
				if(executeFromCluster)
				{
					// create ClusterJob
					clusterJob = new ClusterJob(xmlData.getLoadTestProgramPath(), loadTestProgram, progParams);
				}
				else
				{
					// create ExecAgentJob
					execAgentJob = new ExecAgentJob(xmlData.getLoadTestProgramPath(), loadTestProgram, progParams);
				}
			}
		}
		catch(IOException ex)
		{
			// set error
			errException = ex;
			errMessage = "unable to define job - failed to read binary class data of load test program";

			// bye
			return;
		}

		// send job request
		try
		{
			// define job
			if(executeFromCluster)
			{
				// send job request for cluster
				jobId = new JobControllerNetCmd().transmitJobRequest(clusterJob, cluster, connectList);
			}
			else
			{
				// send job request for exec agent host
				jobId = new ExecAgentNetCmd(connectData).transmitJobRequest(execAgentJob);
			}
		}
		catch(Exception ex)
		{
			// set error
			if(executeFromCluster)
			{
				// set error
				errMessage = "unable to define job on cluster " + cluster.getClusterName();
			}
			else
			{
				// connectData is non-null here: a failed agent lookup already returned above.
				errMessage = "unable to execute job on host " + connectData.getDescription();
			}
			errException = ex;

			// bye
			return;
		}

		// is OK - job request has been transmitted
	}

	/**
	 * -1 unless the job request was transmitted.
	 */
	public int getJobId()
	{
		return(jobId);
	}

	public boolean isClusterJob()
	{
		return(executeFromCluster);
	}

	/**
	 * -1 for cluster jobs and when the agent lookup failed.
	 */
	public long getExecAgentId()
	{
		return(execAgentId);
	}

	public String getErrorMessage()
	{
		return(errMessage);
	}

	public Throwable getErrorException()
	{
		return(errException);
	}
}
