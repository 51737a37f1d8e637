package ice.ssl;

import ice.debug.Debug;
import ice.util.Defs;
import ice.util.io.DataStorage;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Hashtable;

/**
 * This class implements client sockets (also called just "sockets")
 * using the Secure Sockets Layer (SSL) protocol.  A SSL socket is a client
 * socket that can operate over a SSL enabled ServerSocket.
 * The SSL protocol provides confidentiality, integrity, and authenticates
 * the servers (optionally the client can be authenticated).
 * <P>
 * Supported protocols are SSL 2.0, SSL 3.0 and TLS 1.0.
 * <p>
 * Creating a secure SSL connection is thus as easy as the following snippet :
 *
 * <pre>
 * String host = "myserver.example";
 * int port = 443; // default port for https.
 * //Open a secure connection.
 * SSLSocket socket = new SSLSocket(host,port);
 * byte[] request;
 *
 * //write some bytes, create the request with what you want
 * socket.getOutputStream().write(request);
 * //getting the response
 * byte[] response = new byte[512];
 * int bytesRead = socket.getInputStream().read(response);
 * </pre>
 * Of course you would have to check that the response is complete but that
 * is not needed for the simplicity of this example.
 * <p>
 * Certificates :
 * When a server certificate has to be decided on, the certificate manager
 * of the socket is asked first, then the certificate callback if one is set.
 * Without a certificate manager the blocking certificate listener decides.
 */
public final class SSLSocket extends Socket {
	/**
	 * The current version of the reference implementation
	 */

	public static final String VERSION = "v3_0_7";

	static {
		if (Debug.trace) {
			Debug.traceAsIs("ICEssl " + VERSION);
		} else if (Defs.sysPropertyBoolean("ice.browser.verbose", true)) {
			System.out.println("ICEssl " + VERSION);
			System.out.println("(c) Sample Software Corp.");
		}

		try {
			System.out.println("This trial expires July 17. 2006");
			Date date = new Date();
			Date limit = new SimpleDateFormat("yyyyMMdd")
						.parse("20060717");
			if (date.after(limit)) {
				System.out.println("This trial of the ICEssl module has " +
								   "expired!!!");
				System.out.println("Please, obtain a later version from " +
								   "www.vendor.example");
				System.exit(0);
			}
		} catch (ParseException pe) {
			System.exit(0);
		}
	}

	static boolean useSecureRandom = true;

	/**
	 * <var>sessionCache</var> saves a list of successfull negotiated
	 * sessions. It is indexed by the inetAddress of the target.
	 * It is used and updated to support the Resume mechanism.
	 * A session is only stored when it is resumable.
	 *
	 * @see ice.ssl.SessionState
	 */
	private static Hashtable sessionCache = new Hashtable();

	//
	// Information about the local protocol setup
	//

	// Protocol constants

	/**
	 * <var>SSL_2_0</var> identifies Secure socket Layer version 2.
	 */
	public static final int SSL_2_0 = 0x01;
	/**
	 * <var>SSL_3_0</var> identifies Secure socket Layer version 3.
	 */
	public static final int SSL_3_0 = 0x02;
	/**
	 * <var>TLS_1_0</var> identifies Transport Layer Security version 1.0.
	 */
	static final int TLS_1_0 = 0x04;

	private static int protocols = SSLSocket.SSL_3_0;
	static int highestProto = ((protocols & TLS_1_0) != 0) ? TLS_1_0
			: ((protocols & SSL_3_0) != 0) ? SSL_3_0 : SSL_2_0;

	/**
	 * <var>ALL_CERTIFICATES</var> indicates that all certficates received
	 * should Generate a Certificate Event.
	 *
	 * @see ERROR_CERTIFICATES
	 * @see NO_CERTIFICATES
	 */
	public final static int ALL_CERTIFICATES = 1;
	/**
	 * <var>ERROR_CERTIFICATES</var> indicates that all certificates
	 * with a failed verification should Generate a Certificate Event.
	 *
	 * @see ALL_CERTIFICATES
	 * @see NO_CERTIFICATES
	 */
	public final static int ERROR_CERTIFICATES = 2;
	/**
	 * <var>NO_CERTIFICATES</var> indicates that all verification errors
	 * should throw an exceptions, Not generate Events.
	 *
	 * @see ALL_CERTIFICATES
	 * @see ERROR_CERTIFICATES
	 */
	public final static int NO_CERTIFICATES = 3;

	private static int certEvents = SSLSocket.ERROR_CERTIFICATES;

	//
	// Local Cipher Definitions
	//

	/**
	 * SSL3_NULL_WITH_NULL_NULL Always null == No protection
	 */
	public static final int SSL3_NULL_WITH_NULL_NULL = 0x00;
	/**
	 * SSL3_RSA_WITH_NULL_MD5   Identification with MD5
	 */
	public static final int SSL3_RSA_WITH_NULL_MD5   = 0x01;
	/**
	 * SSL3_RSA_WITH_NULL_SHA   Identification with SHA
	 */
	public static final int SSL3_RSA_WITH_NULL_SHA   = 0x02;
	/**
	 * SSL3_RSA_EXPORT_WITH_RC4_40_MD5  Exportable RC4, 40 bits
	 */
	public static final int SSL3_RSA_EXPORT_WITH_RC4_40_MD5 = 0x03;
	/**
	 * SSL3_RSA_WITH_RC4_128_MD5    RC4, 128 bits, MD5 hash
	 */
	public static final int SSL3_RSA_WITH_RC4_128_MD5   = 0x04;
	/**
	 * SSL3_RSA_WITH_RC4_128_SHA    RC4, 128 bits, SHA hash
	 */
	public static final int SSL3_RSA_WITH_RC4_128_SHA   = 0x05;
	/**
	 * SSL3_RSA_EXPORT_WITH_RC2_CBC_40_MD5  Exportable RC2, CBC, MD5 hash
	 */
	public static final int SSL3_RSA_EXPORT_WITH_RC2_CBC_40_MD5 = 0x06;
	/**
	 * SSL3_RSA_EXPORT_WITH_DES40_CBC_SHA  Exportable DES, CBC, SHA hash
	 */
	public static final int SSL3_RSA_EXPORT_WITH_DES40_CBC_SHA = 0x08;
	/**
	 * SSL3_RSA_WITH_DES_CBC_SHA DES, CBC, SHA hash
	 */
	public static final int SSL3_RSA_WITH_DES_CBC_SHA   = 0x09;
	/**
	 * SSL3_RSA_WITH_3DES_EDE_CBC_SHA    3DES EDE, CBC, SHA hash
	 */
	public static final int SSL3_RSA_WITH_3DES_EDE_CBC_SHA   = 0x0A;

