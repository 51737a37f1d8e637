package syteto.proxysniffer;

import syteto.utils.NtlmConfig;
import syteto.utils.ScreenshotImage;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.util.Vector;

/**
    The <code>ProxyAdminNetCmd</code> class contains the remote proxy admin
    methods.

    @see    syteto.proxysniffer.ProxyAdminCmd
 */

public class ProxyAdminNetCmd extends ProxyAdminCmd
{
    /**
     * Every command opens its own connection to this host and port. Nothing from one command's
     * connection is kept for the next one.
     */
    private String adminHost = null;
    /**
     * Stays -1 only until the constructor runs, because the constructor always assigns the given
     * port.
     */
    private int adminPort = -1;
    /**
     * Only a failing isAlive call writes this field. A later successful check does not clear it,
     * so the value can describe an earlier failure rather than the most recent call.
     */
    private Exception checkAliveException = null;

    /**
     * connect sets these three fields and disconnect resets them to null. They hold one command's
     * connection at a time, so calls on the same instance must not overlap.
     */
    private Socket adminSocket = null;
    private DataOutputStream dout = null;
    private DataInputStream din = null;

    /**
        Constructor

        @param      host    admin host
        @param      port    admin port
     */
    public ProxyAdminNetCmd(String host, int port)
    {
        // new String throws NullPointerException for a null host, so a missing host fails here at
        // construction instead of at the first command.
        adminHost = new String(host);
        adminPort = port;
    }

    /**
        Test if the proxy admin is running.

        @return     true if admin is running, false if not
     */
    public boolean isAlive()
    {
        // Unlike every other command, this one never throws. Any exception, whether a refused
        // connection or a failed exchange, is turned into false and kept for
        // getAliveFailureException.
        try {
            connect();
            // A plain false from the proxy exchange leaves checkAliveException unchanged, so false
            // does not guarantee that a stored exception belongs to this call.
            boolean isAlive = ProxyAdminCmd.isAlive(dout, din);
            disconnect();
            return(isAlive);
        }
        catch (Exception e) {
            checkAliveException = e;
            // disconnect tolerates fields that connect never managed to set, so it is called on
            // this path as well.
            disconnect();
            return(false);
        }
    }

    /**
        Returns the exception which was thrown by a ProxyAdminNetCmd.isAlive
        call with a return value of false.

        @return     exception or null
     */
    public Exception getAliveFailureException()
    {
        return(checkAliveException);
    }

    /**
        Set the time zone for record transaction times.

        @param  timeZone    timezone string
     */
    public void setTimeZone(String timeZone)
        throws IOException
    {
        // Every command here follows the same shape: open a fresh connection, run exactly one
        // exchange through ProxyAdminCmd on these streams, then close. The proxy sees each command
        // as a separate client.
        connect();
        ProxyAdminCmd.setTimeZone(dout, din, timeZone);
        disconnect();
    }

    /**
        Start proxy recoding.

        @see    ProxyAdminCmd.startRecord
     */
    public void startRecord()
        throws IOException
    {
        connect();
        ProxyAdminCmd.startRecord(dout, din);
        disconnect();
    }

    /**
        Stop proxy recoding.

        @see    ProxyAdminCmd.stopRecord
     */
    public void stopRecord()
        throws IOException
    {
        connect();
        ProxyAdminCmd.stopRecord(dout, din);
        disconnect();
    }

    /**
        Clears the data record vector and starts a new recoding.

        @see    ProxyAdminCmd.clearRecord
     */
    public void clearRecord()
        throws IOException
    {
        connect();
        ProxyAdminCmd.clearRecord(dout, din);
        disconnect();
    }

    /**
        Delete an item by index from the proxy record vector.

        @param  fromIndex   index of the first record to delete
        @param  toIndex     index of the last record to delete

        @see    ProxyAdminCmd.deleteItem
     */
    public void deleteItem(int fromIndex, int toIndex)
        throws IOException
    {
        connect();
        ProxyAdminCmd.deleteItem(dout, din, fromIndex, toIndex);
        disconnect();
    }

    /**
        Delete an item by id from the proxy record vector.

        @param  id      record id

        @see    ProxyAdminCmd.deleteItemById
     */
    public void deleteItemById(long id)
        throws IOException
    {
        connect();
        ProxyAdminCmd.deleteItemById(dout, din, id);
        disconnect();
    }

