package syteto.execagent;

import syteto.femtowebserver.adapter.HttpdSocketConnection;
import syteto.femtowebserver.httpd.HttpdConnection;
import syteto.femtowebserver.httpd.HttpdConnectionAdapterInterface;
import syteto.femtowebserver.httpd.HttpdProperties;
import syteto.proxysniffer.SSLKeyStore;

import iaik.security.ssl.CipherSuiteList;
import iaik.security.ssl.KeyAndCert;
import iaik.security.ssl.SSLServerContext;
import iaik.security.ssl.SSLServerSocket;

import java.io.IOException;
import java.net.Socket;
import java.security.GeneralSecurityException;

/**
 * A SSL Socket connection adapter for opening an SSL Socket to listen for
 * client http requests and return a new SSL socket connection.
 *
 */
public class ExecAgentSslSocketConnectionAdapter implements HttpdConnectionAdapterInterface
{
	private SSLServerSocket serverSocket = null;
	
	private SSLServerContext serverContext = null;
	private SSLKeyStore keyStore = null;
	private String keyStoreFile = null;

////////////////////////////////////////////////////////////////////////////////

	/** Constructor. */
  public ExecAgentSslSocketConnectionAdapter()
  {
  }

////////////////////////////////////////////////////////////////////////////////

	/** Initialises this connection adapter.
	@param ctx the http properties
	@throws Exception
	*/
	public void init(HttpdProperties ctx) throws Exception
	{
		ExecAgentKeyStore store = new ExecAgentKeyStore();
		keyStore = store.getKeyStore();
		keyStoreFile = store.getKeyStoreFile();
		
    serverContext = new SSLServerContext(); 

    CipherSuiteList ciphers = new CipherSuiteList(3);
    serverContext.setEnabledCipherSuiteList(ciphers);
    
    setServerCertificates(serverContext,keyStoreFile);
    serverContext.updateCipherSuites();
    setTrust(serverContext,keyStoreFile);

    // allow SSL 3.0 (0x0300) up to TLS 1.0 (0x0301)
    serverContext.setAllowedProtocolVersions(0x0300, 0x0301);
    
    // create and start server
    serverSocket = new SSLServerSocket(ctx.getServerPort(), 50, ctx.getBindAddress(), serverContext);
    serverSocket.setSoTimeout(1000);
	} // init

////////////////////////////////////////////////////////////////////////////////

	/** Returns a new incoming connection.
	@param ctx the current http context
	@throws Exception
	@return the new connection
	*/
	public HttpdConnection getNextConnection(HttpdProperties ctx) throws Exception
	{
		Socket clientSocket = serverSocket.accept();

		// ten seconds more than the request timeout
		clientSocket.setSoTimeout((ctx.getRequestTimeout()+10)*1000);

		return(new HttpdSocketConnection(clientSocket,"https"));
	} // getNextConnection


	/** Shuts down this connection adapter.
  @param ctx the current http context
	@throws Exception
	*/
	public void shutdown(HttpdProperties ctx) throws Exception
	{
		serverSocket.close();
	} // shutdown

////////////////////////////////////////////////////////////////////////////////

	private void setServerCertificates(SSLServerContext serverContext, String keyStoreFile) throws IOException, GeneralSecurityException
	{
		for(int i=0; i<4; i++) {
			KeyAndCert keyAndCert = keyStore.getCredentials(i, 0, keyStoreFile);
			if(keyAndCert != null) {
				serverContext.addServerCredentials(keyAndCert);
			}
		}
	}
	

	private void setTrust(SSLServerContext serverContext, String keyStoreFile) throws IOException, GeneralSecurityException
	{
		serverContext.setRequestClientCertificate(false);
		
		serverContext.addTrustedCertificate(null);

		// trust the issuer of the server certificate
		serverContext.addTrustedCertificate(keyStore.getCertificateChain(0, 1, keyStoreFile)[1]);
	}	

////////////////////////////////////////////////////////////////////////////////

} // class ExecAgentSslSocketConnectionAdapter
