/*
 * Sends commands to an agent and decodes its replies over a paired DataOutputStream and
 * DataInputStream. Every method writes one command code as an int, then its arguments, flushes,
 * and then blocks reading a reply whose layout is fixed for that command. A call must therefore
 * read its whole reply before the next call uses the same streams. Several replies open with a
 * boolean, and when it is false the method returns null without reading further. List replies
 * carry a count that is read through readCount, while other results are read straight off the
 * stream or decoded by a result object's readObject.
 */
package syteto.execagent;

import syteto.collector.CollectorConnectDataItem;
import syteto.keymanager.common.TestKey;
import syteto.proxysniffer.ObjectTransfer;
import syteto.proxysniffer.ProxySnifferSettings;
import syteto.utils.Lib;
import syteto.utils.PerformanceDataRecord;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

class ExecAgentCmd {
    /**
     * Each constant is the int written first on the stream to select a command, so every value
     * must stay distinct and equal to the value the peer dispatches on.
     */
    public final static int CMD_GET_OS_TYPE = 0;
    public final static int CMD_TRANSMIT_JOB_REQUEST = 1;
    public final static int CMD_START_JOB = 2;
    public final static int CMD_GET_JOB_DIRECTORY = 3;	
    public final static int CMD_GET_JOB_STATUS = 4;	
    public final static int CMD_GET_JOB_DIRECTORY_LOOKUP = 5;	
    public final static int CMD_ACQUIRE_JOB_FILE = 6;	
    public final static int CMD_GET_JOB_PERFORMANCE_SNAPSHOT = 7;
    public final static int CMD_ABORT_RUNNING_JOB = 8;	
    public final static int CMD_GET_WORKING_DIRECTORY_LOOKUP = 10;
    public final static int CMD_GET_JOB_INPUT = 11;
    public final static int CMD_DELETE_JOB = 12;
    public final static int CMD_DELETE_JOBS = 13;
    public final static int CMD_GET_JOB_PERFORMANCE_DATA_RECORDS = 14;	
    public final static int CMD_GET_USER_THREAD_STEP_SNAPSHOT = 15;
    public final static int CMD_GET_SELECTED_DATA_RECORDS = 16;
    public final static int CMS_EXEC_DATA_COLLECTOR_CALL = 20;
    public final static int CMD_EXEC_ADD_REAL_TIME_COMMENT = 21;
    
    /**
     * The negative codes belong to the queries that send nothing after the code.
     */
    public final static int CMD_GET_SYSTEM_SPEED_FACTOR = -2;	
    public final static int CMD_GET_SYSTEM_TIME = -3;	
    public final static int CMD_GET_EXEC_AGENT_PULIC_KEY = -4;
    public final static int CMD_GET_PROXY_SNIFFER_VERSION = -5;
    public final static int CMD_GET_VIRTUAL_USER_INFO = -6;
    public final static int CMD_GET_SERVICE_PROVIDER_LOGO = -7;
    
    /**
     * A negative count throws IOException instead of letting the caller's for loop run zero times,
     * so a corrupt reply fails rather than looking like an empty list.
     */
    private static int readCount(DataInputStream input) throws IOException {
        int count = input.readInt();
        if (count < 0) {
            throw new IOException("invalid item count received: " + count);
        }
        return count;
    }

    /**
     * The reply is read by ObjectTransfer.readObjectByteArray and returned as it comes.
     */
    static byte[] getServiceProviderLogo(DataOutputStream output, DataInputStream input) throws IOException {
        output.writeInt(CMD_GET_SERVICE_PROVIDER_LOGO);
        output.flush();
        return (byte[]) ObjectTransfer.readObjectByteArray(input);
    }
    
    static ExecAgentCmdVirtualUserInfoResult getVirtualUserInfo(DataOutputStream output, DataInputStream input) throws IOException {
        output.writeInt(CMD_GET_VIRTUAL_USER_INFO);
        output.flush();
        ExecAgentCmdVirtualUserInfoResult rc = new ExecAgentCmdVirtualUserInfoResult();
        rc.readObject(input);
        return rc;
    }
    
    static String getProxySnifferVersion(DataOutputStream output, DataInputStream input) throws IOException {
        output.writeInt(CMD_GET_PROXY_SNIFFER_VERSION);
        output.flush();
        return ObjectTransfer.readObjectString(input);
    }
    
    static String getExecAgentPublicKey(DataOutputStream output, DataInputStream input) throws IOException {
        output.writeInt(CMD_GET_EXEC_AGENT_PULIC_KEY);
        output.flush();
        return (String) ObjectTransfer.readObjectString(input);
    }

