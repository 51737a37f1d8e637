/*
 * Holds the recorder's session in memory as one static list of ProxyDataRecord entries. Page-break
 * records split that list into pages numbered from 1, and every other record up to the next break
 * belongs to the page before it. Static operations edit the list by position, by record id or by
 * page number, and two alternate slots hold deep copies that can be edited, moved between slots
 * and copied back. The variable, variable-source and session-filter handlers live next to the main
 * list, and deletions can prune page-break actions and think-time variables that point at removed
 * records or variables. main reads options, validates the key, builds the socket pools, starts
 * daemon server threads and stays alive while the admin thread runs.
 */
package syteto.proxysniffer;

import syteto.femtowebserver.lib.ZoneTime;
import syteto.keymanager.common.TestKey;
import syteto.utils.HttpSocketPool;
import syteto.utils.NextProxyConfig;
import syteto.utils.NtlmConfig;
import syteto.utils.ParseArgs;
import syteto.utils.SSLInit;
import syteto.utils.SSLSessionCacheStatistic;
import syteto.utils.ScreenshotImage;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;
import java.util.Vector;

import javax.swing.JWindow;

public class ProxySniffer
{
    /**
     * Source of the startup options used as fallbacks by main: -tz, -dgs, -largeCodeUrlPerSubpage,
     * -longHeaderFields, -port and -jobdir are read here when the command line omits them.
     */
    private static ProxySnifferOptions   startupOptions   = new ProxySnifferOptions();

    /**
     * Recorder settings such as SSL protocol, SSL cache, tunnel timeout and next proxy. main loads
     * them from prxsniff.recorder if that file exists, then lets command-line options override
     * them, and setProxyRecoderSettings writes them back to the same file.
     */
    private static ProxyRecoderSettings  proxyRecoderSettings = new ProxyRecoderSettings();

    /**
     * The single listener handler shared by the window thread, the HTTP main thread and the SSL
     * tunnel server, so all of them report to the same listeners.
     */
    private static ProxySnifferListenerHandler listenerHandler = new ProxySnifferListenerHandler();

    /**
     * Set only when the -window option is given and the splash class could be loaded; main hides
     * it after startup or after a failed key check, and stays null otherwise.
     */
    private static JWindow splashScreenWindow = null;
    
    /**
     * Certificate container, filled from file during SSL startup and replaced on every
     * getPkcs12container call.
     */
    public  static PKCS12Container       pkcs12Container = null;

    /**
     * Pool for plain HTTP connections; makeNewSocketPool replaces it after printing the old pool's
     * counters.
     */
    private static HttpSocketPool        socketPool = null;
    /**
     * Pool for tunnelled HTTPS connections. It is only created when the key enables SSL, so it
     * stays null in the free edition.
     */
    private static HttpSocketPool        tunnelSocketPool = null;
    /**
     * Counts new and reused SSL sessions for the tunnel pool. It is non-null only when the SSL
     * session cache is enabled, and it is rebuilt together with the pool.
     */
    private static SSLSessionCacheStatistic tunnelSSLSessionCacheStatistic = null;

    // main record vector
    public  static final int RECORD_STATE_STOPPED = 0;
    public  static final int RECORD_STATE_STARTED = 1;

    /**
     * Only read and written by startRecord, stopRecord and getRecordState; nothing in this class
     * checks it before editing the record vector.
     */
    private static int recordState = RECORD_STATE_STOPPED;
    /**
     * Main session list. Methods that lock it synchronize on the current Vector object, so
     * replacing it (clearRecord, setRecordVector, deletePages) means later callers lock the new
     * object. The alternate array declared below has two slots that main fills with empty vectors
     * before anything else runs.
     */
    static Vector recordVector = new Vector();
    /**
     * Handlers tied to the current session. clearRecord recreates all three, so a cleared or
     * replaced session keeps no variables, variable sources or filter settings.
     */
    static ProxySnifferVarSourceHandler varSourceHandler = new ProxySnifferVarSourceHandler();
    static ProxySnifferVarHandler varHandler = new ProxySnifferVarHandler();
    static ProxyDataDumpSessionFilter sessionFilter = new ProxyDataDumpSessionFilter();

    // alternative record vector
    static Vector[] alternateRecordVector = new Vector[2];

    /**
     * Builds a lookup from each record id (boxed as Long) to its record. If two records share an
     * id, the later one in the list wins. It is passed to varHandler.cleanupInvalidDataRecordId so
     * that references to deleted records can be detected.
     */
    static HashMap getDataRecordIdMap()
    {
	// Sized to the current record count to avoid rehashing while the map is filled.
	HashMap map = new HashMap( recordVector.size() );
	synchronized(recordVector)
	{
	    for (int idx = 0; idx < recordVector.size(); idx++)
	    {
		map.put( new Long( ((ProxyDataRecord) recordVector.elementAt(idx)).getId() ),
		         recordVector.elementAt( idx ) );
	    }
	}
	return map;
    }

    /**
     * Only flips the flag; callers elsewhere decide what recording means.
     */
    static void startRecord()
    {
	ProxySniffer.recordState = ProxySniffer.RECORD_STATE_STARTED;
    }

    static void stopRecord()
    {
	ProxySniffer.recordState = ProxySniffer.RECORD_STATE_STOPPED;
    }

    /**
     * Replaces the vector instead of emptying it, so any reference obtained earlier from
     * getRecordVector keeps the old contents. The lock is held on the old vector while the swap
     * happens.
     */
    static void clearRecord()
    {
	synchronized(recordVector)
	{
	    ProxySniffer.recordVector = new Vector();
	}
	// The handlers are reset together with the records because they refer to record ids and
	// variables of the old session.
	ProxySniffer.varSourceHandler = new ProxySnifferVarSourceHandler();
	ProxySniffer.varHandler = new ProxySnifferVarHandler();
	ProxySniffer.sessionFilter = new ProxyDataDumpSessionFilter();
    }

    /**
     * Removes positions from..to inclusive. Each removal shifts the rest left, so the same index
     * is removed (to - from + 1) times; for example from=2, to=4 removes the elements originally
     * at 2, 3 and 4. An index past the end throws ArrayIndexOutOfBoundsException from Vector.
     */
    static void deleteItem(int from, int to)
    {
	synchronized(recordVector)
	{
	    // delete the items from..to by removing at index from each time
	    for (int idx = from; idx <= to; idx++) recordVector.removeElementAt(from);
	}
    }

    /**
     * Removes only the first record whose id matches and returns at once; an unknown id changes
     * nothing. With the flag set, the cleanup first drops variable data that refers to records no
     * longer in the list, then clears think-time variable names that no longer exist, then prunes
     * page-break action loops.
     */
    static void deleteItemById( long id, boolean doCleanupInvalidDataRecordId )
    {
	synchronized(recordVector)
	{
	    for (int idx = 0; idx < recordVector.size(); idx++)
	    {
		if (((ProxyDataRecord) recordVector.elementAt(idx)).getId() == id)
		{
		    recordVector.removeElementAt(idx);
		    
		    if (doCleanupInvalidDataRecordId)
		    {
			// getDataRecordIdMap locks the same vector again, which is allowed because Java
			// monitors are reentrant.
			ProxySniffer.varHandler.cleanupInvalidDataRecordId(
			                                ProxySniffer.getDataRecordIdMap(),
				                        ProxySniffer.varSourceHandler );
			ProxySniffer.cleanupPageBreakActionsVarUsersThinkTime();
			ProxySniffer.cleanupPageBreakActionsInnerLoops();
		    }
		    return;
		}
	    }
	}
    }

    /**
     * Each id is deleted with cleanup turned off, and the cleanup runs once at the end, so several
     * deletions cost only one cleanup pass. An empty id list skips the cleanup entirely.
     */
    static void deleteItemsById( long[] idList, boolean doCleanupInvalidDataRecordId )
    {
	synchronized(recordVector)
	{
	    for (int idx = 0; idx < idList.length; idx++)
	    {
		deleteItemById( idList[idx], false );
	    }
	    
	    if (doCleanupInvalidDataRecordId && idList.length > 0)
	    {
		ProxySniffer.varHandler.cleanupInvalidDataRecordId(
		                                ProxySniffer.getDataRecordIdMap(),
			                        ProxySniffer.varSourceHandler );
		ProxySniffer.cleanupPageBreakActionsVarUsersThinkTime();
		ProxySniffer.cleanupPageBreakActionsInnerLoops();
	    }
	}
    }

    /**
     * Deletes a whole page: the page-break record with this id plus every following record up to,
     * but not including, the next page break. If the id belongs to a non-page-break record, or is
     * unknown, nothing is removed.
     */
    static void deletePageById( long pageId, boolean doCleanupInvalidDataRecordId )
    {
	synchronized(recordVector)
	{
	    for (int idx = 0; idx < recordVector.size(); idx++)
	    {
		ProxyDataRecord dataRecord = (ProxyDataRecord)recordVector.elementAt(idx);
		if ((dataRecord.getId() == pageId) && (dataRecord.getDataType() == ProxyDataRecord.DATA_TYPE_PAGE_BREAK))
		{
		    // The ids are collected first and deleted afterwards, because removing elements inside
		    // the scan loop would shift the indices being walked.
		    Vector deleteVector = new Vector();
		    deleteVector.addElement(new Long(pageId));
		    for (int idx2 = idx + 1; idx2 < recordVector.size(); idx2++)
		    {
			ProxyDataRecord dataRecord2 = (ProxyDataRecord)recordVector.elementAt(idx2);
			if (dataRecord2.getDataType() == ProxyDataRecord.DATA_TYPE_PAGE_BREAK) break;
			deleteVector.addElement(new Long(dataRecord2.getId()));
		    }
		    for (int idx2 = 0; idx2 < deleteVector.size(); idx2++)
		    {
			// Deleting by id with cleanup off lets the optional cleanup below run once for the
			// whole page.
			ProxySniffer.deleteItemById( ((Long)deleteVector.elementAt(idx2)).longValue(), false );
		    }
		    
		    if (doCleanupInvalidDataRecordId)
		    {
			ProxySniffer.varHandler.cleanupInvalidDataRecordId(
			                                ProxySniffer.getDataRecordIdMap(),
				                        ProxySniffer.varSourceHandler );
			ProxySniffer.cleanupPageBreakActionsVarUsersThinkTime();
			ProxySniffer.cleanupPageBreakActionsInnerLoops();
		    }
		    return;
		}
	    }
	}
    }

    static ProxyRecoderSettings getProxyRecoderSettings()
    {
	return proxyRecoderSettings;
    }

    /**
     * Stores the new settings and saves them at once to prxsniff.recorder, the same file main
     * reads at startup.
     */
    static void setProxyRecoderSettings(ProxyRecoderSettings proxyRecoderSettings)
    {
	ProxySniffer.proxyRecoderSettings = proxyRecoderSettings;
	ProxySniffer.proxyRecoderSettings.writeObjectToFile("prxsniff.recorder");
    }

    static HttpSocketPool getSocketPool()
    {
	return socketPool;
    }

    static HttpSocketPool getTunnelSocketPool()
    {
	return tunnelSocketPool;
    }

