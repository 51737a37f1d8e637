package syteto.utils;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;

/**
 * digest authentication implementation.<br>
 * <br>
 * implementation details:<br>
 * 1) supports only MD5 algorithm<br>
 * 2) support only qop="auth" (!qop="auth-int")<br>
 */
public class DigestAuthContext {

    private String username = null;

    private String password = null;

    /**
     * true if digest response header lines must be added to subsequent http
     * requests.
     */
    private boolean digestInitialized = false;

    /**
     * nonce count.
     */
    private int ncCounter = 0;

    /**
     * --- started: values parsed from first '401 digest response header'
     * received ---.
     */

    private String realm = null;

    private String domain = null;

    private String nonce = null;

    private String opaque = null;

    private String stale = null;

    /**
     * Used when the challenge has no algorithm key; read401DigestResponse resets it for each
     * challenge.
     */
    private String algorithm = "MD5"; // default value

    private String qop = null;

    /**
     * --- stopped: values parsed from first '401 digest response header'
     * received ---.
     */

    /**
     * check if digest authentication is requested.
     * 
     * @param httpResponseHeader
     *            http response header.
     * @return true if digest authentication is requested.
     */
    public static boolean requiresDigestAuth(HttpResponseHeader httpResponseHeader) {
        // All three conditions must hold: status 401, a WWW-Authenticate header, and a scheme
        // starting with "digest " in any case, trailing space included.
        if (httpResponseHeader.getHttpStatusCode() != 401) {
            return false;
        }
        String wwwAuthenticateResponse = httpResponseHeader.getHeaderField("WWW-Authenticate");
        if (wwwAuthenticateResponse == null) {
            return false;
        }
        if (!wwwAuthenticateResponse.toLowerCase().startsWith("digest ")) {
            return false;
        }
        return true;
    }

    /**
     * constructor.
     * 
     * @param username
     *            user name.
     * @param password
     *            password.
     */
    public DigestAuthContext(String username, String password) {
        // A null user name or password fails here with NullPointerException.
        this.username = new String(username);
        this.password = new String(password);
    }

    /**
     * check if first digest response header is already received.
     * 
     * @return true if first digest response header is already received.
     */
    public boolean isInitialized() {
        return digestInitialized;
    }

