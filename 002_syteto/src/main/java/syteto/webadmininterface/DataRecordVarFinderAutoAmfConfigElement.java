/*
 * Serializes and restores one extract target in a fixed field order: the byte constructor reads
 * exactly what toByteArray writes, so both must change together. Strings go through the
 * ObjectTransfer string helpers, the numbers and the flag through the fixed-width DataOutputStream
 * forms.
 */
package syteto.webadmininterface;

import syteto.proxysniffer.ObjectTransfer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * One AMF value the var finder offers for automated handling: the response element to extract it
 * from. It travels through the finder's form as bytes (toByteArray, then Base64).
 */
public class DataRecordVarFinderAutoAmfConfigElement {

  /**
   * Id of the recorded data record whose response holds the value.
   */
  private long extractDataRecordId;
  private boolean extractFromBodies;
  private String extractAmfTreeKey;
  private int extractAmfId;
  private String extractAmfKey;
  private String recordedValue;

  public DataRecordVarFinderAutoAmfConfigElement(long extractDataRecordId, boolean extractFromBodies, String extractAmfTreeKey, int extractAmfId, String extractAmfKey, String recordedValue) {
    this.extractDataRecordId = extractDataRecordId;
    this.extractFromBodies = extractFromBodies;
    this.extractAmfTreeKey = extractAmfTreeKey;
    this.extractAmfId = extractAmfId;
    this.extractAmfKey = extractAmfKey;
    this.recordedValue = recordedValue;
  }

  /**
   * Reads long, boolean, string, int, string, string in this order; data that ends early throws
   * EOFException, an IOException.
   */
  public DataRecordVarFinderAutoAmfConfigElement(byte[] data) throws IOException {
    DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
    extractDataRecordId = in.readLong();
    extractFromBodies = in.readBoolean();
    extractAmfTreeKey = ObjectTransfer.readObjectStringBinary(in);
    extractAmfId = in.readInt();
    extractAmfKey = ObjectTransfer.readObjectStringBinary(in);
    recordedValue = ObjectTransfer.readObjectStringBinary(in);
  }

  /**
   * A record id takes 8 bytes, the flag 1 and the AMF id 4, with the three strings in between as
   * ObjectTransfer encodes them.
   */
  public byte[] toByteArray() throws IOException {
    ByteArrayOutputStream bout = new ByteArrayOutputStream();
    DataOutputStream out = new DataOutputStream(bout);
    out.writeLong(extractDataRecordId);
    out.writeBoolean(extractFromBodies);
    ObjectTransfer.writeObjectStringBinary(out, extractAmfTreeKey);
    out.writeInt(extractAmfId);
    ObjectTransfer.writeObjectStringBinary(out, extractAmfKey);
    ObjectTransfer.writeObjectStringBinary(out, recordedValue);
    out.flush();
    return bout.toByteArray();
  }

  public long getExtractDataRecordId() {
    return extractDataRecordId;
  }

  public boolean extractFromBodies() {
    return extractFromBodies;
  }

  public String getExtractAmfTreeKey() {
    return extractAmfTreeKey;
  }

  public int getExtractAmfId() {
    return extractAmfId;
  }

  public String getExtractAmfKey() {
    return extractAmfKey;
  }

  public String getRecordedValue() {
    return recordedValue;
  }
}