    /**
     * Replaces the HTTP pool using the current recorder settings. When the SSL cache is enabled, a
     * fresh session cache with the configured timeout is passed in, so cached sessions are never
     * carried over from the previous pool. The old pool's counters are printed before it is
     * replaced.
     */
    static void makeNewSocketPool()
    {
	if (ProxySniffer.socketPool != null)
	{
	    System.out.println(""); 
	    System.out.println("### proxy recorder http socket pool statistic: " + 
			       "new connections = " + ProxySniffer.socketPool.getCreateCount() + 
			       ", re-used connections = " + ProxySniffer.socketPool.getReuseCount()); 
	    System.out.println(""); 
	}

	if (proxyRecoderSettings.getSslCacheEnabled())
	{
	    Object sslSessionCache = SSLInit.getNewSslSessionCache(
		    proxyRecoderSettings.getSslCacheTimeout());
	    ProxySniffer.socketPool = new HttpSocketPool(
		    proxyRecoderSettings.getSslProtocolVersion(),
		    sslSessionCache,
		    proxyRecoderSettings.getSslApplyCompatibilityBugfix() );
	}
	else
	{
	    ProxySniffer.socketPool = new HttpSocketPool(
		    proxyRecoderSettings.getSslProtocolVersion(),
		    proxyRecoderSettings.getSslApplyCompatibilityBugfix() );
	}
    }

    /**
     * Depends on ProxySnifferSettings.key having been set by main's key check, and does nothing
     * when the key does not enable SSL. Unlike the HTTP pool, this pool also gets a session
     * statistics object whenever the cache is on, so the next rebuild can print new and reused
     * session counts.
     */
    static void makeNewTunnelSocketPool()
    {
	if (!ProxySnifferSettings.key.isSslEnabled()) return;

	if (ProxySniffer.tunnelSocketPool != null)
	{
	    System.out.println(""); 
	    System.out.println("### proxy recorder https socket pool statistic: " + 
			       "new connections = " + ProxySniffer.tunnelSocketPool.getCreateCount() + 
			       ", re-used connections = " + ProxySniffer.tunnelSocketPool.getReuseCount()); 
	    if (tunnelSSLSessionCacheStatistic != null)
	    {
		System.out.println("### proxy recorder ssl session cache statistic: " + 
				   "new sessions = " + tunnelSSLSessionCacheStatistic.getNewSSLSessionCount() + 
				   ", re-used sessions = " + tunnelSSLSessionCacheStatistic.getReusedSSLSessionCount()); 
	    }
	    System.out.println(""); 
	}

	if (proxyRecoderSettings.getSslCacheEnabled())
	{
	    Object sslSessionCache = SSLInit.getNewSslSessionCache(
		    proxyRecoderSettings.getSslCacheTimeout());
	    ProxySniffer.tunnelSSLSessionCacheStatistic = new SSLSessionCacheStatistic();
	    ProxySniffer.tunnelSocketPool = new HttpSocketPool(
		    proxyRecoderSettings.getSslProtocolVersion(),
		    sslSessionCache,
		    ProxySniffer.tunnelSSLSessionCacheStatistic,
		    proxyRecoderSettings.getSslApplyCompatibilityBugfix() );
	}
	else
	{
	    // Cleared so the next rebuild does not print statistics from a pool that had no cache.
	    ProxySniffer.tunnelSSLSessionCacheStatistic = null;
	    ProxySniffer.tunnelSocketPool = new HttpSocketPool(
		    proxyRecoderSettings.getSslProtocolVersion(),
		    proxyRecoderSettings.getSslApplyCompatibilityBugfix() );
	}
    }

    /**
     * Appends a page break at the end of the session. A delayMillis of -1000 or above is used as
     * given. Below -1000, the delay is the time since the last record, where the last record's id
     * is read as a millisecond timestamp. Below -2000, delayMillis itself is added as a
     * correction. Example: last id 4200 ms ago with delayMillis -2500 gives 4200 - 2500 = 1700 ms,
     * rounded to 2 s, then raised to 3 s without SSL, so 3000.
     */
    static void insertPageBreak(String name, long delayMillis, String delaySecondsVarName,
	                        int randomization)
    {
	// special case: a delay below -1000 means that the delay is computed from the
	//               time elapsed since the last record
	if (delayMillis < -1000)
	{
	    if (ProxySniffer.recordVector.size() > 0)
	    {
		// delay = time between id of last record and now
		ProxyDataRecord dataRecord = (ProxyDataRecord) ProxySniffer.recordVector.lastElement();
		// Before the first record exists there is nothing to measure from, which is why the empty
		// case below uses a fixed 3000 ms.
		long delay = System.currentTimeMillis() - dataRecord.getId();
		// below -2000 the negative delay is added as correction
		if (delayMillis < -2000) delay += delayMillis;
		// A large negative correction could make the delay negative, so it is floored at zero
		// before rounding.
		if (delay < 0) delay = 0;
		// round delay to full seconds
		int delaySec = Math.round( delay / 1000f );
		
		// limit delay to 3..30 seconds if SSL is not enabled
		if (!ProxySnifferSettings.key.isSslEnabled())
		{
		    if (delaySec < 3) delaySec = 3;
		    if (delaySec > 30) delaySec = 30;
		}
		// The result is stored as whole seconds in milliseconds, for example 4.2 s rounds to 4 and
		// becomes 4000.
		delayMillis = (delaySec * 1000);
	    }
	    else
	    {
		// delay = standard delay of 3 seconds for first page
		delayMillis = 3000;
	    }
	}

	// The record is built outside the lock; only the append needs the vector locked.
	HttpPageBreak httpPageBreak = new HttpPageBreak(name, delayMillis, 
						        delaySecondsVarName, randomization);
	ProxyDataRecord dataRecord = new ProxyDataRecord(httpPageBreak);
	synchronized(ProxySniffer.recordVector)
	{
	    ProxySniffer.recordVector.addElement(dataRecord);
	}
    }

    /**
     * idx is a position in recordVector and is expected to hold a page break; all four values are
     * replaced in one update call.
     */
    static void modifyPageBreak(int idx, String name, long delayMillis, 
	                        String delaySecondsVarName, int randomization)
    {
	synchronized(ProxySniffer.recordVector)
	{
	    ProxyDataRecord dataRecord = (ProxyDataRecord) ProxySniffer.recordVector.elementAt(idx);
	    dataRecord.getHttpPageBreak().update(name, delayMillis, delaySecondsVarName, randomization);
	}
    }

    /**
     * Looks up the page break by its record id rather than by position, so it stays correct after
     * inserts shift positions. Only the first matching page break is changed, and an unknown id
     * changes nothing.
     */
    static void setPageBreakScreenshot( long pageId, ScreenshotImage image )
    {
	synchronized(ProxySniffer.recordVector)
	{
	    for (int idx = 0; idx < ProxySniffer.recordVector.size(); idx++)
	    {
		ProxyDataRecord dataRecord = (ProxyDataRecord) ProxySniffer.recordVector.elementAt(idx);
		if (dataRecord.isDataTypePageBreak() && (dataRecord.getId() == pageId))
		{
		    HttpPageBreak httpPageBreak = dataRecord.getHttpPageBreak();
		    httpPageBreak.setScreenshotImage(image);
		    break;
		}
	    }
	}
    }

    /**
     * Changes the text of an existing screenshot only; a page break without a screenshot is left
     * as it is, and no image is created.
     */
    static void setPageBreakScreenshotText( long pageId, String text )
    {
	synchronized(ProxySniffer.recordVector)
	{
	    for (int idx = 0; idx < ProxySniffer.recordVector.size(); idx++)
	    {
		ProxyDataRecord dataRecord = (ProxyDataRecord) ProxySniffer.recordVector.elementAt(idx);
		if (dataRecord.isDataTypePageBreak() && (dataRecord.getId() == pageId))
		{
		    HttpPageBreak httpPageBreak = dataRecord.getHttpPageBreak();
		    if (httpPageBreak.getScreenshotImage() != null) 
			 httpPageBreak.getScreenshotImage().setTextDescription( text );
		    break;
		}
	    }
	}
    }

    /**
     * Setting the image to null detaches the screenshot; later text updates then have no effect on
     * this page.
     */
    static void removePageBreakScreenshot( long pageId )
    {
	synchronized(ProxySniffer.recordVector)
	{
	    for (int idx = 0; idx < ProxySniffer.recordVector.size(); idx++)
	    {
		ProxyDataRecord dataRecord = (ProxyDataRecord) ProxySniffer.recordVector.elementAt(idx);
		if (dataRecord.isDataTypePageBreak() && (dataRecord.getId() == pageId))
		{
		    HttpPageBreak httpPageBreak = dataRecord.getHttpPageBreak();
		    httpPageBreak.setScreenshotImage(null);
		    break;
		}
	    }
	}
    }

    /**
     * Applies one delay, think-time variable and randomization to every page break except the
     * record at index 0. The first page break is therefore left alone only when it sits at the
     * very start of the list; a page break anywhere else is updated.
     */
    static void modifyPageBreakDelayAll(long delayMillis, String delaySecondsVarName, 
	                                int randomization)
    {
	synchronized(ProxySniffer.recordVector)
	{
	    for (int idx = 0; idx < ProxySniffer.recordVector.size(); idx++)
	    {
		ProxyDataRecord dataRecord = (ProxyDataRecord) ProxySniffer.recordVector.elementAt(idx);

		// note: ignore page-break 001
		if (dataRecord.isDataTypePageBreak() && idx != 0)
		{
		    HttpPageBreak httpPageBreak = dataRecord.getHttpPageBreak();

		    httpPageBreak.setDelayMillis( delayMillis );
		    httpPageBreak.setDelaySecondsVarName( delaySecondsVarName );
		    httpPageBreak.setRandomization( randomization );
		}
	    }
	}
    }

    /**
     * idx is a list position: before inserts at idx, otherwise at idx + 1, directly after the
     * record at idx. Passing the last index with before=false appends.
     */
    static void addPageBreak(int idx, boolean before, String name, long delayMillis, 
	                     String delaySecondsVarName, int randomization)
    {
	HttpPageBreak httpPageBreak = new HttpPageBreak(name, delayMillis, 
						        delaySecondsVarName, randomization);
	ProxyDataRecord dataRecord = new ProxyDataRecord(httpPageBreak);
	synchronized(ProxySniffer.recordVector)
	{
	    if (before) ProxySniffer.recordVector.insertElementAt(dataRecord, idx);
	    else ProxySniffer.recordVector.insertElementAt(dataRecord, idx + 1);
	}
    }

    /**
     * Same placement rule as addPageBreak, but the anchor is found by record id; if no record has
     * the id, the new page break is dropped.
     */
    static void addPageBreakById( long id, boolean before, 
	                          String name, long delayMillis, 
				  String delaySecondsVarName, int randomization )
    {
	HttpPageBreak httpPageBreak = new HttpPageBreak(name, delayMillis, 
						        delaySecondsVarName, randomization);
	ProxyDataRecord dataRecord = new ProxyDataRecord(httpPageBreak);
	synchronized(ProxySniffer.recordVector)
	{
	    for (int idx = 0; idx < recordVector.size(); idx++)
	    {
		if (((ProxyDataRecord) recordVector.elementAt(idx)).getId() == id)
		{
		    if (before) recordVector.insertElementAt(dataRecord, idx);
		    else recordVector.insertElementAt(dataRecord, idx + 1);
		    return;
		}
	    }
	}
    }

