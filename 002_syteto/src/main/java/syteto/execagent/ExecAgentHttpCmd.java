/*
 * Client side of a binary request/response protocol with a remote execution agent, carried over an
 * ExecAgentHttpCall. Each static method writes an int command code and its arguments to the call's
 * output stream, runs execute(), and then reads the reply from the call's input stream in a fixed
 * field order, so every write must come before execute() and every read after it. Optional replies
 * start with a boolean flag, and the method returns null when that flag is false. Count-prefixed
 * lists are rejected with an IOException when the count is negative. startJob may also set the
 * shared static ProxySnifferSettings.key.
 */
package syteto.execagent;

import syteto.collector.CollectorConnectDataItem;
import syteto.keymanager.common.TestKey;
import syteto.proxysniffer.ObjectTransfer;
import syteto.proxysniffer.ProxySnifferSettings;
import syteto.utils.Lib;
import syteto.utils.PerformanceDataRecord;

import java.io.IOException;
import java.util.ArrayList;

/**
 * Command codes are inherited constants from ExecAgentCmd and are referenced without
 * qualification.
 */
class ExecAgentHttpCmd extends ExecAgentCmd {
	
	static byte[] getServiceProviderLogo(ExecAgentHttpCall httpCall) throws IOException {
		httpCall.getDout().writeInt(CMD_GET_SERVICE_PROVIDER_LOGO);
		httpCall.execute();
		
		return ObjectTransfer.readObjectByteArray(httpCall.getDin());
	}

	/**
	 * The result object parses its own fields from the input stream after execute().
	 */
	static ExecAgentCmdVirtualUserInfoResult getVirtualUserInfo(ExecAgentHttpCall httpCall ) throws IOException {
		httpCall.getDout().writeInt(CMD_GET_VIRTUAL_USER_INFO);
		httpCall.execute();
		
		ExecAgentCmdVirtualUserInfoResult virtualUserInfo = new ExecAgentCmdVirtualUserInfoResult();
		virtualUserInfo.readObject(httpCall.getDin());
		return virtualUserInfo;
	}

	static String getProxySnifferVersion(ExecAgentHttpCall httpCall) throws IOException {
		httpCall.getDout().writeInt(CMD_GET_PROXY_SNIFFER_VERSION);
		httpCall.execute();
		
		return ObjectTransfer.readObjectString(httpCall.getDin());
	}

	static String getExecAgentPublicKey(ExecAgentHttpCall httpCall) throws IOException {
		// Here the command code is the literal -4, not a named constant; the reply is a single
		// ObjectTransfer string.
		httpCall.getDout().writeInt(-4);
		httpCall.execute();
		
		String execAgentPublicKey = ObjectTransfer.readObjectString(httpCall.getDin());
		return execAgentPublicKey;
	}

	static long getSystemTime(ExecAgentHttpCall httpCall) throws IOException {
		httpCall.getDout().writeInt(CMD_GET_SYSTEM_TIME);
		httpCall.execute();
		
		// The agent's clock value is returned as read, with no conversion.
		return httpCall.getDin().readLong();
	}

	static float getSystemSpeedFactor(ExecAgentHttpCall httpCall) throws IOException {
		httpCall.getDout().writeInt(CMD_GET_SYSTEM_SPEED_FACTOR);
		httpCall.execute();
		
		return httpCall.getDin().readFloat();
	}

	static String getOsType(ExecAgentHttpCall httpCall) throws IOException {
		httpCall.getDout().writeInt(CMD_GET_OS_TYPE);
		httpCall.execute();
		
		return ObjectTransfer.readObjectString(httpCall.getDin());
	}
	
	static int transmitJobRequest(ExecAgentHttpCall httpCall, ExecAgentJob job, int numJobsAllowed) throws IOException {
		httpCall.getDout().writeInt(CMD_TRANSMIT_JOB_REQUEST);
		// The job serializes its request right after the command code and before execute().
		job.transmitJobRequest(httpCall.getDout());
		httpCall.execute();
		
		int jobId = httpCall.getDin().readInt();
		// The returned id is stored on the job together with numJobsAllowed, so the caller's job
		// object is changed as well as the id being returned.
		job.setJobId(jobId, numJobsAllowed);
		return jobId;
	}
	
