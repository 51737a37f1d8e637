/*
 * Holds one recorded proxy session: a list of ProxyDataRecord objects, variable source and
 * variable handlers, and a session filter, plus the metadata fields inherited from
 * ProxyDataDumpInfo. writeObject writes a fixed sequence of header strings, a record count, the
 * records, and then the three handler sections. readObject reads the same order back and compares
 * the stored version string lexicographically to choose the record format and whether the handler
 * and filter sections are present. Older dumps therefore load with empty handlers and filter.
 * readObjectPartially and the static getPrxVersion read only the leading header, so metadata can
 * be inspected without loading the records.
 */
package syteto.proxysniffer;

import syteto.utils.ZoneTime;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Date;
import java.util.Vector;

public class ProxyDataDump extends ProxyDataDumpInfo {
    /**
     * Stays null with the empty and filename-only constructors until readObject fills it;
     * addProxyDataRecord and writeObject need it set.
     */
    private Vector proxyData = null;
    private ProxySnifferVarSourceHandler varSourceHandler = null;
    private ProxySnifferVarHandler varHandler = null;
    private ProxyDataDumpSessionFilter sessionFilter = null;


    public ProxyDataDump() {
    }


    /**
     * Sets only the filename, with its own copy of the string; all data fields stay null until
     * readObject.
     */
    public ProxyDataDump(String filename) {
        if (filename != null) this.filename = new String(filename);
    }


    /**
     * Starts an empty dump with fresh handlers and filter, stamped with the current date and the
     * default time zone.
     */
    public ProxyDataDump(String projectName, String author, String comment) {
        proxyData = new Vector();
        varSourceHandler = new ProxySnifferVarSourceHandler();
        varHandler = new ProxySnifferVarHandler();
        sessionFilter = new ProxyDataDumpSessionFilter();
        dumpDate = ZoneTime.currentDate();
        timeZone = ZoneTime.getDefaultTimeZone();
        this.projectName = projectName;
        this.author = author;
        this.comment = comment;
    }


    /**
     * Stores the given vector and handlers by reference; later changes made through them show up
     * in this dump.
     */
    public ProxyDataDump(Vector proxyData, ProxySnifferVarSourceHandler varSourceHandler,
                         ProxySnifferVarHandler varHandler, ProxyDataDumpSessionFilter sessionFilter,
                         String projectName, String author, String comment) {
        this.proxyData = proxyData;
        this.varSourceHandler = varSourceHandler;
        this.varHandler = varHandler;
        this.sessionFilter = sessionFilter;
        dumpDate = ZoneTime.currentDate();
        timeZone = ZoneTime.getDefaultTimeZone();
        this.projectName = projectName;
        this.author = author;
        this.comment = comment;
    }


    public void addProxyDataRecord(ProxyDataRecord record) {
        proxyData.addElement(record);
    }


    /**
     * Returns the metadata as a ProxyDataDumpInfo built from this dump.
     */
    public ProxyDataDumpInfo getProxyDataDumpInfo() {
        return new ProxyDataDumpInfo(this);
    }


    public Vector getProxyData() {
        return proxyData;
    }


    public ProxySnifferVarSourceHandler getVarSourceHandler() {
        return varSourceHandler;
    }


    public ProxySnifferVarHandler getVarHandler() {
        return varHandler;
    }


    public ProxyDataDumpSessionFilter getSessionFilter() {
        return sessionFilter;
    }


    public void setSessionFilter(ProxyDataDumpSessionFilter sessionFilter) {
        this.sessionFilter = sessionFilter;
    }


    public Date getDumpDate() {
        return dumpDate;
    }


    public String getTimeZone() {
        return timeZone;
    }


    public String getProjectName() {
        return projectName;
    }


    public void setProjectName(String projectName) {
        // A null stays null; any other value is stored as a new String copy, as in the other two
        // setters.
        if (projectName == null) this.projectName = null;
        else this.projectName = new String(projectName);
    }


    public String getAuthor() {
        return author;
    }