    /**
     * The collapsed and selected flags below are per-page-break state addressed by list position,
     * and each expects a page break at idx.
     */
    static void setCollapsedPageBreak(int idx, boolean flagCollapsed)
    {
	synchronized(ProxySniffer.recordVector)
	{
	    ProxyDataRecord dataRecord = (ProxyDataRecord) ProxySniffer.recordVector.elementAt(idx);
	    dataRecord.getHttpPageBreak().setCollapsed(flagCollapsed);
	}
    }

    static boolean isCollapsedPageBreak(int idx)
    {
	synchronized(ProxySniffer.recordVector)
	{
	    ProxyDataRecord dataRecord = (ProxyDataRecord) ProxySniffer.recordVector.elementAt(idx);
	    return dataRecord.getHttpPageBreak().isCollapsed();
	}
    }

    static void setSelectedPageBreak(int idx, boolean flagSelected)
    {
	synchronized(ProxySniffer.recordVector)
	{
	    ProxyDataRecord dataRecord = (ProxyDataRecord) ProxySniffer.recordVector.elementAt(idx);
	    dataRecord.getHttpPageBreak().setSelected(flagSelected);
	}
    }

    static boolean isSelectedPageBreak(int idx)
    {
	synchronized(ProxySniffer.recordVector)
	{
	    ProxyDataRecord dataRecord = (ProxyDataRecord) ProxySniffer.recordVector.elementAt(idx);
	    return dataRecord.getHttpPageBreak().isSelected();
	}
    }

    /**
     * Replaces the whole action handler of the page break at idx, discarding its previous actions.
     */
    static void updatePageBreakActionHandler(int idx, PageBreakActionHandler actionHandler)
    {
	synchronized(ProxySniffer.recordVector)
	{
	    ProxyDataRecord dataRecord = (ProxyDataRecord) ProxySniffer.recordVector.elementAt(idx);
	    dataRecord.getHttpPageBreak().setPageBreakActionHandler(actionHandler);
	}
    }

    /**
     * The record is looked up by id before the lock is taken, and the update is applied to the
     * handler of that page break. An unknown id is only reported on standard output.
     */
    static void updatePageBreakAction(long dataRecordId, PageBreakActionDataInstance action)
    {
	ProxyDataRecord dataRecord = getDataRecord(dataRecordId);

	synchronized(ProxySniffer.recordVector)
	{
	    if (dataRecord != null)
	    {
		HttpPageBreak httpPageBreak = dataRecord.getHttpPageBreak();
		PageBreakActionHandler actionHandler = httpPageBreak.getPageBreakActionHandler();
		actionHandler.updatePageBreakAction(action);
	    }
	    else
	    {
		System.out.println("Error in updatePageBreakAction(): dataRecordId "+dataRecordId+" not found");
	    }
	}
    }

    /**
     * Gives each page break's action handler the ids of all page breaks still in the list and the
     * names of all current variables, so each handler can drop inner loops that point at removed
     * pages or variables. Returns the total count the handlers report.
     */
    static int cleanupPageBreakActionsInnerLoops()
    {
	int count = 0;

	// collect the data-record id's of all page breaks
	Vector pageBreakIdList = new Vector();
	for (int idx = 0; idx < ProxySniffer.recordVector.size(); idx++)
	{
	    ProxyDataRecord dataRecord = (ProxyDataRecord) ProxySniffer.recordVector.elementAt(idx);
	    if (dataRecord.isDataTypePageBreak()) pageBreakIdList.addElement(new Long( dataRecord.getId() ));
	}
	// Converted to a primitive array because the handler method takes long[].
	long dataRecordIds[] = new long[pageBreakIdList.size()];
	for (int idx = 0; idx < pageBreakIdList.size(); idx++)
	{
	    dataRecordIds[idx] = ((Long)pageBreakIdList.elementAt(idx)).longValue();
	}

	// get all variable names into temporary array
	ProxySnifferVar[] vars = ProxySniffer.varHandler.getVars();
	String[] varNames = new String[ vars.length ];
	for (int idx = 0; idx < vars.length; idx++)
	{
	    varNames[idx] = vars[idx].getName();
	}

	// cleanup inner page break actions loops
	for (int idx = 0; idx < ProxySniffer.recordVector.size(); idx++)
	{
	    ProxyDataRecord dataRecord = (ProxyDataRecord) ProxySniffer.recordVector.elementAt(idx);
	    if (dataRecord.isDataTypePageBreak())
	    {
		HttpPageBreak httpPageBreak = dataRecord.getHttpPageBreak();
		PageBreakActionHandler pageBreakActionHandler = httpPageBreak.getPageBreakActionHandler();
		count += pageBreakActionHandler.cleanupPageBreakActionsInnerLoops(dataRecordIds, varNames);
	    }
	}

	return count;
    }

    /**
     * A think-time variable name counts as existing only on an exact, case-sensitive match; for
     * example a page break using "Wait" is reset when only "wait" is defined. Returns how many
     * page breaks were reset.
     */
    static int cleanupPageBreakActionsVarUsersThinkTime()
    {
	// reset the think time variable of all page breaks whose variable no longer exists
	int count = 0;

	// get all variable names into temporary array
	ProxySnifferVar[] vars = ProxySniffer.varHandler.getVars();
	String[] varNames = new String[ vars.length ];
	for (int idx = 0; idx < vars.length; idx++)
	{
	    varNames[idx] = vars[idx].getName();
	}

	for (int idx = 0; idx < ProxySniffer.recordVector.size(); idx++)
	{
	    ProxyDataRecord dataRecord = (ProxyDataRecord) ProxySniffer.recordVector.elementAt(idx);
	    if (dataRecord.isDataTypePageBreak())
	    {
		HttpPageBreak httpPageBreak = dataRecord.getHttpPageBreak();
		if (httpPageBreak.getDelaySecondsVarName() != null)
		{
		    boolean isVarFound = false;
		    for (int idx2 = 0; idx2 < varNames.length; idx2++)
		    {
			if (varNames[idx2].compareTo( httpPageBreak.getDelaySecondsVarName() ) == 0)
			{
			    isVarFound = true;
			    break;
			}
		    }
		    if (!isVarFound)
		    {
			httpPageBreak.setDelaySecondsVarName( null );
			count++;
		    }
		}
	    }
	}

	return count;
    }

    /**
     * Gives every page break a fresh, empty action handler; the page breaks themselves and their
     * delays are kept.
     */
    static void deleteAllPageBreakActions()
    {
	for (int idx = 0; idx < ProxySniffer.recordVector.size(); idx++)
	{
	    ProxyDataRecord dataRecord = (ProxyDataRecord) ProxySniffer.recordVector.elementAt(idx);
	    if (dataRecord.isDataTypePageBreak())
	    {
		HttpPageBreak httpPageBreak = dataRecord.getHttpPageBreak();

		// just delete the connected actions handler
		httpPageBreak.setPageBreakActionHandler( new PageBreakActionHandler() );
	    }
	}
    }

    static int getRecordState()
    {
	return ProxySniffer.recordState;
    }

    static int getRecordVectorSize()
    {
	return ProxySniffer.recordVector.size();
    }

    /**
     * Returns the number of pages, since each page break starts a page.
     */
    static int getRecordPageBreakNumber()
    {
	int count = 0;
	synchronized(recordVector)
	{
	    for (int idx = 0; idx < recordVector.size(); idx++)
	    {
		ProxyDataRecord dataRecord = (ProxyDataRecord) ProxySniffer.recordVector.elementAt(idx);
		if (dataRecord.getDataType() == ProxyDataRecord.DATA_TYPE_PAGE_BREAK) count++;
	    }
	}
	return count;
    }

    /**
     * Returns the live list, not a copy. Code that iterates it while recording may add records
     * should lock it as the methods here do.
     */
    static Vector getRecordVector()
    {
	return ProxySniffer.recordVector;
    }
    
    /**
     * Returns a new vector of just the page-break records, in session order; the records
     * themselves are shared, not copied.
     */
    static Vector getRecordVectorPages()
    {
	Vector vecPages = new Vector();
	synchronized(recordVector)
	{
	    for (int idx = 0; idx < recordVector.size(); idx++)
	    {
		ProxyDataRecord dataRecord = (ProxyDataRecord) ProxySniffer.recordVector.elementAt(idx);
		if (dataRecord.getDataType() == ProxyDataRecord.DATA_TYPE_PAGE_BREAK)
		{
		    vecPages.addElement(dataRecord);
		}
	    }
	}
	return vecPages;
    }

    /**
     * Linear search by id; returns the first match or null when the id is absent.
     */
    static ProxyDataRecord getDataRecord( long id )
    {
	synchronized(recordVector)
	{
	    for (int idx = 0; idx < recordVector.size(); idx++)
	    {
		ProxyDataRecord dataRecord = (ProxyDataRecord)recordVector.elementAt(idx);
		if (dataRecord.getId() == id) return dataRecord;
	    }
	}

	return null;
    }

    /**
     * Replaces the session list without touching the variable handlers or the session filter,
     * unlike clearRecord.
     */
    static void setRecordVector(Vector vec)
    {
	ProxySniffer.recordVector = vec;
    }

    // note: id is unique id of data-record (HTTP response)
    static void setHttpContentTest( long id, HttpContentTest httpContentTest )
    {
	// Expects the id to exist, since the result of getDataRecord is used directly.
	ProxyDataRecord dataRecord = ProxySniffer.getDataRecord( id );
	dataRecord.setHttpContentTest( httpContentTest );
    }

    /**
     * Rebuilds a content test from the stored response for every HTTP record that has a response,
     * replacing any edited test. Records without a response and page breaks are skipped.
     */
    static void resetAllHttpContentTests()
    {
	synchronized(recordVector) 
	{
	    for (int idx = 0; idx < recordVector.size(); idx++)
	    {
		ProxyDataRecord dataRecord = (ProxyDataRecord) ProxySniffer.recordVector.elementAt(idx);
		if (dataRecord.getDataType() == ProxyDataRecord.DATA_TYPE_HTTP_DATA &&
		    dataRecord.hasHttpResponse())
		{
		    // generate (new) content test
		    dataRecord.setHttpContentTest( new HttpContentTest( dataRecord.getHttpResponse() ) );
		}
	    }
	}
    }

