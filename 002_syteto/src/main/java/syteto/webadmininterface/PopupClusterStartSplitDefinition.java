/*
 * Holds the split files chosen for a cluster job as two parallel vectors, file names and comment
 * tags, where index i of each belongs to the same file. It can be filled from request parameters,
 * copied from given vectors, or read from a stream. PopupClusterStartFinalWeblet passes it to
 * createExecAgentJobFile when it starts a job.
 */
package syteto.webadmininterface;

import syteto.femtowebserver.httpd.HttpRequest;
import syteto.proxysniffer.ObjectTransfer;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

public class PopupClusterStartSplitDefinition {

	/**
	 * Kept the same length as commentTagVector; each constructor and readObject fills both vectors
	 * together.
	 */
	private Vector fileNameVector = new Vector();
	private Vector commentTagVector = new Vector();
	
	public PopupClusterStartSplitDefinition() {
		
	}
	
	/*
	 * constructor built from the selected split files of the request
	 */
	public PopupClusterStartSplitDefinition(HttpRequest q) {
		String[] listName = q.getParameterNames();
		for (int i=0; i<listName.length; i++) {
			// Naming scheme: a parameter splitFile_3=1 selects file 3, whose name and comment come
			// from splitFileName_3 and splitFileLineComment_3. The list order follows
			// getParameterNames.
			if (listName[i].startsWith("splitFile_")) {
				// check if split file selected
				boolean splitFileSelected = (q.getParameterAsInt(listName[i])==1);
				
				if (splitFileSelected) {
					// get id
					int id = Integer.valueOf(listName[i].substring(listName[i].indexOf("_")+1));
					
					// build up split file name
					String splitFileName = q.getParameterString("splitFileName_"+id);
					String splitFileComment = q.getParameterString("splitFileLineComment_"+id);
					
					// add to path vectors
					fileNameVector.addElement(splitFileName);
					// Added right after the name, so both vectors keep the same length and index.
					commentTagVector.addElement(splitFileComment);
				}
			}
		}
	}

	public PopupClusterStartSplitDefinition(Vector fileNames, Vector commentTags) {
		// just deep-copy the content
		for (int i=0; i<fileNames.size(); i++) {
			// The loop runs over fileNames.size(), so commentTags needs at least as many elements
			// or elementAt throws.
			fileNameVector.addElement(new String((String)fileNames.elementAt(i)));
			commentTagVector.addElement(new String((String)commentTags.elementAt(i)));
		}
	}
	
	
	/**
	 * Returns a new array, so changes to it do not affect the stored vector.
	 */
	public String[] getSplitFileNames() {
		String[] names = new String[fileNameVector.size()];
		for (int i=0; i<fileNameVector.size(); i++) {
			names[i] = (String)fileNameVector.elementAt(i);
		}
		return names;
	}
	
	public String[] getSplitFileCommentTags() {
		String[] tags = new String[commentTagVector.size()];
		for (int i=0; i<commentTagVector.size(); i++) {
			tags[i] = (String)commentTagVector.elementAt(i);
		}
		return tags;
	}
	
	/**
	 * Names are written first, then tags; readObject reads them in the same order, and the two
	 * must stay matched.
	 */
	public void writeObject(DataOutputStream out) throws IOException {
		ObjectTransfer.writeObjectStringVector(out, fileNameVector);
		ObjectTransfer.writeObjectStringVector(out, commentTagVector);
	}
	
	public void readObject(DataInputStream in) throws IOException {
		// Replaces both vectors instead of appending, so any earlier content is lost.
		fileNameVector = ObjectTransfer.readObjectStringVector(in);
		commentTagVector = ObjectTransfer.readObjectStringVector(in);
	}
}
