package syteto.utils;

import buhl.mtools.client.VMSTATClient;

import syteto.proxysniffer.ObjectTransfer;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Date;

public class OsDataSnapshot {

  /**
   * Date of snapshot.
   */
  private Date snapshotDate = null;

  /**
   * Run queue lenght. Durchschnittliche Anzahl der in der Warteschlange stehenden direkt ausfuerbaren
   * Threads.
   */
  private int runQueueLenght = -1;

  /**
   * Aktuelle Size of free memory (in kB). Freier virtueller Speicher.
   */
  private int freeMem = -1;

  /**
   * Moving average of disk transfers per second.
   */
  private int diskIo = -1;

  /**
   * Moving average of idle CPU.
   */
  private int idleCpu = -1;

  /**
   * Moving average of user CPU.
   */
  private int userCpu = -1;

  /**
   * Moving average of sys CPU.
   */
  private int sysCpu = -1;

  /**
   * Simple default constructor.
   */
  protected OsDataSnapshot() {
    super();
  }

  /**
   * Constructor.
   */
  protected OsDataSnapshot(final VMSTATClient vmstatClient) {
    super();
    // The timestamp records when this snapshot was created locally, not vmstat's own sample time.
    snapshotDate = ZoneTime.currentDate();
    runQueueLenght = vmstatClient.getInRunQueueProcs();
    freeMem = vmstatClient.getFreeMemory();
    // The four disk counters are summed into one figure. Any disk that is not present is assumed
    // to report 0.
    diskIo = vmstatClient.getDisk0() + vmstatClient.getDisk1() + vmstatClient.getDisk2() + vmstatClient.getDisk3();
    idleCpu = vmstatClient.getIdleCPU();
    userCpu = vmstatClient.getUserCPU();
    sysCpu = vmstatClient.getSystemCPU();
  }

  /**
   * Liefert Snapshot date. 
   * 
   * @return Snapshot date.
   */
  public Date getSnapshotDate() {
    return(this.snapshotDate);
  }

  /**
   * Liefert run queue length. Durchschnittliche Anzahl der in der Warteschlange stehenden
   * direkt ausfuerbaren Threads.
   * 
   * @return run queue length.
   */
  public int getRunQueueLength() {
    return(this.runQueueLenght);
  }

  /**
   * Liefert size of free memory (in kB).
   * 
   * @return size of free memory (in kB).
   */
  public int getFreeMem() {
    return(this.freeMem);
  }

  /**
   * Liefert moving average of disk transfers per second.
   * 
   * @return moving average of disk transfers per second.
   */
  public int getDiskIo() {
    return(this.diskIo);
  }

  /**
   * Liefert moving average of total CPU load (= 100 - idle) in %.
   * 
   * @return moving average of total CPU load in %.
   */
  public int getTotalCpuLoad() {
    // Derived from idle time. For example idle 30 gives 70. With the -1 default, meaning no data,
    // this returns 101.
    return(100 - this.idleCpu);
  }

  /**
   * Liefert moving average of system CPU load in %.
   * 
   * @return moving average of system CPU load in %.
   */
  public int getSystemCpuLoad() {
    return(this.sysCpu);
  }

  /**
   * writeObject.
   */
  public void writeObject(final DataOutputStream dout) throws IOException {
    // The field order must match readObject exactly. The stream carries no version tag, so adding
    // a field breaks existing data.
    ObjectTransfer.writeDate(dout, snapshotDate);
    dout.writeInt(runQueueLenght);
    dout.writeInt(freeMem);
    dout.writeInt(diskIo);
    dout.writeInt(idleCpu);
    dout.writeInt(userCpu);
    dout.writeInt(sysCpu);
  }

  /**
   * readObject.
   */
  public void readObject(final DataInputStream din) throws IOException {
    snapshotDate = ObjectTransfer.readDate(din);
    runQueueLenght = din.readInt();
    freeMem = din.readInt();
    diskIo = din.readInt();
    idleCpu = din.readInt();
    userCpu = din.readInt();
    sysCpu = din.readInt();
  }
}