    public void setAuthor(String author) {
        if (author == null) this.author = null;
        else this.author = new String(author);
    }


    public String getComment() {
        return comment;
    }


    public void setComment(String comment) {
        if (comment == null) this.comment = null;
        else this.comment = new String(comment);
    }


    /**
     * Opens the file, reads just the first string, which writeObject always writes as the version,
     * and closes the stream.
     */
    public static String getPrxVersion(String fileName) throws IOException {
        DataInputStream dis = new DataInputStream(new FileInputStream(fileName));
        String s = ObjectTransfer.readObjectString(dis);
        dis.close();
        return s;
    }


    public String getPrxVersion() {
        return proxySnifferVersion;
    }


    public void writeObject(DataOutputStream dos) throws IOException {
        // The write order here defines the file layout; readObjectPartially and readObject must
        // read in exactly this sequence.
        ObjectTransfer.writeObjectString(dos, proxySnifferVersion);
        ObjectTransfer.writeDate(dos, dumpDate);
        ObjectTransfer.writeObjectString(dos, timeZone);
        ObjectTransfer.writeObjectString(dos, projectName);
        ObjectTransfer.writeObjectString(dos, author);
        ObjectTransfer.writeObjectString(dos, comment);

        // The count precedes the records so the reader knows how many to read.
        dos.writeInt(proxyData.size());
        for (int i = 0; i < proxyData.size(); i++) {
            ((ProxyDataRecord) proxyData.elementAt(i)).writeObject(dos);
        }

        varSourceHandler.writeObject(dos);
        varHandler.writeObject(dos);
        sessionFilter.writeObject(dos);
    }


    /**
     * Reads only the six header values, leaving the stream positioned at the record count.
     */
    public void readObjectPartially(DataInputStream dis) throws IOException {
        proxySnifferVersion = ObjectTransfer.readObjectString(dis);
        dumpDate = ObjectTransfer.readDate(dis);
        timeZone = ObjectTransfer.readObjectString(dis);
        projectName = ObjectTransfer.readObjectString(dis);
        author = ObjectTransfer.readObjectString(dis);
        comment = ObjectTransfer.readObjectString(dis);
    }


    public void readObject(DataInputStream dis) throws IOException, ProxySnifferVarHandlerDupScopeException,
            ProxySnifferVarHandlerInvNameException,
            ProxySnifferVarHandlerKeywordException {

        int i;
        readObjectPartially(dis);

        int size = dis.readInt();
        // A negative count is rejected before any record is read.
        if (size < 0) throw new IOException("invalid record count: " + size);
        proxyData = new Vector();

        // Records written before "V3.8-F" use the old layout; the string comparison
        // "V3.9-A".compareTo("V3.8-F") > 0 selects the current reader.
        for (i = 0; i < size; i++) {
            ProxyDataRecord record = new ProxyDataRecord();

            // record format from V3.8-F on
            if (proxySnifferVersion.compareTo("V3.8-F") >= 0) record.readObject(dis);

            // old pre V3.8-F record format
            else record.readObjectOldPre38F(dis);
            proxyData.addElement(record);
        }

        // Handler sections exist only from "V4.0-A" on; earlier files get empty handlers so
        // callers never see null.
        if (proxySnifferVersion.compareTo("V4.0-A") >= 0) {
            varSourceHandler = new ProxySnifferVarSourceHandler();
            varSourceHandler.readObject(dis);
            varHandler = new ProxySnifferVarHandler();
            varHandler.readObject(dis);
        }
        else {
            varSourceHandler = new ProxySnifferVarSourceHandler();
            varHandler = new ProxySnifferVarHandler();
        }

        // The session filter section follows the handlers only from "V4.0-P" on, since "V4.0-P"
        // sorts after "V4.0-A".
        if (proxySnifferVersion.compareTo("V4.0-P") >= 0) {
            sessionFilter = new ProxyDataDumpSessionFilter();
            sessionFilter.readObject(dis);
        }
        else sessionFilter = new ProxyDataDumpSessionFilter();
    }

}