    /**
     * The reply is eight raw bytes read as a long, with no flag and no null case.
     */
    static long getSystemTime(DataOutputStream output, DataInputStream input) throws IOException {
        output.writeInt(CMD_GET_SYSTEM_TIME);
        output.flush();
        return input.readLong();
    }
    
    static float getSystemSpeedFactor(DataOutputStream output, DataInputStream input) throws IOException {
        output.writeInt(CMD_GET_SYSTEM_SPEED_FACTOR);
        output.flush();
        return input.readFloat();
    }

    static String getOsType(DataOutputStream output, DataInputStream input) throws IOException {
        output.writeInt(CMD_GET_OS_TYPE);
        output.flush();
        return ObjectTransfer.readObjectString(input);
    }

    /**
     * The job writes its own request body after the code, and the flush comes only after that
     * body. The int reply is the job id chosen by the peer, and it is stored into job together
     * with jobPerformanceDataLevel before being returned.
     */
    static int transmitJobRequest(DataOutputStream output, DataInputStream input, ExecAgentJob job, int jobPerformanceDataLevel) throws IOException {
        output.writeInt(CMD_TRANSMIT_JOB_REQUEST);
        job.transmitJobRequest(output);
        output.flush();
        int jobId = input.readInt();
        job.setJobId(jobId, jobPerformanceDataLevel);
        return jobId;							// returns jobId
    }

    /**
     * The request is laid out as code, demo flag, key (a byte array when encrypted, a string in
     * demo mode), job id, and then, only for a ticket, a piece count followed by the encrypted
     * pieces. The reply is decoded by ExecAgentStartJobResult.
     */
    static ExecAgentStartJobResult startJob(DataOutputStream output, DataInputStream input, String nameSpace, int jobId, ExecAgentTicket executeTicket) throws IOException {
        // no key set: fall back to a demo key
        if (ProxySnifferSettings.key == null) {
            // The demo key is stored in the shared ProxySnifferSettings.key, so later calls find a
            // key set and skip this step.
            TestKey demoKey = new TestKey();
            demoKey.validate(true, false);
            ProxySnifferSettings.key = demoKey.getKey();
        }
        // Encryption runs before the command code is written, so an exception from
        // ExecAgentKeyPair.encryptString leaves the stream without a partial request.
        byte[] encryptedKey = null;
        if (!ProxySnifferSettings.key.isOnlyDemo()) {
            encryptedKey = ExecAgentKeyPair.encryptString(nameSpace, ProxySnifferSettings.key.toString());
        }
        // if executeTicket specified, forward it in encrypted manner
        byte[][] encryptedExecuteTicket = null;
        if (executeTicket != null) {
            // The signature is cut by Lib.splitString with 64, and each piece is encrypted with
            // nameSpace on its own, giving one byte array per piece.
            String[] signatureParts = Lib.splitString(executeTicket.getTicketSignature(), 64);
            encryptedExecuteTicket = new byte[signatureParts.length][];
            for (int i = 0; i < signatureParts.length; i++) {
                encryptedExecuteTicket[i] = ExecAgentKeyPair.encryptString(nameSpace, signatureParts[i]);
            }
        }
        output.writeInt(CMD_START_JOB);
        // transmit demo attribute
        output.writeBoolean(ProxySnifferSettings.key.isOnlyDemo());
        // transmit the key encrypted, or in plain text in demo mode
        if (!ProxySnifferSettings.key.isOnlyDemo()) {
            ObjectTransfer.writeObjectByteArray(output, encryptedKey);
        } else {
            ObjectTransfer.writeObjectString(output, ProxySnifferSettings.key.toString());
        }
        output.writeInt(jobId);
        // if executeTicket, transmit encrypted signature parts
        if (executeTicket != null) {
            // With a null ticket nothing follows the job id, not even a zero count.
            output.writeInt(encryptedExecuteTicket.length);
            for (int i = 0; i < encryptedExecuteTicket.length; i++) {
                ObjectTransfer.writeObjectByteArray(output, encryptedExecuteTicket[i]);
            }
        }
        output.flush();
        ExecAgentStartJobResult res = new ExecAgentStartJobResult();
        res.readObject(input);
        return res;
    }

    static String getJobDirectory(DataOutputStream output, DataInputStream input, int jobId) throws IOException {
        output.writeInt(CMD_GET_JOB_DIRECTORY);
        output.writeInt(jobId);
        output.flush();
        return ObjectTransfer.readObjectString(input);
    }