    /**
     * Only records that already have a content test are rebuilt. A record matches when both its
     * original MIME type and contentType are null, or when both are set and equal ignoring case.
     * For example "text/html" matches "TEXT/HTML", while a record with no MIME type never matches
     * a non-null contentType.
     */
    static void resetAllHttpContentTestsMimeType(String contentType)
    {
	synchronized(recordVector) 
	{
	    for (int idx = 0; idx < recordVector.size(); idx++)
	    {
		ProxyDataRecord dataRecord = (ProxyDataRecord) ProxySniffer.recordVector.elementAt(idx);
		if (dataRecord.getDataType() == ProxyDataRecord.DATA_TYPE_HTTP_DATA &&
		    dataRecord.hasHttpResponse())
		{
		    if (!dataRecord.hasHttpContentTest()) continue;

		    String origMimeType = dataRecord.getHttpContentTest().getOriginalMimeType();
		    if (origMimeType == null && contentType == null )
		    {
			// generate (new) content test
			dataRecord.setHttpContentTest( new HttpContentTest( dataRecord.getHttpResponse() ) );
			continue;
		    }
		    if (origMimeType == null || contentType == null ) continue;
		    if (contentType.equalsIgnoreCase( origMimeType ))
		    {
			// generate (new) content test
			dataRecord.setHttpContentTest( new HttpContentTest( dataRecord.getHttpResponse() ) );
		    }
		}
	    }
	}
    }

    // note: id is unique id of data-record (HTTP response)
    static void resetSingleHttpContentTest( long id )
    {
	// Rebuilds the test for one record from its response; the id is expected to exist.
	ProxyDataRecord dataRecord = ProxySniffer.getDataRecord( id );
	dataRecord.setHttpContentTest( new HttpContentTest( dataRecord.getHttpResponse() ) );
    }

    /**
     * Switches existing content tests to no test; records that have no test are not given one.
     */
    static void disableAllHttpContentTests()
    {
	synchronized(recordVector) 
	{
	    for (int idx = 0; idx < recordVector.size(); idx++)
	    {
		ProxyDataRecord dataRecord = (ProxyDataRecord) ProxySniffer.recordVector.elementAt(idx);
		if (dataRecord.getDataType() == ProxyDataRecord.DATA_TYPE_HTTP_DATA &&
		    dataRecord.hasHttpResponse())
		{
		    if (dataRecord.hasHttpContentTest())
		    {
			dataRecord.getHttpContentTest().applyNoTest();
		    }
		}
	    }
	}
    }

    /**
     * Uses the same MIME matching as resetAllHttpContentTestsMimeType: both null matches, one null
     * never matches, otherwise compare ignoring case.
     */
    static void disableAllHttpContentTestsMimeType(String contentType)
    {
	synchronized(recordVector) 
	{
	    for (int idx = 0; idx < recordVector.size(); idx++)
	    {
		ProxyDataRecord dataRecord = (ProxyDataRecord) ProxySniffer.recordVector.elementAt(idx);
		if (dataRecord.getDataType() == ProxyDataRecord.DATA_TYPE_HTTP_DATA &&
		    dataRecord.hasHttpResponse())
		{
		    if (!dataRecord.hasHttpContentTest()) continue;

		    String origMimeType = dataRecord.getHttpContentTest().getOriginalMimeType();
		    if (origMimeType == null && contentType == null )
		    {
			dataRecord.getHttpContentTest().applyNoTest();
			continue;
		    }
		    if (origMimeType == null || contentType == null ) continue;
		    if (contentType.equalsIgnoreCase( origMimeType ))
		    {
			dataRecord.getHttpContentTest().applyNoTest();
		    }
		}
	    }
	}
    }

    /**
     * Sets a size test with the given size on every existing content test of HTTP records that
     * have a response.
     */
    static void setSizeAllHttpContentTests(int size)
    {
	synchronized(recordVector) 
	{
	    for (int idx = 0; idx < recordVector.size(); idx++)
	    {
		ProxyDataRecord dataRecord = (ProxyDataRecord) ProxySniffer.recordVector.elementAt(idx);
		if (dataRecord.getDataType() == ProxyDataRecord.DATA_TYPE_HTTP_DATA &&
		    dataRecord.hasHttpResponse())
		{
		    if (dataRecord.hasHttpContentTest())
		    {
			dataRecord.getHttpContentTest().applySizeTest( size );
		    }
		}
	    }
	}
    }

    /**
     * Size test restricted to records whose original MIME type matches contentType under the same
     * null and case-insensitive rules as the reset and disable variants.
     */
    static void setSizeAllHttpContentTestsMimeType(int size, String contentType)
    {
	synchronized(recordVector) 
	{
	    for (int idx = 0; idx < recordVector.size(); idx++)
	    {
		ProxyDataRecord dataRecord = (ProxyDataRecord) ProxySniffer.recordVector.elementAt(idx);
		if (dataRecord.getDataType() == ProxyDataRecord.DATA_TYPE_HTTP_DATA &&
		    dataRecord.hasHttpResponse())
		{
		    if (!dataRecord.hasHttpContentTest()) continue;

		    String origMimeType = dataRecord.getHttpContentTest().getOriginalMimeType();
		    if (origMimeType == null && contentType == null )
		    {
			dataRecord.getHttpContentTest().applySizeTest( size );
			continue;
		    }
		    if (origMimeType == null || contentType == null ) continue;
		    if (contentType.equalsIgnoreCase( origMimeType ))
		    {
			dataRecord.getHttpContentTest().applySizeTest( size );
		    }
		}
	    }
	}
    }

    /**
     * Replaces both test strings only on tests where both current strings equal findString and
     * findString2 exactly, case-sensitive; tests matching just one of the two are left unchanged.
     */
    static void replaceStringAllHttpContentTests(String findString, String replaceString,
						 String findString2, String replaceString2)
    {
	synchronized(recordVector) 
	{
	    for (int idx = 0; idx < recordVector.size(); idx++)
	    {
		ProxyDataRecord dataRecord = (ProxyDataRecord) ProxySniffer.recordVector.elementAt(idx);
		if (dataRecord.getDataType() == ProxyDataRecord.DATA_TYPE_HTTP_DATA &&
		    dataRecord.hasHttpResponse())
		{
		    if (dataRecord.hasHttpContentTest())
		    {
			HttpContentTest httpContentTest = dataRecord.getHttpContentTest();
			// note: take only test strings + test strings 2 that are really the same !!!
			if ((httpContentTest.getTestString().compareTo(  findString  ) == 0) &&
		            (httpContentTest.getTestString2().compareTo( findString2 ) == 0))
			{
			    httpContentTest.setTestString(  replaceString  );
			    httpContentTest.setTestString2( replaceString2 );
			}
		    }
		}
	    }
	}
    }

    /**
     * Always creates a new container and stores it in the static field before reading. A read
     * failure is ignored, so the caller may get a container holding whatever the read produced,
     * possibly nothing.
     */
    static PKCS12Container getPkcs12container()
    {
	ProxySniffer.pkcs12Container = new PKCS12Container();
	try
	{
	    ProxySniffer.pkcs12Container.readFromFile();
	}
	catch(IOException ignore) {}
	return ProxySniffer.pkcs12Container;
    }

    /**
     * Writes the given container to its file; I/O errors are logged and not passed to the caller.
     */
    static void setPkcs12container(PKCS12Container pkcs12Container)
    {
	try
	{
	    pkcs12Container.writeToFile();
	}
	catch(IOException ioe)
	{
	    Stdout.log(ioe);
	}
    }

    /**
     * When prxsniff.ntlmauth does not exist, the default NtlmConfig object string is returned.
     * When it exists, its first line is returned, which is null for an empty file. Any exception
     * is logged and replaced by the default string, or by null if building that also fails.
     */
    static String getNtlmAuthentication()
    {
	String ntlmAuthentication = null;
	try
	{
	    File f = new File("prxsniff.ntlmauth");
	    if (!f.exists())
	    {
		NtlmConfig config = new NtlmConfig();
		ntlmAuthentication = config.getObjectString(); 
	    }
	    else
	    {
		BufferedReader in = new BufferedReader( new FileReader(f) );
		ntlmAuthentication = in.readLine();
		in.close();
	    }
	}
	catch(Exception e)
	{
	    Stdout.log(e);
	    NtlmConfig config = new NtlmConfig();
	    try
	    {
		ntlmAuthentication = config.getObjectString();
	    }
	    catch(Exception ignore)
	    {
		ntlmAuthentication = null;
	    }
	}
	return ntlmAuthentication;
    }

    /**
     * Overwrites prxsniff.ntlmauth with the single given line, which getNtlmAuthentication reads
     * back as its first line; write errors are only logged.
     */
    static void setNtlmAuthentication( String objectString )
    {
	try
	{
	    PrintWriter out = new PrintWriter( new FileWriter( "prxsniff.ntlmauth" ) );
	    out.println( objectString );
	    out.close();
	}
	catch(IOException ioe)
	{
	    Stdout.log(ioe);
	}
    }

    static ProxySnifferVarSourceHandler getVarSourceHandler()
    {
	return varSourceHandler;
    }

    static void setVarSourceHandler(ProxySnifferVarSourceHandler varSourceHandler)
    {
	ProxySniffer.varSourceHandler = varSourceHandler;
    }

    static ProxySnifferVarHandler getVarHandler()
    {
	return varHandler;
    }

    static void setVarHandler(ProxySnifferVarHandler varHandler)
    {
	ProxySniffer.varHandler = varHandler;
    }

    /**
     * Stores vec in slot idx (0 or 1) and rewrites its records in place. Each page break gets an
     * empty action handler and loses its think-time variable, and each HTTP record with a response
     * gets a content test rebuilt from that response.
     */
    static void setAlternateRecordVector(int idx, Vector vec)
    {
	alternateRecordVector[idx] = vec;

	// reset (only) loaded page break actions
	for (int idx2 = 0; idx2 < alternateRecordVector[idx].size(); idx2++)
	{
	    ProxyDataRecord dataRecord = (ProxyDataRecord) alternateRecordVector[idx].elementAt(idx2);
	    if (dataRecord.getDataType() == ProxyDataRecord.DATA_TYPE_PAGE_BREAK)
	    {
		HttpPageBreak httpPageBreak = dataRecord.getHttpPageBreak();
		httpPageBreak.setPageBreakActionHandler( new PageBreakActionHandler() );
		httpPageBreak.setDelaySecondsVarName( null );
	    }
	    if (dataRecord.getDataType() == ProxyDataRecord.DATA_TYPE_HTTP_DATA &&
		dataRecord.hasHttpResponse())
	    {
		// generate (new) content test
		dataRecord.setHttpContentTest( new HttpContentTest( dataRecord.getHttpResponse() ) );
	    }
	}
    }

    /**
     * Returns the live vector of the slot, not a copy.
     */
    static Vector getAlternateRecordVector(int idx)
    {
	return alternateRecordVector[idx];
    }

    /**
     * Replaces the slot with an empty vector; a reference held earlier still sees the old records.
     */
    static void clearAlternateRecordVector(int idx)
    {
	alternateRecordVector[idx] = new Vector();
    }

