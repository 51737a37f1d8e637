/*
 * Handles one client connection of the recording proxy. It reads an HTTP request from the client
 * socket, rewrites its headers, and sends it either straight to the target host or to a configured
 * next proxy, then relays the response back to the client. With HTTP/1.1 enabled, server
 * connections come from a shared socket pool. A failed send on a reused socket is retried once on
 * a fresh socket, and a 401 carrying an NTLM or Negotiate challenge drives up to three request
 * rounds of an NTLM handshake. While recording is started, each request is appended to the shared
 * record vector and later gets its response attached. Request and response listeners are called
 * around the exchange, and closeConnection runs on both normal and exception exits.
 */
package syteto.proxysniffer;

import cgl.narada.util.Base64;
import cgl.narada.util.ntlm.NTLMType1Message;
import cgl.narada.util.ntlm.NTLMType2Message;
import cgl.narada.util.ntlm.NTLMType3Message;

import syteto.prxutils.LmV2;
import syteto.prxutils.NtlmResponder;
import syteto.utils.Base64Encoder;
import syteto.utils.HttpSocketPool;
import syteto.utils.HttpSocketPoolItem;
import syteto.utils.Lib;
import syteto.utils.NextProxyConfig;
import syteto.utils.NtlmConfig;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.security.Provider;
import java.security.Security;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Created per accepted client socket; all the work happens in run, and each instance serves
 * exactly one request/response exchange before closing the client socket.
 */
class ProxyClientThread extends Thread {
    private ProxySnifferListenerHandler listenerHandler = null;
    private Socket clientSocket = null;
    /**
     * Client input stream; HttpRequest reads the request from it, and closeConnection closes it.
     */
    private InputStream bIn = null;
    private BufferedOutputStream bOut = null;
    /**
     * Replaced by fresh copies of the template request during HTTP/1.1 retries and NTLM rounds, so
     * after the loop it holds the last request actually sent.
     */
    private HttpRequest httpRequest = null;
    private boolean enableHttp11 = false;
    private ProxyRecoderSettings proxyRecoderSettings = null;

    /**
     * Only set when HTTP/1.1 is disabled; pooled connections are reached through the pool item
     * instead.
     */
    private Socket serverSocket = null;
    /**
     * Point either to this thread's own server socket or to the streams of the pooled item, which
     * the pool keeps owning.
     */
    private BufferedOutputStream sOut = null;
    private BufferedInputStream sIn = null;
    private HttpResponse httpResponse = null;


    /**
     * Only stores its arguments; no stream is opened until run.
     */
    ProxyClientThread(ProxySnifferListenerHandler listenerHandler, Socket clientSocket, boolean enableHttp11,
                      ProxyRecoderSettings proxyRecoderSettings) throws IOException {
        this.listenerHandler = listenerHandler;
        this.clientSocket = clientSocket;
        this.enableHttp11 = enableHttp11;
        this.proxyRecoderSettings = proxyRecoderSettings;
    }