    /**
     * initialize digest auth context with data from first 401 digest response
     * header.
     * 
     * @param httpResponseHeader
     *            http response header.
     * @param debug
     *            log vector or null.
     * @return true if suitable digest response.
     */
    boolean read401DigestResponse(HttpResponseHeader httpResponseHeader, Object /* LogVectorInterface */debug) {

        // get digest data from http response
        String wwwAuthenticateResponse = httpResponseHeader.getHeaderField("WWW-Authenticate");
        if (wwwAuthenticateResponse == null) {
            return false;
        }

        // Non-digest challenges leave the previous state untouched, because the reset below comes
        // after this check.
        if (wwwAuthenticateResponse.toLowerCase().startsWith("digest ") == false) {
            return false;
        }

        // remove previous values
        digestInitialized = false;

        // Each new challenge restarts the nonce count, so the next request sends nc=00000001, and
        // values of an earlier challenge are dropped.
        ncCounter = 0;

        realm = null;
        domain = null;
        nonce = null;
        opaque = null;
        stale = null;
        algorithm = "MD5"; // default
        qop = null;

        //
        // find key=value pairs of WWW-Authenticate header in the following format:
        //    WWW-Authenticate: Digest realm="Access To Private Area", 
        //                            nonce="I5dq+bo2BAA=19a31b4932858aa2fdb10b9a61037f6ddffeac30", 
        //                            algorithm=MD5, 
        //                            domain="/", 
        //                            qop="auth"
        //

        // remove WWW-Authenticate=Digest
        String wwwAuthData = wwwAuthenticateResponse.substring(7);

        // parse key-value pairs in 'Digest' header line
        KeyValueParser keyValueParser = new KeyValueParser(wwwAuthData);

        realm = keyValueParser.getValue("realm");
        domain = keyValueParser.getValue("domain");
        nonce = keyValueParser.getValue("nonce");
        opaque = keyValueParser.getValue("opaque");
        stale = keyValueParser.getValue("stale");

        if (keyValueParser.getValue("algorithm") != null) {
            algorithm = keyValueParser.getValue("algorithm");
        }
        if (keyValueParser.getValue("qop") != null) {
            qop = keyValueParser.getValue("qop");
        }

        // realm and nonce are required here; domain is optional.
        if ((realm == null) || (nonce == null)) {
            if (debug != null) {
                ((LogVectorInterface) debug)
                        .log("*** --- vvv --- invalid response for digest authentication received from web server received ---vvv--- *** ");
                ((LogVectorInterface) debug).log("realm = " + realm);
                ((LogVectorInterface) debug).log("domain = " + domain);
                ((LogVectorInterface) debug).log("nonce = " + nonce);
                ((LogVectorInterface) debug)
                        .log("*** --- ^^^ --- invalid response for digest authentication received from web server received ---^^^--- *** ");
            }
            return false; // invalid value(s) received for digest authentication
        }

        if (algorithm.equalsIgnoreCase("MD5") == false) {
            if (debug != null) {
                ((LogVectorInterface) debug)
                        .log("*** --- vvv --- invalid response for digest authentication received from web server received ---vvv--- *** ");
                ((LogVectorInterface) debug).log("algorithm = " + algorithm + "   (only MD5 is supported!)");
                ((LogVectorInterface) debug)
                        .log("*** --- ^^^ --- invalid response for digest authentication received from web server received ---^^^--- *** ");
            }
            return false; // only MD5 supported
        }
        if (qop != null) {
            if (qop.equalsIgnoreCase("auth") == false && hasAuthQop(qop)) {
                qop = "auth";
            }
            if (qop.equalsIgnoreCase("auth") == false) {
                if (debug != null) {
                ((LogVectorInterface) debug)
                        .log("*** --- vvv --- invalid response for digest authentication received from web server received ---vvv--- *** ");
                ((LogVectorInterface) debug).log("qop = " + qop + "   (only \"auth\" is supported!)");
                ((LogVectorInterface) debug)
                        .log("*** --- ^^^ --- invalid response for digest authentication received from web server received ---^^^--- *** ");
                }
                return false; // only qop="auth" supported
            }
        }

        if (debug != null) {
            ((LogVectorInterface) debug).log("--- vvv --- digest authentication ---vvv---");
            ((LogVectorInterface) debug).log("realm = " + realm);
            ((LogVectorInterface) debug).log("domain = " + domain);
            ((LogVectorInterface) debug).log("nonce = " + nonce);
            if (opaque != null) {
                ((LogVectorInterface) debug).log("opaque = " + opaque);
            }
            if (stale != null) {
                ((LogVectorInterface) debug).log("stale = " + stale);
            }
            ((LogVectorInterface) debug).log("algorithm = " + algorithm);
            if (qop != null) {
                ((LogVectorInterface) debug).log("qop = " + qop);
            }
            ((LogVectorInterface) debug).log("--- ^^^ --- digest authentication ---^^^---");
        }

        // A challenge without qop is handled as qop=auth, so the response hash always includes nc
        // and cnonce.
        if (qop == null) {
            qop = "auth";
        }

        return true;
    }

    /**
     * check if a comma separated qop list offers "auth".
     * 
     * @param qopList
     *            qop value from 401 response.
     * @return true if "auth" is one of the listed values.
     */
    private static boolean hasAuthQop(String qopList) {
        int start = 0;
        while (start <= qopList.length()) {
            int end = qopList.indexOf(',', start);
            if (end < 0) {
                end = qopList.length();
            }
            if (qopList.substring(start, end).trim().equalsIgnoreCase("auth")) {
                return true;
            }
            start = end + 1;
        }
        return false;
    }

