package syteto.utils;

import buhl.mtools.client.VMSTATClient;

import syteto.proxysniffer.ObjectTransfer;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

/**
 * Holds the vmstat snapshots gathered by one OsDataCollectorThread for one host, plus aggregate
 * figures over them.
 */
public class OsDataCollection {

  /**
   * Hostname of the system we are collecting data.
   */
  private String systemHostname = null;

  /**
   * IP of the system we are collecting data.
   */
  private String systemIpAddress = null;

  /**
   * Vector which contains all snapshots collected.
   */
  private Vector snapshotVector = new Vector(); // contains OsDataSnapshot

  /**
   * Timestamp of last made a successful snapshot.
   */
  private long lastTimestamp = -1L;

  /**
   * Simple default constructor.
   */
  protected OsDataCollection() {
    super();
  }

  /**
   * Constructor.
   */
  protected OsDataCollection(final String tmpHostname, final OsDataCollectorThread tmpOsDataCollectorThread) {
    super();
    // tmpHostname must not be null. systemIpAddress is never set here and stays null until
    // readObject.
    systemHostname = new String(tmpHostname);
    osDataCollectorThread = tmpOsDataCollectorThread;
  }

  /**
   * The OsDataCollectorThread, which has started me.
   */
  private OsDataCollectorThread osDataCollectorThread = null;

  /**
   * Liefert den Thread, der mich gestartet hat.
   */
  protected OsDataCollectorThread getOsDataCollectorThread() {
    return (osDataCollectorThread);
  }

  /**
   * Adds a VMSTATClient snapshot.
   */
  protected void addSnapshot(final VMSTATClient vmstatClient) {
    // A zero timestamp counts as no data. A timestamp equal to the last stored one counts as a
    // repeat of the same vmstat sample. Both are skipped.
    if (vmstatClient.getTimestampAsLong() == 0) {
      return;
    } else if (vmstatClient.getTimestampAsLong() == lastTimestamp) {
      return;
    }
    snapshotVector.addElement(new OsDataSnapshot(vmstatClient));
    lastTimestamp = vmstatClient.getTimestampAsLong();
  }

  /**
   * Liefert den Hostname.
   * 
   * @return Hostname.
   */
  public String getHostname() {
    return (this.systemHostname);
  }

  /**
   * getSnapshotCount.
   */
  public int getSnapshotCount() {
    return (snapshotVector.size());
  }

  /**
   * getOsDataSnapshots.
   */
  public OsDataSnapshot[] getOsDataSnapshots() {
    final OsDataSnapshot[] tmpOsDataSnapshots = new OsDataSnapshot[snapshotVector.size()];
    for (int i = 0; i < snapshotVector.size(); i++) {
      tmpOsDataSnapshots[i] = (OsDataSnapshot) snapshotVector.elementAt(i);
    }
    return (tmpOsDataSnapshots);
  }

  /**
   * Liefert maximum freier Speicher der vmstat-Snapshots.<br>
   * -1 wenn keine Daten vorhanden sind.
   * 
   * @return Maximum freier Speicher oder -1.
   */
  public int getMaxFreeMemory() {
    if (getSnapshotCount() == 0) {
      return (-1);
    }
    // Starting at 0 means negative free-memory values, including the -1 default, are reported as
    // 0.
    int iMaxFreeMemory = 0;
    for (int i = 0; i < snapshotVector.size(); i++) {
      final OsDataSnapshot tmpOsDataSnapshot = (OsDataSnapshot) snapshotVector.elementAt(i);
      final int iFreeMem = tmpOsDataSnapshot.getFreeMem();
      if (iFreeMem > iMaxFreeMemory) {
        iMaxFreeMemory = iFreeMem;
      }
    }
    return (iMaxFreeMemory);
  }

  /**
   * Liefert minimum freier Speicher der vmstat-Snapshots.<br>
   * -1 wenn keine Daten vorhanden sind.
   * 
   * @return Minimum freier Speicher oder -1.
   */
  public int getMinFreeMemory() {
    if (getSnapshotCount() == 0) {
      return (-1);
    }
    // -1 doubles as "not yet set". A snapshot whose own value is -1 would cause the next value to
    // replace the minimum.
    int iMinFreeMemory = -1;
    for (int i = 0; i < snapshotVector.size(); i++) {
      final OsDataSnapshot tmpOsDataSnapshot = (OsDataSnapshot) snapshotVector.elementAt(i);
      final int iFreeMem = tmpOsDataSnapshot.getFreeMem();
      if (iMinFreeMemory == -1) {
        iMinFreeMemory = iFreeMem;
      } else if (iFreeMem < iMinFreeMemory) {
        iMinFreeMemory = iFreeMem;
      }
    }
    return (iMinFreeMemory);
  }