    /**
     * Deep-copies the main session into slot idx. Each record is written to a byte buffer with
     * writeObject and read back into a new ProxyDataRecord, so later edits to either list do not
     * affect the other. The slot is emptied first, so a failure part-way leaves it holding only
     * the records copied so far.
     */
    static void copyOrigRecordVectorToAlternate(int idx) throws IOException
    {
	ByteArrayOutputStream bOut = null;
	DataOutputStream dOut = null;
	ByteArrayInputStream bIn = null;
	DataInputStream dIn = null;

	clearAlternateRecordVector(idx);
	try
	{
	    for (int idx2 = 0; idx2 < recordVector.size(); idx2++)
	    {
		// write object to stream
		bOut = new ByteArrayOutputStream(1024);
		// A fresh buffer and stream per record keep each record's bytes separate, so every
		// readObject starts at the beginning of exactly one record.
		dOut = new DataOutputStream(bOut);
		
		ProxyDataRecord dataRecord = (ProxyDataRecord)recordVector.elementAt(idx2);
		dataRecord.writeObject(dOut);
		
		// Flushing and closing before toByteArray makes sure any buffered bytes reach the array
		// that is read back.
		dOut.flush();                                                                  
		bOut.flush();                                                                  
		dOut.close();                                                                  
		bOut.close();

		// read object from stream
		ProxyDataRecord dataRecord2 = new ProxyDataRecord();
		bIn = new ByteArrayInputStream( bOut.toByteArray() );
		dIn = new DataInputStream( bIn );
		dataRecord2.readObject(dIn);
		dIn.close();
		bIn.close();
		
		// insert object
		alternateRecordVector[idx].addElement(dataRecord2);
	    }
	}
	catch (IOException ioe)
	{
	    // Closes whatever streams the failing iteration opened, then rethrows so the caller sees
	    // the original IOException.
	    if (bOut != null) { try { bOut.close(); } catch (Exception e) {} }
	    if (dOut != null) { try { dOut.close(); } catch (Exception e) {} }                                 
	    if (bIn  != null) { try { bIn.close();  } catch (Exception e) {} }                                 
	    if (dIn  != null) { try { dIn.close();  } catch (Exception e) {} }                                 
	    throw ioe;
	}
    }

    /**
     * Deep-copies slot idx back into the main session with the same write and read round trip.
     * clearRecord runs first, so the main list, the variable and variable-source handlers and the
     * session filter are all reset even if the copy then fails.
     */
    static void copyAlternateRecordVectorToOrig(int idx) throws IOException
    {
	ByteArrayOutputStream bOut = null;
	DataOutputStream dOut = null;
	ByteArrayInputStream bIn = null;
	DataInputStream dIn = null;

	clearRecord();
	try
	{
	    for (int idx2 = 0; idx2 < alternateRecordVector[idx].size(); idx2++)
	    {
		// write object to stream
		bOut = new ByteArrayOutputStream(1024);
		dOut = new DataOutputStream(bOut);
		
		ProxyDataRecord dataRecord = (ProxyDataRecord) alternateRecordVector[idx].elementAt(idx2);
		dataRecord.writeObject(dOut);
		
		dOut.flush();                                                                  
		bOut.flush();                                                                  
		dOut.close();                                                                  
		bOut.close();

		// read object from stream
		ProxyDataRecord dataRecord2 = new ProxyDataRecord();
		bIn = new ByteArrayInputStream( bOut.toByteArray() );
		dIn = new DataInputStream( bIn );
		dataRecord2.readObject(dIn);
		dIn.close();
		bIn.close();
		
		// insert object
		recordVector.addElement(dataRecord2);
	    }
	}
	catch (IOException ioe)
	{
	    if (bOut != null) { try { bOut.close(); } catch (Exception e) {} }
	    if (dOut != null) { try { dOut.close(); } catch (Exception e) {} }                                 
	    if (bIn  != null) { try { bIn.close();  } catch (Exception e) {} }                                 
	    if (dIn  != null) { try { dIn.close();  } catch (Exception e) {} }                                 
	    throw ioe;
	}
    }

    /**
     * Deep-copies one alternate slot into the other with the same write and read round trip used
     * for the main list.
     */
    static void copyAlternateRecordVectorToAlternate(int fromIdx, int toIdx) throws IOException
    {
	ByteArrayOutputStream bOut = null;
	DataOutputStream dOut = null;
	ByteArrayInputStream bIn = null;
	DataInputStream dIn = null;

	// toIdx is cleared before copying, so fromIdx and toIdx must differ. Otherwise the source would be
	// emptied first.
	clearAlternateRecordVector(toIdx);
	try
	{
	    for (int idx3 = 0; idx3 < alternateRecordVector[fromIdx].size(); idx3++)
	    {
		// write object to stream
		bOut = new ByteArrayOutputStream(1024);
		dOut = new DataOutputStream(bOut);
		
		ProxyDataRecord dataRecord = (ProxyDataRecord) alternateRecordVector[fromIdx].elementAt(idx3);
		dataRecord.writeObject(dOut);
		
		dOut.flush();                                                                  
		bOut.flush();                                                                  
		dOut.close();                                                                  
		bOut.close();

		// read object from stream
		ProxyDataRecord dataRecord2 = new ProxyDataRecord();
		bIn = new ByteArrayInputStream( bOut.toByteArray() );
		dIn = new DataInputStream( bIn );
		dataRecord2.readObject(dIn);
		dIn.close();
		bIn.close();
		
		// insert object
		alternateRecordVector[toIdx].addElement(dataRecord2);
	    }
	}
	catch (IOException ioe)
	{
	    if (bOut != null) { try { bOut.close(); } catch (Exception e) {} }
	    if (dOut != null) { try { dOut.close(); } catch (Exception e) {} }                                 
	    if (bIn  != null) { try { bIn.close();  } catch (Exception e) {} }                                 
	    if (dIn  != null) { try { dIn.close();  } catch (Exception e) {} }                                 
	    throw ioe;
	}
    }

    /**
     * Rebuilds the main list without the pages whose 1-based numbers are given, counting page
     * breaks from the start. Records before the first page break are always kept. Example: [P1, a,
     * P2, b, c, P3] with {2} gives [P1, a, P3].
     */
    static void deletePages( Vector vecDeletingPageNumbers )
    {
	int delCurrPageNum = 0;
	boolean delCurrPageFlag = false;
	Vector recordVectorNew = new Vector();

	for (int idx1 = 0; idx1 < recordVector.size(); idx1++)
	{
	    ProxyDataRecord dataRecord = (ProxyDataRecord) recordVector.elementAt(idx1);
	    if (dataRecord.isDataTypePageBreak())
	    {
		delCurrPageNum++;
		// The flag is decided anew at each page break and then applies to every record up to the
		// next one.
		delCurrPageFlag = false;
		for (int idx2 = 0; idx2 < vecDeletingPageNumbers.size(); idx2++)
		{
		    int delNum = ((Integer)vecDeletingPageNumbers.elementAt(idx2)).intValue();
		    if (delNum == delCurrPageNum)
		    {
			delCurrPageFlag = true;
		    }
		}
	    }

	    if (!delCurrPageFlag)
	    {
		recordVectorNew.addElement(dataRecord);
	    }
	}

	// The list is replaced by a new vector rather than edited in place.
	recordVector = recordVectorNew;
    }

    /**
     * Returns page pageNum (1-based) as a new vector: its page break followed by every record up
     * to the next page break. A number outside the range gives an empty vector. The records are
     * shared with the main list, not copied.
     */
    static Vector getPage( int pageNum )
    {
	int currPageNum = 0;
	Vector pageVector = new Vector();

	for (int idx1 = 0; idx1 < recordVector.size(); idx1++)
	{
	    ProxyDataRecord dataRecord = (ProxyDataRecord) recordVector.elementAt(idx1);
	    if (!dataRecord.isDataTypePageBreak()) continue;

	    currPageNum++;
	    if (currPageNum == pageNum)
	    {
		// found page, also return all records belonging to its sub-pages
		pageVector.addElement(recordVector.elementAt(idx1));
		for (int idx2 = idx1 + 1; idx2 < recordVector.size(); idx2++)
		{
		    ProxyDataRecord dataRecord2 = (ProxyDataRecord) recordVector.elementAt(idx2);
		    // note: stop at next page-break
		    if (dataRecord2.isDataTypePageBreak()) break;
		    pageVector.addElement(recordVector.elementAt(idx2));
		}
		break;
	    }
	}

	return pageVector;
    }

    // note: the added records get new ids
    static void addPages( Vector vecAddPages, int addPageNum, boolean beforePage )
    {
	// Inserts the records of vecAddPages after or before page addPageNum, giving each added record
	// a new id so it does not clash with existing ids. If the page number is not found, nothing is
	// added.
	int currPageNum = 0;

	for (int idx1 = 0; idx1 < recordVector.size(); idx1++)
	{
	    ProxyDataRecord dataRecord = (ProxyDataRecord) recordVector.elementAt(idx1);
	    if (!dataRecord.isDataTypePageBreak()) continue;

	    currPageNum++;
	    if (currPageNum == addPageNum)
	    {
		if (!beforePage)
		{
		    // check if there is a new-page following
		    int idx2;
		    boolean foundNewPage = false;
		    // Tracks the last record of the target page; it starts at the page break itself so
		    // that an empty page inserts directly after its break.
		    int foundNewPageIndex = idx1;
		    for (idx2 = idx1 + 1; idx2 < recordVector.size(); idx2++)
		    {
			dataRecord = (ProxyDataRecord) recordVector.elementAt(idx2);
			if (dataRecord.isDataTypePageBreak())
			{
			    foundNewPage = true;
			    break;
			}
			foundNewPageIndex = idx2;
		    }

		    if (!foundNewPage)
		    {
			// no new-page following, just add at end of vector
			for (int idx3 = 0; idx3 < vecAddPages.size(); idx3++)
			{
			    ProxyDataRecord dataRecord2 = (ProxyDataRecord) vecAddPages.elementAt(idx3);
			    dataRecord2.setNewId();
			    recordVector.addElement( vecAddPages.elementAt(idx3) );
			}
		    }
		    else
		    {
			// insert vector behind the last record of the page (=foundNewPageIndex)
			for (int idx3 = vecAddPages.size() - 1; idx3 >= 0; idx3--)
			{
			    ProxyDataRecord dataRecord2 = (ProxyDataRecord) vecAddPages.elementAt(idx3);
			    dataRecord2.setNewId();
			    recordVector.insertElementAt( vecAddPages.elementAt(idx3), foundNewPageIndex + 1 );
			}
		    }
		}
		else
		{
		    // insert vector before found page-number
		    for (int idx2 = vecAddPages.size() - 1; idx2 >= 0; idx2--)
		    {
			ProxyDataRecord dataRecord2 = (ProxyDataRecord) vecAddPages.elementAt(idx2);
			dataRecord2.setNewId();
			recordVector.insertElementAt( vecAddPages.elementAt(idx2), idx1 );
		    }
		}
		break;
	    }
	}
    }

