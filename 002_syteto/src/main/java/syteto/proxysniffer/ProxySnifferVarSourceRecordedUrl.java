package syteto.proxysniffer;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Type 1 var source: the response of a recorded URL, named by its data record id.
 */
public class ProxySnifferVarSourceRecordedUrl extends ProxySnifferVarSourceDataInstance
{
	private long dataRecordId = -1;

	public ProxySnifferVarSourceRecordedUrl() {
	}

	/**
	 * getRecordedUrlVarSource builds one of these only to get the key for a record.
	 */
	public ProxySnifferVarSourceRecordedUrl(long dataRecordId) {
		this.dataRecordId = dataRecordId;
	}

	public int getSourceType() {
		return VAR_SOURCE_RECORDED_URL;
	}

	/**
	 * One source per data record, so adding the same record twice gives back the first source.
	 */
	public String getUniqueKey() {
		return getSourceType() + ":" + dataRecordId;
	}

	public long getDataRecordId() {
		return dataRecordId;
	}

	public void writeObject(DataOutputStream stream) throws IOException
	{
		super.writeObject(stream);
		stream.writeLong(dataRecordId);
	}

	public void readObject(DataInputStream stream) throws IOException
	{
		super.readObject(stream);
		// This reads after the version string that super.readObject consumes.
		dataRecordId = stream.readLong();
	}
}
