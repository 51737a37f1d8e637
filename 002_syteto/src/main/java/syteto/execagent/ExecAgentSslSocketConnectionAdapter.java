package syteto.execagent;

import syteto.femtowebserver.adapter.HttpdSocketConnection;
import syteto.femtowebserver.httpd.HttpdConnection;
import syteto.femtowebserver.httpd.HttpdConnectionAdapterInterface;
import syteto.femtowebserver.httpd.HttpdProperties;

import java.net.Socket;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;

/**
 * A SSL Socket connection adapter for opening an SSL Socket to listen for
 * client http requests and return a new SSL socket connection.
 *
 */
public class ExecAgentSslSocketConnectionAdapter implements HttpdConnectionAdapterInterface
{
	private SSLServerSocket serverSocket = null;
	
	private SSLContext serverContext = null;
	private KeyStore keyStore = null;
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
		// One ExecAgentKeyStore supplies both the key store and its password.
		ExecAgentKeyStore store = new ExecAgentKeyStore();
		keyStore = store.getKeyStore();
		keyStoreFile = store.getKeyStoreFile();
		
    // the server key comes from the key store; client certificates are not requested
    KeyManagerFactory keyManagerFactory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
    keyManagerFactory.init(keyStore, store.getKeyStorePassword());
    serverContext = SSLContext.getInstance("TLS");
    // Null trust managers and a null random source make the SSLContext use the platform defaults.
    serverContext.init(keyManagerFactory.getKeyManagers(), null, null);

    // create and start server
    serverSocket = (SSLServerSocket)serverContext.getServerSocketFactory().createServerSocket(ctx.getServerPort(), 50, ctx.getBindAddress());
    // accept() then throws SocketTimeoutException after 1000 ms without a client, so
    // getNextConnection never blocks longer than a second.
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
		// init must have completed first. The request timeout is in seconds: 30 gives a 40000 ms
		// read timeout on the client socket.
		Socket clientSocket = serverSocket.accept();

		// ten seconds more than the request timeout
		clientSocket.setSoTimeout((ctx.getRequestTimeout()+10)*1000);

		// The connection is labelled with the "https" scheme.
		return(new HttpdSocketConnection(clientSocket,"https"));
	} // getNextConnection


	/** Shuts down this connection adapter.
  @param ctx the current http context
	@throws Exception
	*/
	public void shutdown(HttpdProperties ctx) throws Exception
	{
		// Closing the server socket ends any pending accept. init must have run, or serverSocket
		// is still null.
		serverSocket.close();
	} // shutdown

////////////////////////////////////////////////////////////////////////////////

} // class ExecAgentSslSocketConnectionAdapter