    /**
        Delete the specified items from the proxy record vector.

        @param  ids     array of id objects

        @see    ProxyAdminCmd.deleteItemsById
     */
    public void deleteItemsById(long[] ids)
        throws IOException
    {
        connect();
        ProxyAdminCmd.deleteItemsById(dout, din, ids);
        disconnect();
    }

    /**
        Delete pages from the proxy record vector by page id.

        @param  pageId  id to a page record

        @see    ProxyAdminCmd.deletePageById
     */
    public void deletePageById(long pageId)
        throws IOException
    {
        connect();
        ProxyAdminCmd.deletePageById(dout, din, pageId);
        disconnect();
    }

    /**
        Get misc proxy recoder settings.

        @see    ProxyAdminCmd.getProxyRecoderSettings
     */
    public ProxyRecoderSettings getProxyRecoderSettings()
        throws IOException
    {
        connect();
        // The reply is read into a local while the streams are still open and returned only after
        // disconnect. Every method that returns a value keeps this order, because the reply cannot
        // be read once the streams are closed.
        ProxyRecoderSettings proxyRecoderSettings = ProxyAdminCmd.getProxyRecoderSettings(dout, din);
        disconnect();
        return(proxyRecoderSettings);
    }

    /**
        Set misc proxy recoder settings.

        @param  proxyRecoderSettings    settings holder instance

        @see    ProxyAdminCmd.setProxyRecoderSettings
     */
    public void setProxyRecoderSettings(ProxyRecoderSettings proxyRecoderSettings)
        throws IOException
    {
        connect();
        ProxyAdminCmd.setProxyRecoderSettings(dout, din, proxyRecoderSettings);
        disconnect();
    }

    /**
        Recreate all proxy socket pools based on current settings.

        @see    ProxyAdminCmd.makeNewProxySocketPools
     */
    public void makeNewProxySocketPools()
        throws IOException
    {
        connect();
        ProxyAdminCmd.makeNewProxySocketPools(dout, din);
        disconnect();
    }

    /**
        Insert a page break

        @param  insertName      insert name
        @param  lastActionTime  insert last action time
        @param  insertAction    insert action name
        @param  insertIndex     index to insert

        @see    ProxyAdminCmd.insertPageBreak
     */
    public void insertPageBreak(String insertName, long lastActionTime, String insertAction, int insertIndex)
        throws IOException
    {
        connect();
        ProxyAdminCmd.insertPageBreak(dout, din, insertName, lastActionTime, insertAction, insertIndex);
        disconnect();
    }

    /**
        Modify a page break

        @param  recordIndex         index to modify
        @param  name                page break name
        @param  delayMillis         delay in milliseconds
        @param  delaySecondsVarName var holding the delay in seconds, or null
        @param  randomization       randomization of the delay in percent

        @see    ProxyAdminCmd.modifyPageBreak
     */
    public void modifyPageBreak(int recordIndex, String name, long delayMillis, String delaySecondsVarName, int randomization)
        throws IOException
    {
        connect();
        ProxyAdminCmd.modifyPageBreak(dout, din, recordIndex, name, delayMillis, delaySecondsVarName, randomization);
        disconnect();
    }

    /**
        Sets a pagebreak screenshot.

        @param  pageBreakId     pagebreak id
        @param  screenshotImage screenshot image object

        @see    ProxyAdminCmd.setPageBreakScreenshot
     */
    public void setPageBreakScreenshot(long pageBreakId, ScreenshotImage screenshotImage)
        throws IOException
    {
        connect();
        ProxyAdminCmd.setPageBreakScreenshot(dout, din, pageBreakId, screenshotImage);
        disconnect();
    }

    /**
        Sets a pagebreak screenshot text data.

        @param  pageBreakId         pagebreak id
        @param  screenshotTextData  screenshot text data

        @see    ProxyAdminCmd.setPageBreakScreenshotText
     */
    public void setPageBreakScreenshotText(long pageBreakId, String screenshotTextData)
        throws IOException
    {
        connect();
        ProxyAdminCmd.setPageBreakScreenshotText(dout, din, pageBreakId, screenshotTextData);
        disconnect();
    }

    /**
        Removes a pagebreak screenshot.

        @param  pageBreakId     pagebreak id

        @see    ProxyAdminCmd.removePageBreakScreenshot
     */
    public void removePageBreakScreenshot(long pageBreakId)
        throws IOException
    {
        connect();
        ProxyAdminCmd.removePageBreakScreenshot(dout, din, pageBreakId);
        disconnect();
    }

