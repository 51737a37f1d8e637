package syteto.jobcontroller;

import syteto.proxysniffer.ObjectTransfer;
import syteto.webadmininterface.PopupDirectoryNavigatorMimeZippedLoadTestProgram;

import java.io.BufferedOutputStream;
import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.util.StringTokenizer;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * The request of a cluster job: the load test program (a class, or a zip with the class and its
 * files) with its arguments, as ExecAgentJob carries it to a single exec agent. The job controller
 * keeps it in the job directory: job_&lt;id&gt;.in, the class or the zip's files, and for a zip
 * job_&lt;id&gt;.ziplist naming those files.
 */
public class ClusterJob {
	/**
	 * loadedFromIP is set only by writeJobRequestToDisk and, like jobId, is not part of
	 * writeObject.
	 */
	private String loadedFromIP = null;
	private String loadedFromLocalPath = null;
	private String loadTestFilename = null;
	private String loadTestArgs = null;
	private byte[] loadTestClass = null;
	private PopupDirectoryNavigatorMimeZippedLoadTestProgram zippedProgram = null;
	private int jobId = -1;

	public ClusterJob() {
	}

	public ClusterJob(String currentDirectory, String loadTestFilename, String loadTestArgs, byte[] loadTestClass) {
		this.loadedFromLocalPath = currentDirectory;
		this.loadTestFilename = loadTestFilename;
		this.loadTestArgs = loadTestArgs;
		this.loadTestClass = loadTestClass;
	}

	public ClusterJob(String currentDirectory, PopupDirectoryNavigatorMimeZippedLoadTestProgram zippedProgram, String loadTestArgs) {
		this.loadedFromLocalPath = currentDirectory;
		// the class name of the zipped program ends in ".class"
		String className = zippedProgram.getClassName();
		// 6 is the length of ".class", so "MyTest.class" gives "MyTest".
		this.loadTestFilename = className.substring(0, className.length() - 6);
		this.loadTestArgs = loadTestArgs;
		this.loadTestClass = zippedProgram.getClassData();
		this.zippedProgram = zippedProgram;
	}

	public void setJobId(int jobId) {
		this.jobId = jobId;
	}

	public int getJobId() {
		return jobId;
	}

	public String getLoadTestFilename() {
		return loadTestFilename;
	}

	public String getLoadTestArgs() {
		return loadTestArgs;
	}

	public boolean isZipped() {
		return zippedProgram != null;
	}

	/**
	 * @return the number after "-u" in the arguments, or -1 if there is none
	 */
	public int parseConcurrentUsers() {
		if (loadTestArgs == null) return -1;
		StringTokenizer st = new StringTokenizer(loadTestArgs, " \t");
		// Only the first -u counts; a -u as the last token is ignored.
		while (st.hasMoreTokens()) {
			if (st.nextToken().equals("-u") && st.hasMoreTokens()) {
				// A non-numeric token after -u throws NumberFormatException; a negative number
				// gives -1.
				int users = Integer.parseInt(st.nextToken());
				return (users < 0) ? -1 : users;
			}
		}
		return -1;
	}