    static int getJobStatus(DataOutputStream output, DataInputStream input, int jobId) throws IOException {
        output.writeInt(CMD_GET_JOB_STATUS);
        output.writeInt(jobId);
        output.flush();
        return input.readInt();
    }

    /**
     * Items are read one by one in the order sent, and zero items from the peer give an empty
     * array, never null.
     */
    static ExecAgentJobFileItem[] getJobDirectoryLookup(DataOutputStream output, DataInputStream input, int jobId) throws IOException {
        output.writeInt(CMD_GET_JOB_DIRECTORY_LOOKUP);
        output.writeInt(jobId);
        output.flush();
        int items = readCount(input);
        List<ExecAgentJobFileItem> jobFile = new ArrayList<ExecAgentJobFileItem>();
        for (int i = 0; i < items; i++) {
            ExecAgentJobFileItem item = new ExecAgentJobFileItem();
            item.readObject(input);
            jobFile.add(item);
        }
        return jobFile.toArray(new ExecAgentJobFileItem[jobFile.size()]);
    }

    /**
     * The path goes out as a string after the job id, and the file content comes back as a single
     * byte array.
     */
    static byte[] acquireJobFile(DataOutputStream output, DataInputStream input, int jobId, String relativePathName) throws IOException {
        output.writeInt(CMD_ACQUIRE_JOB_FILE);
        output.writeInt(jobId);
        ObjectTransfer.writeObjectString(output, relativePathName);
        output.flush();
        return ObjectTransfer.readObjectByteArray(input);
    }

    static ExecAgentPerformanceData getJobPerformanceSnapshot(DataOutputStream output, DataInputStream input, int jobId) throws IOException {
        output.writeInt(CMD_GET_JOB_PERFORMANCE_SNAPSHOT);
        output.writeInt(jobId);
        output.flush();
        boolean recorded = input.readBoolean();							// false -> no snapshot available
        if (!recorded) {
            return null;
        }
        ExecAgentPerformanceData performanceData = new ExecAgentPerformanceData();
        performanceData.readObject(input);
        return performanceData;
    }

    /**
     * The reply is a flag, a count, and then the records, each read with readObject(input, false,
     * "V4.1-C"), whereas getSelectedDataRecords passes true in that place. A false flag gives
     * null, while a true flag with a count of zero gives an empty array.
     */
    static PerformanceDataRecord[] getJobPerformanceDataRecords(DataOutputStream output, DataInputStream input, int jobId) throws IOException {
        output.writeInt(CMD_GET_JOB_PERFORMANCE_DATA_RECORDS);
        output.writeInt(jobId);
        output.flush();

        boolean recorded = input.readBoolean();							// false -> no performance records available.
        if (!recorded) {
            return null;
        }
        int records = readCount(input);
        List<PerformanceDataRecord> pdr = new ArrayList<PerformanceDataRecord>();
        for (int i = 0; i < records; i++) {
            PerformanceDataRecord record = new PerformanceDataRecord();
            record.readObject(input, false, "V4.1-C");
            pdr.add(record);
        }
        return pdr.toArray(new PerformanceDataRecord[pdr.size()]);
    }

    /**
     * Uses the same flag and count layout as the record list, but each item is a plain int. For
     * example, a count of 3 followed by 4, 0, 9 returns {4, 0, 9}.
     */
    static int[] getUserThreadStepSnapshot(DataOutputStream output, DataInputStream input, int jobId) throws IOException {
        output.writeInt(CMD_GET_USER_THREAD_STEP_SNAPSHOT);
        output.writeInt(jobId);
        output.flush();
        boolean recorded = input.readBoolean();
        if (!recorded) {
            return null;
        }
        int items = readCount(input);
        List<Integer> values = new ArrayList<Integer>();
        for (int i = 0; i < items; i++) {
            values.add(Integer.valueOf(input.readInt()));
        }
        int[] vuInfo = new int[values.size()];
        for (int i = 0; i < vuInfo.length; i++) {
            vuInfo[i] = values.get(i).intValue();
        }
        return vuInfo;
    }

