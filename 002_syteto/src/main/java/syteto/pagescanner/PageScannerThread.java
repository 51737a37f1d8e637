package syteto.pagescanner;

import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

/**
 * Runs a page scan of the web admin interface in the background (held in WebAdmin.pageScannerThread),
 * or holds a scan loaded from a .prxscn file. The thread is the scanner's log object: the lines of
 * the elements scanned since the last call are fetched by getDeltaLog().
 */
public class PageScannerThread extends Thread implements HtmlPageScannerLogInterface
{
    private HtmlPageScanner htmlPageScanner = null;
    private Vector deltaLog = new Vector();
    /**
     * Volatile, so a request thread calling getStatus sees the flag that run sets, without a lock.
     */
    private volatile boolean internalError = false;

    /**
     * Prepares a scan of the input from the web admin's form; start() runs it.
     */
    public PageScannerThread(PageScannerGuiInputData pageScannerGuiInputData)
    {
        htmlPageScanner = new HtmlPageScanner(pageScannerGuiInputData);
        // Registered before start(), so every scanned element reaches the delta log.
        htmlPageScanner.setHtmlPageScannerLogInterfaceObject(this);
    }

    /**
     * Loads a saved scan.
     */
    public PageScannerThread(String filePath) throws IOException
    {
        this(filePath, false);
    }

    /**
     * Loads a saved scan; with partialLoad only its statistics are read, not the scanned elements.
     */
    public PageScannerThread(String filePath, boolean partialLoad) throws IOException
    {
        // No log object is set here, so a loaded scan feeds no delta log.
        htmlPageScanner = new HtmlPageScanner();
        htmlPageScanner.readObjectFromFile(filePath, partialLoad);
    }

    /**
     * An exception ends the scan but is kept as status and as a log line instead of dying with the
     * thread.
     */
    public void run()
    {
        try
        {
            htmlPageScanner.scan();
        }
        catch (Exception e)
        {
            // The flag is set before the error line is logged, so a client that has read the line
            // also gets STATUS_INTERNAL_ERROR.
            internalError = true;
            logLine("*** error: " + e + " ***");
            e.printStackTrace();
        }
    }

    /**
     * The processor status (HtmlPageScannerProcessor.STATUS_*); STATUS_INTERNAL_ERROR once the
     * scan broke off with an exception.
     */
    public int getStatus()
    {
        // Takes precedence over whatever status the processor holds.
        if (internalError) return HtmlPageScannerProcessor.STATUS_INTERNAL_ERROR;
        return htmlPageScanner.getHtmlPageScannerProcessor().getProcessorStatus();
    }

    public void triggerTerminateScan()
    {
        htmlPageScanner.getHtmlPageScannerProcessor().triggerTerminateScan();
    }

    public void logLastScannedElement(HtmlPageScannerElement lastScannedElement)
    {
        String timeString = "";
        if (lastScannedElement.getHttpStatus() >= 100) timeString = (" " + lastScannedElement.getTotalTime() + "ms");

        logLine("" + lastScannedElement.getTreeDepth() + ": " + lastScannedElement.getAbsoluteUrl() + " " + lastScannedElement.getHttpStatus() + " " + lastScannedElement.getContentType() + " " + lastScannedElement.getContentSize() + "bytes" + timeString);
    }

    private void logLine(String line)
    {
        // logLine runs on the scanning thread and getDeltaLog on the caller's; the same lock makes
        // copy and clear one step, so no line is lost or delivered twice.
        synchronized (deltaLog)
        {
            deltaLog.addElement(line);
        }
    }

    /**
     * The lines logged since the last call.
     */
    public String[] getDeltaLog()
    {
        synchronized (deltaLog)
        {
            String[] lines = new String[deltaLog.size()];
            deltaLog.copyInto(lines);
            deltaLog.removeAllElements();
            return lines;
        }
    }

    public String getComment()
    {
        return htmlPageScanner.getComment();
    }

    public void setComment(String comment)
    {
        htmlPageScanner.setComment(comment);
    }

    public String getStartingWebPage()
    {
        return htmlPageScanner.getStartingWebPage();
    }

    public HtmlPageScanner getHtmlPageScanner()
    {
        return htmlPageScanner;
    }

    public HtmlPageScannerProcessor getHtmlPageScannerProcessor()
    {
        return htmlPageScanner.getHtmlPageScannerProcessor();
    }

    public HtmlPageScannerResources getHtmlPageScannerResources()
    {
        return htmlPageScanner.getHtmlPageScannerResources();
    }

    /**
     * Writes the scan as a .prxscn file holds it.
     */
    public void writePageScannerObject(DataOutputStream dataOutputStream) throws IOException
    {
        htmlPageScanner.writeObject(dataOutputStream);
    }
}
