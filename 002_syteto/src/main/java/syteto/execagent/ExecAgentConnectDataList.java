package syteto.execagent;

import syteto.webadmininterface.WebAdmin;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Vector;

/**
 ** The list of the exec agents known to the web admin. Its text form is the
 ** &lt;ExecAgent&gt; blocks of its items; the web admin keeps it in the file
 ** execAgent.dat beside javaSetup.dat.
 **/
public class ExecAgentConnectDataList {
	public final static String EXEC_AGENT_FILE = "execAgent.dat";
	public final static String DEFAULT_AGENT_HOST = "127.0.0.1";
	public final static int DEFAULT_AGENT_PORT = 7993;

	private Vector dataItems = new Vector();

	public ExecAgentConnectDataList() { }

	/**
	 ** Copies the list and each of its items.
	 */
	public ExecAgentConnectDataList(ExecAgentConnectDataList list) {
		for (int i = 0; i < list.dataItems.size(); i++) {
			// Each entry gets a new item in a new Vector, so adding, replacing or removing in one
			// list leaves the other alone.
			dataItems.addElement(new ExecAgentConnectDataItem((ExecAgentConnectDataItem) list.dataItems.elementAt(i)));
		}
	}

	/**
	 ** @return the item of this id, or null
	 */
	public ExecAgentConnectDataItem getDataItem(long id) {
		for (int i = 0; i < dataItems.size(); i++) {
			ExecAgentConnectDataItem item = (ExecAgentConnectDataItem) dataItems.elementAt(i);
			if (item.getId() == id) return item;
		}
		return null;
	}

	/**
	 ** @return the item of this description, or null
	 */
	public ExecAgentConnectDataItem getDataItem(String description) {
		for (int i = 0; i < dataItems.size(); i++) {
			ExecAgentConnectDataItem item = (ExecAgentConnectDataItem) dataItems.elementAt(i);
			if (item.getDescription().equals(description)) return item;
		}
		return null;
	}

	public ExecAgentConnectDataItem[] getDataItemList() {
		ExecAgentConnectDataItem[] list = new ExecAgentConnectDataItem[dataItems.size()];
		dataItems.copyInto(list);
		return list;
	}

	public void addDataItem(ExecAgentConnectDataItem item) {
		dataItems.addElement(item);
	}

	/**
	 ** Replaces the item of the same id; an unknown id changes nothing.
	 */
	public void updateDataItem(ExecAgentConnectDataItem item) {
		for (int i = 0; i < dataItems.size(); i++) {
			// The loop does not stop at the first match, so every item with this id is replaced.
			if (((ExecAgentConnectDataItem) dataItems.elementAt(i)).getId() == item.getId()) dataItems.setElementAt(item, i);
		}
	}

	public void removeDataItem(long id) {
		ExecAgentConnectDataItem item = getDataItem(id);
		if (item != null) dataItems.removeElement(item);
	}

	/**
	 ** The first item of the list. An empty list first gets the local exec agent
	 ** (127.0.0.1, port 7993, plain protocol).
	 */
	public ExecAgentConnectDataItem getDefaultDataItem() {
		// This changes the list itself but not the file. The local item is written only by a later
		// writeToDisk.
		if (dataItems.size() == 0) dataItems.addElement(createLocalDataItem());
		return (ExecAgentConnectDataItem) dataItems.elementAt(0);
	}

	private static ExecAgentConnectDataItem createLocalDataItem() {
		return new ExecAgentConnectDataItem("Local Exec Agent", DEFAULT_AGENT_HOST, DEFAULT_AGENT_PORT, ExecAgentConnectDataItem.PROTOCOL_PLAIN, null, null);
	}

	/**
	 ** Replaces the items by those of the file.
	 */
	public void readFromTextFile(File file) throws IOException {
		// Items are collected apart and swapped in only after the whole file has been read. A read
		// error keeps the old list.
		Vector items = new Vector();
		BufferedReader br = new BufferedReader(new FileReader(file));
		try {
			ExecAgentConnectDataItem item = ExecAgentConnectDataItem.readFromTextFile(br);
			while (item != null) {
				items.addElement(item);
				item = ExecAgentConnectDataItem.readFromTextFile(br);
			}
		} finally {
			br.close();
		}
		dataItems = items;
	}

	public void writeToTextFile(File file) throws IOException {
		BufferedWriter bw = new BufferedWriter(new FileWriter(file));
		try {
			for (int i = 0; i < dataItems.size(); i++) {
				((ExecAgentConnectDataItem) dataItems.elementAt(i)).writeToTextFile(bw);
			}
		} finally {
			bw.close();
		}
	}

	/**
	 ** Fills the list from execAgent.dat beside javaSetup.dat (the directory of
	 ** the product jar, else the working directory). Without that file the list
	 ** holds the local exec agent, which is written to the file.
	 */
	public static void readFromDisk(ExecAgentConnectDataList list) throws IOException {
		File file = getFile();
		// On a first start the file is created holding the local exec agent, so later reads find
		// it. A write failure throws here.
		if (file.exists() == false) {
			list.dataItems = new Vector();
			list.dataItems.addElement(createLocalDataItem());
			list.writeToTextFile(file);
			return;
		}
		list.readFromTextFile(file);
	}

	/**
	 ** Writes the list to the file readFromDisk reads.
	 */
	public void writeToDisk() throws IOException {
		writeToTextFile(getFile());
	}

	private static File getFile() {
		File prxsniffProductJarFile = WebAdmin.getPrxsniffProductJar();
		if (prxsniffProductJarFile != null) {
			return new File(prxsniffProductJarFile.getParentFile().getPath() + WebAdmin.fileSeparator + EXEC_AGENT_FILE);
		}
		return new File(EXEC_AGENT_FILE);
	}

	public void writeObject(DataOutputStream output) throws IOException {
		// The item count comes first, then each item; readObject reads the same order.
		output.writeInt(dataItems.size());
		for (int i = 0; i < dataItems.size(); i++) {
			((ExecAgentConnectDataItem) dataItems.elementAt(i)).writeObject(output);
		}
	}

	public void readObject(DataInputStream input) throws IOException {
		int count = input.readInt();
		// A negative count is rejected before anything is read, and the list is replaced only
		// after all items are read.
		if (count < 0) throw new IOException("invalid number of exec agents: " + count);
		Vector items = new Vector();
		for (int i = 0; i < count; i++) {
			ExecAgentConnectDataItem item = new ExecAgentConnectDataItem();
			item.readObject(input);
			items.addElement(item);
		}
		dataItems = items;
	}
}