    /**
     * Moves pages to just before or after page addPageNum. Page numbers equal to the target page
     * are dropped from the move list, so a page is never moved relative to itself; if nothing
     * remains, nothing changes. The moved records pass through addPages, so they receive new ids.
     */
    static void movePages( Vector vecMovePageNumbers, int addPageNum, boolean beforePage )
    {
	// copy vecMovePageNumbers without the address page
	Vector vec = new Vector();
	for (int idx = 0; idx < vecMovePageNumbers.size(); idx++)
	{
	    int pageNum = ((Integer)vecMovePageNumbers.elementAt(idx)).intValue();
	    if (pageNum != addPageNum) vec.add( new Integer( pageNum ) );
	}
	if (vec.size() == 0) return;

	// collect pages vector
	Vector vecCollectedPages = new Vector();
	for (int idx = 0; idx < vec.size(); idx++)
	{
	    // note: also return records belonging to its sub-pages
	    int pageNum = ((Integer)vec.elementAt(idx)).intValue(); 
	    // All pages are collected before any deletion, while their numbers still refer to the
	    // unchanged list.
	    Vector vecPage = getPage( pageNum );
	    for (int idx2 = 0; idx2 < vecPage.size(); idx2++)
	    {
		vecCollectedPages.addElement( vecPage.elementAt(idx2) );
	    }
	}

	// check address page
	Vector vecAddressPage = getPage( addPageNum );
	if (vecAddressPage.size() == 0) return;
	ProxyDataRecord dataRecord = (ProxyDataRecord) vecAddressPage.elementAt(0);
	if (!dataRecord.isDataTypePageBreak()) return;
	long addressPageId = dataRecord.getId();

	// note: I use the unique page-id to re-locate the address page-number
        // after deletePages(), because the page-numbers may change therein
	deletePages( vec );
	int currPageNum = 0;
	for (int idx = 0; idx < recordVector.size(); idx++)
	{
	    dataRecord = (ProxyDataRecord) recordVector.elementAt(idx);
	    if (dataRecord.isDataTypePageBreak())
	    {
		currPageNum++;
		if (dataRecord.getId() == addressPageId)
		{
		    addPages( vecCollectedPages, currPageNum, beforePage );
		    break;
		}
	    }
	}
    }

    static ProxyDataDumpSessionFilter getSessionFilter()
    {
	return sessionFilter;
    }

    static void setSessionFilter(ProxyDataDumpSessionFilter sessionFilter)
    {
	ProxySniffer.sessionFilter = sessionFilter;
    }

    /**
     * Same as getRecordVectorPages, but for slot idx and without taking a lock.
     */
    static Vector getAlternateRecordVectorPages( int idx )
    {
	Vector vecPages = new Vector();
	for (int idx2 = 0; idx2 < alternateRecordVector[idx].size(); idx2++)
	{
	    ProxyDataRecord dataRecord = (ProxyDataRecord) alternateRecordVector[idx].elementAt(idx2);
	    if (dataRecord.getDataType() == ProxyDataRecord.DATA_TYPE_PAGE_BREAK)
	    {
		vecPages.addElement(dataRecord);
	    }
	}
	return vecPages;
    }

    /**
     * Same page-number rule as deletePages, applied to slot idx: records before the first page
     * break are kept, and the slot is replaced by the filtered vector.
     */
    static void deleteAlternatePages(int idx, Vector vecDeletingPageNumbers )
    {
	int delCurrPageNum = 0;
	boolean delCurrPageFlag = false;
	Vector recordVectorNew = new Vector();

	for (int idx1 = 0; idx1 < alternateRecordVector[idx].size(); idx1++)
	{
	    ProxyDataRecord dataRecord = (ProxyDataRecord) alternateRecordVector[idx].elementAt(idx1);
	    if (dataRecord.isDataTypePageBreak())
	    {
		delCurrPageNum++;
		delCurrPageFlag = false;
		for (int idx2 = 0; idx2 < vecDeletingPageNumbers.size(); idx2++)
		{
		    int delNum = ((Integer)vecDeletingPageNumbers.elementAt(idx2)).intValue();
		    if (delNum == delCurrPageNum)
		    {
			delCurrPageFlag = true;
		    }
		}
	    }

	    if (!delCurrPageFlag)
	    {
		recordVectorNew.addElement(dataRecord);
	    }
	}

	alternateRecordVector[idx] = recordVectorNew;
    }

    /**
     * Returns page pageNum of slot idx with its records up to the next page break; the result is
     * empty if the number is out of range.
     */
    static Vector getAlternatePage( int idx, int pageNum )
    {
	int currPageNum = 0;
	Vector pageVector = new Vector();

	for (int idx1 = 0; idx1 < alternateRecordVector[idx].size(); idx1++)
	{
	    ProxyDataRecord dataRecord = (ProxyDataRecord) alternateRecordVector[idx].elementAt(idx1);
	    if (!dataRecord.isDataTypePageBreak()) continue;

	    currPageNum++;
	    if (currPageNum == pageNum)
	    {
		// found page, also return all records belonging to its sub-pages
		pageVector.addElement(alternateRecordVector[idx].elementAt(idx1));
		for (int idx2 = idx1 + 1; idx2 < alternateRecordVector[idx].size(); idx2++)
		{
		    ProxyDataRecord dataRecord2 = (ProxyDataRecord) 
		                                  alternateRecordVector[idx].elementAt(idx2);
		    // note: stop at next page-break
		    if (dataRecord2.isDataTypePageBreak()) break;
		    pageVector.addElement(alternateRecordVector[idx].elementAt(idx2));
		}
		break;
	    }
	}

	return pageVector;
    }

    /**
     * Places records exactly as addPages does, but keeps their ids, so records moved within a slot
     * keep their identity.
     */
    static void addAlternatePages(int idx, Vector vecAddPages, int addPageNum, boolean beforePage )
    {
	int currPageNum = 0;

	for (int idx1 = 0; idx1 < alternateRecordVector[idx].size(); idx1++)
	{
	    ProxyDataRecord dataRecord = (ProxyDataRecord) alternateRecordVector[idx].elementAt(idx1);
	    if (!dataRecord.isDataTypePageBreak()) continue;

	    currPageNum++;
	    if (currPageNum == addPageNum)
	    {
		// note: here I don't want to change the HTTP records of the pages,
		// so just add them !!!
		if (!beforePage)
		{
		    // check if there is a new-page following
		    int idx2;
		    boolean foundNewPage = false;
		    int foundNewPageIndex = idx1;
		    for (idx2 = idx1 + 1; idx2 < alternateRecordVector[idx].size(); idx2++)
		    {
			dataRecord = (ProxyDataRecord) alternateRecordVector[idx].elementAt(idx2);
			if (dataRecord.isDataTypePageBreak())
			{
			    foundNewPage = true;
			    break;
			}
			foundNewPageIndex = idx2;
		    }

		    if (!foundNewPage)
		    {
			// no new-page following, just add at end of vector
			for (int idx3 = 0; idx3 < vecAddPages.size(); idx3++)
			{
			    alternateRecordVector[idx].addElement( vecAddPages.elementAt(idx3) );
			}
		    }
		    else
		    {
			// insert vector behind the last record of the page (=foundNewPageIndex)
			for (int idx3 = vecAddPages.size() - 1; idx3 >= 0; idx3--)
			{
			    alternateRecordVector[idx].insertElementAt( vecAddPages.elementAt(idx3), 
			                                                foundNewPageIndex + 1 );
			}
		    }
		}
		else
		{
		    // insert vector before found page-number
		    for (int idx2 = vecAddPages.size() - 1; idx2 >= 0; idx2--)
		    {
			alternateRecordVector[idx].insertElementAt( vecAddPages.elementAt(idx2), idx1 );
		    }
		}
		break;
	    }
	}
    }

    /**
     * Same flow as movePages, but on slot idx, and the moved records keep their ids because
     * addAlternatePages does not renumber them.
     */
    static void moveAlternatePages(int idx, Vector vecMovePageNumbers, int addPageNum, 
	                           boolean beforePage )
    {
	// copy vecMovePageNumbers without the address page
	Vector vec = new Vector();
	for (int idx2 = 0; idx2 < vecMovePageNumbers.size(); idx2++)
	{
	    int pageNum = ((Integer)vecMovePageNumbers.elementAt(idx2)).intValue();
	    if (pageNum != addPageNum) vec.add( new Integer( pageNum ) );
	}
	if (vec.size() == 0) return;

	// collect pages vector
	Vector vecCollectedPages = new Vector();
	for (int idx3 = 0; idx3 < vec.size(); idx3++)
	{
	    // note: also return records belonging to its sub-pages
	    int pageNum = ((Integer)vec.elementAt(idx3)).intValue(); 
	    Vector vecPage = getAlternatePage( idx, pageNum );
	    for (int idx4 = 0; idx4 < vecPage.size(); idx4++)
	    {
		vecCollectedPages.addElement( vecPage.elementAt(idx4) );
	    }
	}

	// check address page
	Vector vecAddressPage = getAlternatePage( idx, addPageNum );
	if (vecAddressPage.size() == 0) return;
	ProxyDataRecord dataRecord = (ProxyDataRecord) vecAddressPage.elementAt(0);
	if (!dataRecord.isDataTypePageBreak()) return;
	long addressPageId = dataRecord.getId();

	// note: I use the unique page-id to re-locate the address page-number
        // after deleteAlternatePages(), because the page-numbers may change therein
	deleteAlternatePages( idx, vec );
	int currPageNum = 0;
	for (int idx5 = 0; idx5 < alternateRecordVector[idx].size(); idx5++)
	{
	    dataRecord = (ProxyDataRecord) alternateRecordVector[idx].elementAt(idx5);
	    if (dataRecord.isDataTypePageBreak())
	    {
		currPageNum++;
		if (dataRecord.getId() == addressPageId)
		{
		    addAlternatePages( idx, vecCollectedPages, currPageNum, beforePage );
		    break;
		}
	    }
	}
    }

    /**
     * Maps the two record-state constants to text; any other value yields an error string instead
     * of an exception.
     */
    public static String recordStateToString(int recordState)
    {
	switch (recordState)
	{
	    case ProxySniffer.RECORD_STATE_STOPPED : return "stopped";
	    case ProxySniffer.RECORD_STATE_STARTED : return "started";
	}

	return "*** error: invalid record state "+recordState;
    }