	static ExecAgentStartJobResult startJob(ExecAgentHttpCall httpCall, String clearTextPassword, int numJobsAllowed, ExecAgentTicket ticket) throws IOException {
        String[] aticketSignatureList;
        
        // Check the availability of a ProxySniffer key...
        if (ProxySnifferSettings.key == null) {
            // Validate a test key and use it as the ProxySniffer key...
            TestKey testKey = new TestKey();
            testKey.validate(true, false);
            ProxySnifferSettings.key = testKey.getKey();
        }

        // Encrypt the ProxySniffer key data with the clear-text password...
		byte[] executionPassword = ExecAgentKeyPair.encryptString(clearTextPassword, ProxySnifferSettings.key.toString());

		// Both branches write the same header: literal 2, false, the encrypted key and
		// numJobsAllowed. Only the ticket branch then appends a chunk count and the chunks, and
		// the no-ticket branch sends no count at all.
		if( ticket != null ) {
            String ticketSignature = ticket.getTicketSignature();
			
            // Split the ticket signature into chunks of 64 characters...
            aticketSignatureList = Lib.splitString(ticketSignature, 64);
            	
            // Encrypt all chunks of the ticket signature...
            byte[][] atickets = new byte[aticketSignatureList.length][];
            // Each chunk is encrypted on its own with the same clear-text password, and array
            // order matches chunk order.
            for( int i=0; i<aticketSignatureList.length; i++ ) {
            	atickets[i] = ExecAgentKeyPair.encryptString(clearTextPassword, aticketSignatureList[i]);
            }
	        
			httpCall.getDout().writeInt(2);
			httpCall.getDout().writeBoolean(false);
			ObjectTransfer.writeObjectByteArray(httpCall.getDout(), executionPassword);
			httpCall.getDout().writeInt(numJobsAllowed);
			// The chunk count precedes the chunks, so each length-prefixed byte array can be read
			// back in sequence.
			httpCall.getDout().writeInt(atickets.length);
			for( int i=0; i<atickets.length; i++ ) {
				ObjectTransfer.writeObjectByteArray(httpCall.getDout(), atickets[i]);
			}
		} else {
			httpCall.getDout().writeInt(2);
			httpCall.getDout().writeBoolean(false);
			ObjectTransfer.writeObjectByteArray(httpCall.getDout(), executionPassword);
			httpCall.getDout().writeInt(numJobsAllowed);
		}
		
		// The request is sent only after all of its fields are written; the start-job result is
		// then parsed from the reply.
		httpCall.execute();
		
		ExecAgentStartJobResult startJobResult = new ExecAgentStartJobResult();
		startJobResult.readObject(httpCall.getDin());
		return startJobResult;
	}
	
	static String getJobDirectory(ExecAgentHttpCall httpCall, int jobId) throws IOException {
		httpCall.getDout().writeInt(CMD_GET_JOB_DIRECTORY);
		httpCall.getDout().writeInt(jobId);
		httpCall.execute();
		
		return ObjectTransfer.readObjectString(httpCall.getDin());
	}

	static int getJobStatus(ExecAgentHttpCall httpCall, int jobId) throws IOException {
		httpCall.getDout().writeInt(CMD_GET_JOB_STATUS);
		httpCall.getDout().writeInt(jobId);
		httpCall.execute();
		
		return httpCall.getDin().readInt();
	}

	static ExecAgentJobFileItem[] getJobDirectoryLookup(ExecAgentHttpCall httpCall, int jobId) throws IOException {
		httpCall.getDout().writeInt(CMD_GET_JOB_DIRECTORY_LOOKUP);
		httpCall.getDout().writeInt(jobId);
		httpCall.execute();
		
		// The file count comes first in the reply; validation and item parsing are left to
		// readJobFileItems.
		int numFiles = httpCall.getDin().readInt();
		
		return readJobFileItems(httpCall, numFiles);
	}

	/**
	 * Both directory lookups use this helper. A negative count throws before any item is read, and
	 * zero yields an empty array.
	 */
	private static ExecAgentJobFileItem[] readJobFileItems(ExecAgentHttpCall httpCall, int numFiles) throws IOException {
		if( numFiles < 0 ) {
			throw new IOException("invalid number of files: " + numFiles);
		}
		ArrayList<ExecAgentJobFileItem> jobFileItems = new ArrayList<ExecAgentJobFileItem>();
		for( int i=0; i<numFiles; i++ ) {
			ExecAgentJobFileItem jobFileItem = new ExecAgentJobFileItem();
			// Each item reads its own fields from the stream, so items are parsed in the exact
			// order the agent sent them.
			jobFileItem.readObject(httpCall.getDin());
			jobFileItems.add(jobFileItem);
		}
		return jobFileItems.toArray(new ExecAgentJobFileItem[jobFileItems.size()]);
	}