	static final int SSL3_DH_DSS_EXPORT_WITH_DES40_CBC_SHA   = 0x0B;
	static final int SSL3_DH_DSS_WITH_DES_CBC_SHA            = 0x0C;
	static final int SSL3_DH_DSS_WITH_3DES_EDE_CBC_SHA       = 0x0D;
	static final int SSL3_DH_RSA_EXPORT_WITH_DES40_CBC_SHA   = 0x0E;
	static final int SSL3_DH_RSA_WITH_DES_CBC_SHA            = 0x0F;
	static final int SSL3_DH_RSA_WITH_3DES_EDE_CBC_SHA       = 0x10;
	static final int SSL3_DHE_DSS_EXPORT_WITH_DES40_CBC_SHA  = 0x11;
	static final int SSL3_DHE_DSS_WITH_DES_CBC_SHA           = 0x12;
	static final int SSL3_DHE_DSS_WITH_3DES_EDE_CBC_SHA      = 0x14;
	static final int SSL3_DHE_RSA_EXPORT_WITH_DES40_CBC_SHA  = 0x15;
	static final int SSL3_DHE_RSA_WITH_DES_CBC_SHA           = 0x16;
	static final int SSL3_DHE_RSA_WITH_3DES_EDE_CBC_SHA      = 0x17;

	private final static int[] supportedCipherSuites = {
		SSL3_NULL_WITH_NULL_NULL,
		SSL3_RSA_WITH_NULL_MD5,
		SSL3_RSA_WITH_NULL_SHA,
		SSL3_RSA_EXPORT_WITH_RC4_40_MD5,

		SSL3_RSA_WITH_RC4_128_MD5,
		SSL3_RSA_WITH_RC4_128_SHA,
		SSL3_RSA_EXPORT_WITH_RC2_CBC_40_MD5,
		SSL3_RSA_EXPORT_WITH_DES40_CBC_SHA,

		SSL3_RSA_WITH_DES_CBC_SHA,
        SSL3_RSA_WITH_3DES_EDE_CBC_SHA
	};

	//
	// Local Cipher definitions for SSL2.
	//
	/**
	 * <var>SSL2_RC4_128_WITH_MD5</var> Secure connection with SSL2
	 * using 128 bit RC4 encryption with MD5 digest for a valid
	 * Message Authentication Code.
	 */
	public static final int SSL2_RC4_128_WITH_MD5  = 0x010080;
	/**
	 * <var>SSL2_RC4_128_EXPORT40_WITH_MD5</var> Secure connection
	 * with SSL2. Using 128 bit RC4 encryption with an exportable 40
	 * bits key.
	 * Using MD5 as a digest algorithm for a valid Message
	 * Authentication Code.
	 */
	public static final int SSL2_RC4_128_EXPORT40_WITH_MD5 = 0x020080;
	/**
	 * <var>SSL2_RC2_128_CBC_WITH_MD5</var> Secure connection with SSL2.
	 * Using 128 bits RC2 encryption in CBC mode
	 * Using MD5 as a digest algorithm for a valid Message
	 * Authentication Code.
	 */
	public static final int SSL2_RC2_128_CBC_WITH_MD5  = 0x030080;
	/**
	 * <var>SSL2_RC2_128_CBC_EXPORT40_WITH_MD5</var> Secure connection
	 * with SSL2. Using 40 bits RC2 encryption in CBC mode
	 * Using MD5 as a digest algorithm for a valid Message
	 * Authentication Code.
	 */
	public static final int SSL2_RC2_128_CBC_EXPORT40_WITH_MD5 = 0x040080;

    public static final int SSL2_DES_64_CBC_WITH_MD5            = 0x060040;
	public static final int SSL2_DES_192_EDE3_CBC_WITH_MD5     = 0x0700C0;

	private final static int[] supportedV2CipherSuites = {
		SSL2_RC4_128_WITH_MD5,
		SSL2_RC4_128_EXPORT40_WITH_MD5,
		SSL2_RC2_128_CBC_WITH_MD5,
		SSL2_RC2_128_CBC_EXPORT40_WITH_MD5,
		SSL2_DES_64_CBC_WITH_MD5,
		SSL2_DES_192_EDE3_CBC_WITH_MD5
	};

	/**
	 * <var>cipherSuite</var> is a list sent to the server.
	 * The client sends a list of the cryptographic options(ciphers)
	 * it supports, ordered from most to least desirable.
	 *
	 * @see getCipherSuiteList
	 * @see setCipherSuiteList
	 */
	private static int[] cipherSuite = {
		SSL3_RSA_WITH_RC4_128_SHA,
        SSL3_RSA_WITH_RC4_128_MD5,
        SSL3_RSA_WITH_3DES_EDE_CBC_SHA
	};

	/**
	 * <var>compressionMethods</var> is a list sent to the server.
	 * It indicates which compression methods the client supports.
	 *
	 * @see getCompressionMethodList
	 * @see setCompressionMethodList
	 */
	private static int[] compressionMethods = {
		0};

	/**
	 * <var>v2CipherSuite</var> is a list sent to the server.
	 * The client sends a list of the cryptographic options(ciphers)
	 * it supports, ordered from most to least desirable.
	 *
	 * @see getCipherSuiteListV2
	 * @see setCipherSuiteListV2
	 */
	private static int[] v2CipherSuite = {
		SSL2_RC4_128_WITH_MD5,
		SSL2_RC2_128_CBC_WITH_MD5,
		SSL2_DES_192_EDE3_CBC_WITH_MD5,
        SSL2_DES_64_CBC_WITH_MD5,
        SSL2_RC2_128_CBC_EXPORT40_WITH_MD5,
		SSL2_RC4_128_EXPORT40_WITH_MD5
	};

	//
	// Storage for trusted certificates in memory
	//
	static ServerCertificateList trustedCA =  loadDefaultCA();
	static ServerCertificateList trustedSites = new ServerCertificateList();

	//
	// Information about this particular connection/state
	//
	private Socket underlying = null;
	private boolean wrapped = false;
	private String targetHost = null;
	private HandshakeState handshake;
	private SessionState session;
	private ConnectionState connection;
	private InputStream in;
	private OutputStream out;
	private WriteRecord writer;
	private ReadRecord reader;

	/**
	 * <var>storage</var> can reference a global DataStorage object,
	 * which is used to store sessions and their information.
	 */
	public static DataStorage storage = null;  // so you are forced to set it.

	private final static String clientWriteKey = null;
	static ice.ssl.CertificateCallback certCallback = null;

	private CertificateManager certManager = null;
	private static CertificateListener blockingListener = null;

	/**
	 * Creates a new Socket with SSL features and connects to the
	 * specified port number on the named host.
	 *
	 * @param host the host name
	 * @param port the port number
	 *
	 * @exception IOException if the connection cannot be established
	 * @exception IllegalArgumentException if the port parameter is
	 * outside th specified range of valid port values, which is between 0 and
	 * 65535.
	 * @exception UnknownHostException if the passed host name is unknown
	 */
	 public SSLSocket(String host, int port)
		throws UnknownHostException, IOException {
		super(host, port);
		init();
	}

	/**
	 * Creates a new Socket with SSL features and connects to the specified
	 * port number on the specified target.
	 *
	 * @param host the Internet address (IP number)
	 * @param port the port number
	 *
	 * @exception IOException if the connection cannot be established
	 * @exception IllegalArgumentException if the port parameter is outside the
	 * specified range of valid port values, which is between 0 and 65535.
	 */
	 public SSLSocket(InetAddress host, int port)
		throws IOException {
		super(host, port);
		init();
	}