    /**
        Add a page break

        @param  recordIndex         index to add
        @param  before              insert before the record at recordIndex, else behind it
        @param  name                page break name
        @param  delayMillis         delay in milliseconds
        @param  delaySecondsVarName var holding the delay in seconds, or null
        @param  randomization       randomization of the delay in percent

        @see    ProxyAdminCmd.addPageBreak
     */
    public void addPageBreak(int recordIndex, boolean before, String name, long delayMillis, String delaySecondsVarName, int randomization)
        throws IOException
    {
        connect();
        ProxyAdminCmd.addPageBreak(dout, din, recordIndex, before, name, delayMillis, delaySecondsVarName, randomization);
        disconnect();
    }

    /**
        Add a page break

        @param  recordId            record id
        @param  before              insert before the record with recordId, else behind it
        @param  name                page break name
        @param  delayMillis         delay in milliseconds
        @param  delaySecondsVarName var holding the delay in seconds, or null
        @param  randomization       randomization of the delay in percent

        @see    ProxyAdminCmd.addPageBreakById
     */
    public void addPageBreakById(long recordId, boolean before, String name, long delayMillis, String delaySecondsVarName, int randomization)
        throws IOException
    {
        connect();
        ProxyAdminCmd.addPageBreakById(dout, din, recordId, before, name, delayMillis, delaySecondsVarName, randomization);
        disconnect();
    }

    /**
        Set all page break delays of a page to a new value.

        @param  delayMillis         new delay in milliseconds
        @param  delaySecondsVarName var holding the delay in seconds, or null
        @param  randomization       randomization of the delay in percent

        @see    ProxyAdminCmd.modifyPageBreakDelayAll
     */
    public void modifyPageBreakDelayAll(long delayMillis, String delaySecondsVarName, int randomization)
        throws IOException
    {
        connect();
        ProxyAdminCmd.modifyPageBreakDelayAll(dout, din, delayMillis, delaySecondsVarName, randomization);
        disconnect();
    }

    /**
        Set the collapse flag of a pagebreak

        @param  pageBreakId pagebreak id
        @param  flag        collapsed flag

        @see    ProxyAdminCmd.setCollapsedPageBreak
     */
    public void setCollapsedPageBreak(int pageBreakId, boolean flag)
        throws IOException
    {
        connect();
        ProxyAdminCmd.setCollapsedPageBreak(dout, din, pageBreakId, flag);
        disconnect();
    }

    /**
        Get the collapse flag of a pagebreak

        @param  pageBreakId pagebreak id

        @return     collapsed flag

        @see    ProxyAdminCmd.isCollapsedPageBreak
     */
    public boolean isCollapsedPageBreak(int pageBreakId)
        throws IOException
    {
        connect();
        boolean ret = ProxyAdminCmd.isCollapsedPageBreak(dout, din, pageBreakId);
        disconnect();
        return(ret);
    }

    /**
        Set the selected flag of a pagebreak

        @param  pageBreakId pagebreak id
        @param  flag        selected flag

        @see    ProxyAdminCmd.setSelectedPageBreak
     */
    public void setSelectedPageBreak(int pageBreakId, boolean flag)
        throws IOException
    {
        connect();
        ProxyAdminCmd.setSelectedPageBreak(dout, din, pageBreakId, flag);
        disconnect();
    }

    /**
        Get the selected flag of a pagebreak

        @param  pageBreakId pagebreak id

        @return     selected flag

        @see    ProxyAdminCmd.isSelectedPageBreak
     */
    public boolean isSelectedPageBreak(int pageBreakId)
        throws IOException
    {
        connect();
        boolean ret = ProxyAdminCmd.isSelectedPageBreak(dout, din, pageBreakId);
        disconnect();
        return(ret);
    }

    /**
        Update a pagebreak actionhandler.

        @param  pageBreakId         pagebreak id
        @param  pageBreakActionHandler  new pagebreak actionhandler

        @see    ProxyAdminCmd.updatePageBreakActionHandler
     */
    public void updatePageBreakActionHandler(int pageBreakId, PageBreakActionHandler pageBreakActionHandler)
        throws IOException
    {
        connect();
        ProxyAdminCmd.updatePageBreakActionHandler(dout, din, pageBreakId, pageBreakActionHandler);
        disconnect();
    }