  /**
   * Liefert maximum aller disk io Daten der vmstat-Snapshots.<br>
   * -1 wenn keine Daten vorhanden sind.
   * 
   * @return Maximum von disk io oder -1.
   */
  public int getMaxDiskIo() {
    if (getSnapshotCount() == 0) {
      return (-1);
    }
    int iMaxDiskIo = 0;
    for (int i = 0; i < snapshotVector.size(); i++) {
      final OsDataSnapshot tmpOsDataSnapshot = (OsDataSnapshot) snapshotVector.elementAt(i);
      final int iDiskIo = tmpOsDataSnapshot.getDiskIo();
      if (iDiskIo > iMaxDiskIo) {
        iMaxDiskIo = iDiskIo;
      }
    }
    return (iMaxDiskIo);
  }

  /**
   * Liefert den Mittelwert aller disk io Daten der vmstat-Snapshots.<br>
   * -1 wenn keine Daten vorhanden sind.
   * 
   * @return Durchschnitt von disk io oder -1.
   */
  public float getAverageDiskIo() {
    if (getSnapshotCount() == 0) {
      return (-1f);
    }
    // The sum is an int, so a very large total would overflow before the division. For example
    // disk values 10, 20 and 30 average to 20.0.
    int iDiskIoSum = 0;
    for (int i = 0; i < snapshotVector.size(); i++) {
      final OsDataSnapshot tmpOsDataSnapshot = (OsDataSnapshot) snapshotVector.elementAt(i);
      final int iDiskIo = tmpOsDataSnapshot.getDiskIo();
      iDiskIoSum += iDiskIo;
    }
    return ((float) iDiskIoSum / (float) snapshotVector.size());
  }

  /**
   * Liefert den Mittelwert aller CPU totalCpuLoad Daten der vmstat-Snapshots.<br>
   * -1 wenn keine Daten vorhanden sind.
   * 
   * @return Durchschnitt von total cpu load oder -1.
   */
  public float getAverageTotalCpuLoad() {
    if (getSnapshotCount() == 0) {
      return (-1f);
    }
    int iCpuLoadSum = 0;
    for (int i = 0; i < snapshotVector.size(); i++) {
      final OsDataSnapshot tmpOsDataSnapshot = (OsDataSnapshot) snapshotVector.elementAt(i);
      final int iCpuLoad = tmpOsDataSnapshot.getTotalCpuLoad();
      iCpuLoadSum += iCpuLoad;
    }
    // For example loads 40 and 55 give 95 / 2 = 47.5.
    return ((float) iCpuLoadSum / (float) snapshotVector.size());
  }

  /**
   * writeObject.
   */
  public void writeObject(final DataOutputStream dout) throws IOException {
    ObjectTransfer.writeObjectString(dout, systemIpAddress);
    ObjectTransfer.writeObjectString(dout, systemHostname);
    // The count is written before the snapshots so readObject knows how many to read.
    dout.writeInt(snapshotVector.size());
    for (int i = 0; i < snapshotVector.size(); i++) {
      final OsDataSnapshot tmpOsDataSnapshot = (OsDataSnapshot) snapshotVector.elementAt(i);
      tmpOsDataSnapshot.writeObject(dout);
    }
  }

  /**
   * readObject.
   */
  public void readObject(final DataInputStream din) throws IOException {
    systemIpAddress = ObjectTransfer.readObjectString(din);
    systemHostname = ObjectTransfer.readObjectString(din);
    final int iSnaphostCount = din.readInt();
    // Snapshots are appended, not replaced, so reading into a non-empty collection merges the two.
    for (int i = 0; i < iSnaphostCount; i++) {
      final OsDataSnapshot tmpSnapshot = new OsDataSnapshot();
      tmpSnapshot.readObject(din);
      snapshotVector.addElement(tmpSnapshot);
    }
  }
}
