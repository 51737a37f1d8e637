/*
 * Crawls web sites from one or more start URLs and reports what each fetched URL returned. Both
 * URL-taking constructors build a shared HtmlPageScannerResources object (whitelist, top-level
 * path restrictions, file-extension and path-pattern blacklists, limits). They then seed an
 * HtmlPageScannerProcessor with start elements whose element ids are zero or negative. scan()
 * repeatedly calls processNext until it returns false, passing each scanned element to an optional
 * logger. The starting page, resources, checksum flag, input arguments, comment and processor are
 * written to and read back from a binary stream in one fixed field order, so a scan can be saved
 * and reloaded. main turns command-line options into resource settings, then either runs a scan or
 * loads a saved one, prints the requested reports and exits with the processor status.
 */
package syteto.pagescanner;

import syteto.keymanager.common.TestKey;
import syteto.proxysniffer.ObjectTransfer;
import syteto.proxysniffer.PKCS12Container;
import syteto.proxysniffer.ProxyAdminNetCmd;
import syteto.proxysniffer.ProxySnifferSettings;
import syteto.utils.Lib;
import syteto.utils.MD5;
import syteto.utils.NextProxyConfig;
import syteto.utils.NtlmConfig;
import syteto.utils.ParseArgs;
import syteto.utils.ParseUrl;
import syteto.utils.ZoneTime;
import syteto.webadmininterface.PageScannerResultDetails;
import syteto.webadmininterface.PageScannerWebPageStatisticResult;
import syteto.webadmininterface.WebAdmin;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Date;
import java.util.StringTokenizer;
import java.util.Vector;

import org.xml.sax.SAXException;

/**
 * Implements HtmlPageScannerLogInterface so an instance can be its own logger; main registers the
 * instance with itself unless -nolog is given.
 */
public class HtmlPageScanner implements HtmlPageScannerLogInterface
{
    private String                     startingWebPage                 = null;
    /**
     * Configuration and lookup tables passed to the processor's constructor; main changes them
     * through the getter after construction but before scan().
     */
    private HtmlPageScannerResources   pageScannerResources            = null;
    /**
     * Stays null after the no-argument constructor until readObject creates a new processor.
     */
    private HtmlPageScannerProcessor   pageScannerProcessor            = null;
    
    /**
     * Declared as Object and cast to HtmlPageScannerLogInterface inside scan(). A non-null value
     * that does not implement the interface therefore fails with ClassCastException at the first
     * scanned element.
     */
    private Object                     htmlPageScannerLogInterfaceObject = null;
    
    // show option: display-checksum
    private boolean                    showChecksum                    = false;

    /**
     * Set only by main, to the command line rebuilt with space-containing arguments re-quoted; it
     * is saved with the scan and printed by the -input report.
     */
    private String                     mainInputArgs                   = null;
    /**
     * Starts as the empty string; setComment turns null into empty, so a freshly built object
     * never holds null here.
     */
    private String                     comment                         = "";

    /**
     * Leaves resources and processor null, so it must be followed by readObject or
     * readObjectFromFile before any other method is used; main's -load branch does exactly this.
     */
    public HtmlPageScanner()
    {
    }
    
    public HtmlPageScanner(String urlList)
    {
        // The resources must exist before the processor, because the processor constructor takes
        // them.
        pageScannerResources = new HtmlPageScannerResources();
        pageScannerProcessor = new HtmlPageScannerProcessor(pageScannerResources);

        // StringTokenizer drops empty fields between consecutive commas, so "a,,b" gives two URLs.
        StringTokenizer st = new StringTokenizer(urlList, ",");
        
        Vector tempUrlVector = new Vector();
        
        while (st.hasMoreTokens())
        {
            tempUrlVector.addElement(st.nextToken().trim());
        }
        
        // Copies the tokens into an array so the loop below can rewrite each entry in place as
        // prefixes and slashes are added.
        String[] urls = new String[tempUrlVector.size()];
        for (int c = 0; c < tempUrlVector.size(); c++)
        {
            urls[c] = (String)tempUrlVector.elementAt(c);
        }

        // The loop index also sets the element id, so start elements get ids in list order.
        for (int i = 0; i < urls.length; i++)
        {
            // prepare url for String Parse URL
            if ((!urls[i].toLowerCase().startsWith("http://")) && (!urls[i].toLowerCase().startsWith("https://")))
            {
                urls[i] = "http://" + urls[i];
            }
            
            ParseUrl startParseUrl = new ParseUrl(urls[i]);
            
            // Any invalid or relative URL aborts the whole constructor with a RuntimeException,
            // even if earlier URLs in the list were already accepted.
            if (!startParseUrl.isValid()) throw new RuntimeException("*** error: invalid url \"" + urls[i] + "\" ***");
            if (!startParseUrl.isAbsolute()) throw new RuntimeException("*** error: invalid url \"" + urls[i] + "\" ***");
            
            // save starting web page (i == 0)
            if (startingWebPage == null)
            {
                // Only the first accepted URL is kept, because the field is non-null from the
                // second pass onward.
                startingWebPage = new String(urls[i]);
            }
            
            // top level restriction
            if (startParseUrl.getFile() == null) urls[i] = (urls[i].toLowerCase() + "/");
            else 
                if (startParseUrl.getFile().length() > 1)
                {
                    // file path is no top level
                    int pos = urls[i].lastIndexOf("/");
                    if (pos != -1)
                    {
                        String toplevelUrlPath = urls[i].substring(0, pos);
                        // Records the directory part as a top-level path in the resources'
                        // restriction map.
                        pageScannerResources.getHtmlPageScannerToplevelRestrictionMap().addToplevelUrlPath(toplevelUrlPath);
                    }
                }
    
            // add base url to whitelist
            pageScannerResources.getHtmlPageScannerWhitelist().add(urls[i]);
    
            // create starting element
            HtmlPageScannerHyperlinkElement startElement = new HtmlPageScannerHyperlinkElement(urls[i], urls[i], false);
            // Ids run 0, -1, -2, ... so the first URL gets id 0 and later start pages get negative
            // ids.
            startElement.setElementId(0 - i);   // zero or negative element-id's for starting web pages
    
            // add starting web page
            pageScannerProcessor.add(startElement);
        }
    }