    /**
        Update a pagebreak action data.

        @param  pageBreakId     pagebreak id
        @param  pageBreakActionDataInstance pagebreak action data

        @see    ProxyAdminCmd.updatePageBreakAction
     */
    public void updatePageBreakAction(long pageBreakId, PageBreakActionDataInstance pageBreakActionDataInstance)
        throws IOException
    {
        connect();
        ProxyAdminCmd.updatePageBreakAction(dout, din, pageBreakId, pageBreakActionDataInstance);
        disconnect();
    }

    /**
        Clean up page break action data.

        @return     number of page breaks deleted

        @see    ProxyAdminCmd.cleanupPageBreakActions
     */
    public int cleanupPageBreakActions()
        throws IOException
    {
        connect();
        int ret = ProxyAdminCmd.cleanupPageBreakActions(dout, din);
        disconnect();
        return(ret);
    }

    /**
        Deletes all pagebreak actions.

        @see    ProxyAdminCmd.deleteAllPageBreakActions
     */
    public void deleteAllPageBreakActions()
        throws IOException
    {
        connect();
        ProxyAdminCmd.deleteAllPageBreakActions(dout, din);
        disconnect();
    }

    /**
        Gets the current record internal state.

        @return     record internal state

        @see    ProxyAdminCmd.getRecordState
     */
    public int getRecordState()
        throws IOException
    {
        connect();
        int ret = ProxyAdminCmd.getRecordState(dout, din);
        disconnect();
        return(ret);
    }

    /**
        Gets the current record vector size.

        @return     size of the record vector

        @see    ProxyAdminCmd.getRecordVectorSize
     */
    public int getRecordVectorSize()
        throws IOException
    {
        connect();
        int ret = ProxyAdminCmd.getRecordVectorSize(dout, din);
        disconnect();
        return(ret);
    }

    /**
        Gets the number of pagebreaks in the record vector.

        @return     number of pagebreaks

        @see    ProxyAdminCmd.getRecordPageBreakNumber
     */
    public int getRecordPageBreakNumber()
        throws IOException
    {
        connect();
        int ret = ProxyAdminCmd.getRecordPageBreakNumber(dout, din);
        disconnect();
        return(ret);
    }

    /**
        Returns a clone of the data record vector.

        @return     cloned data record vector

        @see    ProxyAdminCmd.getRecordVector
     */
    public Vector getRecordVector()
        throws IOException
    {
        connect();
        // The returned Vector was read off the connection. Changing it does not change the proxy's
        // recording, and changes must be sent back with setRecordVector.
        Vector ret = ProxyAdminCmd.getRecordVector(dout, din);
        disconnect();
        return(ret);
    }

    /**
        Returns a clone of a data record.

        @param  index   record index

        @return     data record

        @see    ProxyAdminCmd.getRecordVectorElement
     */
    public ProxyDataRecord getRecordVectorElement(int index)
        throws IOException
    {
        connect();
        ProxyDataRecord ret = ProxyAdminCmd.getRecordVectorElement(dout, din, index);
        disconnect();
        return(ret);
    }

    /**
        Returns array of indices and lengths ot pages.

        @return     clone of vector

        @see    ProxyAdminCmd.getRecordVectorPages
     */
    public Vector getRecordVectorPages()
        throws IOException
    {
        connect();
        Vector ret = ProxyAdminCmd.getRecordVectorPages(dout, din);
        disconnect();
        return(ret);
    }

    /**
        Delete the specified pages from the proxy record vector.

        @param  list    vector of id objects

        @see    ProxyAdminCmd.deletePages
     */
    public void deletePages(Vector list)
        throws IOException
    {
        connect();
        ProxyAdminCmd.deletePages(dout, din, list);
        disconnect();
    }

    /**
        Get a page from the proxy record vector

        @param  pageNumber  page number, from 1

        @return     page as vector

        @see    ProxyAdminCmd.getPage
     */
    public Vector getPage(int pageNumber)
        throws IOException
    {
        connect();
        Vector ret = ProxyAdminCmd.getPage(dout, din, pageNumber);
        disconnect();
        return(ret);
    }

    /**
        Add to the proxy record vector

        @param  pages           page vector
        @param  beforeBreakId   pagebreak to add after
        @param  replace         replace flag

        @see    ProxyAdminCmd.addPages
     */
    public void addPages(Vector pages, int beforeBreakId, boolean replace)
        throws IOException
    {
        connect();
        ProxyAdminCmd.addPages(dout, din, pages, beforeBreakId, replace);
        disconnect();
    }

