package syteto.collector;

import syteto.webadmininterface.WebAdmin;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Vector;

/**
 ** The list of the data collectors (measuring agents) known to the web admin. The web admin keeps
 ** it in the file dataCollector.dat beside javaSetup.dat; every change is written to the file.
 **/
public class CollectorConnectDataList {
	public final static String DATA_COLLECTOR_FILE = "dataCollector.dat";

	/**
	 * Keeps the order of insertion, which is also the order in the file.
	 */
	private Vector dataItems = new Vector();

	public CollectorConnectDataList() { }

	/**
	 ** @return the item of this id, or null
	 */
	public CollectorConnectDataItem getDataItem(long id) {
		for (int i = 0; i < dataItems.size(); i++) {
			CollectorConnectDataItem item = (CollectorConnectDataItem) dataItems.elementAt(i);
			// With duplicate ids, the first item wins.
			if (item.getId() == id) return item;
		}
		return null;
	}

	public CollectorConnectDataItem[] getDataItemList() {
		CollectorConnectDataItem[] list = new CollectorConnectDataItem[dataItems.size()];
		dataItems.copyInto(list);
		return list;
	}

	public void addDataItem(CollectorConnectDataItem item) throws IOException {
		// The item is added before the write, so after an IOException the list still holds it but
		// the file does not.
		dataItems.addElement(item);
		writeToDisk();
	}

	/**
	 ** Replaces the item of the same id; an unknown id changes nothing.
	 */
	public void updateDataItem(CollectorConnectDataItem item) throws IOException {
		for (int i = 0; i < dataItems.size(); i++) {
			if (((CollectorConnectDataItem) dataItems.elementAt(i)).getId() == item.getId()) {
				// Stores the caller's object itself in place of the old one.
				dataItems.setElementAt(item, i);
				writeToDisk();
				return;
			}
		}
	}

	public void deleteDataItem(long id) throws IOException {
		CollectorConnectDataItem item = getDataItem(id);
		if (item == null) return;
		dataItems.removeElement(item);
		writeToDisk();
	}

	/**
	 ** dataCollector.dat beside javaSetup.dat: in the directory of the product jar, else in the
	 ** working directory.
	 */
	private static File getFile() {
		File prxsniffProductJarFile = WebAdmin.getPrxsniffProductJar();
		if (prxsniffProductJarFile != null) {
			// The file name is joined to the directory of the product jar.
			return new File(prxsniffProductJarFile.getParentFile().getPath() + WebAdmin.fileSeparator + DATA_COLLECTOR_FILE);
		}
		return new File(DATA_COLLECTOR_FILE);
	}

	/**
	 ** Fills the list from dataCollector.dat; without that file the list is empty.
	 */
	public static void readFromDisk(CollectorConnectDataList list) throws IOException {
		File file = getFile();
		Vector items = new Vector();
		// A missing file gives an empty list, not an error.
		if (file.exists()) {
			DataInputStream input = new DataInputStream(new BufferedInputStream(new FileInputStream(file)));
			try {
				// The file holds a count and then that many items in writeObject layout; a
				// negative count is rejected.
				int count = input.readInt();
				if (count < 0) throw new IOException("invalid number of data collectors: " + count);
				for (int i = 0; i < count; i++) {
					CollectorConnectDataItem item = new CollectorConnectDataItem();
					item.readObject(input);
					items.addElement(item);
				}
			} finally {
				input.close();
			}
		}
		// The list is replaced only after the whole file has been read, so a read error leaves the
		// previous items in place.
		list.dataItems = items;
	}

	private void writeToDisk() throws IOException {
		// FileOutputStream empties the file first, and the whole list is then written again.
		DataOutputStream output = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(getFile())));
		try {
			output.writeInt(dataItems.size());
			for (int i = 0; i < dataItems.size(); i++) {
				((CollectorConnectDataItem) dataItems.elementAt(i)).writeObject(output);
			}
		} finally {
			// close flushes the buffer; without it the last bytes would not reach the file.
			output.close();
		}
	}
}
