package syteto.execagent;

import syteto.proxysniffer.ObjectTransfer;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

////////////////////////////////////////////////////////////////////////////////
//
// CLASS ExecAgentStartJobResult
//
////////////////////////////////////////////////////////////////////////////////

/**
 * Response data structure from exec agent when starting a job.
 *
 */
public class ExecAgentStartJobResult
{
	/** Start status: no status code available. */
	public static final int START_STATUS_NO_STATUS = -1;
	/** Start status: job successfully started. */
	public static final int START_STATUS_STARTED = 1;
	/** Start status: insufficient license on the exec agent. */
	public static final int START_STATUS_ERROR_INSUFFICIENT_LICENSE = 2;

	/**
	 * remoteExecCommandText stays null under the no-argument constructor until readObject.
	 * failureExceptionString stays "" unless the three-argument constructor sets it.
	 */
	private String remoteExecCommandText[] = null;
	private int startStatus = START_STATUS_NO_STATUS;
	private String failureExceptionString = "";

////////////////////////////////////////////////////////////////////////////////

	/** Constructor. */
	public ExecAgentStartJobResult()
	{
	} // ExecAgentStartJobResult


	/** Constructor.
	@param s the command text which is executed
	@param startStatus the start status of the current job
	*/
	public ExecAgentStartJobResult(String s[],int startStatus)
	{
		// The array is stored by reference and the getter returns that same array, so changes made
		// on either side are shared.
		remoteExecCommandText = s;
		this.startStatus = startStatus;
	} // ExecAgentStartJobResult


	/** Constructor.
	@param s the command text which is executed
	@param startStatus the start status of the current job
	@param failureExceptionString the exception text in case a failure occurred
	*/
	public ExecAgentStartJobResult(String s[],int startStatus,String failureExceptionString)
	{
		remoteExecCommandText = s;
		this.startStatus = startStatus;
		this.failureExceptionString = failureExceptionString;
	} // ExecAgentStartJobResult

////////////////////////////////////////////////////////////////////////////////

	/** Returns the command text which is executed.
	*/
	public String[] getRemoteExecCommandText()
	{
		return(remoteExecCommandText);
	} // getRemoteExecCommandText


	/** Returns the start status of the current job.
	*/
	public int getStartStatus()
	{
		return(startStatus);
	} // getStartStatus


	/** Returns the failure exception string.
	*/
	public String getFailureExceptionString()
	{
		return(failureExceptionString);
	} // getFailureExceptionString

////////////////////////////////////////////////////////////////////////////////

	/** Returns a start status message text for a status code.
	@param startStatus the start status code
	@return the text
	*/
	public static String startStatusToString(int startStatus)
	{
		// START_STATUS_NO_STATUS and any unknown code both map to "???".
		switch(startStatus)
		{
			case START_STATUS_STARTED:
				return("job successfully started");
			case START_STATUS_ERROR_INSUFFICIENT_LICENSE:
				return("insufficient license on exec agent");
			default:
				return("???");
		} // switch
	} // startStatusToString

////////////////////////////////////////////////////////////////////////////////

	public void writeObject(DataOutputStream dos) throws IOException
	{
		// The field order is the wire format: string array, int status, then string. readObject
		// reads in the same order, so both methods must change together.
		ObjectTransfer.writeObjectStringArray(dos,remoteExecCommandText);
		dos.writeInt(startStatus);
		ObjectTransfer.writeObjectString(dos,failureExceptionString);
	} // writeObject

////////////////////////////////////////////////////////////////////////////////

	public void readObject(DataInputStream dis) throws IOException
	{
		// The fields are overwritten in place, so one instance can be refilled from the stream.
		remoteExecCommandText = ObjectTransfer.readObjectStringArray(dis);
		startStatus = dis.readInt();
		failureExceptionString = ObjectTransfer.readObjectString(dis);
	} // readObject

////////////////////////////////////////////////////////////////////////////////

} // class ExecAgentStartJobResult