    /**
        Move to the proxy record vector

        @param  pages           page vector
        @param  beforeBreakId   pagebreak to add after
        @param  replace         replace flag

        @see    ProxyAdminCmd.movePages
     */
    public void movePages(Vector pages, int beforeBreakId, boolean replace)
        throws IOException
    {
        connect();
        ProxyAdminCmd.movePages(dout, din, pages, beforeBreakId, replace);
        disconnect();
    }

    /**
        Get the current data dump filter holder

        @return     data dump filter

        @see    ProxyAdminCmd.getSessionFilter
     */
    public ProxyDataDumpSessionFilter getSessionFilter ()
        throws IOException
    {
        connect();
        ProxyDataDumpSessionFilter ret = ProxyAdminCmd.getSessionFilter(dout, din);
        disconnect();
        return(ret);
    }

    /**
        Set the data dump filter holder

        @param  sessionFilter               data dump filter

        @see    ProxyAdminCmd.setSessionFilter
     */
    public void setSessionFilter (ProxyDataDumpSessionFilter sessionFilter)
        throws IOException
    {
        connect();
        ProxyAdminCmd.setSessionFilter(dout, din, sessionFilter);
        disconnect();
    }

    /**
        Returns a clone of a data record.

        @param  recordId    record id

        @return     data record

        @see    ProxyAdminCmd.getRecordVectorElementById
     */
    public ProxyDataRecord getRecordVectorElementById(long recordId)
        throws IOException
    {
        connect();
        ProxyDataRecord ret = ProxyAdminCmd.getRecordVectorElementById(dout, din, recordId);
        disconnect();
        return(ret);
    }

    /**
        Gets recordindex of last record in page

        @param  recordIndex     record index

        @return     index of last page record

        @see    ProxyAdminCmd.getPageEndIndex
     */
    public int getPageEndIndex(int recordIndex)
        throws IOException
    {
        connect();
        int ret = ProxyAdminCmd.getPageEndIndex(dout, din, recordIndex);
        disconnect();
        return(ret);
    }

    /**
        Sets the current record vector.

        @param  recordVector    data record vector
        @see    ProxyAdminCmd.setRecordVector
     */
    public void setRecordVector(Vector recordVector)
        throws IOException
    {
        connect();
        // Replaces the proxy's whole current record vector with the given one in a single
        // exchange.
        ProxyAdminCmd.setRecordVector(dout, din, recordVector);
        disconnect();
    }

    /**
        Set the HttpContentTest instance of a data record.

        @param  recordId        id of data record
        @param  httpContentTest HttpContentTest instance
        @see    ProxyAdminCmd.setHttpContentTest
     */
    public void setHttpContentTest(long recordId, HttpContentTest httpContentTest)
        throws IOException
    {
        connect();
        ProxyAdminCmd.setHttpContentTest(dout, din, recordId, httpContentTest);
        disconnect();
    }

    /**
        Reset all data record HttpContentTest instances.
        @see    ProxyAdminCmd.resetAllHttpContentTests
     */
    public void resetAllHttpContentTests()
        throws IOException
    {
        connect();
        ProxyAdminCmd.resetAllHttpContentTests(dout, din);
        disconnect();
    }

    /**
        Reset all data record HttpContentTest instances.

        @param  mimeType    http mimetype
        @see    ProxyAdminCmd.resetAllHttpContentTestsMimeType
     */
    public void resetAllHttpContentTestsMimeType(String mimeType)
        throws IOException
    {
        connect();
        ProxyAdminCmd.resetAllHttpContentTestsMimeType(dout, din, mimeType);
        disconnect();
    }

    /**
        Reset a single data record HttpContentTest.

        @param  recordId            id of data record
        @see    ProxyAdminCmd.resetSingleHttpContentTest
     */
    public void resetSingleHttpContentTest(long recordId)
        throws IOException
    {
        connect();
        ProxyAdminCmd.resetSingleHttpContentTest(dout, din, recordId);
        disconnect();
    }

    /**
        Disable tests for all data record HttpContentTest instances.

        @see    ProxyAdminCmd.disableAllHttpContentTests
     */
    public void disableAllHttpContentTests()
        throws IOException
    {
        connect();
        ProxyAdminCmd.disableAllHttpContentTests(dout, din);
        disconnect();
    }