	/**
	 * Creates a new Socket with SSL features and connects to the specified
	 * port number
	 * on the named host from the specified local host address and port number.
	 *
	 * @param host the host name
	 * @param port the port number
	 * @param localAddr the local address the socket is bount to
	 * @param localPort the local address the socket is bount to
	 *
	 * @exception IOException if the connection cannot be established
	 * @exception IllegalArgumentException if the port parameter is outside the
	 * specified range of valid port values, which is between 0 and 65535.
	 * @exception UnknownHostException if the passed host name is unknown
	 */
	 public SSLSocket(String host, int port, InetAddress localAddr,
					 int localPort) throws IOException {
		super(host, port, localAddr, localPort);
		init();
	}

	/**
	 * Creates a new Socket with SSL features and connects to the specified
	 * port number
	 * on the named host from the specified local host address and port number.
	 *
	 * @param host the target address (IP number)
	 * @param port the port number
	 * @param localAddr the local address the socket is bount to
	 * @param localPort the local address the socket is bount to
	 *
	 * @exception IOException if the connection cannot be established
	 * @exception IllegalArgumentException if the port parameter is outside the
	 * specified range of valid port values, which is between 0 and 65535.
	 * @exception UnknownHostException if the passed host name is unknown
	 */
	 public SSLSocket(InetAddress host, int port, InetAddress localAddre,
					 int localPort) throws IOException {
		super(host, port, localAddre, localPort);
		init();
	}

	/**
	 * <code>SSLSocket</code> allows to wrap a transport-layer connection
	 * (an already-connected TCP/IP socket) to provide SSL encryption.
	 *
	 *
	 * @param socket the underlying raw transport-layer socket
	 * @param host the host name to match the certificate with
	 *
	 * @exception IOException if the connection cannot be established
	 */
	 public SSLSocket(Socket socket , String host)
		throws IOException {
		underlying = socket;
		wrapped = true;
		targetHost = host;
		init();
	}

	/**
	 * Initializes the support needed by the encryption algorithms.
	 */
	public static void init() {
		Util.init();
	}

	private void setupStreams() throws IOException {
		if (wrapped) {
			in = underlying.getInputStream();
			out = underlying.getOutputStream();
		} else {
			in = super.getInputStream();
			out = super.getOutputStream();
		}
		writer = new WriteRecord(out, new SessionState(), new ConnectionState());
		reader = new ReadRecord(in, new SessionState(), new ConnectionState(),
								this);
		startHandshake();
	}

	 void startHandshake() throws IOException {
		// Check the storage for the address.
		session = (SessionState)sessionCache.get(getInetAddress());

		// The cached session may come from another port of the same host,
		// hence check that it is still applicable.
		if (session != null) {
			boolean found = false;
			for (int i=0; !found && i < cipherSuite.length; i++) {
				if (session.cipherSuite == cipherSuite[i]) {
					found = true;
				}
			}
			for (int i=0; !found && i < v2CipherSuite.length; i++) {
				if (session.cipherSuite == v2CipherSuite[i]) {
					found = true;
				}
			}
			if (((session.nowProto & protocols) == 0)) {
				found = false;
			}
			if (!found) {
				session = null;
			}
		}

		if (session == null) {
			session = new SessionState();
		} else {
			session = new SessionState(session);
		}
		handshake = new HandshakeState();
		connection = new ConnectionState();

		writer.setHandshake(true);
		reader.setHandshake(true);

		if (session.sessionID.length > 0) {
			writer.getSessionState().nowProto = session.nowProto;
			reader.getSessionState().nowProto = session.nowProto;
			if (session.nowProto == SSL_2_0) {
				sendV2ClientHello();
			} else {
				sendClientHello();
			}
		} else {
			if ((protocols & SSL_2_0) != 0) {
				session.nowProto = SSL_2_0;
				writer.getSessionState().nowProto = SSL_2_0;
				reader.getSessionState().nowProto = SSL_2_0;
				sendV2ClientHello();
			} else if ((protocols & SSL_3_0) != 0) {
				session.nowProto = SSL_3_0;
				writer.getSessionState().nowProto = SSL_3_0;
				reader.getSessionState().nowProto = SSL_3_0;
				sendClientHello();
			} else {
				session.nowProto = TLS_1_0;
				writer.getSessionState().nowProto = TLS_1_0;
				reader.getSessionState().nowProto = TLS_1_0;
				sendClientHello();
			}
		}

		SSLPlaintext record = reader.readNext();
		if(record == null) {
			close();
			throw new IOException("Server is not responding, it might not support the current protocol. Missing ServerHello.");
		}
		handshake.data = record.data;

		checkRecord(record);

		if(record.major < Util.majorVersion(SSL_2_0)) {
			close();
			throw new IOException("Server implements a too old SSL version: "
				+record.major+"."+record.minor);
		} else if ((record.major == Util.majorVersion(SSL_2_0))
		 && ((protocols & SSL_2_0) == 0)) {
			close(Alert.D_HANDSHAKE_FAILURE);
			throw new IOException("Server uses a disabled SSL " +
									  "version: " + record.major + "." +
									  record.minor);

		} else if ((highestProto == SSL_2_0)
			|| (record.major == Util.majorVersion(SSL_2_0))) {
			session.nowProto = SSL_2_0;
			writer.getSessionState().nowProto = SSL_2_0;
			reader.getSessionState().nowProto = SSL_2_0;
			runV2Handshake();
		} else {
			if ((record.major == Util.majorVersion(SSL_3_0))
				&& (record.minor == Util.minorVersion(SSL_3_0))
				&& ((protocols & SSL_3_0) == 0)) {
				close(Alert.D_HANDSHAKE_FAILURE);
				throw new IOException("Server uses a disabled " +
										  "SSL version: " + record.major
										  + "." + record.minor);
			}

			// the client random is right-aligned in 32 bytes
			if (connection.clientRandom.length < 32) {
				byte[] newClientRandom = new byte[32];
				for (int i=0; i<connection.clientRandom.length; i++) {
					newClientRandom[i+32-connection.clientRandom.length] =
						connection.clientRandom[i];
				}
				connection.clientRandom = newClientRandom;
			}
			if((highestProto == SSL_3_0)
				|| ((record.major == Util.majorVersion(SSL_3_0))
					&& (record.minor == Util.minorVersion(SSL_3_0)))) {
				session.nowProto = SSL_3_0;
				writer.getSessionState().nowProto = SSL_3_0;
				reader.getSessionState().nowProto = SSL_3_0;
				finishHandshake();
				return;
			} else if ((highestProto == TLS_1_0)
				&& (record.major >= Util.majorVersion(TLS_1_0))
				&& (record.minor >= Util.minorVersion(TLS_1_0))) {
				session.nowProto = TLS_1_0;
				writer.getSessionState().nowProto = TLS_1_0;
				reader.getSessionState().nowProto = TLS_1_0;
				finishHandshake();
				return;
			} else {
				close(Alert.D_HANDSHAKE_FAILURE);
				throw new InternalError("Cannot match server version(" +
										record.major + "." + record.minor
										+ ") with client version (" +
										protocols + ")\n" +
										"Please send a bug report to support@vendor.example");
			}
		}
	}