    static PerformanceDataRecord[] getSelectedDataRecords(DataOutputStream output, DataInputStream input, int jobId, int lowRecordNo, int highRecordNo) throws IOException {
        output.writeInt(CMD_GET_SELECTED_DATA_RECORDS);
        output.writeInt(jobId);
        output.writeInt(lowRecordNo);
        output.writeInt(highRecordNo);
        output.flush();
        boolean recorded = input.readBoolean();
        if (!recorded) {
            return null;
        }
        // the array index is the record number offset by lowRecordNo
        PerformanceDataRecord[] pdr = new PerformanceDataRecord[highRecordNo - lowRecordNo + 1];
        // The reply carries no count, so the number of records read follows from the range alone.
        // For example, lowRecordNo 5 and highRecordNo 7 read three records into pdr[0] to pdr[2].
        // A highRecordNo of lowRecordNo - 1 gives an empty array, and any smaller value makes the
        // size negative, so the allocation throws NegativeArraySizeException.
        for (int i = lowRecordNo; i <= highRecordNo; i++) {
            pdr[i - lowRecordNo] = new PerformanceDataRecord();
            pdr[i - lowRecordNo].readObject(input, true, "V4.1-C");
        }
        return pdr;
    }

    /**
     * Returns the peer's boolean unchanged, and no state on this side changes.
     */
    static boolean abortRunningJob(DataOutputStream output, DataInputStream input, int jobId) throws IOException {
        output.writeInt(CMD_ABORT_RUNNING_JOB);
        output.writeInt(jobId);
        output.flush();
        return input.readBoolean();
    }

    /**
     * Has the same reply layout as getJobDirectoryLookup, but the request is the code alone, with
     * no job id.
     */
    static ExecAgentJobFileItem[] getWorkingDirectoryLookup(DataOutputStream output, DataInputStream input) throws IOException {
        output.writeInt(CMD_GET_WORKING_DIRECTORY_LOOKUP);
        output.flush();
        int items = readCount(input);
        List<ExecAgentJobFileItem> jobFile = new ArrayList<ExecAgentJobFileItem>();
        for (int i = 0; i < items; i++) {
            ExecAgentJobFileItem item = new ExecAgentJobFileItem();
            item.readObject(input);
            jobFile.add(item);
        }
        return jobFile.toArray(new ExecAgentJobFileItem[jobFile.size()]);
    }

    static ExecAgentJob getJobInput(DataOutputStream output, DataInputStream input, int jobId) throws IOException {
        output.writeInt(CMD_GET_JOB_INPUT);
        output.writeInt(jobId);
        output.flush();
        boolean isEntry = input.readBoolean();							// no entry available, return null
        if (!isEntry) {
            return null;
        }
        ExecAgentJob job = new ExecAgentJob();
        job.readObject(input);
        return job;
    }

    static boolean deleteJob(DataOutputStream output, DataInputStream input, int jobId) throws IOException {
        output.writeInt(CMD_DELETE_JOB);
        output.writeInt(jobId);
        output.flush();
        return input.readBoolean();
    }

    /**
     * Sends the array length and then each id in order, so an empty array still sends the code and
     * a zero count. A single boolean answers the whole batch.
     */
    static boolean deleteJobs(DataOutputStream output, DataInputStream input, int[] jobId) throws IOException {
        output.writeInt(CMD_DELETE_JOBS);
        output.writeInt(jobId.length);
        for (int i = 0; i < jobId.length; i++) {
            output.writeInt(jobId[i]);
        }
        output.flush();
        return input.readBoolean();
    }

    /**
     * The connect item serializes itself before the xml string. A null byte array reply gives
     * null, and otherwise the bytes become text through the platform default charset.
     */
    static String execDataCollectorCall(DataOutputStream output, DataInputStream input, CollectorConnectDataItem collectorConnectDataItem, String xml) throws IOException {
        output.writeInt(CMS_EXEC_DATA_COLLECTOR_CALL);
        collectorConnectDataItem.writeObject(output);
        ObjectTransfer.writeObjectString(output, xml);
        output.flush();
        byte[] b = ObjectTransfer.readObjectByteArray(input);
        if (b == null) return null;
        return new String(b);
    }
    
    /**
     * The request is the code, jobNumber as an int, calculationLocation as a long and commentText
     * as a string, in that order, and the reply is one boolean.
     */
    static boolean addRealTimeComment(DataOutputStream output, DataInputStream input, int jobNumber, long calculationLocation, String commentText) throws IOException {
    	output.writeInt(CMD_EXEC_ADD_REAL_TIME_COMMENT);
    	output.writeInt(jobNumber);
    	output.writeLong(calculationLocation);
    	ObjectTransfer.writeObjectString(output, commentText);
    	output.flush();
    	return input.readBoolean();
    }
}