    /**
        Disable tests for all data record HttpContentTest instances.

        @param  mimeType    http mimetype
        @see    ProxyAdminCmd.disableAllHttpContentTestsMimeType
     */
    public void disableAllHttpContentTestsMimeType(String mimeType)
        throws IOException
    {
        connect();
        ProxyAdminCmd.disableAllHttpContentTestsMimeType(dout, din, mimeType);
        disconnect();
    }

    /**
        Set dynamic content size for all data record HttpContentTest instances.

        @param  size    dynamic size
        @see    ProxyAdminCmd.setSizeAllHttpContentTests
     */
    public void setSizeAllHttpContentTests(int size)
        throws IOException
    {
        connect();
        ProxyAdminCmd.setSizeAllHttpContentTests(dout, din, size);
        disconnect();
    }

    /**
        Set dynamic content size for all data record HttpContentTest instances.

        @param  size    dynamic size
        @param  mimeType    http mimetype
        @see    ProxyAdminCmd.setSizeAllHttpContentTestsMimeType
     */
    public void setSizeAllHttpContentTestsMimeType(int size, String mimeType)
        throws IOException
    {
        connect();
        ProxyAdminCmd.setSizeAllHttpContentTestsMimeType(dout, din, size, mimeType);
        disconnect();
    }

    /**
        String replacement request of data record HttpContentTest instances.

        @param  oldString    string to match
        @param  newString    string for replacement
        @param  oldString2   second test string to match
        @param  newString2   second test string for replacement
        @see    ProxyAdminCmd.replaceStringAllHttpContentTests
     */
    public void replaceStringAllHttpContentTests(String oldString, String newString, String oldString2, String newString2)
        throws IOException
    {
        connect();
        ProxyAdminCmd.replaceStringAllHttpContentTests(dout, din, oldString, newString, oldString2, newString2);
        disconnect();
    }

    /**
        Get the PKCS12 container.

        @return     pkcs12 container

        @see    PKCS12Container
        @see    ProxyAdminCmd.getPkcs12Container
     */
    public PKCS12Container getPkcs12Container()
        throws IOException
    {
        connect();
        PKCS12Container pkcs12Container = ProxyAdminCmd.getPkcs12Container(dout, din);
        disconnect();
        return(pkcs12Container);
    }

    /**
        Set the PKCS12 container.

        @param  pkcs12Container     pkcs12 container
        @see    ProxyAdminCmd.setPkcs12Container
     */
    public void setPkcs12Container(PKCS12Container pkcs12Container)
        throws IOException
    {
        connect();
        // Only the output stream is passed, so this command is written without reading any reply.
        // Nothing on this side confirms that the proxy accepted the container.
        ProxyAdminCmd.setPkcs12Container(dout, pkcs12Container);
        disconnect();
    }

    /**
        Get our NTLM authentication configuration.

        @return     NTLM authentication configuration object or null

        @see    syteto.utils.NtlmConfig
        @see    ProxyAdminCmd.getNtlmAuthentication
     */
    public NtlmConfig getNtlmAuthentication()
        throws IOException
    {
        connect();
        NtlmConfig ntlmConfig = ProxyAdminCmd.getNtlmAuthentication(dout, din);
        disconnect();
        return(ntlmConfig);
    }

    /**
        Set our NTLM authentication configuration.

        @param  ntlmConfig  NTLM authentication object
        @see    ProxyAdminCmd.setNtlmAuthentication
     */
    public void setNtlmAuthentication(NtlmConfig ntlmConfig)
        throws IOException
    {
        connect();
        // As with setPkcs12Container, no reply is read. Success here only means that the bytes
        // were handed to the connection.
        ProxyAdminCmd.setNtlmAuthentication(dout, ntlmConfig);
        disconnect();
    }

    /**
        Get the current variable source handler.

        @return     ProxySnifferVarSourceHandler

        @see    syteto.proxysniffer.ProxySnifferVarSourceHandler
     */
    public ProxySnifferVarSourceHandler getVarSourceHandler()
        throws IOException
    {
        connect();
        ProxySnifferVarSourceHandler ret = ProxyAdminCmd.getVarSourceHandler(dout, din);
        disconnect();
        return(ret);
    }