	// Content types: 20 change cipher spec, 21 alert, 22 handshake.
	private void checkRecord(SSLPlaintext record) throws IOException {
		if (record.contentType == Util.type_Alert) {
			Alert alert = new Alert(record);
			close();
			throw new IOException("Fatal alert received from the server: "
									  + alert.getDescriptionString());
		} else if (record.contentType != Util.type_Handshake) {
			close(Alert.D_UNEXPECTED_MESSAGE);
			throw new IOException("Unexpected message received from" +
									  " the server: Expecting handshake message" +
									  " - received " + record.contentType);
		}
	}

	private void sendClientHello() throws IOException {
		ClientHello helloClient = new ClientHello(session, connection,
												  cipherSuite, compressionMethods);
		byte[] clientBytes = helloClient.toByteArray();
		writer.write(Util.type_Handshake, clientBytes);
		handshake.messages.write(clientBytes);
	}

	private void sendV2ClientHello() throws IOException {
		byte[] clientBytes = null;

		int[] ciphers;

		if(protocols == SSL_2_0) {
			ciphers = v2CipherSuite;
		} else {
			ciphers = Util.concat(v2CipherSuite, cipherSuite);
		}

		V2ClientHello helloClient = new V2ClientHello(session, connection,
													  ciphers);
		clientBytes = helloClient.toByteArray();
		writer.write(Util.type_Handshake, clientBytes);
		handshake.messages.write(clientBytes);
	}

	private void finishHandshake() throws IOException {
		ClientFinished cFinishedMsg = null;
		int nextLength;
		SSLPlaintext record;
		ServerHandshake serverHandshake;
		boolean usingInitialCS = false;

		handshake.next = new int[1];
		handshake.next[0] = 2; // server hello
		// Collect and process the server handshake messages; data still
		// pending in handshake.data is used before a new record is read.
		while (handshake.next.length > 0 && (handshake.next[0] != -1)) {
			nextLength = 4;
			if (handshake.offset + nextLength <= handshake.data.length) {
				nextLength = Math.max(nextLength, ServerHandshake
						.getNextLength(handshake));
			}
			if (handshake.offset + nextLength > handshake.data.length) {
				record = reader.readNext();
				if (record == null) {
					close(Alert.D_HANDSHAKE_FAILURE);
					throw new IOException("Server is not responding " +
										"(protocol error ?). Missing ServerHandshake.");
				}
				checkRecord(record);

				byte[] newData =
					new byte[handshake.data.length + record.data.length];
				System.arraycopy(handshake.data, 0, newData, 0,
								 handshake.data.length);
				System.arraycopy(record.data, 0, newData, handshake.data.length,
								 record.data.length);
				handshake.data = newData;
			}
			try {
				serverHandshake = ServerHandshake.makeChild(this, session,
					connection, handshake);
			} catch (IOException e) {
				close(Alert.D_UNEXPECTED_MESSAGE);
				throw e;
			}
		}


		if (handshake.next.length == 0) {

			//
			// Sending Client Certificate, if needed and requested
			//
			if (handshake.askedCert){
				if (handshake.clientCertificateChain == null){
					// warning: no certificate
					Alert certAlert = new Alert(Alert.L_WARNING, Alert.D_NO_CERTIFICATE);
					writer.write(Util.type_Alert, certAlert.toByteArray());
				} else {
					// Send the full chain,
					// the first one being the client cert
					byte[] clientBytes = new ClientCertificate(session,
								connection, handshake).toByteArray();
					writer.write(Util.type_Handshake, clientBytes);
					handshake.messages.write(clientBytes);
				}
			}
			byte[] clientBytes = new ClientKeyExchange(session, connection,
													   handshake).toByteArray();
			writer.write(Util.type_Handshake, clientBytes);
			handshake.messages.write(clientBytes);

			deriveKeys(session, connection, handshake);

			// The CertificateVerify message is only sent following a
			// client certificate.
			if ((handshake.askedCert) && (handshake.clientCertificate != null)) {
				byte[] bodyData = new CertificateVerify(session, connection,
														handshake).toByteArray();
				writer.write(Util.type_Handshake, bodyData);
				handshake.messages.write(bodyData);
			}

			clientBytes = new byte[1];

			// Send the "Change Cipher Spec" message
			clientBytes[0] = (byte)1;

			writer.write(Util.type_ChangeCipherSpec, clientBytes);

			writer.setStates(connection, session);
			connection.clientSeqNum = 0;
			usingInitialCS = true;

			cFinishedMsg = new ClientFinished(session, connection, handshake);
			clientBytes = cFinishedMsg.toByteArray();

			writer.write(Util.type_Handshake, clientBytes);
			handshake.messages.write(clientBytes);
			writer.setHandshake(false);
		}
		// at this stage we are re-reading to get change cipher spec back.
		record = reader.readNext();
		if(record == null) {
			close();
			throw new IOException("Server is not responding (protocol error" +
								  " ?). Missing ChangeCipherSpec.");
		}
		if (record.contentType == Util.type_Alert) {
			Alert alert = new Alert(record);
			close();
			throw new IOException("Fatal alert received from the server: "
									  + alert.getDescriptionString());
		} else if (record.contentType != Util.type_ChangeCipherSpec) {
			close(Alert.D_UNEXPECTED_MESSAGE);
			throw new IOException("Unexpected message received from" +
									  " the server: Expecting Change " +
									  "Cipher Spec" + " - received "
									  + record.contentType);
		} else if (record.data.length != 1 || record.data[0] != 1) {
			close(Alert.D_ILLEGAL_PARAMETER);
			throw new IOException("error in change_cipher_spec message body");
		} else {
			if (!usingInitialCS) {
				deriveKeys(session, connection, handshake);
			}
		}
		reader.setStates(connection, session);
		connection.serverSeqNum = 0;

		handshake.next = new int[1];
		handshake.next[0] = 20; // finished

		nextLength = 4;
		if (handshake.offset + nextLength <= handshake.data.length) {
			nextLength = Math.max(nextLength, ServerHandshake
						.getNextLength(handshake));
		}
		if (handshake.offset + nextLength > handshake.data.length) {
			record = reader.readNext();
			if (record == null) {
				close(Alert.D_HANDSHAKE_FAILURE);
				throw new IOException("Server is not responding " +
									"(protocol error ?). Missing Server Finished.");
			}
			checkRecord(record);

			byte[] newData =
				new byte[handshake.data.length + record.data.length];
			System.arraycopy(handshake.data, 0, newData, 0,
							 handshake.data.length);
			System.arraycopy(record.data, 0, newData, handshake.data.length,
							 record.data.length);
			handshake.data = newData;
		}
		try {
			serverHandshake = ServerHandshake.makeChild(this,
					session, connection, handshake);
		} catch (IOException e) {
			close(Alert.D_UNEXPECTED_MESSAGE);
			throw e;
		}

		if (!((ServerFinished) serverHandshake).verified()) {
			close(Alert.D_HANDSHAKE_FAILURE);
			throw new IOException("Server failed to send valid verification data.");
		}

		reader.setHandshake(false);
		if (!usingInitialCS) {
			byte[] clientBytes = new byte[1];
			clientBytes[0] = (byte)1;
			writer.write(Util.type_ChangeCipherSpec, clientBytes);
			writer.setStates(connection, session);
			connection.clientSeqNum = 0;
			clientBytes = new ClientFinished(session, connection, handshake)
					.toByteArray();
			writer.write(Util.type_Handshake, clientBytes);
			writer.setHandshake(false);
		}
		session.isResumable = session.sessionID.length == 0 ? false : true;
		completeHandshake(session, connection, handshake);
	}

