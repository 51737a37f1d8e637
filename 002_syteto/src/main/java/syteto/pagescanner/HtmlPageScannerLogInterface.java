package syteto.pagescanner;

/**
 * Receives each element the scanner has just scanned (see HtmlPageScanner.scan): the command line
 * scanner prints it, the web admin's PageScannerThread keeps it for its delta log.
 */
public interface HtmlPageScannerLogInterface
{
    /**
     * Runs on the scanning thread, so state read elsewhere needs its own lock.
     */
    public void logLastScannedElement(HtmlPageScannerElement lastScannedElement);
}