    /**
     * get next nonce count as padded string.
     * 
     * @return next nonce count as padded string.
     */
    private String getNextNcCounter() {
        // Incremented before use, so the first request sends 00000001. It is left-padded to 8
        // digits, so 5 becomes "00000005"; longer counts are not cut.
        ncCounter++;
        String ncCounterPadded = "" + ncCounter;
        while (ncCounterPadded.length() < 8) {
            ncCounterPadded = "0" + ncCounterPadded;
        }
        return ncCounterPadded;
    }

    /**
     * calculate HA1 = MD5(username:realm:password).
     * 
     * @param username
     *            user name.
     * @param realm
     *            realm from 401 response.
     * @param password
     *            password.
     * @return HA1.
     */
    private static String calcHA1(String username, String realm, String password) {
        // Recomputed on every request from the realm of the latest challenge.
        String ha1TextToHash = username + ":" + realm + ":" + password;
        MD5 md5Ha1 = new MD5(ha1TextToHash);
        md5Ha1.calc();
        return md5Ha1.toString();
    }

    /**
     * calculate HA2 = MD5(httpRequestMethod:uri).
     * 
     * @param httpRequestMethod
     *            http request method.
     * @param uri
     *            uri.
     * @return HA2.
     */
    private static String calcHA2(String httpRequestMethod, String uri) {
        String ha2TextToHash = httpRequestMethod + ":" + uri;
        MD5 md5Ha2 = new MD5(ha2TextToHash);
        md5Ha2.calc();
        return md5Ha2.toString();
    }

    /**
     * calculate digest response.
     * 
     * @param ha1
     *            HA1.
     * @param nonce
     *            nonce.
     * @param ncCounter
     *            nonce counter.
     * @param cnonce
     *            client nonce.
     * @param qop
     *            qop from response.
     * @param ha2
     *            HA2.
     * @return digest response.
     */
    private static String calcDigestResponse(String ha1, String nonce, String ncCounter, String cnonce, String qop,
            String ha2) {
        // response = MD5(HA1:nonce:nc:cnonce:qop:HA2). The field order must match what the server
        // hashes.
        String digestResponseTextToHash = ha1 + ":" + nonce + ":" + ncCounter + ":" + cnonce + ":" + qop + ":" + ha2;
        MD5 md5Digest = new MD5(digestResponseTextToHash);
        md5Digest.calc();
        return md5Digest.toString();
    }

    /**
     * calculate client nonce string (16 characters).
     * 
     * @return client nonce string.
     */
    private String calcCnonce() {
        // Client nonce: the first 16 characters of the MD5 text of a Math.random value. It is new
        // on every request.
        MD5 md5Cnonce = new MD5("" + Math.random());
        md5Cnonce.calc();
        return md5Cnonce.toString().substring(0, 16);
    }

    /**
     * calculate header line for first digest request.
     * 
     * @param httpRequestHeader
     *            http request header for the Authorization line.
     * @return Authorization digest request header string.
     */
    public String calcFirstDigestRequestHeaderLine(HttpRequestHeader httpRequestHeader) {

        String ha1 = calcHA1(username, realm, password);

        String httpRequestMethod = httpRequestHeader.getHttpRequestMethod();
        // The uri field sent below must be the same text hashed into HA2, so both use this one
        // variable.
        String uri = httpRequestHeader.getParsedUrl().getFile();
        String ha2 = calcHA2(httpRequestMethod, uri);
        // Each call uses up one nonce count, even if the request is never sent.
        String ncCounter = getNextNcCounter();

        String cnonce = calcCnonce();
        String digestResponse = calcDigestResponse(ha1, nonce, ncCounter, cnonce, qop, ha2);

        // format Authorization value

        String digestRequestHeaderLine = 
        	"Digest username=\"" + username + "\", " + 
        	"realm=\"" + realm + "\", " + 
        	"nonce=\"" + nonce + "\", " + 
        	"uri=\"" + uri + "\", " + 
        	"algorithm=MD5, " + 
        	"response=\"" + digestResponse + "\", " + 
        	"qop=auth, " + 
        	"nc=" + ncCounter + ", " + 
        	"cnonce=\"" + cnonce + "\"";

        if (opaque != null) {
            digestRequestHeaderLine += ", opaque=\"" + opaque + "\"";
        }

        // Only this method marks the context as initialized; callers then use
        // calcNextDigestRequestHeaderLine.
        digestInitialized = true;

        return digestRequestHeaderLine;
    }