	private void deriveKeys(SessionState session, ConnectionState connection,
							HandshakeState handshakeState) {

		// From the spec:
		//
		//      client_write_MAC_secret[CipherSpec.hash_size]
		//      server_write_MAC_secret[CipherSpec.hash_size]
		//      client_write_key[CipherSpec.key_material]
		//      server_write_key[CipherSpec.key_material]
		//      client_write_IV[CipherSpec.IV_size]
		//      server_write_IV[CipherSpec.IV_size]
		//
		MessageDigest m = null;
		MessageDigest s = null;
		int keyBlockLength = 2 * session.hashSize + 2 * session.keyMaterial +
			2 * session.IVSize;
		byte[] keyBlock = null;

		try {
			m = MessageDigest.getInstance("MD5");
			s = MessageDigest.getInstance("SHA");
		} catch (NoSuchAlgorithmException nsae) {
			throw new SecurityException("Algorithm not found : "
										+ ((m == null) ? "MD5" : "SHA")
										+ " digest");
		}

		if (session.nowProto == SSL_3_0) {
			int required = (keyBlockLength - 1) / 16 + 1;
			keyBlock = new byte[required * 16];
			for (int i = 0; i < required; i++) {
				byte[] x = new byte[i + 1];
				for (int j = 0; j < i + 1; j++) {
					x[j] = (byte)(0x41 + i);
				}
				s.reset();
				s.update(x);
				s.update(session.masterSecret);
				s.update(connection.serverRandom);
				s.update(connection.clientRandom);
				byte[] ss = s.digest();

				m.reset();
				m.update(session.masterSecret);
				m.update(ss);
				System.arraycopy(m.digest(), 0, keyBlock, i * 16, 16);
			}
		} else {
			keyBlock = Util.prf(keyBlockLength, session.masterSecret,
								"key expansion",
								Util.concat(connection.serverRandom,
											connection.clientRandom));
		}

		connection.clientWriteMACSecret = new byte[session.hashSize];
		connection.serverWriteMACSecret = new byte[session.hashSize];
		connection.clientWriteKey = new byte[session.keyMaterial];
		connection.serverWriteKey = new byte[session.keyMaterial];
		session.clientWriteIV = new byte[session.IVSize];
		session.serverWriteIV = new byte[session.IVSize];

		int pos = 0;
		System.arraycopy(keyBlock, pos, connection.clientWriteMACSecret, 0,
						 session.hashSize);

		pos += session.hashSize;

		System.arraycopy(keyBlock, pos, connection.serverWriteMACSecret, 0,
						 session.hashSize);

		pos += session.hashSize;

		System.arraycopy(keyBlock, pos, connection.clientWriteKey, 0,
						 session.keyMaterial);

		pos += session.keyMaterial;

		System.arraycopy(keyBlock, pos, connection.serverWriteKey, 0,
						 session.keyMaterial);

		pos += session.keyMaterial;

		System.arraycopy(keyBlock, pos, session.clientWriteIV, 0,
						 session.IVSize);

		pos += session.IVSize;

		System.arraycopy(keyBlock, pos, session.serverWriteIV, 0,
						 session.IVSize);

		if (session.isExportable && session.nowProto == SSL_3_0) {
			m.reset();
			m.update(connection.clientWriteKey);
			m.update(connection.clientRandom);
			m.update(connection.serverRandom);
			byte[] a = m.digest();

			connection.clientWriteKey = new byte[session.keySize];
			System.arraycopy(a, 0, connection.clientWriteKey, 0,
							 session.keySize);

			m.reset();
			m.update(connection.serverWriteKey);
			m.update(connection.serverRandom);
			m.update(connection.clientRandom);
			a = m.digest();

			connection.serverWriteKey = new byte[session.keySize];
			System.arraycopy(a, 0, connection.serverWriteKey, 0,
							 session.keySize);

			m.reset();
			m.update(connection.clientRandom);
			m.update(connection.serverRandom);
			a = m.digest();

			System.arraycopy(a, 0, session.clientWriteIV, 0, session.IVSize);

			m.reset();
			m.update(connection.serverRandom);
			m.update(connection.clientRandom);
			a = m.digest();

			System.arraycopy(a, 0, session.serverWriteIV, 0, session.IVSize);
		} else {
			// TLS1 specific !!!
			if (session.isExportable) {
				connection.clientWriteKey = Util.prf(session.keySize,
					 connection.clientWriteKey, "client write key",
					 Util.concat(connection.clientRandom,
								 connection.serverRandom));
				connection.serverWriteKey = Util.prf(session.keySize,
					connection.serverWriteKey, "server write key",
					Util.concat(connection.clientRandom,
								connection.serverRandom));
				byte[] tmp = Util.prf(session.IVSize * 2, new byte[0], "IV block",
					Util.concat(connection.clientRandom,
								connection.serverRandom));

				System.arraycopy(tmp, 0,
								 session.clientWriteIV, 0,
								 session.IVSize);
				System.arraycopy(tmp, session.IVSize,
								 session.serverWriteIV, 0,
								 session.IVSize);
			}
		}
	}

