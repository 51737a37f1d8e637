/*
 * Captures the name, length, modification time and directory flag of one File when built from it,
 * and carries them across a data stream. writeObject and readObject handle the four fields in the
 * same order (name, size, time, flag), so a stream written by one can be read back only by the
 * other.
 */
package syteto.jobcontroller;

import syteto.proxysniffer.ObjectTransfer;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;

/**
 * Describes a file of a cluster job directory (as ExecAgentJobFileItem does for an exec agent job).
 */
public class ClusterJobFileItem {
	private String fileName = null;
	/**
	 * The -1 defaults remain only on an item made with the no-argument constructor and never read
	 * from a stream; File.length and lastModified give 0 for a missing file, not -1.
	 */
	private long fileSize = -1;
	private long lastModified = -1;
	private boolean isDirectory = false;

	public ClusterJobFileItem() {
	}

	public ClusterJobFileItem(File f) {
		fileName = f.getName();
		fileSize = f.length();
		lastModified = f.lastModified();
		isDirectory = f.isDirectory();
	}

	public String getFileName() {
		return fileName;
	}

	public long getFileSize() {
		return fileSize;
	}

	public long getLastModified() {
		return lastModified;
	}

	public boolean isDirectory() {
		return isDirectory;
	}

	public void writeObject(DataOutputStream dos) throws IOException {
		ObjectTransfer.writeObjectString(dos, fileName);
		dos.writeLong(fileSize);
		dos.writeLong(lastModified);
		dos.writeBoolean(isDirectory);
	}

	public void readObject(DataInputStream dis) throws IOException {
		fileName = ObjectTransfer.readObjectString(dis);
		fileSize = dis.readLong();
		lastModified = dis.readLong();
		isDirectory = dis.readBoolean();
	}
}