    /**
     * update from http response header.
     * 
     * @param responseHeader
     *            latest http response header.
     */
    public void updateFromResponseHeader(HttpResponseHeader responseHeader) {

        //
        // look for a new nonce and use it for the following http request
        // received as Authentication-Info:
        // Authentication-Info: nextnonce="I5dq+bjCBAA=d8bbbb148de7a2abe2b3e003c1b0ac9d0d485724"
        //
        String authenticationInfo = responseHeader.getHeaderField("Authentication-Info");

        if (authenticationInfo == null) {
            // A response without Authentication-Info keeps the current nonce.
            return; // no values received or changed
        }

        KeyValueParser keyValueParser = new KeyValueParser(authenticationInfo);

        String newNonce = keyValueParser.getValue("nextnonce");

        if (newNonce != null) {
            // Only nextnonce replaces the nonce. The nonce count is not reset here, so it keeps
            // rising across nonces.
            nonce = newNonce;
        }
    }

    /**
     * calculate next header line for digest request.
     * 
     * @param httpRequestHeader
     *            http request header for the Authorization line.
     * @return Authorization digest request header string.
     */
    public String calcNextDigestRequestHeaderLine(HttpRequestHeader httpRequestHeader) {

        String ha1 = calcHA1(username, realm, password);

        String httpRequestMethod = httpRequestHeader.getHttpRequestMethod();
        String uri = httpRequestHeader.getParsedUrl().getFile();
        String ha2 = calcHA2(httpRequestMethod, uri);
        String ncCounter = getNextNcCounter();

        String cnonce = calcCnonce();
        String digestResponse = calcDigestResponse(ha1, nonce, ncCounter, cnonce, qop, ha2);

        // format Authorization value

        String digestRequestHeaderLine = 
        	"Digest username=\"" + username + "\", " + 
        	"realm=\"" + realm + "\", " + 
        	"nonce=\"" + nonce + "\", " + 
        	"uri=\"" + uri + "\", " + 
        	"algorithm=MD5, " + 
        	"response=\"" + digestResponse + "\", " + 
        	"qop=auth, " + 
        	"nc=" + ncCounter + ", " + 
        	"cnonce=\"" + cnonce + "\"";

        if (opaque != null) {
            digestRequestHeaderLine += ", opaque=\"" + opaque + "\"";
        }

        // Unlike the first-request variant, this leaves digestInitialized unchanged.
        return digestRequestHeaderLine;
    }
    
    /**
     * main method for standalone test.
     * 
     * @param args
     *            args - nothing required.
     */
    public static void main(String[] args) {
        try {
            String wwwAuthenticateResponse = 
            	"HTTP/1.1 401 Authorization Required\r\n" + 
            	"WWW-Authenticate: Digest realm=\"Access To Private Area\"," + 
            	" nonce=\"I5dq+bo2BAA=19a31b4932858aa2fdb10b9a61037f6ddffeac30\"," + 
            	" algorithm=MD5, domain=\"/\", qop=\"auth\"\r\n" + 
            	"\r\n";

            LogVector debug = new LogVector();

            BufferedInputStream testContent = new BufferedInputStream(new ByteArrayInputStream(wwwAuthenticateResponse.getBytes()));
            
            HttpResponseHeader httpResponseHeader = new HttpResponseHeader(null, testContent, 0, null, null);

            DigestAuthContext dac = new DigestAuthContext("testuser", "testpassword");

            // The result is ignored; main only exercises parsing and prints the debug log.
            DigestAuthContext.requiresDigestAuth(httpResponseHeader);
            dac.read401DigestResponse(httpResponseHeader, debug);

            debug.dumpLog(System.out);
            
            testContent.close();

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