	private void runV2Handshake() throws IOException {
		V2ServerHello v2ServerHello = null;
		V2ClientMasterKey v2CMKMsg = null;
		byte[] clientBytes;
		SSLPlaintext record;
		V2ClientFinished v2ClientFinishedMsg = null;

		v2ServerHello = new V2ServerHello(this, session, connection, handshake);

		if (!v2ServerHello.isHit()) {
			v2CMKMsg = new V2ClientMasterKey(session, connection, handshake);
			clientBytes = v2CMKMsg.toByteArray();
			writer.write(Util.type_Handshake, clientBytes);
			handshake.messages.write(clientBytes);
		}

		deriveV2Keys(session, connection, handshake);

		writer.setStates(connection, session);

		v2ClientFinishedMsg = new V2ClientFinished(session, connection,
				  handshake);
		clientBytes = v2ClientFinishedMsg.toByteArray();

		writer.write(Util.type_Handshake, clientBytes);
		writer.setHandshake(false);

		reader.setStates(connection, session);

		record = reader.readNext();

		if(record == null) {
			throw new IOException("Server is not responding (protocol error ?). Missing V2ServerVerify.");
		}
		if (record.contentType == Util.type_Alert) {
			Alert alert = new Alert(record);
			close();
			throw new IOException("Fatal alert received from the server: "
									  + alert.getDescriptionString());
		}

		// 5: server verify
		if (record.data[0] != 5) {
			close(Alert.D_UNEXPECTED_MESSAGE);
			throw new IOException("Unexpected message received from" +
									  " the server: Expecting Server Verifiy" +
									  " - received " + (record.data[0] & 0xFF));

		}

		// check verify data
		int i = 0;
		for (i = 0; (i < connection.clientRandom.length)
		   && (record.data[i + 1] == connection.clientRandom[i]); i++) {}

		if (i < connection.clientRandom.length) {
			close(Alert.D_HANDSHAKE_FAILURE);
			throw new IOException("Bad server encryption");
		}

		record = reader.readNext();

		if(record == null) {
			throw new IOException("Server is not responding (protocol error ?). Missing V2ServerHandshake.");
		}
		if (record.contentType == Util.type_Alert) {
			Alert alert = new Alert(record);
			close();
			throw new IOException("Fatal alert received from the server: "
									  + alert.getDescriptionString());
		}

		// 6: server finished
		if (record.contentType != Util.type_Handshake
			|| record.data[0] != 6) {
			close(Alert.D_UNEXPECTED_MESSAGE);
			throw new IOException("Unexpected message received from" +
									  " the server: Expecting Server Finished" +
									  " - received " + (record.data[0] & 0xFF));

		}
		session.sessionID = new byte[record.data.length - 1];
		System.arraycopy(record.data, 1, session.sessionID, 0,
						 record.data.length - 1);
		session.isResumable = (session.sessionID.length > 0);

		reader.setHandshake(false);

		completeHandshake(session, connection, handshake);

	}

	private void deriveV2Keys(SessionState session, ConnectionState connection,
							  HandshakeState handshakeState) {

		// Key material blocks are MD5(master secret, '0'|'1'|'2',
		// client random, server random).
		MessageDigest m = null;
		byte[] km1;
		byte[] km2 = new byte[0];
		byte[] km3 = new byte[0];

		int required;
		String messageDigestAlgorithm = "MD5";

		try {
			m = MessageDigest.getInstance(messageDigestAlgorithm);
		} catch (NoSuchAlgorithmException nsae) {
			throw new SecurityException("Algorithm not found : "
										+ ((m == null) ? "MD5" : "SHA")
										+ " digest");
		}

		// bulk cipher 3 needs one block, bulk cipher 4 three blocks
		required = 2;
		if (session.bulkCipherAlgorithm == 3) {
			required = 1;
		} else if (session.bulkCipherAlgorithm == 4) {
			required = 3;
		}

		byte i = (byte)'0';
		byte[] x = new byte[1];
		x[0] = i;
		km1 = new byte[0];
		km2 = new byte[0];
		km3 = new byte[0];

		m.reset();
		m.update(session.masterSecret);
		m.update(x);
		m.update(connection.clientRandom);
		m.update(connection.serverRandom);
		km1 = m.digest();

		if (required > 1) {
			i = (byte)'1';
			x[0] = i;
			m.reset();
			m.update(session.masterSecret);
			m.update(x);
			m.update(connection.clientRandom);
			m.update(connection.serverRandom);
			km2 = m.digest();
			if (required > 2) {
				i = (byte)'2';
				x[0] = i;
				m.reset();
				m.update(session.masterSecret);
				m.update(x);
				m.update(connection.clientRandom);
				m.update(connection.serverRandom);
				km3 = m.digest();
			}
		}

		if (session.bulkCipherAlgorithm == 3) {
			connection.serverWriteKey = new byte[session.keySize];
			connection.clientWriteKey = new byte[session.keySize];
			System.arraycopy(km1, 0, connection.serverWriteKey, 0,
							 session.keySize);
			System.arraycopy(km1, session.keySize, connection.clientWriteKey, 0,
							 session.keySize);
		} else if (session.bulkCipherAlgorithm == 4) {
			connection.serverWriteKey = new byte[session.keySize];
			connection.clientWriteKey = new byte[session.keySize];
			System.arraycopy(km1, 0, connection.serverWriteKey, 0, 16);
			System.arraycopy(km2, 0, connection.serverWriteKey, 16, 8);
			System.arraycopy(km2, 8, connection.clientWriteKey, 0, 8);
			System.arraycopy(km3, 0, connection.clientWriteKey, 8, 16);
		} else {
			connection.serverWriteKey = km1;
			connection.clientWriteKey = km2;
		}
	}

	/**
	 * Ends the handshake according to the certificate events setting and
	 * caches the session for future usage when it is resumable.
	 */
	private void completeHandshake(SessionState session,
								   ConnectionState connection,
								   HandshakeState handshakeState)
		throws IOException {


		if (handshakeState.certEvent == null) {
			if (session.isResumable) {
				sessionCache.put(getInetAddress(), session);
			}
		} else if (certEvents == SSLSocket.NO_CERTIFICATES
			&& handshakeState.certEvent.isVerified() == false) {
			throw new IOException(handshakeState.certEvent.getErrors()[0]
				.getMessage());
		} else if (certEvents == SSLSocket.NO_CERTIFICATES) {
			if (session.isResumable) {
				sessionCache.put(getInetAddress(), session);
			}
		} else if (certEvents == SSLSocket.ERROR_CERTIFICATES
				   && handshakeState.certEvent.isVerified() == true) {
			if (session.isResumable) {
				sessionCache.put(getInetAddress(), session);
			}

		} else {
			if(processEvent(handshakeState.certEvent)) {
				// if we arrive here, we have a Valid Startup
				if (session.isResumable) {
					sessionCache.put(getInetAddress(), session);
				}
			} else {
				close(Alert.D_BAD_CERTIFICATE);
				throw new IOException("Server certificate was not accepted");
			}

		}
	}


	/**
	 * Returns the address of the machine to which this socket is connected.
	 * For a wrapped socket, the address of the underlying socket is returned.
	 *
	 * @return the address of the target machine
	 */
	 public InetAddress getInetAddress(){
		if (wrapped)
			 return underlying.getInetAddress();
		else
			return super.getInetAddress();

	}

	/**
	 * Returns the virtual host name this socket is connected to. The value
	 * returned by this method might be different from the value returned
	 * by <code>getInetAddress().getHostName()</code>.
	 *
	 * @return the virtual host name if one has been set, the host name of
	 * the target address otherwise
	 */
	public String getTargetHostName(){
		return targetHost != null ? targetHost :
			   getInetAddress().getHostName();
	}

	/**
     * Returns an input stream for this socket. The handshake is performed
     * the first time a stream is requested.
     *
     * @return     an input stream for reading bytes from this socket.
     * @exception  IOException  if an I/O error occurs when creating the
     *                          input stream or during the handshake.
     */
	public InputStream getInputStream() throws IOException {
		if(out == null) {
			setupStreams();
		}
		return reader;
	}

	/**
     * Returns an output stream for this socket. The handshake is performed
     * the first time a stream is requested.
     *
     * @return     an output stream for writing bytes to this socket.
     * @exception  IOException  if an I/O error occurs when creating the
     *                          output stream or during the handshake.
     */
	public OutputStream getOutputStream() throws IOException {
		if(out == null) {
			setupStreams();
		}
		return writer;
	}