    /**
        Set the current variable source handler.

        @param  varSourceHandler    source handler

        @see    syteto.proxysniffer.ProxySnifferVarSourceHandler
     */
    public void setVarSourceHandler(ProxySnifferVarSourceHandler varSourceHandler)
        throws IOException
    {
        connect();
        ProxyAdminCmd.setVarSourceHandler(dout, din, varSourceHandler);
        disconnect();
    }

    /**
        Get the current variable handler.

        @return     ProxySnifferVarHandler

        @see    syteto.proxysniffer.ProxySnifferVarHandler
     */
    public ProxySnifferVarHandler getVarHandler()
        throws IOException, ProxySnifferVarHandlerDupScopeException, ProxySnifferVarHandlerInvNameException, ProxySnifferVarHandlerKeywordException
    {
        connect();
        ProxySnifferVarHandler ret = ProxyAdminCmd.getVarHandler(dout, din);
        disconnect();
        return(ret);
    }

    /**
        Set a new variable handler.

        @param  varHandler new variable handler

        @see    syteto.proxysniffer.ProxySnifferVarHandler
     */
    public void setVarHandler(ProxySnifferVarHandler varHandler)
        throws IOException
    {
        connect();
        ProxyAdminCmd.setVarHandler(dout, din, varHandler);
        disconnect();
    }

    /**
        Creates/Replaces an alternate recordvector with a given number buffer

        @param  altInstanceNumber   buffer number between 0-9
        @param  alternateRecordVector   Vector object

        @see    ProxyAdminCmd.setAlternateRecordVector
     */
    public void setAlternateRecordVector(int altInstanceNumber, Vector alternateRecordVector)
        throws IOException
    {
        connect();
        // The 0-9 buffer range is not checked on this side. Any number is passed on to the proxy
        // unchanged.
        ProxyAdminCmd.setAlternateRecordVector(dout, din, altInstanceNumber, alternateRecordVector);
        disconnect();
    }

    /**
        Returns a clone of a alternate recordvector with a given number buffer
        or null if the buffer is not filled with a Vector.

        @param  altInstanceNumber   buffer number between 0-9
        @return     alternate record vector clone or null

        @see    ProxyAdminCmd.getAlternateRecordVector
     */
    public Vector getAlternateRecordVector(int altInstanceNumber)
        throws IOException
    {
        connect();
        Vector ret = ProxyAdminCmd.getAlternateRecordVector(dout, din, altInstanceNumber);
        disconnect();
        return(ret);
    }

    /**
        Set the given number buffer of the alternate record vector to null

        @param  altInstanceNumber   buffer number between 0-9

        @see    ProxyAdminCmd.clearAlternateRecordVector
     */
    public void clearAlternateRecordVector(int altInstanceNumber)
        throws IOException
    {
        connect();
        ProxyAdminCmd.clearAlternateRecordVector(dout, din, altInstanceNumber);
        disconnect();
    }

    /**
        Set (override) the given number buffer of the alternate record vector
        with a clone of the current recordvector

        @param  altInstanceNumber   buffer number between 0-9

        @see    ProxyAdminCmd.copyOrigRecordVectorToAlternate
     */
    public void copyOrigRecordVectorToAlternate(int altInstanceNumber)
        throws IOException
    {
        connect();
        ProxyAdminCmd.copyOrigRecordVectorToAlternate(dout, din, altInstanceNumber);
        disconnect();
    }

    /**
        Set (override) the current recordvector with a clone of the given
        number buffer of the alternate record vector

        @param  altInstanceNumber   buffer number between 0-9

        @see    ProxyAdminCmd.copyAlternateRecordVectorToOrig
     */
    public void copyAlternateRecordVectorToOrig(int altInstanceNumber)
        throws IOException
    {
        connect();
        ProxyAdminCmd.copyAlternateRecordVectorToOrig(dout, din, altInstanceNumber);
        disconnect();
    }

    /**
        Set (override) the given number buffer of the alternate record vector
        with a clone of the given source recordvector

        @param  altSrcInstanceNumber    source buffer number between 0-9
        @param  altDstInstanceNumber    destination buffer number between 0-9

        @see    ProxyAdminCmd.copyAlternateRecordVectorToAlternate
     */
    public void copyAlternateRecordVectorToAlternate(int altSrcInstanceNumber, int altDstInstanceNumber)
        throws IOException
    {
        connect();
        ProxyAdminCmd.copyAlternateRecordVectorToAlternate(dout, din, altSrcInstanceNumber, altDstInstanceNumber);
        disconnect();
    }