    /**
     * The outer catch handles every failure after the request is read. It logs the failure (when
     * logging is on), closes the pooled socket if one was taken, and closes the client connection,
     * so no response is sent to the client on error.
     */
    public void run() {
        NextProxyConfig nextProxyConfig = proxyRecoderSettings.getNextProxyConfig();
        HttpSocketPool socketPool = ProxySniffer.getSocketPool();
        HttpSocketPoolItem item = null;
        NtlmResponder ntlmResponder = null;
        ProxyDataRecord proxyDataRecord = null;
        // Cleared for hosts matching a fixed prefix; this silences both the normal traffic log and
        // the error dump in the outer catch.
        boolean isLog = true;
        NtlmConfig ntlmConfig = null;
        LmV2 lmV2 = null;

        // Raw receive logs filled by HttpRequest and HttpResponse, dumped only when the exchange
        // fails.
        Vector receiveRequestLog = new Vector();
        Vector receiveResponseLog = new Vector();

        try {
            // get client request
            bIn = clientSocket.getInputStream();
            httpRequest = new HttpRequest(bIn, null, receiveRequestLog);
            if (httpRequest.getHost() != null) {
                // The host is lower-cased and trimmed before the prefix test, so case and
                // surrounding spaces do not matter.
                if (httpRequest.getHost().toLowerCase().trim().startsWith("www.vendor.example")) isLog = false;
            }

            if (isLog) {
                // Debug mode prints the full received request; otherwise a one-line summary plus
                // the body (if any), passed through Lib.toAsciiString.
                if (ProxySnifferSettings.debugLog) Stdout.log(httpRequest.getReceiveLog());
                else {
                    Stdout.log(httpRequest.getShortLog());
                    if (httpRequest.getContentLength() > 0)
                        Stdout.log("   >>> " + Lib.toAsciiString(httpRequest.getContentString(), true));
                }
            }

            // modify request header
            httpRequest.stripHeaderField("Proxy-Connection");

            // request listeners
            int requestId = listenerHandler.getNextRequestId();
            // The same id is passed to callResponseListeners later, so listeners can pair each
            // response with its request.
            listenerHandler.callRequestListeners(httpRequest, requestId);

            // append authentication header for next-proxy use
            if (isProxyConnect(httpRequest.getHost(), nextProxyConfig)) {
                // Basic proxy credentials are added only for a non-empty username; a null password
                // yields "user:", so username "u" with no password encodes "u:".
                String nextproxyusername = nextProxyConfig.getAuthUsername();
                String nextproxypassword = nextProxyConfig.getAuthPassword();
                if (nextproxyusername != null && nextproxyusername.length() > 0) {
                    String usernamepassword = nextproxyusername + ":";
                    if (nextproxypassword != null) usernamepassword += nextproxypassword;
                    httpRequest.addHeaderField("Proxy-Authorization", "Basic " +
                            Base64Encoder.encode(usernamepassword), 2);
                }
            }

            // append HTTP-No-Cache-Directive for next-proxy use
            if (isProxyConnect(httpRequest.getHost(), nextProxyConfig) && nextProxyConfig.isDisabledHttpProxyCache()) {
                httpRequest.stripHeaderField("Pragma");
                httpRequest.stripHeaderField("Cache-Control");
                httpRequest.appendHeaderField("Pragma", "no-cache");
            }

            // replaceHeaderField reports whether a Connection header existed; the header is
            // appended only when it did not, so there is exactly one Connection header either way.
            if (!enableHttp11) {
                // http 1.0
                if (!httpRequest.replaceHeaderField("Connection", "close"))
                    httpRequest.appendHeaderField("Connection", "close");
            } else {
                // http 1.1
                if (!httpRequest.replaceHeaderField("Connection", "Keep-Alive"))
                    httpRequest.appendHeaderField("Connection", "Keep-Alive");
                // Proxy-Connection was stripped at the start and is re-added only when the request
                // goes to the next proxy.
                if (isProxyConnect(httpRequest.getHost(), nextProxyConfig))
                    httpRequest.appendHeaderField("Proxy-Connection", "Keep-Alive");
            }

            // append 'Host' header field
            if (!httpRequest.hasHeaderField("host")) {
                // The default ports 80 and 443 are left out of the Host value; port 8080 on host h
                // gives "h:8080".
                String host = httpRequest.getHost();
                if (httpRequest.getPort() != 80 && httpRequest.getPort() != 443) host += ":" + httpRequest.getPort();
                httpRequest.appendHeaderField("Host", host);
            }

            // SSL flag
            httpRequest.setSSL(false);

            // current time

            long currentTime = System.currentTimeMillis();

            // The socket target is the request's own host and port, or the next proxy's when
            // isProxyConnect holds.
            String serverHost = null;
            int serverPort = -1;

            // open server socket
            if (!isProxyConnect(httpRequest.getHost(), nextProxyConfig)) {
                // no next-proxy
                if (ProxySnifferSettings.debugLog)
                    Stdout.log("open socket to " +
                            httpRequest.getHost() + ":" + httpRequest.getPort());
                serverHost = httpRequest.getHost();
                serverPort = httpRequest.getPort();
            } else {
                // next proxy
                if (ProxySnifferSettings.debugLog)
                    Stdout.log("open socket to next proxy, target = " +
                            httpRequest.getHost() + ":" + httpRequest.getPort());
                serverHost = nextProxyConfig.getHttpHost();
                serverPort = nextProxyConfig.getHttpPort();
            }

            // HTTP/1.0 opens a private socket per request; HTTP/1.1 asks the pool, which may hand
            // back a socket reused from an earlier request.
            if (!enableHttp11) {
                serverSocket = new Socket(serverHost, serverPort);
            } else item = socketPool.getSocketFromPool(serverHost, serverPort, false, null);

            // time interval for server socket access
            httpRequest.setSocketOpenTime(System.currentTimeMillis() - currentTime);

            // create output and input streams for server socket
            // connection
            if (!enableHttp11) {
                // Under HTTP/1.1 these streams belong to the pool item and are reassigned whenever
                // the item is replaced below.
                sOut = new BufferedOutputStream(serverSocket.getOutputStream());
                sIn = new BufferedInputStream(serverSocket.getInputStream());
            } else {
                sOut = item.getBufferedOutputStream();
                sIn = item.getBufferedInputStream();
            }

            // add http request to record set
            if (ProxySniffer.getRecordState() == ProxySniffer.RECORD_STATE_STARTED) {
                // Synchronizing on the shared vector makes the empty check and both inserts one
                // step, so the "Start Page" break is only ever inserted before the first record.
                proxyDataRecord = new ProxyDataRecord(httpRequest);
                synchronized (ProxySniffer.recordVector) {
                    if (ProxySniffer.recordVector.size() == 0) {
                        HttpPageBreak httpPageBreak = new HttpPageBreak("Start Page", 0, null, 0);
                        ProxyDataRecord httpPBRecord = new ProxyDataRecord(httpPageBreak);
                        ProxySniffer.recordVector.addElement(httpPBRecord);
                    }
                    ProxySniffer.recordVector.addElement(proxyDataRecord);
                }
            }

            // HTTP/1.1 start
            HttpRequest templateRequest = null;
            // Copy of the fully rewritten, not yet sent request; retries and NTLM rounds rebuild
            // from it. Only HTTP/1.1 needs it, since only those paths resend.
            if (enableHttp11) templateRequest = new HttpRequest(httpRequest);

            // increase while being challenged for authentication
            for (int tryCount = 0; tryCount < 3; tryCount++) {
                // send request to target server
                // try it twice for HTTP/1.1 protocol
                for (int j = 0; j < 2; j++) {
                    // The second argument tells transmitRequest whether the request goes to a next
                    // proxy.
                    try {
                        httpRequest.transmitRequest(sOut, isProxyConnect(httpRequest.getHost(),
                                nextProxyConfig), enableHttp11);
                        sOut.flush();
                        if (ProxySnifferSettings.debugLog) Stdout.log(httpRequest.getTransmitLog());

                        // receive response from target server
                        httpResponse = new HttpResponse(sIn, httpRequest, receiveResponseLog);

                        // Set on every successful exchange, so after NTLM rounds the record holds
                        // the final response.
                        if (proxyDataRecord != null) proxyDataRecord.setHttpResponse(httpResponse);

                        if (isLog) {
                            if (ProxySnifferSettings.debugLog) Stdout.log(httpResponse.getReceiveLog());
                            else Stdout.log("   " + httpResponse.getShortLog());
                        }
                    } catch (Exception e) {
                        // The first failure under HTTP/1.1 is taken as a dead pooled connection.
                        // The socket is closed, the failed reuse is counted, a brand-new socket is
                        // opened, and the request is rebuilt before one more try. A second
                        // failure, or any failure under HTTP/1.0, ends the thread.
                        if (j == 0 && enableHttp11) {
                            // retry it one more time for HTTP/1.1 transactions
                            socketPool.returnSocketToPool(item, true); // close socket
                            socketPool.markFailedReuse(); // mark counter for failed reuse
                            item = socketPool.getNewSocket(serverHost, serverPort, false, null); // new socket
                            sOut = item.getBufferedOutputStream();
                            sIn = item.getBufferedInputStream();
                            httpRequest = new HttpRequest(templateRequest);

                            Stdout.log("########## dead network connection - retry to open socket / http 1.1");
                            continue;
                        } else {
                            // cancel thread
                            Stdout.log(e);
                            Stdout.log(receiveRequestLog);
                            Stdout.log(receiveResponseLog);
                            // The pooled socket must be closed here because closeConnection leaves
                            // pooled streams open under HTTP/1.1.
                            if (enableHttp11) socketPool.returnSocketToPool(item, true); // close socket
                            closeConnection();
                            return;
                        }
                    }
                    // Reached only after a successful exchange, so a second attempt happens only
                    // through the continue above.
                    break;
                } // end of for loop for retry protection

                // stop it if the http response is not '401' or HTTP/1.1 is disabled
                if (httpResponse.getStatus() != 401 || !enableHttp11) {
                    if (enableHttp11 && tryCount == 2) Stdout.log("########## NTLM authorisation: step 3 succeeded");
                    break;
                }

                // -----------------------------------------------------------------------------------
                // NTLM authorisation
                // -----------------------------------------------------------------------------------

                if (tryCount == 0) {
                    // NTLM authorisation (1)
                    if (!(httpResponse.hasHeaderField("WWW-Authenticate", "NTLM") ||
                            httpResponse.hasHeaderField("WWW-Authenticate", "Negotiate"))) break;

                    // Step 1 runs only when the 401 offers NTLM or Negotiate; any other 401 breaks
                    // out and is relayed to the client unchanged.
                    if (ProxySnifferSettings.debugInternal) Stdout.log("########## NTLM authorisation: step 1");

                    // check ntlm settings
                    ntlmConfig = new NtlmConfig();
                    // The configuration is parsed from ProxySniffer's stored string each time; if
                    // it is invalid, the thrown IOException reaches the outer catch.
                    ntlmConfig.setObjectString(ProxySniffer.getNtlmAuthentication());
                    if (!ntlmConfig.isValid()) throw new IOException("error: NTLM configuration required for authentication");

                    // create LmV2 handler for protocol 3
                    if (ntlmConfig.getProtocol() == 3) lmV2 = new LmV2();

                    // get a new connection
                    socketPool.returnSocketToPool(item, true); // close socket
                    // The handshake starts on a new socket that is then kept for the following
                    // rounds, since only the failure path replaces the item again.
                    item = socketPool.getNewSocket(serverHost, serverPort, false, null, 2); // new socket
                    sOut = item.getBufferedOutputStream();
                    sIn = item.getBufferedInputStream();
                    // The Authorization header added below goes into this fresh copy and is sent
                    // by the next pass of the outer loop.
                    httpRequest = new HttpRequest(templateRequest);

                    // get authentication message depending on protocol
                    if (ntlmConfig.getProtocol() == 1) {
                        // protocol 1: NTLM type 1 message, Base64 encoded
                        NTLMType1Message type1msg = new NTLMType1Message(ntlmConfig.getDomain(), Lib.getLocalHostName());
                        // Protocol 1 builds the type 1 message from the configured domain and the
                        // local host name.
                        httpRequest.appendHeaderField("Authorization", "NTLM " + type1msg.exportBase64());
                    }
                    if (ntlmConfig.getProtocol() == 2) {
                        // protocol 2: NTLM responder type 1 message, Base64 encoded
                        if (ntlmResponder == null) ntlmResponder = new NtlmResponder(3, true);
                        byte[] type1msg = ntlmResponder.getType1Message();
                        // Protocol 2 Base64-encodes the responder's raw type 1 bytes.
                        httpRequest.appendHeaderField("Authorization", "NTLM " + Base64.encodeBytes(type1msg, false));
                    }
                    if (ntlmConfig.getProtocol() == 3) {
                        // protocol 3: LmV2 type 1 token
                        String type1token = lmV2.getType1Message(ntlmConfig.getDomain());
                        // Protocol 3 sends its type 1 token under the Negotiate scheme rather than
                        // NTLM.
                        httpRequest.appendHeaderField("Authorization", "Negotiate " + type1token);
                    }
                } // end of if (tryCount == 0)

                else if (tryCount == 1) {
                    // Step 2 answers the server's challenge with a type 3 message built from it.
                    if (ProxySnifferSettings.debugInternal) Stdout.log("########## NTLM authorisation: step 2");

                    if (ntlmConfig.getProtocol() == 1 || ntlmConfig.getProtocol() == 2) {
                        // Protocols 1 and 2 need a JCE provider that is loaded by class name and
                        // registered only if no provider of that name is present. A load failure
                        // propagates to the outer catch.
                        String jceClassName = "cryptix.jce.provider.CryptixCrypto";
                        Provider jceProvider = (Provider) (Class.forName(jceClassName).newInstance());
                        if (Security.getProvider(jceProvider.getName()) == null) {
                            Stdout.log("########## Security Provider Added: " + jceClassName);
                            Security.addProvider(jceProvider);
                        }
                    }

                    // A missing header becomes "", which matches neither scheme and fails at step
                    // 2a.
                    String challengeStr = nullToBlank(httpResponse.getHeaderField("WWW-Authenticate"));
                    if (challengeStr.toLowerCase().startsWith("ntlm") || challengeStr.toLowerCase().startsWith("negotiate")) {
                        // decode challenge message
                        StringTokenizer stringTokenizer = new StringTokenizer(challengeStr, " ");
                        // The first token is the scheme; the second, as in "NTLM <token>", is the
                        // Base64 challenge. If it is absent, the step fails at 2b.
                        stringTokenizer.nextToken();
                        if (!stringTokenizer.hasMoreTokens())
                            throw new IOException("error: NTLM authentication failed at step 2b (domain=" +
                                    ntlmConfig.getDomain() + ", workstation=" + Lib.getLocalHostName() + ")");
                        String msg = stringTokenizer.nextToken();
                        // If the server announced it will close the connection, the type 3 reply
                        // cannot reach the same connection, so the step fails at 2c.
                        if (httpResponse.hasHeaderField("Connection", "close"))
                            throw new IOException("error: NTLM authentication failed at step 2c (domain=" +
                                    ntlmConfig.getDomain() + ", workstation=" + Lib.getLocalHostName() + ")");

                        // response
                        httpRequest = new HttpRequest(templateRequest);

                        // get response depending on protocol
                        if (ntlmConfig.getProtocol() == 1) {
                            // protocol 1: NTLM type 3 message built from the type 2 nonce
                            NTLMType2Message type2msg = new NTLMType2Message();
                            // The protocol 1 type 3 message is built from the nonce parsed out of
                            // the type 2 challenge plus the configured credentials.
                            type2msg.parseBase64(msg);
                            byte[] nonce = type2msg.getNonce();
                            NTLMType3Message type3msg = new NTLMType3Message(ntlmConfig.getDomain(), Lib.getLocalHostName(),
                                    ntlmConfig.getUsername(), ntlmConfig.getPassword(), nonce);
                            httpRequest.appendHeaderField("Authorization", "NTLM " + type3msg.exportBase64());
                        }
                        if (ntlmConfig.getProtocol() == 2) {
                            // protocol 2: NTLM responder type 3 message, Base64 encoded
                            byte[] type3msg = ntlmResponder.getType3Message(Base64.decode(msg), ntlmConfig.getDomain(),
                                    ntlmConfig.getUsername(), ntlmConfig.getPassword(), Lib.getLocalHostName());
                            // The responder decodes the challenge itself from the raw
                            // Base64-decoded bytes.
                            httpRequest.appendHeaderField("Authorization", "NTLM " + Base64.encodeBytes(type3msg, false));
                        }
                        if (ntlmConfig.getProtocol() == 3) {
                            // protocol 3: LmV2 type 3 token
                            String type3token = lmV2.getType3Message(msg, ntlmConfig.getDomain(),
                                    ntlmConfig.getUsername(), ntlmConfig.getPassword());
                            // LmV2 takes the challenge token as a string and returns the type 3
                            // token ready for the header.
                            httpRequest.appendHeaderField("Authorization", "Negotiate " + type3token);
                        }
                    } // if (challengeStr.toLowerCase...
                    else throw new IOException("error: NTLM authentication failed at step 2a (domain=" +
                            ntlmConfig.getDomain() + ", workstation=" + Lib.getLocalHostName() + ")");
                } // end of if (tryCount == 1)
                else if (tryCount == 2) {
                    // http status code still 401 - NTLM authentication failed
                    if (httpResponse.hasHeaderField("WWW-Authenticate", "NTLM") ||
                            httpResponse.hasHeaderField("WWW-Authenticate", "Negotiate")) {
                        // A renewed NTLM or Negotiate challenge after the type 3 message means the
                        // credentials were rejected; the username is included in the error.
                        if (ProxySnifferSettings.debugInternal) Stdout.log("########## NTLM authorisation: step 3");
                        throw new IOException("error: NTLM authentication failed at step 3 (domain=" +
                                ntlmConfig.getDomain() + ", workstation=" + Lib.getLocalHostName() +
                                ", username=" + ntlmConfig.getUsername() + ")");
                    }
                    // A 401 without an NTLM challenge still ends the loop, because tryCount 2 is
                    // the last pass, and that 401 is relayed to the client.
                    Stdout.log("########## NTLM authorisation: step 3 succeeded");
                }
            }

            // <<<<< loop for authentication >>>>>

            // log it
            if (ProxySnifferSettings.debugContent) {
                // Debug content output prints the body only when the response reports ASCII
                // content.
                if (httpResponse.isAsciiContent()) Stdout.log(httpResponse.getContentString());
                else Stdout.log("[binary content]");
            }

            // response listeners
            listenerHandler.callResponseListeners(httpResponse, requestId);

            // make counter-decision if connection can be left open
            boolean close11 = true;

            // close11 decides whether the pooled socket is closed after use. It stays true when
            // HTTP/1.1 is off or the response version is null. An HTTP/1.1 response keeps the
            // connection unless a close is signalled. Any other version closes unless keep-alive
            // is signalled: "HTTP/1.0" with "Connection: keep-alive" gives false.
            if (enableHttp11) {
                String httpVersion = httpResponse.getHttpProtocolVersion();
                String connection = httpResponse.getHeaderField("Connection");
                if (httpVersion != null) {
                    if (httpVersion.endsWith("1.1")) {
                        // http 1.1
                        close11 = false;
                        if (connection != null)
                            if (connection.equalsIgnoreCase("close")) close11 = true;
                        // Proxy-Connection is only checked when talking to the next proxy, where
                        // that header carries the proxy's keep-alive decision.
                        if (isProxyConnect(httpRequest.getHost(), nextProxyConfig))
                            if (httpResponse.hasHeaderField("Proxy-Connection", "close")) close11 = true;
                    } else {
                        // http 1.0
                        close11 = true;
                        if (connection != null)
                            if (connection.equalsIgnoreCase("keep-alive")) close11 = false;
                        if (isProxyConnect(httpRequest.getHost(), nextProxyConfig))
                            if (httpResponse.hasHeaderField("Proxy-Connection", "keep-alive")) close11 = false;
                    }
                }
            }

            // create client output stream
            bOut = new BufferedOutputStream(clientSocket.getOutputStream());

            // transmit response header and content to client
            httpResponse.transmitResponse(bOut);
            // The client stream is flushed before the pooled socket is released and before
            // closeConnection closes it.
            bOut.flush();
            if (ProxySnifferSettings.debugLog) Stdout.log(httpResponse.getTransmitLog());

            if (enableHttp11) {
                if (ProxySnifferSettings.debugInternal) Stdout.log("########## closeSocket11 = " + close11);
                // Closes the socket or keeps it for reuse according to close11.
                socketPool.returnSocketToPool(item, close11);
            }
            // Under HTTP/1.1 this leaves the pooled server streams open and closes only the client
            // side.
            closeConnection();
            if (ProxySnifferSettings.debugInternal)
                Stdout.log("########## socketPool.getReuseCount = " + socketPool.getReuseCount());
        } catch (Exception e) {
            // The failure dump includes both receive logs and any transmit logs, since any of them
            // may hold the partial exchange.
            if (isLog) {
                Stdout.log(e);
                Stdout.log(receiveRequestLog);
                if (httpRequest != null) Stdout.log(httpRequest.getTransmitLog());
                Stdout.log(receiveResponseLog);
                if (httpResponse != null) Stdout.log(httpResponse.getTransmitLog());
            }
            // item is null if the failure came before the pool was asked, so nothing is returned
            // then.
            if (enableHttp11 && item != null) socketPool.returnSocketToPool(item, true); // close socket

            closeConnection();
        }
    }