	/**
	 *Closing the socket will also close the socket's
	 *{@link java.io.InputStream InputStream} and
	 *{@link java.io.OutputStream OutputStream}.
	 *
	 *
	 * @throws IOException if an I/O error occurs when closing this socket.
	 * @see java.net.Socket#getOutputStream
	 * @see java.net.Socket#getInputStream
	 */
	public void close() throws IOException {
		try {
			close(Alert.D_CLOSE_NOTIFY);
		} catch (SocketException se) {
			// already closed
		}
	}

	void close(int closeReason) throws IOException {
		if(writer != null) {
			// fatal alert with the given description
			Alert alert = new Alert(Alert.L_FATAL, closeReason);
			try {
				writer.write(Util.type_Alert, alert.toByteArray());
				writer.flush();
			} catch (IOException exc) {
				// don't care, the connection might be closed
			}
			writer.close();
		}
		if(reader != null) {
			reader.close();
		}
		if(in != null) {
			in.close();
		}
		if(out != null) {
			out.close();
		}
		if(wrapped) {
			underlying.close();
		} else {
			super.close();
		}
	}

   /**
	* Sets the list of cipher suites that the client proposes to
	* use in the handshake. The cipher suites are ordered from most to
	* least desirable.
	*
	 * @param suites list of cipher suites
	 * @see getSupportedCipherSuiteList
	 * @see SSL3_NULL_WITH_NULL_NULL
	 * @see SSL3_RSA_WITH_NULL_MD5
	 * @see SSL3_RSA_WITH_NULL_SHA
	 * @see SSL3_RSA_EXPORT_WITH_RC4_40_MD5
	 * @see SSL3_RSA_WITH_RC4_128_MD5
	 * @see SSL3_RSA_WITH_RC4_128_SHA
	 * @see SSL3_RSA_EXPORT_WITH_RC2_CBC_40_MD5
	 * @see SSL3_RSA_EXPORT_WITH_DES40_CBC_SHA
	 * @see SSL3_RSA_WITH_DES_CBC_SHA
	 * @see SSL3_RSA_WITH_3DES_EDE_CBC_SHA
	 * @exception IllegalArgumentException if one of the cipher suites
	 * is not supported.
	 */
	public static void setCipherSuiteList(int[] suites)
		throws IllegalArgumentException {

		for (int i=0; i<suites.length; i++) {
			boolean ok = false;
			for (int j=0; j<supportedCipherSuites.length; j++) {
				if (suites[i]==supportedCipherSuites[j]) {
					 ok = true;
					 break;
				}
			}
			if (!ok) {
				throw new IllegalArgumentException("Cipher " + suites[i]
													+ " is not supported");
			}
		}

		cipherSuite = suites.clone();
	}

   /**
	* Gets the list of cipher suites that the client proposes to
	* use in the handshake. The cipher suites are ordered from most to
	* least desirable.
	*
	 * @return the requested list of cipher suites
	 * @see getSupportedCipherSuiteList
	 */
	public static int[] getCipherSuiteList()  {
		return cipherSuite.clone();
	}

	/**
	 * Returns the cipher suites that could be enabled for
	 * use on this <code>SSLSocket</code>.
	 *
	 * @return an array of cipher suites
	 * @see getCipherSuiteList
	 */
	public static int[] getSupportedCipherSuiteList()  {
		return supportedCipherSuites.clone();
	}



	/**
	 * Sets the list of SSL2 cipher suites that the client proposes to
	 * use in the handshake. The cipher suites are ordered from most to
	 * least desirable.
	 * @param suites a list of cipher suites to enable
	 * @throws IllegalArgumentException when one or more of the ciphers
	 * in the array suites are not supported.
	 */
	public static void setCipherSuiteListV2(int[] suites)
		throws IllegalArgumentException {

		for (int i=0; i<suites.length; i++) {
			boolean ok = false;
			for (int j=0; j<supportedV2CipherSuites.length; j++) {
				if (suites[i]==supportedV2CipherSuites[j]) {
					 ok = true;
					 break;
				}
			}
			if (!ok) {
				throw new IllegalArgumentException("Cipher " + suites[i]
													+ " is not supported");
			}
		}

		v2CipherSuite = suites.clone();
	}

	/**
	 * Gets the list of SSL2 cipher suites that the client proposes to
	 * use in the handshake. The cipher suites are ordered from most to
	 * least desirable.
	 *
	 * @return the requested list of cipher suites
	 * @see getSupportedCipherSuiteListV2
	 */
	public static int[] getCipherSuiteListV2()  {
		return v2CipherSuite.clone();
	}

	/**
	 * Returns the SSL2 cipher suites that could be enabled for
	 * use on this <code>SSLSocket</code>.
	 *
	 * @return an array of cipher suites
	 * @see getCipherSuiteListV2
	 */
	public static int[] getSupportedCipherSuiteListV2()  {
		return supportedV2CipherSuites.clone();
	}

	/**
	 * Sets the allowed compression algorithms.
	 * <p>
	 * Only the null compression algorithm is supported, so this is ignored.
	 *
	 * @see getCompressionMethodList
	 * @param methods an array of allowed compression algorithms.
	 */
	public static void setCompressionMethodList(int[] methods) {
		//not implemented, compressionMethods intentionally not set
	}

	/**
	 * Returns the list of compression methods sent to the server.
	 *
	 * @see setCompressionMethodList
	 * @return an array of compression methods
	 */
	public static int[] getCompressionMethodList() {
		return compressionMethods.clone();
	}

	/**
	 * Enable or disable supported protocols. If no known protocol is
	 * in the mask, all protocols are enabled.
	 * <p>
	 * @see getProtocols
	 * @param p mask of protocols enabled
	 */
	public static void setProtocols(int p) {
		SSLSocket.protocols = p;

		if ( (SSLSocket.protocols & TLS_1_0) != 0) {
			highestProto = TLS_1_0;
		} else if ( (SSLSocket.protocols & SSL_3_0) != 0) {
			highestProto = SSL_3_0;
		} else if ( (SSLSocket.protocols & SSL_2_0) != 0) {
			highestProto = SSL_2_0;
		} else {
			// Default to everything
			SSLSocket.protocols = SSL_2_0 | SSL_3_0 | TLS_1_0;
			highestProto = TLS_1_0;
		}
	}

	/**
	 * <P> Returns the currently enabled protocols.
	 * <p>
	 * @see setProtocols
	 * @return mask of protocols enabled
	 */
	public static int getProtocols() {
		return SSLSocket.protocols;
	}

	/**
	 * Sets whether the SecureRandom object is used for cryptographic
	 * processing.
	 *
	 * @param b boolean indicating whether or not
	 * to use the <code>SecureRandom</code> object
	 * @see getUseSecureRandom
	 */
	public static void setUseSecureRandom(boolean b) {
		useSecureRandom = b;
	}

	/**
	 * Sets a global DataStorage for SSL sessions.
	 *
	 * @param s an object that implements the DataStorage interface
	 */
	public static void setDataStorage(DataStorage s) {
		SSLSocket.storage = s;
	}