	static byte[] acquireJobFile(ExecAgentHttpCall httpCall, int jobId, String fileName) throws IOException {
		httpCall.getDout().writeInt(CMD_ACQUIRE_JOB_FILE);
		httpCall.getDout().writeInt(jobId);
		ObjectTransfer.writeObjectString(httpCall.getDout(), fileName);
		httpCall.execute();
		
		return ObjectTransfer.readObjectByteArray(httpCall.getDin());
	}

	static ExecAgentPerformanceData getJobPerformanceSnapshot(ExecAgentHttpCall httpCall, int jobId) throws IOException {
		httpCall.getDout().writeInt(CMD_GET_JOB_PERFORMANCE_SNAPSHOT);
		httpCall.getDout().writeInt(jobId);
		httpCall.execute();
		
		// When the flag is false, nothing more is read and null is returned.
		boolean dataExists = httpCall.getDin().readBoolean();
		if( !dataExists ) {
			return null;
		}
		ExecAgentPerformanceData performanceData = new ExecAgentPerformanceData();
		performanceData.readObject(httpCall.getDin());
		return performanceData;
	}

	static PerformanceDataRecord[] getJobPerformanceDataRecords(ExecAgentHttpCall httpCall, int jobId) throws IOException {
		httpCall.getDout().writeInt(CMD_GET_JOB_PERFORMANCE_DATA_RECORDS);
		httpCall.getDout().writeInt(jobId);
		httpCall.execute();
		
		boolean dataExists = httpCall.getDin().readBoolean();
		if( !dataExists ) {
			return null;
		}

		int numRecords;
		PerformanceDataRecord[] performanceDataRecords;
		
		// The record count follows the presence flag and is checked before any record is parsed.
		numRecords = httpCall.getDin().readInt();
		if( numRecords < 0 ) {
			throw new IOException("invalid number of records: " + numRecords);
		}
		ArrayList<PerformanceDataRecord> recordList = new ArrayList<PerformanceDataRecord>();
		for( int i=0; i<numRecords; i++ ) {
			PerformanceDataRecord record = new PerformanceDataRecord();
			// The boolean passed here is false, while getSelectedDataRecords passes true; both
			// pass the same version string.
			record.readObject(httpCall.getDin(), false, "V4.1-C");
			recordList.add(record);
		}
		performanceDataRecords = recordList.toArray(new PerformanceDataRecord[recordList.size()]);

		return performanceDataRecords;
	}

	static int[] getUserThreadStepSnapshot(ExecAgentHttpCall httpCall, int jobId) throws IOException {
		httpCall.getDout().writeInt(CMD_GET_USER_THREAD_STEP_SNAPSHOT);
		httpCall.getDout().writeInt(jobId);
		httpCall.execute();
		
		boolean dataExists = httpCall.getDin().readBoolean();
		if( !dataExists ) {
			return null;
		}

		// The step values are buffered in a list and then unboxed into an int array of the same
		// length; a count of zero returns an empty array, not null.
		int numSteps = httpCall.getDin().readInt();
		if( numSteps < 0 ) {
			throw new IOException("invalid number of steps: " + numSteps);
		}
		ArrayList<Integer> stepList = new ArrayList<Integer>();
		for( int i=0; i<numSteps; i++ ) {
			stepList.add(Integer.valueOf(httpCall.getDin().readInt()));
		}
		int[] activeSteps = new int[stepList.size()];
		for( int i=0; i<activeSteps.length; i++ ) {
			activeSteps[i] = stepList.get(i).intValue();
		}

		return activeSteps;
	}

	static PerformanceDataRecord[] getSelectedDataRecords(ExecAgentHttpCall httpCall, int jobId, int startStepIndex, int endStepIndex) throws IOException {
		httpCall.getDout().writeInt(CMD_GET_SELECTED_DATA_RECORDS);
		httpCall.getDout().writeInt(jobId);
		// Both step indices go to the agent, and the same values later size the reply.
		httpCall.getDout().writeInt(startStepIndex);
		httpCall.getDout().writeInt(endStepIndex);
		httpCall.execute();
		
		boolean dataExists = httpCall.getDin().readBoolean();
		if( !dataExists ) {
			return null;
		}

		int numRecords;
		PerformanceDataRecord[] performanceDataRecords;
		
		// The count is derived from the indices, not read from the reply. For example, start 3 and
		// end 5 give 5-3+1 = 3 records, stored at positions 0, 1 and 2 through i-startStepIndex.
		// An end of start-1 gives an empty array, and any lower end makes the size negative, so
		// the allocation throws NegativeArraySizeException.
		numRecords = endStepIndex-startStepIndex+1;
		performanceDataRecords = new PerformanceDataRecord[numRecords];
		for( int i=startStepIndex; i<=endStepIndex; i++ ) {
			performanceDataRecords[i-startStepIndex] = new PerformanceDataRecord();
			performanceDataRecords[i-startStepIndex].readObject(httpCall.getDin(), true, "V4.1-C");
		}

		return performanceDataRecords;
	}