    /**
     * Startup runs in a fixed order. Alternate slots are created first, then the optional window
     * and banner, help, and settings (command line first, startup options as fallback). The
     * recorder settings file is loaded before the SSL and next-proxy options, so those options
     * override saved values. Key validation comes next, then SSL setup, socket pools and daemon
     * threads, and main then keeps the JVM running while the admin thread lives.
     */
    public static void main(String args[])
    {
	// Both slots must exist before any alternate-vector method is used, since the array starts out
	// holding nulls.
	alternateRecordVector[0] = new Vector();
	alternateRecordVector[1] = new Vector();

	String recorderName = ParseArgs.getString( args, "-window" );
	if (recorderName != null)
	{
	    try
	    {
		// Runs as a daemon so the window does not keep the JVM alive once main ends.
		ProxySnifferWindowThread windowThread = new ProxySnifferWindowThread(
		                                recorderName, ProxySniffer.listenerHandler, args );
		windowThread.setDaemon(true);
		windowThread.start();

		// wait until window is created
		Thread.currentThread().sleep(500);

		// Returns null when the splash class or its constructor is unavailable; the later hide
		// calls check for null.
		ProxySniffer.splashScreenWindow = showSplashScreen("/buhl/prx/gui/PrxLogo.gif");

		System.out.println("Proxy Sniffer V4.1-C");
		System.out.println("");
		System.out.println("Welcome to the HTTP/HTTPS recording Proxy Server");
		System.out.println("Copyright by Example Software Ltd.");
		System.out.println("http://www.vendor.example");
		System.out.println("All Rights Reserved");
		System.out.println("");
	    }
	    catch (Exception ex)
	    {
		ex.printStackTrace();
	    }
	    catch (Error error)
	    {
		error.printStackTrace();
	    }
	}
	else
	{
	    System.out.println("");
	    System.out.println("+----------------------------------------------------------------+");
	    System.out.print  ("| Proxy Sniffer V4.1-C");
	    // Pads the version line so the closing bar lines up with the box border; a 6-character tag
	    // gives 49 - 6 = 43 spaces.
	    for (int idx = 0; idx < 49 - "V4.1-C".length(); idx++) 
	    {
		System.out.print(" ");
	    }
	    System.out.println("|");
	    System.out.println("| Welcome to the HTTP/HTTPS recording Proxy Server               |");
	    System.out.println("| Copyright by Example Software Ltd.                             |");
	    System.out.println("| http://www.vendor.example                                      |");
	    System.out.println("| All Rights Reserved                                            |");
	    System.out.println("+----------------------------------------------------------------+");
	    System.out.println("");
	}

	// Help is printed after the banner and returns before any setting is applied or any thread is
	// started, except the window thread when -window is also given.
	if (ParseArgs.hasOption( args, "-h" ) || ParseArgs.hasOption( args, "-help" ))
	{
	    System.out.println("Help:");
	    System.out.println("");
	    System.out.print("-tz <timezone>                    ->> set time zone. valid values are: ");
	    for (int idx = 0; idx < syteto.utils.ZoneTime.timeZoneArray.length; idx++)
	    {
		if (idx < syteto.utils.ZoneTime.timeZoneArray.length - 1) 
		    System.out.print( syteto.utils.ZoneTime.timeZoneArray[idx][1]+", " );
		else System.out.println( syteto.utils.ZoneTime.timeZoneArray[idx][1] );
		// Breaks the list of time zones onto a new indented line after entries 2, 13 and 24 so the
		// help text stays readable.
		if (idx == 2 || idx == 13 || idx == 24) 
		{
		    System.out.println("");
		    System.out.print("                                  ");
		}
	    }
	    System.out.println("-dgs a|c                          ->> set number format (decimal group separator) a = '  c = ,");
	    System.out.println("-largeCodeUrlPerSubpage <number>  ->> set number of max URL calls per sub-page when generating code (large code model)");
	    System.out.println("-WebAdmin                         ->> start additionally the WebAdmin server on port 7990");
	    System.out.println("-ExecAgent                        ->> start additionally the Exec Agent server on port 7993");
	    System.out.println("-JobController                    ->> start additionally the Job Controller server on port 7995");
	    System.out.println("-jobdir <directory>               ->> set the working directory of Exec Agent and Job Controller");
	    System.out.println("-dh                               ->> debug HTTP/S headers");
	    System.out.println("-dcontent                         ->> debug HTTP/S content");
	    System.out.println("-di                               ->> debug internal statistics");
	    System.out.println("-ssl <version>                    ->> set SSL version: possible options are \"all\", \"v2\", \"v3\" or \"tls\"");
	    System.out.println("-ssltunneloption a|b              ->> set SSL tunnel option to a or b");
	    System.out.println("-ssltunneltimeout <sec>           ->> set SSL tunnel timeout in seconds");
	    System.out.println("");
	    System.out.println("-h                                ->> display this help text");
	    System.out.println("-help                             ->> display this help text");
	    System.out.println("");
	    return;
	}

	Thread.currentThread().setName("main      ");

  	// A -tz on the command line takes precedence; the startup options value is only used when the
  	// command line has none and the value is not empty.
  	String cmdLineTimezone = ParseArgs.getString( args, "-tz" );
  	if (cmdLineTimezone != null)
  	{
  	    // set time zone globally (for this VM)
  	    ProxySnifferSettings.setTimeZone(cmdLineTimezone);
  	}
  	else
  	{
  	    String iniTimezone = startupOptions.getParameter( "-tz" );
  	    if (iniTimezone != null && iniTimezone.length() > 0)
  	    {
  		// set time zone globally (for this VM)
  		ZoneTime.setDefaultTimeZone( iniTimezone );
  		ProxySnifferSettings.setTimeZone( iniTimezone );
  	    }
  	}


	// Only "a" (apostrophe) and "c" (comma) are recognized, ignoring case; any other value leaves
	// the default separator.
	String S_dgs = ParseArgs.getString( args, "-dgs" );
	if (S_dgs == null)
	{
	    S_dgs = startupOptions.getParameter( "-dgs" );
	}
	if (S_dgs != null)
	{
	    if (S_dgs.equalsIgnoreCase("a")) ProxySnifferSettings.defaultNumberGroupingSeparator = '\'';
	    if (S_dgs.equalsIgnoreCase("c")) ProxySnifferSettings.defaultNumberGroupingSeparator = ',';
	}

	String S_largeCodeUrlPerSubpage = ParseArgs.getString( args, "-largeCodeUrlPerSubpage" );
	if (S_largeCodeUrlPerSubpage == null)
	{
	    S_largeCodeUrlPerSubpage = startupOptions.getParameter( "-largeCodeUrlPerSubpage" );
	}
	if (S_largeCodeUrlPerSubpage != null)
	{
	    // Integer.valueOf parses the text as a decimal number, so the value must be numeric.
	    ProxySnifferSettings.MAX_URL_CALLS_PER_SUBPAGE = Integer.valueOf( S_largeCodeUrlPerSubpage ).intValue();
	}

	// Loaded before the SSL, tunnel and next-proxy options below, so those options override the
	// saved settings.
	if (new File("prxsniff.recorder").exists())
	{
	    proxyRecoderSettings.readObjectFromFile("prxsniff.recorder");
	}
	
	String longHeaderFields = startupOptions.getParameter( "-longHeaderFields" );
	if (longHeaderFields != null)
	{
	    // Only "yes", ignoring case, turns the option on; any other given value turns it off.
	    HttpRequest.RFC822_LONG_HEADER_FIELDS = longHeaderFields.equalsIgnoreCase("yes");
	}

	// Each argument is lowercased before comparing, so -DH or -Di also enable the flags.
	for (int idx = 0; idx < args.length; idx++)
	{
	    if (args[idx].toLowerCase().compareTo("-dh") == 0)
	    {
		ProxySnifferSettings.debugLog = true;
	    }
	    if (args[idx].toLowerCase().compareTo("-dcontent") == 0)
	    {
		ProxySnifferSettings.debugContent = true;
	    }
	    if (args[idx].toLowerCase().compareTo("-di") == 0)
	    {
		ProxySnifferSettings.debugInternal = true;
	    }
	}

	String S_sslTunnelOption = ParseArgs.getString( args, "-ssltunneloption" );
	if (S_sslTunnelOption != null)
	{
	    // Only a or b, ignoring case, is accepted; the first character is stored as typed, so "B"
	    // stores an uppercase B.
	    if (S_sslTunnelOption.toLowerCase().compareTo("b") == 0 ||
		S_sslTunnelOption.toLowerCase().compareTo("a") == 0) 
	    {
		ProxySnifferSettings.sslTunnelOption = S_sslTunnelOption.charAt(0);
	    }
	}

	Integer I_sslTunnelTimeout = ParseArgs.getInteger( args, "-ssltunneltimeout" );
	// Zero, negative or missing values keep the saved timeout.
	if (I_sslTunnelTimeout != null && I_sslTunnelTimeout.intValue() > 0) 
	{
	    proxyRecoderSettings.setSslTunnelTimeout( I_sslTunnelTimeout );
	}

	String S_ssl = ParseArgs.getString( args, "-ssl" );
	if (S_ssl != null)
	{
	    // Accepted values are v2, v3, TLS or all, ignoring case, and the value is stored as typed;
	    // anything else keeps the saved protocol.
	    if (S_ssl.equalsIgnoreCase("v2") || 
	        S_ssl.equalsIgnoreCase("v3") ||
		S_ssl.equalsIgnoreCase("TLS") ||
		S_ssl.equalsIgnoreCase("all")) proxyRecoderSettings.setSslProtocolVersion( S_ssl );
	}

	ProxySnifferSettings.debugSSLTunnel = ParseArgs.hasOption(args, "-debugssltunnel");

	String S_nextProxy = ParseArgs.getString( args, "-nextProxy" );
	if (S_nextProxy != null)
	{
	    // an empty string is ignored
	    String nextProxy = S_nextProxy.trim();
	    if (nextProxy.length() == 0) nextProxy = null;
	    if (nextProxy != null)
	    {
		NextProxyConfig nextProxyConfig = new NextProxyConfig();
		Integer I_nextHttpPort = ParseArgs.getInteger( args, "-nextHttpPort" );
		if (I_nextHttpPort != null)
		{
		    // Ports outside 0..65535 are treated as not given.
		    if (I_nextHttpPort.intValue() < 0 || I_nextHttpPort.intValue() >= 65536)
		    {
			I_nextHttpPort = null;
		    }
		}
		Integer I_nextHttpsPort = ParseArgs.getInteger( args, "-nextHttpsPort" );
		if (I_nextHttpsPort != null)
		{
		    if (I_nextHttpsPort.intValue() < 0 || I_nextHttpsPort.intValue() >= 65536)
		    {
			I_nextHttpsPort = null;
		    }
		}
		// With no valid port the config stays inactive but still replaces the saved next-proxy
		// config. With one valid port, both protocols use it: for example -nextHttpPort 8080 alone
		// sets the HTTPS port to 8080 as well.
		if (I_nextHttpPort != null || I_nextHttpsPort != null)
		{
		    nextProxyConfig.setHttpHost( nextProxy );
		    nextProxyConfig.setHttpsHost( nextProxy );
		    if (I_nextHttpPort != null) nextProxyConfig.setHttpPort(I_nextHttpPort);
		    if (I_nextHttpsPort != null) nextProxyConfig.setHttpsPort(I_nextHttpsPort);

		    if (I_nextHttpsPort == null)  nextProxyConfig.setHttpsPort(I_nextHttpPort);
		    if (I_nextHttpPort  == null)  nextProxyConfig.setHttpPort(I_nextHttpsPort);

		    String noNextProxyFor = ParseArgs.getString( args, "-noNextProxyFor" );
		    if (noNextProxyFor != null)
		    {
			nextProxyConfig.setNoNextProxy( noNextProxyFor.trim() );
		    }

		    nextProxyConfig.setActive();
		}
		proxyRecoderSettings.setNextProxyConfig( nextProxyConfig );
	    }
	}

	// Checked after -nextProxy, so when both are given the next proxy is removed.
	if (ParseArgs.hasIgnoreCaseOption( args, "-noNextProxy" ))
	{
	    // remove next proxy from configuration
	    NextProxyConfig nextProxyConfig = new NextProxyConfig();
	    proxyRecoderSettings.setNextProxyConfig( nextProxyConfig );
	}

	displayStartupSettings();

	// check out key
	TestKey testKey = new TestKey();
	// On success the key decides below whether SSL features, the tunnel pool and the SSL tunnel
	// server are started.
	if (testKey.validate(false,true))
	{
	    ProxySnifferSettings.key = testKey.getKey();
	}
	else
	{
	    // The splash stays visible 2 seconds before hiding, which gives the window time to show
	    // it.
	    if (ProxySniffer.splashScreenWindow != null)
	    {
		try
		{
		    Thread.currentThread().sleep(2000);
		}
		catch(InterruptedException ignore) {}
		ProxySniffer.splashScreenWindow.setVisible(false);
	    }
	    // Without a valid key only the web admin server can run; otherwise the key log is printed
	    // and the process exits with status 0.
	    if (ParseArgs.hasIgnoreCaseOption( args, "-webadmin" ))
	    {
		startWebAmin(args);
		return;
	    }
	    else
	    {
		testKey.dumpLog( System.out );
		System.exit(0);
	    }
	}

	// init SSL features
	if (ProxySnifferSettings.key.isSslEnabled()) SSLInit.execute();

	// read (server) certs from file
	if (ProxySnifferSettings.key.isSslEnabled())
	{
	    // Certificates are read only with SSL enabled; a read failure still leaves a container
	    // object in place.
	    try
	    {
		ProxySniffer.pkcs12Container = new PKCS12Container();
		ProxySniffer.pkcs12Container.readFromFile();
	    }
	    catch(IOException ignore) {}
	}

	try
	{
	    // The HTTP pool must exist before the main proxy thread starts handling requests.
	    makeNewSocketPool();

	    ProxyMainThread mainThread = new ProxyMainThread( ProxySniffer.listenerHandler,true );
	    mainThread.setDaemon(true);
	    mainThread.start();

	    ProxyAdminThread adminThread = new ProxyAdminThread();
	    adminThread.setDaemon(true);
	    adminThread.start();

	    if (ProxySnifferSettings.key.isSslEnabled())
	    {
		// The tunnel pool is built just before the SSL tunnel server that uses it.
		makeNewTunnelSocketPool();

		// start SSL tunnel main thread
		ProxySSLTunnelServer sslTunnelThread = new ProxySSLTunnelServer( ProxySniffer.listenerHandler, true );
		sslTunnelThread.setDaemon(true);
		sslTunnelThread.start();
	    }

	    ProxySnifferWebAdminThread webAdminThread = null;
	    if (ParseArgs.hasIgnoreCaseOption( args, "-webadmin" ))
	    {
		// The web admin port comes from -port, then from the startup options; the value is passed
		// on as a string.
		String S_port = ParseArgs.getString( args, "-port" );
		if (S_port == null)
		{
		    S_port = startupOptions.getParameter( "-port" );
		}
		webAdminThread = new ProxySnifferWebAdminThread( S_port );
		webAdminThread.setDaemon(true);
		webAdminThread.start();
	    }

	    if (ParseArgs.hasIgnoreCaseOption( args, "-execagent" ))
	    {
		// The Exec Agent and Job Controller both resolve their working directory the same way:
		// -jobdir first, then the startup options.
		String jobDir = ParseArgs.getString( args, "-jobdir" );
		if (jobDir == null)
		{
		    jobDir = startupOptions.getParameter( "-jobdir" );
		}
		ProxySnifferExecAgentThread execAgentThread = new ProxySnifferExecAgentThread( jobDir );
		execAgentThread.setDaemon(true);
		execAgentThread.start();
	    }

	    if (ParseArgs.hasIgnoreCaseOption( args, "-jobcontroller" ))
	    {
		String jobDir = ParseArgs.getString( args, "-jobdir" );
		if (jobDir == null)
		{
		    jobDir = startupOptions.getParameter( "-jobdir" );
		}
		ProxySnifferJobControllerThread jobControllerThread = new ProxySnifferJobControllerThread( jobDir );
		jobControllerThread.setDaemon(true);
		jobControllerThread.start();
	    }

	    // Gives the server threads 2 seconds to start before the splash is hidden and readiness is
	    // printed.
	    Thread.currentThread().sleep(2000);

	    if (ProxySniffer.splashScreenWindow != null)
	    {
		ProxySniffer.splashScreenWindow.setVisible(false);
	    }

	    System.out.println("");
	    System.out.println("Proxy Sniffer ready"); 
	    if (webAdminThread != null)
	    {
		if (!ProxySnifferSettings.key.isSslEnabled())
	        {
		    System.out.println("Note: the free edition does not support HTTPS/SSL (encrypted connections)"); 
		}
		System.out.println("Web Admin GUI ready - http://127.0.0.1:"+webAdminThread.getPort()); 
	    }
	    System.out.println("");

	    // Every server thread is a daemon, so the JVM ends when main returns; polling the admin
	    // thread keeps the process alive exactly as long as that thread runs.
	    while (adminThread.isAlive())
	    {
		try
		{
		    Thread.currentThread().sleep(1000);
		}
		catch(InterruptedException ie)
		{
		    Stdout.log("Proxy Sniffer stopped");
		    System.exit(1);
		}
	    }
	}
	catch(Exception e)
	{
	    Stdout.log(e);
	    System.exit(-1);
	}
    }