	/**
	 * Returns a boolean indicating whether the <code>SecureRandom</code>
	 * class will be used for cryptographic processing.
	 *
	 * @see setUseSecureRandom
	 * @return a boolean indicating whether the <code>SecureRandom</code>
	 * class will be used for cryptographic processing
	 */
	public static boolean getUseSecureRandom() {
		return useSecureRandom;
	}

	/**
	 * this method loads the cacerts.crt resource that contains the
	 * trusted certificate authorities shipped with the library.
	 *
	 * @return a list of Trusted CA(third party), or an empty list if the
	 * resource could not be loaded.
	 */
	private static ServerCertificateList loadDefaultCA() {
		ServerCertificateList defaultList = null;
		InputStream in = ServerCertificateList.class
			.getResourceAsStream("cacerts.crt");
		if (in != null) {
			try {
				try {
					defaultList = ServerCertificateList.restoreListFromPEM(in);
				} finally {
					in.close();
				}
			} catch (IOException e) {
				Debug.ex(e);
			}
		}
		if (defaultList == null) {
			Debug.trace("WARNING: failed to load the default CA list, All sites will be considered as untrusted.");
			defaultList = new ServerCertificateList();
		}
		return defaultList;
	}

	/**
	 * return the list of Certificate Authorities trusted by the
	 * manager. These include the list of sites used to sign server
	 * site certificates (and therefore NOT the sites holding server
	 * certificates and used to negotiate with the clients).
	 *
	 * It basically is the list of certificates used to signed the
	 * certificates received.
	 *
	 * @return <CODE>ServerCertificateList</CODE> with certificates
	 * for the all trusted <STRONG>Third party</STRONG> Signing
	 * certificate authorities (CA).
	 */
	public static synchronized ServerCertificateList getTrustedCACertList() {
		return (ServerCertificateList)trustedCA.clone();
	}

	/**
	 * Sets the list of certificate authorities that can be used to
	 * sign the certificates sent by the server.
	 *
	 * If set to null, no certificates will be trusted.
	 *
	 * @param certList of valid Signing CA certificates.
	 *
	 * NOTE: A new copy will be made of this list.
	 */
	public static synchronized void setTrustedCACertList(ServerCertificateList certList) {

		if(certList == null) {
			trustedCA = new ServerCertificateList();
		} else {
			trustedCA = (ServerCertificateList)certList.clone();
		}
	}

	/**
	 * return the list of trusted site certificates.
	 *
	 * @return <CODE>ServerCertificateList</CODE> for the list of
	 * <STRONG>Trusted</STRONG> Server certificates.
	 */
	public static synchronized ServerCertificateList getTrustedSiteCertList() {
		return (ServerCertificateList)trustedSites.clone();
	}

	/**
	 * Sets the list of trusted site certificates.
	 *
	 * If set to null, the list is emptied.
	 *
	 * @param certList of trusted site certificates.
	 *
	 * NOTE: A new copy will be made of this list.
	 */
	public static synchronized void setTrustedSiteCertList(ServerCertificateList certList) {

		if(certList == null) {
			trustedSites = new ServerCertificateList();
		} else {
			trustedSites = (ServerCertificateList)certList.clone();
		}
	}

	/**
	 * set a new certificate callback that will determine whether or
	 * not a certificate is trusted when the certificate manager did not
	 * accept it. The set callback will override the current callback if
	 * any, but <EM>NOT</EM> the CertificateListener.
	 *
	 * @param callback new callback
	 */
	public static void setCertificateCallback(CertificateCallback callback){
		certCallback = callback;
	}

	protected static CertificateCallback getCertificateCallback() {
		return certCallback;
	}

	/**
	 * removes the current callback, if and only if the callback passed
	 * as parameter is the one set. This method no-ops otherwise.
	 *
	 * @param callback callback that will maybe be removed
	 */
	public static void removeCertificateCallback(CertificateCallback callback) {
		if (callback == certCallback)  {
			certCallback = null;
		}
	}

	/**
	 * Sets the <CODE>CertificateManager</CODE> for this socket
	 */
	public void setCertificateManager(CertificateManager certMgr) {
		certManager = certMgr;
	}

	/**
	 * gets the <CODE>CertificateManager</CODE> for this socket;
	 * if none is set, the default <code>CertificateManager</code>
	 * is returned instead.
	 */
	public CertificateManager getCertificateManager() {
		if (certManager != null) {
			return certManager;
		} else {
			return CertificateManager.getCertificateManager();
		}
	}

	/**
	 * set a new certificate listener that will determine whether or
	 * not a certificate is trusted when no certificate manager is
	 * available.
	 *
	 * An exception will be thrown if a listener is already registered.
	 * removeBlockingCertificateListener MUST be called <em>before</em>
	 * any new one is set.
	 *
	 * @param listener new callback
	 * @exception IllegalArgumentException if a listener is already
	 * registered.
	 */
	public static void setBlockingCertificateListener(CertificateListener listener) {
		if (blockingListener != null) {
			throw new IllegalArgumentException("You must remove the " +
											   "current listener before " +
											   "setting a new one");
		}
		blockingListener = listener;
	}

	/**
	 * removes the current listener, if it is the one passed.
	 */
	public static void removeBlockingCertificateListener(CertificateListener listener) {
		if (blockingListener == listener)  {
			blockingListener = null;
		}
	}

	/**
	 * return the blocking certificate listener, if any is set.
	 */
	public static CertificateListener getBlockingCertificateListener() {
		return blockingListener;
	}

	/**
	 * set if events should be thown on Certificates.
	 *
	 *
	 * @param certEvents ALL_CERTIFICATES has an event thrown for every
	 *                   certificate,
	 *                   ERROR_CERTIFICATES has an event thrown for
	 *                   certificates with errors
	 *                   NO_CERTIFICATES throws exceptions instead
	 */
	public static void setCertEvents(int certEvents)  {
		if ((certEvents == ALL_CERTIFICATES)
			|| (certEvents == ERROR_CERTIFICATES)
			|| (certEvents == NO_CERTIFICATES)) {
			SSLSocket.certEvents = certEvents;
			return;
		}

		throw new IllegalArgumentException("Illegal certEvents ID : "
										   + certEvents);
	}

	/**
	 * returns the current setting for certificate events
	 */
	public static int getCertEvents() {
		return certEvents;
	}

	/**
	 * process the certificate event according to CertEvents options.
	 *
	 *
	 * @return true if processing continues (even if certificate is invalid)
	 */
	boolean processEvent(CertificateEvent certEv) throws IOException {
		CertificateManager certMgr = getCertificateManager();
		boolean result = false;

		if (certMgr != null) {
			result = certMgr.acceptCertificate(handshake.serverCerts, this);
			if (result) return true;
			if (SSLSocket.certCallback != null) {
				result = SSLSocket.certCallback.acceptCertificate(handshake.serverCerts, this);
				return result;
			} else {
				return false;
			}
		}
		if (blockingListener != null){
			return blockingListener.certificateReceived(certEv);
		} else {
			close(Alert.D_BAD_CERTIFICATE);
			throw new IOException(handshake.certEvent.getErrors()[0].getMessage());
		}
	}
}