	static boolean abortRunningJob(ExecAgentHttpCall httpCall, int jobId) throws IOException {
		httpCall.getDout().writeInt(CMD_ABORT_RUNNING_JOB);
		httpCall.getDout().writeInt(jobId);
		httpCall.execute();
		
		// The agent's boolean is returned unchanged.
		return httpCall.getDin().readBoolean();
	}

	static ExecAgentJobFileItem[] getWorkingDirectoryLookup(ExecAgentHttpCall httpCall) throws IOException {
		httpCall.getDout().writeInt(CMD_GET_WORKING_DIRECTORY_LOOKUP);
		httpCall.execute();
		
		int numFiles = httpCall.getDin().readInt();
		
		// This reuses the same count-then-items reply layout as getJobDirectoryLookup, but with no
		// job id in the request.
		return readJobFileItems(httpCall, numFiles);
	}

	static ExecAgentJob getJobInput(ExecAgentHttpCall httpCall, int jobId) throws IOException {
		httpCall.getDout().writeInt(CMD_GET_JOB_INPUT);
		httpCall.getDout().writeInt(jobId);
		httpCall.execute();
		
		boolean jobInputExists = httpCall.getDin().readBoolean();
		// A false flag means there is no stored job input, and null is returned without reading
		// further.
		if( !jobInputExists ) {
			return null;
		}

		ExecAgentJob jobInput = new ExecAgentJob();
		jobInput.readObject(httpCall.getDin());
		return jobInput;
	}

	static boolean deleteJob(ExecAgentHttpCall httpCall, int jobId) throws IOException {
		httpCall.getDout().writeInt(CMD_DELETE_JOB);
		httpCall.getDout().writeInt(jobId);
		httpCall.execute();

		return httpCall.getDin().readBoolean();
	}

	static boolean deleteJobs(ExecAgentHttpCall httpCall, int[] jobIds) throws IOException {
		httpCall.getDout().writeInt(CMD_DELETE_JOBS);
		// The id count is written before the ids; an empty array sends only a zero count.
		httpCall.getDout().writeInt(jobIds.length);
		for( int i=0; i<jobIds.length; i++ ) {
			httpCall.getDout().writeInt(jobIds[i]);
		}
		httpCall.execute();

		return httpCall.getDin().readBoolean();
	}

	static String execDataCollectorCall(ExecAgentHttpCall httpCall, CollectorConnectDataItem collectorConnectDataItem, String collectorAction) throws IOException {
		httpCall.getDout().writeInt(CMS_EXEC_DATA_COLLECTOR_CALL);
		// The connect item serializes itself first, and the action string follows it.
		collectorConnectDataItem.writeObject(httpCall.getDout());
		ObjectTransfer.writeObjectString(httpCall.getDout(), collectorAction);
		httpCall.execute();

		String collectorReturnData = null;
		
		byte[] collectorReturnDataByteArray = ObjectTransfer.readObjectByteArray(httpCall.getDin());
		// A null byte array from the agent gives a null result; otherwise the bytes are decoded
		// with the platform default charset.
		if( collectorReturnDataByteArray != null ) {
			collectorReturnData = new String(collectorReturnDataByteArray);
		}
		
		return collectorReturnData;
	}

	static boolean addRealTimeComment(ExecAgentHttpCall httpCall, int jobId, long stepStartTime, String comment) throws IOException {
		httpCall.getDout().writeInt(CMD_EXEC_ADD_REAL_TIME_COMMENT);
		httpCall.getDout().writeInt(jobId);
		// The step start time is sent as a long between the job id and the comment string, and
		// that field order is the wire format.
		httpCall.getDout().writeLong(stepStartTime);
		ObjectTransfer.writeObjectString(httpCall.getDout(), comment);
		httpCall.execute();

		return httpCall.getDin().readBoolean();
	}

}