    /**
     * Prints the effective settings after all overrides are applied. The two proxy ports and the
     * tunnel port-range start are printed as fixed values, not read from any setting.
     */
    private static void displayStartupSettings()
    {
	System.out.println(); 
	System.out.println("### [startup settings]"); 
	System.out.println("###"); 
	System.out.println("### http proxy port = 7999"); 
	System.out.println("### https proxy port = 7997"); 
	System.out.println("###");
	System.out.println("### ssl tunnel protocol version = "+proxyRecoderSettings.getSslProtocolVersion()); 
	System.out.println("### ssl tunnel ssl cache enabled = "+proxyRecoderSettings.getSslCacheEnabled()); 
	if (proxyRecoderSettings.getSslCacheEnabled())
	{
	    System.out.println("### ssl tunnel ssl cache timeout = "+proxyRecoderSettings.getSslCacheTimeout()+" seconds"); 
	}
	System.out.println("### ssl tunnel enhanced compatibility mode = "+proxyRecoderSettings.getSslApplyCompatibilityBugfix()); 
	System.out.println("### ssl tunnel local server port-range start = 15000"); 
	System.out.println("### ssl tunnel option = "+ProxySnifferSettings.sslTunnelOption); 
	System.out.println("### ssl tunnel https response timeout = "+proxyRecoderSettings.getSslTunnelTimeout()+" seconds"); 
	System.out.println("### debug ssl tunnel = "+ProxySnifferSettings.debugSSLTunnel); 
	System.out.println("###");
	System.out.println("### time zone = "+ProxySnifferSettings.getTimeZone()); 
	System.out.println("### long header fields option = "+HttpRequest.RFC822_LONG_HEADER_FIELDS); 
	System.out.println("### debug http headers = "+ProxySnifferSettings.debugLog); 
	System.out.println("### debug http content = "+ProxySnifferSettings.debugContent);
	System.out.println("###");
	if (proxyRecoderSettings.getNextProxyConfig().isActive())
	{
	    System.out.println("### next http proxy host= "+proxyRecoderSettings.getNextProxyConfig().getHttpHost()); 
	    System.out.println("### next http proxy port = "+proxyRecoderSettings.getNextProxyConfig().getHttpPort()); 
	    System.out.println("### next https proxy host= "+proxyRecoderSettings.getNextProxyConfig().getHttpsHost()); 
	    System.out.println("### next https proxy port = "+proxyRecoderSettings.getNextProxyConfig().getHttpsPort());
	    // The no-next-proxy list is printed only when it is non-empty.
	    if (proxyRecoderSettings.getNextProxyConfig().getNoNextProxy().length() > 0) 
		System.out.println("### no next proxy for = "+proxyRecoderSettings.getNextProxyConfig().getNoNextProxy());
	    System.out.println("###");
	}
	System.out.println("### [end of startup settings]"); 
	System.out.println(); 
    }
    
    
    // the splash screen class is loaded dynamically:
    // method 0 uses its default constructor, method 1 its constructor with the image name
    private static JWindow showSplashScreen( String imageName )
    {
	// Stays null on any loading or construction failure, which callers treat as no splash screen.
	JWindow jWindow = null;

	// Fixed at 1, so the constructor that takes the image name is the one used; the
	// default-constructor branch is not taken.
	int method = 1;
	try
	{
	    // Loaded by name at run time, so a missing class only means no splash screen instead of a
	    // startup failure.
	    Class clazz = Class.forName("buhl.prx.gui.ProxySnifferSplashScreen");
	    if (method == 0)
	    {
		try
		{
		    jWindow = (JWindow)clazz.newInstance();
		}
		catch(InstantiationException ie) 
		{
		    // ignore, the splash screen is optional
		}
		catch(IllegalAccessException iae) 
		{
		    // ignore, the splash screen is optional
		}
	    }
	    else
	    {
		try
		{
		    Class[] parmTypes = new Class[1];
		    parmTypes[0] = String.class;
		    Constructor ctor = clazz.getConstructor(parmTypes);
		    try
		    {
			String[] parms = new String[1];
			parms[0] = imageName;
			jWindow = (JWindow)ctor.newInstance(parms);
		    }
		    catch (IllegalArgumentException iae) 
		    {
			// ignore, the splash screen is optional
		    } 
		    catch (InstantiationException ie) 
		    {
			// ignore, the splash screen is optional
		    } 
		    catch (IllegalAccessException iae) 
		    {
			// ignore, the splash screen is optional
		    } 
		    catch (InvocationTargetException ite) 
		    {
			// ignore, the splash screen is optional
		    } 
		}
		catch (SecurityException se) 
		{
		    // ignore, the splash screen is optional
		} 
		catch (NoSuchMethodException nsme) 
		{
		    // ignore, the splash screen is optional
		} 
	    }
	}
	catch(ClassNotFoundException cnfe) 
	{
	    // ignore, the splash screen is optional
	}

	return jWindow;
    }

    /**
     * Runs only the web admin server, used when the key check fails. It resolves the port the same
     * way as main, then keeps the process alive until that thread ends; an interrupt exits with
     * status 1 and any other exception with -1.
     */
    private static void startWebAmin( String[] args )
    {
	try
	{
	    Object recorderServer = null;

	    String S_port = ParseArgs.getString( args, "-port" );
	    if (S_port == null)
	    {
		S_port = startupOptions.getParameter( "-port" );
	    }

	    ProxySnifferWebAdminThread webAdminThread = new ProxySnifferWebAdminThread( S_port );
	    webAdminThread.setDaemon(true);
	    webAdminThread.start();

	    while (webAdminThread.isAlive())
	    {
		try
		{
		    Thread.currentThread().sleep(1000);
		}
		catch(InterruptedException ioe)
		{
		    Stdout.log("Proxy Sniffer stopped");
		    System.exit(1);
		}
	    }
	}
	catch(Exception e)
	{
	    Stdout.log(e);
	    System.exit(-1);
	}

	return;
    }
}