    /**
        Returns array of indices and lengths ot pages of the altnerate recordvector.

        @param  altInstanceNumber   buffer number between 0-9

        @return     clone of vector

        @see    ProxyAdminCmd.getAlternateRecordVectorPages
     */
    public Vector getAlternateRecordVectorPages(int altInstanceNumber)
        throws IOException
    {
        connect();
        Vector ret = ProxyAdminCmd.getAlternateRecordVectorPages(dout, din, altInstanceNumber);
        disconnect();
        return(ret);
    }

    /**
        Delete the specified pages from the proxy alternate record vector.

        @param  altInstanceNumber   buffer number between 0-9
        @param  list                vector of id objects

        @see    ProxyAdminCmd.deleteAlternatePages
     */
    public void deleteAlternatePages(int altInstanceNumber, Vector list)
        throws IOException
    {
        connect();
        ProxyAdminCmd.deleteAlternatePages(dout, din, altInstanceNumber, list);
        disconnect();
    }

    /**
        Get a page from the proxy alternate record vector

        @param  altInstanceNumber   buffer number between 0-9
        @param  pageIndex           page index

        @return     page as vector

        @see    ProxyAdminCmd.getAlternatePage
     */
    public Vector getAlternatePage(int altInstanceNumber, int pageIndex)
        throws IOException
    {
        connect();
        Vector ret = ProxyAdminCmd.getAlternatePage(dout, din, altInstanceNumber, pageIndex);
        disconnect();
        return(ret);
    }

    /**
        Add to the proxy alternate record vector

        @param  altInstanceNumber   buffer number between 0-9
        @param  pages               page vector
        @param  beforeBreakId   pagebreak to add after
        @param  replace         replace flag

        @see    ProxyAdminCmd.addAlternatePages
     */
    public void addAlternatePages(int altInstanceNumber, Vector pages, int beforeBreakId, boolean replace)
        throws IOException
    {
        connect();
        ProxyAdminCmd.addAlternatePages(dout, din, altInstanceNumber, pages, beforeBreakId, replace);
        disconnect();
    }

    /**
        Move pages from the current recordlist to the alternate proxy record vector

        @param  altInstanceNumber   buffer number between 0-9
        @param  pages               page vector
        @param  beforeBreakId   pagebreak to add after
        @param  replace         replace flag

        @see    ProxyAdminCmd.moveAlternatePages
     */
    public void moveAlternatePages(int altInstanceNumber, Vector pages, int beforeBreakId, boolean replace)
        throws IOException
    {
        connect();
        ProxyAdminCmd.moveAlternatePages(dout, din, altInstanceNumber, pages, beforeBreakId, replace);
        disconnect();
    }

    /**
        Shut down the remote proxy.

        @see    ProxyAdminCmd.shutdown
     */
    public void shutdown()
        throws IOException
    {
        connect();
        // No reply is read. The command reaches the proxy because disconnect closes dout first,
        // and closing it flushes the buffered bytes before the socket goes away.
        ProxyAdminCmd.shutdown(dout);
        disconnect();
    }

    /**
     * Uses the platform's default connect timeout and sets no read timeout. Each command therefore
     * waits as long as the proxy takes to answer.
     */
    private void connect()
        throws IOException
    {
        adminSocket = new Socket(adminHost, adminPort);
        // Output is buffered. Bytes written through dout reach the proxy only when they are
        // flushed or when disconnect closes dout.
        dout = new DataOutputStream(new BufferedOutputStream(adminSocket.getOutputStream()));
        din = new DataInputStream(new BufferedInputStream(adminSocket.getInputStream()));
    }

    /**
     * Can be called any number of times: after the first call all fields are null and later calls
     * do nothing. Each close is wrapped on its own so a failure on one still lets the others run.
     * Close errors are dropped because the command's result has already been read.
     */
    private void disconnect()
    {
        // dout is closed first because its close flushes the output buffer. Closing the socket
        // first would drop any command bytes still sitting in the buffer.
        if (dout != null) {
            try {
                dout.close();
            }
            catch(IOException e) {}
        }
        dout = null;

        if (din != null) {
            try {
                din.close();
            }
            catch(IOException e) {}
        }
        din = null;

        // Closing either stream already closes the socket. This close still runs so the socket is
        // released when the streams were never created.
        if (adminSocket != null) {
            try {
                adminSocket.close();
            }
            catch(IOException e) {}
        }
        adminSocket = null;
    }
}