	/**
	 * Creates the job directory and writes job_&lt;id&gt;.in and the program into it: the class
	 * file, or the files of the zip listed in job_&lt;id&gt;.ziplist. A file name that leaves the
	 * job directory is refused.
	 */
	public void writeJobRequestToDisk(String loadedFromIP) throws IOException {
		this.loadedFromIP = loadedFromIP;
		File jobDirectory = new File(JobControllerClientThread.getJobDirectory(jobId));
		jobDirectory.mkdir();

		// One name=value line per field, as ClusterJobInputFile reads them back. It splits at the
		// first '=', so the args may contain '='.
		BufferedWriter bw = new BufferedWriter(new FileWriter(JobControllerClientThread.getJobInputFileName(jobId)));
		try {
			bw.write("loadedFromIP=" + loadedFromIP + "\r\n");
			bw.write("loadedFromLocalPath=" + loadedFromLocalPath + "\r\n");
			bw.write("loadTestFilename=" + loadTestFilename + "\r\n");
			bw.write("loadTestArgs=" + loadTestArgs + "\r\n");
			bw.write("isZipped=" + isZipped() + "\r\n");
		} finally {
			bw.close();
		}

		if (zippedProgram == null) {
			File classFile = new File(jobDirectory, loadTestFilename + ".class");
			// The name could hold ".." or a separator; checking the canonical path keeps the class
			// file inside the job directory.
			if (!isWithinDirectory(jobDirectory, classFile)) throw new IOException("Invalid load test file name: " + loadTestFilename);
			BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(classFile));
			bos.write(loadTestClass);
			bos.close();
			return;
		}

		BufferedWriter ziplist = new BufferedWriter(new FileWriter(JobControllerClientThread.getJobFileZiplistFileName(jobId)));
		ZipInputStream zipInputStream = new ZipInputStream(new ByteArrayInputStream(zippedProgram.getFileData()));
		try {
			ZipEntry ze = zipInputStream.getNextEntry();
			while (ze != null) {
				if (!ze.isDirectory()) {
					File file = new File(jobDirectory, ze.getName());
					// Each entry is checked before anything is created for it, so no file or
					// directory is made outside the job directory.
					if (!isWithinDirectory(jobDirectory, file)) throw new IOException("Invalid zip entry name: " + ze.getName());
					// Entries may lie in subdirectories that the zip need not list as entries of
					// their own.
					file.getParentFile().mkdirs();
					BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(file));
					byte[] buf = new byte[32768];
					// read returns -1 at the end of the current entry, not at the end of the whole
					// zip.
					int read = zipInputStream.read(buf, 0, buf.length);
					while (read != -1) {
						bos.write(buf, 0, read);
						read = zipInputStream.read(buf, 0, buf.length);
					}
					bos.close();
					// Only files are listed, under their names as they stand in the zip.
					ziplist.write(ze.getName() + "\r\n");
				}
				zipInputStream.closeEntry();
				ze = zipInputStream.getNextEntry();
			}
		} finally {
			zipInputStream.close();
			ziplist.close();
		}
	}

	private static boolean isWithinDirectory(File directory, File file) throws IOException {
		String directoryPath = directory.getCanonicalPath();
		// The trailing separator stops a sibling with the same prefix from passing: /jobs/job_1x
		// does not start with /jobs/job_1/.
		if (!directoryPath.endsWith(File.separator)) directoryPath += File.separator;
		return file.getCanonicalPath().startsWith(directoryPath);
	}

	/**
	 * Field order: three strings, the class bytes, a flag whether a zipped program follows.
	 */
	public void writeObject(DataOutputStream out) throws IOException {
		// readObject reads these fields in exactly this order, so both must change together.
		ObjectTransfer.writeObjectString(out, loadedFromLocalPath);
		ObjectTransfer.writeObjectString(out, loadTestFilename);
		ObjectTransfer.writeObjectString(out, loadTestArgs);
		ObjectTransfer.writeObjectByteArray(out, loadTestClass);
		out.writeBoolean(zippedProgram != null);
		if (zippedProgram != null) zippedProgram.writeObject(out);
	}

	public void readObject(DataInputStream in) throws IOException {
		loadedFromLocalPath = ObjectTransfer.readObjectString(in);
		loadTestFilename = ObjectTransfer.readObjectString(in);
		loadTestArgs = ObjectTransfer.readObjectString(in);
		loadTestClass = ObjectTransfer.readObjectByteArray(in);
		zippedProgram = null;
		if (in.readBoolean()) {
			zippedProgram = new PopupDirectoryNavigatorMimeZippedLoadTestProgram();
			zippedProgram.readObject(in);
		}
	}
}