    /**
     * Builds a single-start-URL scan from a GUI input record and copies every GUI setting into the
     * resources. Unlike the list constructor, the processor is created only after all settings are
     * applied. The record's excludePathPatterns, followWebServers, includeOptions and annotation
     * strings must be non-null, because each is tokenized or copied.
     */
    public HtmlPageScanner(PageScannerGuiInputData scannerInputData)
    {
        // The processor is not created here but at the end, once the resources are fully
        // configured.
        pageScannerResources = new HtmlPageScannerResources();

        // Start-Url
        String startUrl = scannerInputData.startUrl;
        
        // prepare url for String-Parse-URL
        if ((!startUrl.toLowerCase().startsWith("http://")) && (!startUrl.toLowerCase().startsWith("https://")))
        {
            startUrl = "http://" + startUrl;
        }

        ParseUrl startParseUrl = new ParseUrl(startUrl);
        
        // An invalid or non-absolute URL aborts construction with a RuntimeException before
        // anything else is configured.
        if (!startParseUrl.isValid()) throw new RuntimeException("*** error: invalid url \"" + startUrl + "\" ***");
        if (!startParseUrl.isAbsolute()) throw new RuntimeException("*** error: invalid url \"" + startUrl + "\" ***");
        
        // The starting page is saved before the trailing-slash rule below can change startUrl.
        startingWebPage = new String(startUrl);

        // top level restriction
        if (startParseUrl.getFile() == null) startUrl = (startUrl.toLowerCase() + "/");
        else
            if (startParseUrl.getFile().length() > 1)
            {
                // file path is no top level
                int pos = startUrl.lastIndexOf("/");
                if (pos != -1)
                {
                    String toplevelUrlPath = startUrl.substring(0, pos);
                    pageScannerResources.getHtmlPageScannerToplevelRestrictionMap().addToplevelUrlPath(toplevelUrlPath);
                }
            }

        // add base url to whitelist
        pageScannerResources.getHtmlPageScannerWhitelist().add(startUrl);

        // Char-Encoding
        pageScannerResources.setCharEncoding(scannerInputData.charEncoding);

        // Exclude-Path-Patterns
        StringTokenizer st1 = new StringTokenizer(scannerInputData.excludePathPatterns, ",");
        // Exclude patterns are comma-separated; fields that are blank after trimming are skipped
        // rather than added as empty patterns.
        while (st1.hasMoreTokens())
        {
            String excludePathPattern = st1.nextToken().trim();

            // add value to Path Pattern Blacklist
            if (excludePathPattern.length() > 0) pageScannerResources.getHtmlPageScannerPatternBlacklist().addPattern(excludePathPattern);
        }

        // Follow-Web-Servers
        StringTokenizer st2 = new StringTokenizer(scannerInputData.followWebServers, ",");
        while (st2.hasMoreTokens())
        {
            String followWebServer = st2.nextToken().trim();

            // add value to whitelist
            if (followWebServer.length() > 0)
            {
                if ((!followWebServer.toLowerCase().startsWith("http://"))
                        && (!followWebServer.toLowerCase().startsWith("https://")))
                {
                    followWebServer = "http://" + followWebServer;
                }

                pageScannerResources.getHtmlPageScannerWhitelist().add(followWebServer);
            }
        }

        // Include Options (File Extensions)
        
        // Include Images
        if (scannerInputData.includeImages == 1)
        {
            // Remove Image Extensions
            pageScannerResources.getHtmlPageScannerFileExtensionBlacklist().removeList("image");
            // Only a flag value of exactly 1 removes these lists; any other value leaves image,
            // animation, css and js extensions blacklisted.
            pageScannerResources.getHtmlPageScannerFileExtensionBlacklist().removeList("animation");
            pageScannerResources.getHtmlPageScannerFileExtensionBlacklist().removeList("css");
            pageScannerResources.getHtmlPageScannerFileExtensionBlacklist().removeList("js");
        }

        // Include PDF
        if (scannerInputData.includePDF == 1)
        {
            // Remove PDF Extension
            pageScannerResources.getHtmlPageScannerFileExtensionBlacklist().removeList("pdf");
        }

        // Include Office
        if (scannerInputData.includeOffice == 1)
        {
            // Remove Office Extensions
            pageScannerResources.getHtmlPageScannerFileExtensionBlacklist().removeList("office");
        }

        // Include Ascii
        if (scannerInputData.includeAscii == 1)
        {
            // Remove Ascii Extensions
            pageScannerResources.getHtmlPageScannerFileExtensionBlacklist().removeList("text");
        }

        // Include MM
        if (scannerInputData.includeMM == 1)
        {
            // Remove Multimedia Extensions (Audio/Video)
            pageScannerResources.getHtmlPageScannerFileExtensionBlacklist().removeList("movie");
            // Movie and music lists are removed together under the single multimedia flag.
            pageScannerResources.getHtmlPageScannerFileExtensionBlacklist().removeList("music");
        }

        // Include Binary
        if (scannerInputData.includeBinary == 1)
        {
            // Remove Binary Extensions
            pageScannerResources.getHtmlPageScannerFileExtensionBlacklist().removeList("exe");
            // The binary flag clears three lists at once: exe, binary and archive.
            pageScannerResources.getHtmlPageScannerFileExtensionBlacklist().removeList("binary");
            pageScannerResources.getHtmlPageScannerFileExtensionBlacklist().removeList("archive");
        }

        // Include Options
        StringTokenizer st4 = new StringTokenizer(scannerInputData.includeOptions, " ");
        // includeOptions is space-separated and read as option/value pairs, for example "-add .pdf
        // -remove movie". Tokens that are neither -add nor -remove are skipped one at a time, so a
        // stray value is examined as a possible option on the next pass.
        while (st4.hasMoreTokens())
        {
            String includeOption = st4.nextToken().trim();
            
            if (includeOption.length() > 0)
            {
                // The option name is matched case-insensitively; an -add with no following token
                // does nothing.
                if (includeOption.equalsIgnoreCase("-add"))
                {
                    if (st4.hasMoreTokens())
                    {
                        // A value starting with "." is one extension, for example ".pdf"; anything
                        // else is treated as a list name, for example "image". Because -add
                        // removes entries from the blacklist, those types become eligible for
                        // scanning.
                        String includeOptionValue = st4.nextToken().trim();
    
                        // Ext removed from Blacklist (as single extension or as list)
                        if (includeOptionValue.startsWith(".")) pageScannerResources.getHtmlPageScannerFileExtensionBlacklist().remove(includeOptionValue);
                        else pageScannerResources.getHtmlPageScannerFileExtensionBlacklist().removeList(includeOptionValue);
                    }
                }

                // -remove does the reverse of -add, putting an extension or list back on the
                // blacklist; pairs are applied in the order they appear.
                if (includeOption.equalsIgnoreCase("-remove"))
                {
                    if (st4.hasMoreTokens())
                    {
                        // Consumes the next token as the value; without one the -remove is
                        // ignored.
                        String includeOptionValue = st4.nextToken().trim();
    
                        // Ext added to Blacklist (as single extension or as list)
                        if (includeOptionValue.startsWith(".")) pageScannerResources.getHtmlPageScannerFileExtensionBlacklist().add(includeOptionValue);
                        else pageScannerResources.getHtmlPageScannerFileExtensionBlacklist().addList(includeOptionValue);
                    }
                }
            }
        }

        // Max Scan Time Input is in Minutes, convert to Seconds
        pageScannerResources.setMaxScanTime(scannerInputData.maxScanTime * 60);

        // Passed through without range checks, unlike main, which ignores non-positive page
        // limits.
        pageScannerResources.setMaxWebPages(scannerInputData.maxWebPages);

        // Max MB Input is in MegaBytes, convert to Bytes
        pageScannerResources.setMaxBytes(scannerInputData.maxMB * 1024L * 1024L);

        // The GUI values from here to setFollowPathRepetitions are copied unchanged, with none of
        // the range checks main applies to its options.
        pageScannerResources.setMaxUrlCalls(scannerInputData.maxUrlCalls);

        pageScannerResources.setUrlTimeout(scannerInputData.urlTimeout);

        pageScannerResources.setMaxTreeDepth(scannerInputData.maxPathDepth);

        pageScannerResources.setFollowRedirections(scannerInputData.followRedirections);

        pageScannerResources.setFollowPathRepetitions(scannerInputData.followPathRepetitions);

        // The GUI sets this flag on the resources directly, while main goes through the
        // processor's setter; both only ever switch it to false.
        if (scannerInputData.followCgi == 1)
        {
            pageScannerResources.setUrlEqualWithoutCGI(false);
        }

        // Only ever switched on here; any other flag value leaves the resources' default in place.
        if (scannerInputData.verifyExternalLinks == 1)
        {
            pageScannerResources.setVerifyExternalLinks(true);
        }

        // Basic Auth
        if (scannerInputData.useBasicAuth == 1)
        {
            // Set to Resources
            pageScannerResources.setBasicAuth(scannerInputData.basicAuthUsername, scannerInputData.basicAuthPassword);
        }

        //  Proxy Forwarding
        if (scannerInputData.useProxy == 1)
        {
            // Proxy, NTLM and PKCS12 settings are each fetched over a separate ProxyAdminNetCmd to
            // WebAdmin.adminHost and adminPort. A failure is only printed, and the scan goes ahead
            // without that setting.
            try
            {
                // set Next Proxy Config
                NextProxyConfig nextProxyConfig = (new ProxyAdminNetCmd(WebAdmin.adminHost, WebAdmin.adminPort)).getProxyRecoderSettings().getNextProxyConfig();

                pageScannerResources.setNextProxyConfig(nextProxyConfig);
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }

        // NTLM
        if (scannerInputData.useNtlm == 1)
        {
            // A failure fetching the NTLM settings leaves the resources without an NTLM
            // configuration, and construction still completes.
            try
            {
                // get NTLM Values
                NtlmConfig ntlmConfig = (new ProxyAdminNetCmd(WebAdmin.adminHost, WebAdmin.adminPort)).getNtlmAuthentication();

                pageScannerResources.setNtlmConfig((ntlmConfig));
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }

        // PKCS12
        if (scannerInputData.usePkcs12 == 1)
        {
            // Same pattern as the proxy block: any exception is printed and the PKCS12 container
            // is simply not set.
            try
            {
                // get PKCS12 Values
                PKCS12Container pkcs12ContainerObject = (new ProxyAdminNetCmd(WebAdmin.adminHost, WebAdmin.adminPort)).getPkcs12Container();

                pageScannerResources.setPKCS12Container((pkcs12ContainerObject));
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }

        // Language
        pageScannerResources.setBrowserLanguage(scannerInputData.browserLanguage);
        
        // SSL-Protocol
        pageScannerResources.setSslVersion(scannerInputData.sslVersion);
        
        // Annotation
        comment = new String(scannerInputData.annotation);
        
        // The GUI path always keeps request headers, response headers and response content for
        // each URL call; main keeps them too unless -nokeepurldata is given.
        pageScannerResources.setKeepUrlRequestHeader(true);
        pageScannerResources.setKeepUrlResponseHeader(true);
        pageScannerResources.setKeepUrlResponseContent(true);

        // create starting element
        HtmlPageScannerHyperlinkElement startElement = new HtmlPageScannerHyperlinkElement(startUrl, startUrl, false);
        // The GUI scan has exactly one start element, so only id 0 is used.
        startElement.setElementId(0);       // 0 element-id

        // Created after all configuration so the processor starts from the finished resources; the
        // start element is added only once the processor exists.
        pageScannerProcessor = new HtmlPageScannerProcessor(pageScannerResources);
        
        // add starting web page
        pageScannerProcessor.add(startElement);
    }

    /**
     * Returns the first start URL, or null for an object that was never constructed from URLs or
     * loaded.
     */
    public String getStartingWebPage()
    {
        return startingWebPage;
    }

    /**
     * Delegates to the processor, so it throws NullPointerException if called before a processor
     * exists, such as right after the no-argument constructor.
     */
    public void setUrlEqualWithoutCGI(boolean state)
    {
        pageScannerProcessor.setUrlEqualWithoutCGI(state);
    }

    public HtmlPageScannerResources getHtmlPageScannerResources()
    {
        return pageScannerResources;
    }

    public HtmlPageScannerProcessor getHtmlPageScannerProcessor()
    {
        return pageScannerProcessor;
    }

    /**
     * Accepts any object, but scan() casts it to HtmlPageScannerLogInterface; passing null turns
     * per-element logging off.
     */
    public void setHtmlPageScannerLogInterfaceObject(Object object)
    {
        htmlPageScannerLogInterfaceObject = object;
    }

    // show option: display-checksum
    public boolean getShowChecksum()
    {
        // Read by main's sort and detail reports as well as by logLastScannedElement, so a loaded
        // scan shows checksums according to the saved flag.
        return showChecksum;
    }
    public void setShowChecksum(boolean state)
    {
        showChecksum = state;
    }
    
    /**
     * Copies a non-null comment and maps null to "", which keeps getComment non-null.
     */
    public void setComment(String comment)
    {
        if (comment != null) this.comment = new String(comment);
        else this.comment = "";
    }
    public String getComment()
    {
        return comment;
    }

    /**
     * Drives the crawl to completion: each processNext call handles one element, and the loop ends
     * when it returns false. IOException and SAXException stop the loop and propagate to the
     * caller, leaving the processor with whatever it had processed so far.
     */
    public void scan() throws IOException, SAXException
    {
        while (pageScannerProcessor.processNext() == true)
        {
            // Logging happens only when a logger is set; a null last element is skipped rather
            // than passed on.
            if (htmlPageScannerLogInterfaceObject != null)
            {
                HtmlPageScannerElement scannerElement = pageScannerProcessor.getLastScannedElement();
                
                if (scannerElement != null) ((HtmlPageScannerLogInterface) htmlPageScannerLogInterfaceObject).logLastScannedElement(scannerElement);
            }
        }
    }

    public void logLastScannedElement(HtmlPageScannerElement lastScannedElement)
    {
        String timeString = "";
        // The response time is shown only for HTTP status values of 100 or more; lower values
        // print without a time.
        if (lastScannedElement.getHttpStatus() >= 100) timeString = (" " + lastScannedElement.getTotalTime() + "ms");
        
        String checksumString = "";
        // The checksum appears only when -checksum set showChecksum and the element carries a
        // checksum; MD5.toString formats it after a "0x" prefix.
        if ((showChecksum == true) && (lastScannedElement.getContentChecksum() != null)) checksumString = (" 0x" + MD5.toString(lastScannedElement.getContentChecksum()));

        System.out.println("" + lastScannedElement.getTreeDepth() + ": " + lastScannedElement.getAbsoluteUrl() + " " + lastScannedElement.getHttpStatus() + " " + lastScannedElement.getContentType() + " " + lastScannedElement.getContentSize() + "bytes" + timeString + checksumString);
    }
    
    public static String proposeScanFileName(String inputUrlList, long time)
    {
        StringTokenizer st = new StringTokenizer(inputUrlList, ",");
        String inputUrl = st.nextToken().trim();

        if ((!inputUrl.toLowerCase().startsWith("http://")) && (!inputUrl.toLowerCase().startsWith("https://")))
        {
            inputUrl = "http://" + inputUrl;
        }
        
        ParseUrl parseUrl = new ParseUrl(inputUrl);

        // Invalid or relative URLs raise a RuntimeException, which main turns into exit status -2.
        if (!parseUrl.isValid()) throw new RuntimeException("*** error: invalid url \"" + inputUrl + "\" ***");
        if (!parseUrl.isAbsolute()) throw new RuntimeException("*** error: invalid url \"" + inputUrl + "\" ***");

        String host = parseUrl.getHost().toLowerCase();
        if (host.startsWith("www.")) host = host.substring(4);
        
        // replace '.' and '-'
        host = Lib.replaceTextPattern(host, ".", "_", 0);
        // After both replacements the host contains only underscores in place of dots and hyphens,
        // keeping the file name to a single base name and one extension.
        host = Lib.replaceTextPattern(host, "-", "_", 0);

        // The port is included so scans of the same host on different ports get different names.
        String fileName = host + "_" + parseUrl.getPort();
        // The time argument goes into the name, so main passes the current time to give each save
        // its own file.
        fileName = fileName + "_" + ZoneTime.dateToFileString(new Date(time), true, false);

        fileName = fileName + ".prxscn";
        
        return fileName;
    }
    
    /**
     * Same host rule as proposeScanFileName but with no port and no time, so every call for one
     * host yields the same name, for example "example_org.prxdat".
     */
    public static String proposeWebSessionFileName(String inputUrl)
    {
        if ((!inputUrl.toLowerCase().startsWith("http://")) && (!inputUrl.toLowerCase().startsWith("https://")))
        {
            inputUrl = "http://" + inputUrl;
        }

        ParseUrl parseUrl = new ParseUrl(inputUrl);

        if (!parseUrl.isValid()) throw new RuntimeException("*** error: invalid url \"" + inputUrl + "\" ***");
        if (!parseUrl.isAbsolute()) throw new RuntimeException("*** error: invalid url \"" + inputUrl + "\" ***");

        String host = parseUrl.getHost().toLowerCase();
        if (host.startsWith("www.")) host = host.substring(4);

        // replace '.' and '-'
        host = Lib.replaceTextPattern(host, ".", "_", 0);
        host = Lib.replaceTextPattern(host, "-", "_", 0);

        String fileName = host;
        fileName = fileName + ".prxdat";

        return fileName;
    }
    
    /**
     * Opens the file with FileOutputStream, which replaces any existing content, and writes the
     * whole scanner through writeObject.
     */
    public void writeObjectToFile(String filePath) throws IOException
    {
        DataOutputStream dataOutputStream = new DataOutputStream(new FileOutputStream(filePath));
        
        writeObject(dataOutputStream);

        dataOutputStream.close();
    }
    /**
     * Reads a file produced by writeObjectToFile; emitEvents is forwarded to the processor's
     * readObject.
     */
    public void readObjectFromFile(String filePath, boolean emitEvents) throws IOException
    {
        DataInputStream dataInputStream = new DataInputStream(new FileInputStream(filePath));
        
        readObject(dataInputStream, emitEvents);

        dataInputStream.close();
    }
    
    /**
     * Writes the fields in a fixed order: format tag, starting page, resources, checksum flag,
     * input args, comment, processor. readObject reads them back in exactly this order, so both
     * methods must change together or saved files will no longer load. The logger object is not
     * saved.
     */
    public void writeObject(DataOutputStream dataOutputStream) throws IOException
    {
        // write version
        ObjectTransfer.writeObjectString(dataOutputStream, "V4.1-C");

        // write class data
        ObjectTransfer.writeObjectString(dataOutputStream, startingWebPage);
        // The resources are written here, before the processor, because readObject needs the
        // restored resources to rebuild the processor.
        pageScannerResources.writeObject(dataOutputStream);
        dataOutputStream.writeBoolean(showChecksum);
        ObjectTransfer.writeObjectString(dataOutputStream, mainInputArgs);
        ObjectTransfer.writeObjectString(dataOutputStream, comment);

        // Scan Function calls write object
        pageScannerProcessor.writeObject(dataOutputStream);
    }

    /**
     * Replaces the current resources and processor with newly read ones, so it works on an object
     * made with the no-argument constructor. The format tag is read and discarded without being
     * checked.
     */
    public void readObject(DataInputStream dataInputStream, boolean emitEvents) throws IOException
    {
        // skip version
        ObjectTransfer.readObjectString(dataInputStream);

        // read class data
        startingWebPage = ObjectTransfer.readObjectString(dataInputStream);

        // A new resources object is created before reading, so any settings this object held
        // earlier are discarded.
        pageScannerResources = new HtmlPageScannerResources();
        pageScannerResources.readObject(dataInputStream);

        showChecksum = dataInputStream.readBoolean();
        mainInputArgs = ObjectTransfer.readObjectString(dataInputStream);
        comment = ObjectTransfer.readObjectString(dataInputStream);

        // Scan Function calls read object
        pageScannerProcessor = new HtmlPageScannerProcessor();
        // The processor is read with the freshly restored resources, which links the two the same
        // way the constructors do; emitEvents is forwarded unchanged.
        pageScannerProcessor.readObject(dataInputStream, pageScannerResources, emitEvents);
    }

    /**
     * Command-line entry point. It prints the banner and help, validates the key, applies global
     * settings, then either builds and runs a new scan from args[0] or loads a saved one with
     * -load. Afterwards it prints the selected reports and exits with the processor status; any
     * exception exits with -2.
     */
    public static void main(String[] args)
    {
        {
            // The banner is skipped with -nowelcome, matched case-insensitively.
            if (ParseArgs.hasIgnoreCaseOption(args, "-nowelcome") == false)
            {
                String welcomeString = "Proxy Sniffer V4.1-C";
                String emptyString = "";
    
                System.out.println(emptyString);
                System.out.println("+----------------------------------------------------------------+");
                System.out.print(  "| " + welcomeString);
                // Pads the title line with 63 minus the title length spaces so its closing bar
                // lines up with the box borders, as long as the title is at most 63 characters.
                for (int i = 0; i < 63 - welcomeString.length(); i++) System.out.print(" ");
                System.out.println("|");
                System.out.println("| Welcome to the Proxy Sniffer Page Scanner                      |");
                System.out.println("| Copyright by Example Software Company                          |");
                System.out.println("| http://www.product.example   E-Mail: info@company.example      |");
                System.out.println("| All Rights Reserved - License required to use this product     |");
                System.out.println("+----------------------------------------------------------------+");
                System.out.println(emptyString);
            }

            // test help
            if ((ParseArgs.hasOption(args, "-h") == true) || (ParseArgs.hasOption(args, "-help") == true) || (args.length == 0))
            {
                System.out.println();
                System.out.println("Help PageScanner");
                System.out.println("----------------");
                System.out.println();
                System.out.println("usage: java PageScanner <absolute URL> [<options>]");
                System.out.println();
                System.out.println("options:");
                System.out.println("");
                System.out.println("-tz <timezone>                          ->> set time zone (default: ECT)");
                System.out.println("-dgs a|c                                ->> set number format (decimal group separator) a = '  c = ,");
                System.out.println("-nowelcome                              ->> suppress the welcome message");
                System.out.println("");
                System.out.println("-language <abbreviation>                ->> set the preferred web browser language like 'en' or 'de' (default: no preference)");
                System.out.println("-charset <name>                         ->> set a fixed character set for parsing web pages (default: auto detect)");
                System.out.println("-addserver <server-url[, ...]>          ->> allows to scan additional (external) web servers");
                System.out.println("-add <file-type | type-list[, ...]>     ->> add file types to the list of processed url calls (default: process only html files)");
                System.out.println("-remove <file-type | type-list[, ...]>  ->> remove file types from the list of processed url calls");
                System.out.println("-ignore <file-path-pattern[, ...]>      ->> add fragments of file paths which must not be processed");
                System.out.println("");
                System.out.println("-timeout <seconds>                      ->> set the timeout for url calls in seconds (default: 20)");
                System.out.println("-maxtree <tree-depth>                   ->> restrict the level of scanning to a max. depth of file paths (default: unrestricted)");
                System.out.println("-maxpages <number>                      ->> set maximum number of scanned web pages (default: unlimited)");
                System.out.println("-maxurls <number>                       ->> set maximum number of executed url calls (default: unlimited)");
                System.out.println("-maxbytes <number>                      ->> set maximum number of received bytes (default: 40MB, -1 = unlimited)");
                System.out.println("-maxtime <seconds>                      ->> set maximum time of scanning (default: 3600 seconds, -1: unlimited)");
                System.out.println("-followredirections <number>            ->> limit the number of followed redirections (default: 10, -1: unlimited)");
                System.out.println("-followpathrepetitions <number>         ->> limit the number of followed file path repetitions (default: 1, -1: unlimited)");
                System.out.println("-followcgi                              ->> follow urls with same file path but with different cgi parameters (default: disabled)");
                System.out.println("-nokeepurldata                          ->> do not keep the transmitted and received data of the url calls (default: keep url data)");
                System.out.println("-ssl <version>                          ->> set ssl protocol version. possible values are v2, v3 or tls (default: automatic selection)");
                System.out.println("-nolog                              \t->> disable logging of executed url calls during scanning");
                System.out.println("");
                System.out.println("-title                                  ->> display the title of web pages");
                System.out.println("-checksum                               ->> display a checksum of the received content for each processed url call");
                System.out.println("");
                System.out.println("-save [<file-name>]                     ->> save the scan result a file. the file name is optional (default: *.prxscn)");
                System.out.println("-comment <text>                         ->> add a comment to the scan result file (default: no comment");
                System.out.println("-load <file-name>                       ->> load a saved file and display the scan result");
                System.out.println("");
                System.out.println("-input                              \t->> display upon completion the input arguments of the scan");
                System.out.println("-noscandone                             ->> suppress upon completion the scan done message");
                System.out.println("-nostatistic                            ->> suppress upon completion the scan statistic");
                System.out.println("-sort                                   ->> display upon completion a sorted list of all executed url calls");
                System.out.println("-nopages                                ->> suppress upon completion a statistic of all web pages");
                System.out.println("-largepages                             ->> display upon completion a statistic of all web pages, sorted by page size");
                System.out.println("-slowpages                              ->> display upon completion a statistic of all web pages, sorted by page response time");
                System.out.println("-details                                ->> display upon completion a list of all web pages and their containing url calls");
                System.out.println("-doublets                               ->> display upon completion a list of urls which contain duplicated content data");
                System.out.println("-failures                               ->> display upon completion a list failed url calls");
                System.out.println("-nononprocessed                         ->> suppress upon completion the list of non-processed web servers");
                System.out.println("");
                System.out.println("-h                                      ->> display this help text");
                System.out.println("-help                                   ->> display this help text");
                System.out.println("");
                System.out.println("----------------------------------------");
                System.out.println("");
                System.out.println("exit status:");
                System.out.println("");
                System.out.println(" -2 = internal error");
                System.out.println(" -1 = scan not started");
                System.out.println("  0 = scan normal terminated");
                System.out.println(" 11 = scan terminated: max number of web pages exceeded");
                System.out.println(" 12 = scan terminated: max number of url calls exceeded");
                System.out.println(" 13 = scan terminated: max number of bytes exceeded");
                System.out.println(" 20 = scan terminated: max scan time exceeded");
                System.out.println("");
                System.out.println("----------------------------------------");
                System.out.println("");
                System.out.println("examples:");
                System.out.println("");
                System.out.println("usage: java -Xmx512m PageScanner www.product.example -addserver www.company.example -add image,css -keepurldata -save");
                System.out.println("");
                System.out.println("add file-type example: -add \".gif,.pdf\"");
                System.out.println("add type-list example: -add \"image,css,js\"");
                System.out.println("note: the -add option is applied before the -remove option is applied. example: -add image -remove .tif");
                System.out.println("");
                System.out.println("supported type-lists are: all, animation, archive, binary, css, exe, image, js, movie, music, office, pdf, text");
                System.out.println("note: type-lists do not start with a dot '.'");
                System.out.println("");
                System.out.println("ignore file pattern example: -ignore \"/archive,/news\"");
                System.out.println("");

                // Exit status -1 matches "scan not started" in the printed list.
                System.exit(-1);
            }
        }
        
        // Every later failure, including invalid URLs and scan I/O errors, lands in the catch at
        // the end and exits with status -2.
        try
        {
            // **************************************************
    
            HtmlPageScanner      htmlPageScanner = null;
    
            // These references are filled in by both branches below so the reports after the
            // branch can use them whether the scan was run or loaded.
            HtmlPageScannerWhitelist          htmlPageScannerWhitelist = null;
            HtmlPageScannerFileExtensionBlacklist htmlPageScannerFileExtensionBlacklist = null;
            HtmlPageScannerPatternBlacklist       htmlPageScannerPatternBlacklist = null;
            HtmlPageScannerContentChecksumMap     htmlPageScannerContentChecksumMap = null;
            
            String filenameString = null;
    
            // **************************************************

            // create key
            TestKey key = new TestKey();

            // validate and set key
            key.validate(true, true);
            ProxySnifferSettings.key = key.getKey();

            // base settings
            String tzString = ParseArgs.getString(args, "-tz");
            // The time zone is a global setting and is applied in both the scan and the load
            // branch.
            if (tzString != null) ProxySnifferSettings.setTimeZone(tzString);

            String dgsString = ParseArgs.getString(args, "-dgs");
            if (dgsString != null)
            {
                // Only "a" (apostrophe) and "c" (comma) are recognized, case-insensitively; any
                // other value leaves the default grouping separator unchanged.
                if (dgsString.equalsIgnoreCase("a")) ProxySnifferSettings.defaultNumberGroupingSeparator = '\'';
                if (dgsString.equalsIgnoreCase("c")) ProxySnifferSettings.defaultNumberGroupingSeparator = ',';
            }
    
            // **************************************************

            // scan anew or load a saved scan
            String loadString = ParseArgs.getString(args, "-load");

            // Without -load a new scan is built and run; with -load none of the scan options below
            // are read, and the reports show the saved scan.
            if (loadString == null)
            {
                // create new object
                htmlPageScanner = new HtmlPageScanner(args[0]);

                // get elements
                htmlPageScannerWhitelist = htmlPageScanner.getHtmlPageScannerResources().getHtmlPageScannerWhitelist();
                htmlPageScannerFileExtensionBlacklist = htmlPageScanner.getHtmlPageScannerResources().getHtmlPageScannerFileExtensionBlacklist();
                htmlPageScannerPatternBlacklist = htmlPageScanner.getHtmlPageScannerResources().getHtmlPageScannerPatternBlacklist();
                // Keeps direct references to the resource tables so the option handlers and
                // reports do not repeat the getter chain.
                htmlPageScannerContentChecksumMap = htmlPageScanner.getHtmlPageScannerResources().getHtmlPageScannerContentChecksumMap();

                // save the command line input arguments to objects value
                StringBuffer tmpStringBuffer = new StringBuffer();
                for (int c = 0; c < args.length; c++)
                {
                    if (c > 0) tmpStringBuffer.append(" ");

                    boolean argContainsSpace = (args[c].indexOf(" ") != -1);
                    if (argContainsSpace) tmpStringBuffer.append("\"");
                    tmpStringBuffer.append(args[c]);
                    if (argContainsSpace) tmpStringBuffer.append("\"");
                }
                htmlPageScanner.mainInputArgs = tmpStringBuffer.toString();
    
                String commentString = ParseArgs.getString(args, "-comment");
                // Without -comment the comment stays "", as set by the field initializer.
                if (commentString != null) htmlPageScanner.setComment(commentString);
    
                // ************************************************** only if not loaded
                
                // log object
                if (ParseArgs.hasIgnoreCaseOption(args, "-nolog") == false) htmlPageScanner.setHtmlPageScannerLogInterfaceObject(htmlPageScanner);
                
                // language
                String languageString = ParseArgs.getString(args, "-language");
                if (languageString != null) htmlPageScanner.getHtmlPageScannerResources().setBrowserLanguage(languageString);
                
                // character set
                String charsetString = ParseArgs.getString(args, "-charset");
                if (charsetString != null) htmlPageScanner.getHtmlPageScannerResources().setCharEncoding(charsetString);

                // **************************************************

                // add server
                String addserverString = ParseArgs.getString(args, "-addserver");
                if (addserverString != null)
                {
                    StringTokenizer st1 = new StringTokenizer(addserverString, ",");
    
                    while (st1.hasMoreTokens())
                    {
                        String serverUrl = st1.nextToken().trim();

                        if ((!serverUrl.toLowerCase().startsWith("http://")) && (!serverUrl.toLowerCase().startsWith("https://")))
                        {
                            serverUrl = "http://" + serverUrl;
                        }
    
                        htmlPageScannerWhitelist.add(serverUrl);
                    }
                }
    
                String addString = ParseArgs.getString(args, "-add");
                // Tokens are lowercased; a token longer than one character that starts with "." is
                // one extension, and anything else is a list name. For example, "-add .gif,image"
                // un-blacklists .gif and the whole image list.
                if (addString != null)
                {
                    StringTokenizer st1 = new StringTokenizer(addString, ",");
    
                    while (st1.hasMoreTokens())
                    {
                        String string = st1.nextToken().trim().toLowerCase();

                        if ((string.length() > 1) && (string.startsWith(".")))
                        {
                            // Ext-Add
                            htmlPageScannerFileExtensionBlacklist.remove(string);
                        }
                        else
                        {
                            // List-Add
                            htmlPageScannerFileExtensionBlacklist.removeList(string);
                        }
                    }
                }
    
                String removeString = ParseArgs.getString(args, "-remove");
                // Runs after -add, so "-add image -remove .tif" first clears the image list and
                // then blacklists .tif again.
                if (removeString != null)
                {
                    StringTokenizer st1 = new StringTokenizer(removeString, ",");
    
                    while (st1.hasMoreTokens())
                    {
                        String string = st1.nextToken().trim().toLowerCase();

                        if ((string.length() > 1) && (string.startsWith(".")))
                        {
                            // Ext-Remove
                            htmlPageScannerFileExtensionBlacklist.add(string);
                        }
                        else
                        {
                            // List-Remove
                            htmlPageScannerFileExtensionBlacklist.addList(string);
                        }
                    }
                }

                // **************************************************
    
                String ignoreString = ParseArgs.getString(args, "-ignore");
                // Patterns are case-preserved and comma-separated; fields that are blank after
                // trimming are skipped.
                if (ignoreString != null)
                {
                    StringTokenizer st1 = new StringTokenizer(ignoreString, ",");
    
                    while (st1.hasMoreTokens())
                    {
                        String string = st1.nextToken().trim();
                        if (string.length() > 0) htmlPageScannerPatternBlacklist.addPattern(string);
                    }
                }
    
                // **************************************************
    
                Integer timeout = ParseArgs.getInteger(args, "-timeout");
                // The timeout, max-tree, max-pages, max-urls and max-time options are each applied
                // only when above zero; zero or negative values leave the resources' default
                // unchanged.
                if (timeout != null)
                {
                    int urlTimeout = timeout.intValue();
                    if (urlTimeout > 0)
                    {
                        htmlPageScanner.getHtmlPageScannerResources().setUrlTimeout(urlTimeout);
                    }
                }
    
                // **************************************************
    
                Integer maxtree = ParseArgs.getInteger(args, "-maxtree");
                if (maxtree != null)
                {
                    int maxTreeDepth = maxtree.intValue();
                    if (maxTreeDepth > 0)
                    {
                        htmlPageScanner.getHtmlPageScannerResources().setMaxTreeDepth(maxTreeDepth);
                    }
                }
    
                // **************************************************
    
                Integer maxpages = ParseArgs.getInteger(args, "-maxpages");
                if (maxpages != null)
                {
                    int maxWebPages = maxpages.intValue();
                    if (maxWebPages > 0)
                    {
                        htmlPageScanner.getHtmlPageScannerResources().setMaxWebPages(maxWebPages);
                    }
                }
    
                // **************************************************
    
                Integer maxurls = ParseArgs.getInteger(args, "-maxurls");
                if (maxurls != null)
                {
                    int maxUrlCalls = maxurls.intValue();
                    if (maxUrlCalls > 0)
                    {
                        htmlPageScanner.getHtmlPageScannerResources().setMaxUrlCalls(maxUrlCalls);
                    }
                }
    
                // **************************************************
    
                String maxbytesString = ParseArgs.getString(args, "-maxbytes");
                // Accepts a byte count with an optional k, kb, m or mb suffix in any letter case.
                if (maxbytesString != null)
                {
                    String tmpMaxbytes = maxbytesString.toLowerCase();
                    boolean kbfound = false;
                    // The "k" and "kb" checks are separate because "512kb" does not end in "k";
                    // only the "kb" branch strips it, giving "512".
                    if (tmpMaxbytes.endsWith("k"))
                    {
                        tmpMaxbytes = tmpMaxbytes.substring(0, tmpMaxbytes.length() - 1);
                        kbfound = true;
                    }
                    if (tmpMaxbytes.endsWith("kb"))
                    {
                        tmpMaxbytes = tmpMaxbytes.substring(0, tmpMaxbytes.length() - 2);
                        kbfound = true;
                    }
            
                    boolean mbfound = false;
                    // "40mb" passes neither k check nor the "m" check and is stripped by the "mb"
                    // branch, giving "40" with mbfound set.
                    if (tmpMaxbytes.endsWith("m"))
                    {
                        tmpMaxbytes = tmpMaxbytes.substring(0, tmpMaxbytes.length() - 1);
                        mbfound = true;
                    }
                    if (tmpMaxbytes.endsWith("mb"))
                    {
                        tmpMaxbytes = tmpMaxbytes.substring(0, tmpMaxbytes.length() - 2);
                        mbfound = true;
                    }
            
                    try
                    {
                        // A value that is not a valid long, for example "abc", throws
                        // NumberFormatException, which prints a stack trace and exits with -2.
                        long maxBytes = Long.valueOf(tmpMaxbytes).longValue();
            
                        // -1 means unlimited and is stored unscaled, even with a suffix: "-1k"
                        // strips to "-1" and still yields -1.
                        if (maxBytes == -1L)
                        {
                            htmlPageScanner.getHtmlPageScannerResources().setMaxBytes(maxBytes);
                        }
                        else
                        {
                            // kb and mb both multiply by 1024 once, and mb multiplies once more:
                            // "512k" gives 524288 and "40mb" gives 41943040.
                            if ((kbfound == true) || (mbfound == true)) maxBytes *= 1024L;
                            if (mbfound == true) maxBytes *= 1024L;
            
                            htmlPageScanner.getHtmlPageScannerResources().setMaxBytes(maxBytes);
                        }
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                        System.exit(-2);
                    }
                }
    
                // **************************************************
    
                Integer maxtime = ParseArgs.getInteger(args, "-maxtime");
                // Only values above zero are applied; the limit is in seconds.
                if (maxtime != null)
                {
                    int maxScanTime = maxtime.intValue();
                    if (maxScanTime > 0)
                    {
                        htmlPageScanner.getHtmlPageScannerResources().setMaxScanTime(maxScanTime);
                    }
                }
    
                // **************************************************
    
                Integer followredirections = ParseArgs.getInteger(args, "-followredirections");
                if (followredirections != null)
                {
                    int maxRedirections = followredirections.intValue();
                    // Together the two tests accept any value of -1 or more, so 0 is allowed here.
                    if ((maxRedirections == -1) || (maxRedirections >= 0))
                    {
                        htmlPageScanner.getHtmlPageScannerResources().setFollowRedirections(maxRedirections);
                    }
                }
    
                // **************************************************
    
                Integer followpathrepetitions = ParseArgs.getInteger(args, "-followpathrepetitions");
                if (followpathrepetitions != null)
                {
                    int maxPathRepetitions = followpathrepetitions.intValue();
                    // Unlike redirections, 0 is rejected here: only -1 or values of 1 or more are
                    // applied.
                    if ((maxPathRepetitions == -1) || (maxPathRepetitions >= 1))
                    {
                        htmlPageScanner.getHtmlPageScannerResources().setFollowPathRepetitions(maxPathRepetitions);
                    }
                }
    
                // **************************************************
    
                if (ParseArgs.hasIgnoreCaseOption(args, "-followcgi") == true)
                {
                    // Uses the processor's setter, which requires the processor that the URL-list
                    // constructor has already created.
                    htmlPageScanner.setUrlEqualWithoutCGI(false);
                }
    
                // Keeping URL data is the default; only -nokeepurldata turns it off.
                if (ParseArgs.hasIgnoreCaseOption(args, "-nokeepurldata") == false)
                {
                    htmlPageScanner.getHtmlPageScannerResources().setKeepUrlRequestHeader(true);
                    htmlPageScanner.getHtmlPageScannerResources().setKeepUrlResponseHeader(true);
                    htmlPageScanner.getHtmlPageScannerResources().setKeepUrlResponseContent(true);
                }

                // **************************************************
    
                String sslString = ParseArgs.getString(args, "-ssl");
                // The -ssl value is passed to the resources unchanged, with no check of the
                // accepted names.
                if (sslString != null) htmlPageScanner.getHtmlPageScannerResources().setSslVersion(sslString);

                // **************************************************
    
                htmlPageScanner.setShowChecksum(ParseArgs.hasIgnoreCaseOption(args, "-checksum"));
    
                // **************************************************
    
                boolean writeFile = false;
    
                // -dump is accepted as an alternative to -save and takes a file name the same way.
                if ((ParseArgs.hasIgnoreCaseOption(args, "-save") == true) || (ParseArgs.hasIgnoreCaseOption(args, "-dump") == true))
                {
                    writeFile = true;

                    filenameString = ParseArgs.getString(args, "-save");
                    if (filenameString == null) filenameString = ParseArgs.getString(args, "-dump");
                    if (filenameString != null)
                    {
                        // A value starting with "-" is another option rather than a file name, so
                        // "-save -checksum" falls back to a proposed name.
                        if (filenameString.startsWith("-")) filenameString = null;
                    }
                    // The proposed name uses the first URL of args[0] and the current time, for
                    // example "example_org_80_" followed by the date and ".prxscn".
                    if (filenameString == null) filenameString = proposeScanFileName(args[0], System.currentTimeMillis());
                }
    
                // **************************************************
                
                boolean suppressFinishedMessage = false;
                
                if (ParseArgs.hasIgnoreCaseOption(args, "-noscandone") == true) suppressFinishedMessage = true;

                // Runs the whole crawl; an exception here skips saving and the reports and exits
                // with -2.
                htmlPageScanner.scan();
                
                // **************************************************
                
                if ((writeFile == true) && (filenameString != null))
                {
                    htmlPageScanner.writeObjectToFile(filenameString);
                }

                // **************************************************

                if (suppressFinishedMessage == false)
                {
                    System.out.println();
                    // Printed only for a new scan, never in the -load branch.
                    System.out.println("============================== scan done ==============================");
                    System.out.println();
                }
                
                // **************************************************
            }
            else
            {
                // The load path uses the no-argument constructor and lets readObjectFromFile
                // create the resources and processor; emitEvents is false.
                htmlPageScanner = new HtmlPageScanner();
                htmlPageScanner.readObjectFromFile(loadString, false);

                // These come from the restored resources, so reports show the saved whitelist and
                // checksum map; the checksum display flag also comes from the file, not from
                // -checksum.
                htmlPageScannerWhitelist = htmlPageScanner.getHtmlPageScannerResources().getHtmlPageScannerWhitelist();
                htmlPageScannerFileExtensionBlacklist = htmlPageScanner.getHtmlPageScannerResources().getHtmlPageScannerFileExtensionBlacklist();
                htmlPageScannerPatternBlacklist = htmlPageScanner.getHtmlPageScannerResources().getHtmlPageScannerPatternBlacklist();
                htmlPageScannerContentChecksumMap = htmlPageScanner.getHtmlPageScannerResources().getHtmlPageScannerContentChecksumMap();
            }

            // **************************************************
            
            // show option: input
            boolean showInput = ParseArgs.hasIgnoreCaseOption(args, "-input");

            // show option: title
            boolean showTitle = ParseArgs.hasIgnoreCaseOption(args, "-title");

            // show option: nostatistics
            boolean showStatistic = !ParseArgs.hasIgnoreCaseOption(args, "-nostatistic");

            // show option: sort
            boolean showSort = ParseArgs.hasIgnoreCaseOption(args, "-sort");

            // show option: pages
            boolean showPages = !ParseArgs.hasIgnoreCaseOption(args, "-nopages");

            // show option: large-pages
            boolean showLargePages = ParseArgs.hasIgnoreCaseOption(args, "-largepages");

            // show option: slow-pages
            boolean showSlowPages = ParseArgs.hasIgnoreCaseOption(args, "-slowpages");

            // show option: details
            boolean showDetails = ParseArgs.hasIgnoreCaseOption(args, "-details");

            // show option: doublets
            boolean showDoublets = ParseArgs.hasIgnoreCaseOption(args, "-doublets");
            
            // show option: failures
            boolean showFailures = ParseArgs.hasIgnoreCaseOption(args, "-failures");
    
            // show option: non-processed (web servers)
            boolean showNonProcessed = !ParseArgs.hasIgnoreCaseOption(args, "-nononprocessed");

            // **************************************************
            
            // List of Input Values
            if (showInput == true)
            {
                System.out.println();
                System.out.println("input arguments:");
                // For a loaded scan this prints the arguments saved with the file, not the current
                // command line.
                System.out.println(htmlPageScanner.mainInputArgs);
                System.out.println("[end of list]");
            }

            // **************************************************
            
            // Scan Statistic
            if (showStatistic == true)
            {
                System.out.println();
                System.out.println("scan statistic:");
                // Counters come from the processor, which for a loaded scan is the restored one,
                // so they describe the original run.
                System.out.println("- processed web pages = " + htmlPageScanner.getHtmlPageScannerProcessor().getScannedWebPagesCounter());
                System.out.println("- similar web pages = " + htmlPageScanner.getHtmlPageScannerProcessor().getHtmlPageScannerProcessedMap().getPageScannerDoubletElements(1).length);
                System.out.println("- followed redirections = " + htmlPageScanner.getHtmlPageScannerProcessor().getFollowedRedirectionCounter());
                System.out.println("- non-followed redirections = " + htmlPageScanner.getHtmlPageScannerProcessor().getNonFollowedRedirectionCounter());
                System.out.println("- processed url calls = " + htmlPageScanner.getHtmlPageScannerProcessor().getExecutedUrlCounter());
                System.out.println("- failed url calls = " + htmlPageScanner.getHtmlPageScannerProcessor().getHtmlPageScannerProcessedMap().getFailedPageScannerElementsCounter());
                System.out.println("- scan time (seconds) = " + htmlPageScanner.getHtmlPageScannerProcessor().getElapsedScanTime());
                System.out.println("- total scanned bytes = " + htmlPageScanner.getHtmlPageScannerProcessor().getTotalScannedBytes());
                // Shows the exit status as text; the same status value becomes the process exit
                // code at the end of main.
                System.out.println("- scan exit status = " + HtmlPageScannerProcessor.processorStatusToString(htmlPageScanner.getHtmlPageScannerProcessor().getProcessorStatus()));
                System.out.println("[end of list]");
            }
            
            // **************************************************
            
            // Sort Statistic
            if (showSort == true)
            {
                System.out.println();
                System.out.println("sorted list:");
                
                // The sort helper's result is not used, so it orders the array itself before
                // printing.
                HtmlPageScannerElement[] sortedUrlArray = htmlPageScanner.getHtmlPageScannerProcessor().getHtmlPageScannerProcessedMap().getPageScannerElements();

                // Sort
                HtmlPageScannerProcessedMap.sortByHostProtocolPortFile(sortedUrlArray);

                // Uses the same line layout as logLastScannedElement, reading the checksum flag
                // through getShowChecksum.
                for (int c = 0; c < sortedUrlArray.length; c++)
                {
                    String timeString = "";
                    if (sortedUrlArray[c].getHttpStatus() >= 100) timeString = (" " + sortedUrlArray[c].getTotalTime() + "ms");
                    
                    String checksumString = "";
                    if ((htmlPageScanner.getShowChecksum() == true) && (sortedUrlArray[c].getContentChecksum() != null)) checksumString = (" 0x" + MD5.toString(sortedUrlArray[c].getContentChecksum()));

                    System.out.println("" + sortedUrlArray[c].getTreeDepth() + ": " + sortedUrlArray[c].getAbsoluteUrl() + " " + sortedUrlArray[c].getHttpStatus() + " " + sortedUrlArray[c].getContentType() + " " + sortedUrlArray[c].getContentSize() + "bytes" + timeString + checksumString);
                }
                System.out.println("[end of list]");
            }

            // **************************************************

            // Pages Statistic
            if (showPages == true)
            {
                System.out.println();
                System.out.println("web pages:");

                // Builds the per-page statistic from the resources and processor; the large- and
                // slow-page reports build it again on their own before sorting.
                PageScannerResultDetails scannerResultDetails = new PageScannerResultDetails(htmlPageScanner.getHtmlPageScannerResources(), htmlPageScanner.getHtmlPageScannerProcessor());
                PageScannerWebPageStatisticResult[] pageStatistics = scannerResultDetails.getWebPageStatistic();

                // The page-number column is as wide as the digits of the count plus one: with 99
                // pages "100" sets a width of 3, so "#7" prints as "#7  " before the separator.
                String maxCounterString = ("" + (pageStatistics.length + 1));

                for (int c = 0; c < pageStatistics.length; c++)
                {
                    String cString = "" + pageStatistics[c].getPageNr();
                    while (cString.length() < maxCounterString.length()) cString = cString + " ";
                    
                    System.out.print("#" + cString + "  ");
    
                    // Sizes are right-aligned to 7 characters and times to 5; larger values simply
                    // widen the column and push the rest of the line along.
                    String sizeString = "" + pageStatistics[c].getPageContentSize();
                    while (sizeString.length() < 7) sizeString = " " + sizeString;
                    
                    System.out.print(sizeString + " bytes  ");
    
                    String timeString = "" + pageStatistics[c].getPageResponseTime();
                    while (timeString.length() < 5) timeString = " " + timeString;
                    
                    System.out.print(timeString + " ms  ");
                    
                    System.out.print(pageStatistics[c].getWebPage().getAbsoluteUrl());

                    // The title is printed only when -title is given and the page has one.
                    if ((showTitle == true) && (pageStatistics[c].getWebPage().getHtmlTitle() != null))
                    {
                        System.out.print("  \"" + pageStatistics[c].getWebPage().getHtmlTitle() + "\"");
                    }
                    
                    System.out.println();
                }
                System.out.println("[end of list]");
            }

            // **************************************************

            // Large Pages Statistic
            if (showLargePages == true)
            {
                System.out.println();
                System.out.println("web pages (sorted by size):");

                // Same columns as the plain page list, but the array is sorted by page content
                // size before printing.
                PageScannerResultDetails scannerResultDetails = new PageScannerResultDetails(htmlPageScanner.getHtmlPageScannerResources(), htmlPageScanner.getHtmlPageScannerProcessor());
                PageScannerWebPageStatisticResult[] pageStatistics = scannerResultDetails.getWebPageStatistic();

                // Sort
                PageScannerWebPageStatisticResult.sortByPageContentSize(pageStatistics);

                String maxCounterString = ("" + (pageStatistics.length + 1));

                for (int c = 0; c < pageStatistics.length; c++)
                {
                    String cString = "" + pageStatistics[c].getPageNr();
                    while (cString.length() < maxCounterString.length()) cString = cString + " ";
                    
                    System.out.print("#" + cString + "  ");
    
                    String sizeString = "" + pageStatistics[c].getPageContentSize();
                    while (sizeString.length() < 7) sizeString = " " + sizeString;
                    
                    System.out.print(sizeString + " bytes  ");
    
                    String timeString = "" + pageStatistics[c].getPageResponseTime();
                    while (timeString.length() < 5) timeString = " " + timeString;
                    
                    System.out.print(timeString + " ms  ");
                    
                    System.out.print(pageStatistics[c].getWebPage().getAbsoluteUrl());

                    if ((showTitle == true) && (pageStatistics[c].getWebPage().getHtmlTitle() != null))
                    {
                        System.out.print("  \"" + pageStatistics[c].getWebPage().getHtmlTitle() + "\"");
                    }
                    
                    System.out.println();
                }
                System.out.println("[end of list]");
            }

            // **************************************************

            // Slow Pages Statistic
            if (showSlowPages == true)
            {
                System.out.println();
                System.out.println("web pages (sorted by response time):");

                // Same columns again, sorted by page response time instead.
                PageScannerResultDetails scannerResultDetails = new PageScannerResultDetails(htmlPageScanner.getHtmlPageScannerResources(), htmlPageScanner.getHtmlPageScannerProcessor());
                PageScannerWebPageStatisticResult[] pageStatistics = scannerResultDetails.getWebPageStatistic();

                // Sort
                PageScannerWebPageStatisticResult.sortByPageResponseTime(pageStatistics);

                String maxCounterString = ("" + (pageStatistics.length + 1));

                for (int c = 0; c < pageStatistics.length; c++)
                {
                    String cString = "" + pageStatistics[c].getPageNr();
                    while (cString.length() < maxCounterString.length()) cString = cString + " ";
                    
                    System.out.print("#" + cString + "  ");
    
                    String sizeString = "" + pageStatistics[c].getPageContentSize();
                    while (sizeString.length() < 7) sizeString = " " + sizeString;
                    
                    System.out.print(sizeString + " bytes  ");
    
                    String timeString = "" + pageStatistics[c].getPageResponseTime();
                    while (timeString.length() < 5) timeString = " " + timeString;
                    
                    System.out.print(timeString + " ms  ");
                    
                    System.out.print(pageStatistics[c].getWebPage().getAbsoluteUrl());

                    if ((showTitle == true) && (pageStatistics[c].getWebPage().getHtmlTitle() != null))
                    {
                        System.out.print("  \"" + pageStatistics[c].getWebPage().getHtmlTitle() + "\"");
                    }
                    
                    System.out.println();
                }
                System.out.println("[end of list]");
            }

            // **************************************************

            // Details
            if (showDetails == true)
            {
                System.out.println();
                System.out.println("web page details:");

                HtmlPageScannerProcessedMap            pageScannerProcessedMap = htmlPageScanner.getHtmlPageScannerProcessor().getHtmlPageScannerProcessedMap();
                // The elements are sorted the same way as in the -sort report, and each page is
                // numbered by its position in that order starting at 1.
                HtmlPageScannerElement[] sortedUrlArray  = pageScannerProcessedMap.getPageScannerElements(1, true);

                // Sort
                HtmlPageScannerProcessedMap.sortByHostProtocolPortFile(sortedUrlArray);

                for (int c = 0; c < sortedUrlArray.length; c++)
                {
                    // Base Web Page Detail
                    {
                        String timeString = "";
                        if (sortedUrlArray[c].getHttpStatus() >= 100) timeString = (" " + sortedUrlArray[c].getTotalTime() + "ms");
                        
                        String checksumString = "";
                        if ((htmlPageScanner.getShowChecksum() == true) && (sortedUrlArray[c].getContentChecksum() != null)) checksumString = (" 0x" + MD5.toString(sortedUrlArray[c].getContentChecksum()));

                        String titleString = "";
                        if ((showTitle == true) && (sortedUrlArray[c].getHtmlTitle() != null)) titleString = (" \"" + sortedUrlArray[c].getHtmlTitle() + "\"");

                        System.out.println("#" + (c + 1) + ": " + sortedUrlArray[c].getAbsoluteUrl() + " " + sortedUrlArray[c].getHttpStatus() + " " + sortedUrlArray[c].getContentType() + " " + sortedUrlArray[c].getContentSize() + "bytes" + timeString + checksumString + titleString);
                    }

                    // Followed links are printed as "  + url", with status, type, size, time and
                    // checksum added only when the processed map has an element for that absolute
                    // URL.
                    HtmlPageScannerHyperlinkElement[] consideredDev1 = sortedUrlArray[c].getConsideredHyperlinkElements();
                    for (int d1 = 0; d1 < consideredDev1.length; d1++)
                    {
                        System.out.print("  + " + consideredDev1[d1].getAbsoluteUrl());
                        
                        HtmlPageScannerElement detailScannerElement = pageScannerProcessedMap.getPageScannerElement(consideredDev1[d1].getAbsoluteUrl());
                        if (detailScannerElement != null)
                        {
                            String timeString2 = "";
                            if (detailScannerElement.getHttpStatus() >= 100) timeString2 = (" " + detailScannerElement.getTotalTime() + "ms");
                            
                            String checksumString2 = "";
                            if ((htmlPageScanner.getShowChecksum() == true) && (detailScannerElement.getContentChecksum() != null)) checksumString2 = (" 0x" + MD5.toString(detailScannerElement.getContentChecksum()));

                            System.out.print(" " + detailScannerElement.getHttpStatus() + " " + detailScannerElement.getContentType() + " " + detailScannerElement.getContentSize() + "bytes" + timeString2 + checksumString2);
                        }

                        System.out.println();
                    }

                    // Links that were not followed are printed as "  - " with their original URL
                    // text rather than the resolved absolute URL.
                    HtmlPageScannerHyperlinkElement[] nonConsideredDev1 = sortedUrlArray[c].getNonConsideredHyperlinkElements();
                    for (int d1 = 0; d1 < nonConsideredDev1.length; d1++)
                    {
                        System.out.println("  - " + nonConsideredDev1[d1].getOriginalUrl());
                    }

                }
                System.out.println("[end of list]");
            }

            // **************************************************

            // Doublets
            if (showDoublets == true)
            {
                System.out.println();
                System.out.println("duplicated content: (*)");

                // For each content checksum that has duplicates, prints the first URL and then
                // each duplicate URL marked with "  * ".
                HtmlPageScannerContentChecksumMapElement[] doubletsElements = htmlPageScannerContentChecksumMap.getDoubletsContentChecksumMapElements();
                for (int c = 0; c < doubletsElements.length; c++)
                {
                    System.out.println("- " + doubletsElements[c].getOriginalAbsoluteUrl());

                    String[] tmpDoubletsElements = doubletsElements[c].getDoubletsAbsoluteUrls();

                    for (int d1 = 0; d1 < tmpDoubletsElements.length; d1++)
                    {
                        System.out.println("  * " + tmpDoubletsElements[d1]);
                    }
                }
                System.out.println("[end of list]");
            }

            // **************************************************
            
            // Failures
            if (showFailures == true)
            {
                System.out.println();
                System.out.println("failed url calls:");

                HtmlPageScannerElement[] failedUrlArray = htmlPageScanner.getHtmlPageScannerProcessor().getHtmlPageScannerProcessedMap().getFailedPageScannerElements(false);
                for (int c = 0; c < failedUrlArray.length; c++)
                {
                    String timeString = "";
                    // Unlike the other listings, the time here has no leading space; the line
                    // instead ends "bytes " followed by the time, for example "bytes 87ms".
                    if (failedUrlArray[c].getHttpStatus() >= 100) timeString = ("" + failedUrlArray[c].getTotalTime() + "ms");

                    System.out.println("- " + failedUrlArray[c].getTreeDepth() + ": " + failedUrlArray[c].getAbsoluteUrl() + " " + failedUrlArray[c].getHttpStatus() + " " + failedUrlArray[c].getContentType() + " " + failedUrlArray[c].getContentSize() + "bytes " + timeString);
                }
                System.out.println("[end of list]");
            }

            // **************************************************

            // Non-Processed
            if (showNonProcessed == true)
            {
                System.out.println();
                System.out.println("non-processed web servers:");
                
                // Lists whitelisted servers that the whitelist reports as never processed, such as
                // an -addserver entry the crawl never reached.
                String[] nonProcessedServers = htmlPageScannerWhitelist.getNonProcessedServers();

                for (int c = 0; c < nonProcessedServers.length; c++)
                {
                    System.out.println("- " + nonProcessedServers[c]);
                }
                System.out.println("[end of list]");
            }
            
            // **************************************************
            
            // save option
            
            if (filenameString != null)
            {
                System.out.println();
                System.out.println("scan saved to file:");
                System.out.println(filenameString);
                System.out.println("[end of list]");
            }
            
            // **************************************************

            System.exit(htmlPageScanner.getHtmlPageScannerProcessor().getProcessorStatus());
        }
        catch (Exception e)
        {
            // Any exception that reaches this point, including RuntimeException from URL
            // validation, exits with status -2.
            e.printStackTrace();
            System.exit(-2);
        }
    }

}