    /**
     * Called several times per request with the same arguments. It is true only for an active
     * config whose exclusion list does not cover the host, with a non-empty proxy host and a port
     * within the checked bounds.
     */
    private boolean isProxyConnect(String host, NextProxyConfig nextProxyConfig) {
        if (nextProxyConfig == null) return false;
        if (!nextProxyConfig.isActive()) return false;
        if (nextProxyConfig.isNoNextProxy(host)) return false;
        if (nextProxyConfig.getHttpHost().length() > 0) {
            if (nextProxyConfig.getHttpPort() >= 0 && nextProxyConfig.getHttpPort() <= 65536) {
                return true;
            }
        }
        return false;
    }


    /**
     * Used so header values can be lower-cased and matched without null checks.
     */
    private String nullToBlank(String string) {
        if (string == null) return "";
        else return string;
    }


    /**
     * Each close sits in its own try so one failure does not stop the others. Server streams are
     * left open under HTTP/1.1 because the pool owns them and may reuse them.
     */
    private void closeConnection() {
        // http 1.1 - never close pooled server streams
        if (!enableHttp11) {
            if (sOut != null) try {
                sOut.close();
            } catch (Exception e) {
            }
            if (sIn != null) try {
                sIn.close();
            } catch (Exception e) {
            }
        }

        // Only non-null in HTTP/1.0 mode, where this thread opened the socket itself.
        if (serverSocket != null) try {
            serverSocket.close();
        } catch (Exception e) {
        }
        // Releases whatever reader HttpRequest holds on the client input before the stream itself
        // is closed.
        if (httpRequest != null) try {
            httpRequest.closeReader();
        } catch (Exception e) {
        }
        if (bIn != null) try {
            bIn.close();
        } catch (Exception e) {
        }
        if (bOut != null) try {
            bOut.close();
        } catch (Exception e) {
        }
        // The client socket is closed last, after its streams.
        if (clientSocket != null) try {
            clientSocket.close();
        } catch (Exception e) {
        }
    }

}
