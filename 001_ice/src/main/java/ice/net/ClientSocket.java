package ice.net;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketException;
import java.net.UnknownHostException;

/**
 * Implements client sockets (also called just "sockets"). A socket is an
 * endpoint for communication between two machines.
 * <P>
 * All operations are delegated to an underlying java.net.Socket.
 *
 * @see		java.net.Socket
 */

public class ClientSocket implements SimpleSocket {
    /**
     * Assigned only in the constructors and never null afterwards. Every method delegates to it.
     */
    private Socket socket;
/**
 * Creates a stream socket and connects it to the specified port number
 * at the specified IP address.
 *
 * @param		address 	The IP address.
 * @param		port		The port number.
 *
 * @exception	IOException 		If an I/O error occurs when creating the 
 *									socket.
 * @exception	SecurityException 	If a security manager exists and the 
 *									application is not allowed to create the
 *									socket.
 */
    public ClientSocket(InetAddress address, int port) throws IOException, SecurityException {
        // Connects immediately. A failed connection throws from the constructor, so no unconnected
        // instance is produced.
        socket = new Socket(address, port);
    }
/**
 * Creates a socket and connects it to the specified port number at the
 * specified IP address. If the <code>stream</code> argument is 
 * <code>true</code>, this creates a stream socket; if it is 
 * <code>false</code>, it creates a datagram socket.
 * <p>
 * If a datagram socket is created, the <code>connect</code> method is 
 * called to associate this socket with the specified port number at the
 * specified IP address, and the system will throw away any datagram that 
 * is not received from <code>address</code> and <code>port</code>. 
 * Further, if this socket is connected, <code>send</code> will send to this 
 * address and port, and <code>receive</code> will only receive datagrams 
 * from this address and port.
 * <p>
 * If this constructor fails to connect the socket, the behavior is 
 * the same as if the socket was created using the default constructor.
 *
 * @param		address 	The IP address.
 * @param		port		The port number.
 * @param		stream		<code>true</code> to create a stream socket; 
 *								<code>false</code> to create a datagram
 *								socket.
 *
 * @exception	IOException 		If an I/O error occurs when creating the 
 *									socket.
 * @exception	SecurityException 	If a security manager exists and the 
 *									application is not allowed to create the
 *									socket.
 */
    public ClientSocket(InetAddress address, int port, boolean stream) throws IOException, SecurityException {
        socket = new Socket(address, port, stream);
    }

/**
 * Creates a socket and connects it to the specified port on the named
 * host, connecting from the specified local address and port.
 *
 * @param		address 		The IP address.
 * @param		port			The port number.
 * @param		localAddress 	The local address to bind the socket.
 * @param		localPort		The local port number to bind the socket. 
 *
 * @exception	IOException 		If an I/O error occurs when creating the 
 *									socket.
 * @exception	SecurityException 	If a security manager exists and the 
 *									application is not allowed to create the
 *									socket.
 */
    public ClientSocket(
        InetAddress address,
        int port,
        InetAddress localAddress,
        int localPort) throws IOException, SecurityException {
        // Follows java.net.Socket: a null localAddress binds any local address, and localPort 0
        // lets the system pick a free port.
        socket = new Socket(address, port, localAddress, localPort);
    }

/**
 * Creates a stream socket and connects it to the specified port
 * number on the named host.
 *
 * @param		host			The name of the remote host.
 * @param		port	 		The port number.
 *
 * @exception	UnknownHostException If the IP address of the host cannot be
 *									 determined.
 * @exception	IOException 		If an I/O error occurs when creating the 
 *									socket.
 * @exception	SecurityException 	If a security manager exists and the 
 *									application is not allowed to create the
 *									socket.
 */
    public ClientSocket(String host, int port) throws IOException, SecurityException, UnknownHostException {
        // The host name is resolved during construction. Resolution failure surfaces as
        // UnknownHostException.
        socket = new Socket(host, port);
    }

/**
 * Creates a socket and connects it to the specified port number at the
 * specified IP address. If the <code>stream</code> argument is 
 * <code>true</code>, this creates a stream socket; if it is 
 * <code>false</code>, it creates a datagram socket.
 * <p>
 * If a datagram socket is created, the <code>connect</code> method is 
 * called to associate this socket with the specified port number at the
 * specified IP address, and the system will throw away any datagram that 
 * is not received from <code>address</code> and <code>port</code>. 
 * Further, if this socket is connected, <code>send</code> will send to this 
 * address and port, and <code>receive</code> will only receive datagrams 
 * from this address and port.
 * <p>
 * If this constructor fails to connect the socket, the behavior is 
 * the same as if the socket was created using the default constructor.
 *
 * @param		host 		The name of the remote host.
 * @param		port		The port number.
 * @param		stream		<code>true</code> to create a stream socket; 
 *								<code>false</code> to create a datagram
 *								socket.
 *
 * @exception	UnknownHostException If the IP address of the host cannot be
 *									 determined.
 * @exception	IOException 		If an I/O error occurs when creating the 
 *									socket.
 * @exception	SecurityException 	If a security manager exists and the 
 *									application is not allowed to create the
 *									socket.
 */
    public ClientSocket(String host, int port, boolean stream) throws IOException, SecurityException, UnknownHostException {
        socket = new Socket(host, port, stream);
    }

/**
 * Creates a socket and connects it to the specified port on the named
 * host, connecting from the specified local address and port.
 *
 * @param		host 			The name of the remote host.
 * @param		port			The port number.
 * @param		localAddress 	The local address to bind the socket.
 * @param		localPort		The local port number to bind the socket. 
 *
 * @exception	UnknownHostException If the IP address of the host cannot be
 *									 determined.
 * @exception	IOException 		If an I/O error occurs when creating the 
 *									socket.
 * @exception	SecurityException 	If a security manager exists and the 
 *									application is not allowed to create the
 *									socket.
 */
    public ClientSocket(
        String host,
        int port,
        InetAddress localAddress,
        int localPort) throws IOException, SecurityException, UnknownHostException{
        // Resolution, binding and connecting all happen here, so any of them can throw before the
        // object exists.
        socket = new Socket(host, port, localAddress, localPort);
    }
	/**
	 * Create a ClientSocket based on another Socket instance.
	 *
	 * @param		socket		A valid socket.
	 * @exception				IllegalArgumentException if socket is null
	 */

    public ClientSocket(Socket socket) throws IllegalArgumentException {
        // A null socket is rejected here, so no later delegate call fails with
        // NullPointerException. The given socket is shared: closing this object closes it.
        if (socket == null) {
            throw new IllegalArgumentException("socket is null");
        }
        this.socket = socket;
    }

/**
 * Closes this socket. 
 * <p>
 * Any thread currently blocked in an I/O operation upon this socket
 * will receive an IOException as if by closing the socket.
 *
 * @exception	IOException If an I/O error occurs when closing this socket.
 */
    public void close() throws IOException {
        // Closing also closes the streams returned by getInputStream and getOutputStream. Blocked
        // readers get an IOException.
        socket.close();
    }

/**
 * Returns the address to which the socket is connected.
 *
 * @return		The remote IP address to which this socket is connected,
 *				or <code>null</code> if the socket is not connected.
 */
    public InetAddress getInetAddress() {
        return socket.getInetAddress();
    }

/**
 * Returns an input stream for this socket.
 *
 * @return		An input stream for reading bytes from this socket.
 * @exception	IOException If an I/O error occurs when creating the
 *						input stream, the socket is closed, the socket is 
 *						not connected, or the socket input has been 
 *						shutdown using <code>shutdownIn</code>.
 */
    public InputStream getInputStream() throws IOException {
        // Closing the returned stream closes the whole socket, not just the input side.
        return socket.getInputStream();
    }

/**
 * Tests if <code>SO_KEEPALIVE</code> is enabled.
 *
 * @return		A <code>boolean</code> indicating the state of the 
 *				<code>SO_KEEPALIVE</code> option.
 * @exception	SocketException If an error occurs while attempting to
 *								determine the state of the 
 *								<code>SO_KEEPALIVE</code> option.
 * @see			#setKeepAlive
 */
    public boolean getKeepAlive() throws SocketException{
        return socket.getKeepAlive();
    }

/**
 * Gets the local address to which the socket is bound. 
 *
 * @return		the local address to which the socket is bound or 
 *				<code>null</code> if the socket is unbound.
 */
    public InetAddress getLocalAddress() {
        return socket.getLocalAddress();
    }

/**
 * Returns the local port to which this socket is bound.  If the socket 
 * is unbound, then <code>-1</code> is returned.
 *
 * @return		The local port number to which this socket is connected
 *				or <code>-1</code> if the socket is not bound yet.
 */
    public int getLocalPort() {
        return socket.getLocalPort();
    }

/**
 * Returns an output stream for this socket.
 *
 * @return		An output stream for writing bytes to this socket.
 * @exception	IOException If an I/O error occurs when creating the
 *							 output stream or if the socket is not connected.
 */
    public OutputStream getOutputStream() throws IOException {
        return socket.getOutputStream();
    }

/**
 * Returns the remote port to which this socket is connected.
 *
 * @return		The remote port number to which this socket is connected,
 *				or <code>-1</code> if the socket is not connected yet.
 */
    public int getPort() {
        return socket.getPort();
    }

/**
 * Gets the value of the <code>SocketOptions.SO_RCVBUF</code>
 * option for this socket (the buffer size used by the platform
 * for input on this Socket).
 *
 * @return		The value of the <code>SocketOptions.SO_RCVBUF</code>
 *				option for this socket.
 * @exception	SocketException if there is an error in the underlying
 *								 protocol.
 * @see			#setReceiveBufferSize(int)
 */
    public int getReceiveBufferSize() throws SocketException{
        return socket.getReceiveBufferSize();
    }

/**
 * Get value of the <code>SocketOptions.SO_SNDBUF</code> option for
 * this Socket (the buffer size used by the platform for
 * output on this Socket).
 *
 * @return 		the value of the <code>SocketOptions.SO_SNDBUF</code> 
 *				option for this Socket.
 * @exception	SocketException if there is an error in the underlying 
 *								protocol.
 * @see			#setSendBufferSize
 */
    public int getSendBufferSize() throws SocketException{
        return socket.getSendBufferSize();
    }

/**
 * Returns the setting for <code>SocketOptions.SO_LINGER</code>
 * for this socket.
 *
 * @return		The setting for <code>SocketOptions.SO_LINGER</code>,
 *				or <code>-1</code> if this option is disabled.
 * @exception	SocketException If there is an error in the underlying 
 *								protocol.
 * @see			#setSoLinger
 */
    public int getSoLinger() throws SocketException{
        return socket.getSoLinger();
    }

/**
 * Returns the timeout for this socket. A value of <code>0</code> 
 * means no timeout is set. 
 *
 * @return		The timeout for this socket.
 * @exception	SocketException If there is an error in the underlying 
 * 								protocol.
 * @see			#setSoTimeout
 */
    public int getSoTimeout() throws SocketException{
        // 0 means reads block indefinitely.
        return socket.getSoTimeout();
    }

/**
 * Tests if <code>SocketOptions.TCP_NODELAY</code> is enabled.
 *
 * @return		A <code>boolean</code> indicating the state of the 
 *				<code>TCP_NODELAY</code> option.
 * @exception	SocketException If an error occurs while attempting to
 *								determine the state of the <code>TCP_NODELAY</code> 
 *								option.
 * @see			#setTcpNoDelay
 */
    public boolean getTcpNoDelay() throws SocketException{
        return socket.getTcpNoDelay();
    }

/**
 * Enables/disables <code>SO_KEEPALIVE</code>.
 *
 * @param		on		Whether or not to have socket keep alive turned on.
 * @exception	SocketException If there is an error in the underlying protocol.
 * @see			#getKeepAlive()
 */
    public void setKeepAlive(boolean on) throws SocketException{
        socket.setKeepAlive(on);
    }

/**
 * Sets the size of the socket hardware receive buffer to be used
 * for this socket.
 *
 * @param		size	the size in bytes, of the hardware receive buffer.
 * @exception	SocketException If there is an error in the underlying 
 *								protocol.
 * @exception	IllegalArgumentException If size is negative or 0.
 * @see			#getReceiveBufferSize
 */
    public void setReceiveBufferSize(int size) throws IllegalArgumentException, SocketException{
        // The size is only a hint. getReceiveBufferSize may report a different value.
        socket.setReceiveBufferSize(size);
    }

/**
 * Sets the size of the hardware send buffer to be used for this socket.
 * This hint is passed on to the implementing protocol e.g. TCP to set the 
 * size of its buffers
 *
 * @param		size	the size to use in bytes.
 * @exception	SocketException If there is an error in the underlying 
 *								protocol.
 * @exception	IllegalArgumentException If size is 0 or negative.
 * @see			#getSendBufferSize
 */
    public void setSendBufferSize(int size) throws IllegalArgumentException, SocketException{
        // Also only a hint to the platform. The value read back may differ.
        socket.setSendBufferSize(size);
    }

/**
 * Enable/disable <code>SO_LINGER</code> with the specified linger time
 * in seconds. The maximum timeout value is platform specific.
 *
 * @param		on 		Whether or not to linger on.
 * @param		linger 	How long to linger for, if on is true.
 * @exception	SocketException If there is an error in the underlying 
 *								protocol.
 * @exception	IllegalArgumentException if the linger value is negative.
 * @see			#getSoLinger()
 */
    public void setSoLinger(boolean on, int linger) throws IllegalArgumentException, SocketException{
        // The linger time is in seconds and is ignored when on is false.
        socket.setSoLinger(on, linger);
    }

/**
 * Enable/disable <code>SO_TIMEOUT</code> with the specified timeout, 
 * in milliseconds.  With this option set to a non-zero timeout,
 * a read() call on the InputStream associated with this Socket will block 
 * for only this amount of time.  If the timeout expires, 
 * a <B>java.io.InterruptedIOException</B> is raised, though the Socket is still
 * valid. The option <B>must</B> be enabled prior to entering the
 * blocking operation to have effect. The timeout must be > 0.
 * A timeout of zero is interpreted as an infinite timeout.
 *
 * @param		timeout 	The specified timeout, in milliseconds.
 * @exception	SocketException If there is an error in the underlying 
 *								protocol.
 * @see			#getSoTimeout
 */
    public void setSoTimeout(int timeout) throws IllegalArgumentException, SocketException{
        // Takes effect only for reads started after this call.
        socket.setSoTimeout(timeout);
    }

/**
 * Enable/disable <code>SocketOptions.TCP_NODELAY</code> (disable/enable 
 * Nagle's algorithm).
 *
 * @param		on 		<code>true</code> to enable <code>TCP_NODELAY</code>, 
 *						<code>false</code> to disable.
 * @exception	SocketException 	If there is an error in the underlying 
 *									protocol.
 * @see			#getTcpNoDelay
 */
    public void setTcpNoDelay(boolean on) throws SocketException{
        socket.setTcpNoDelay(on);
    }

/**
 * Closes the InputStream for this socket.
 *
 * @exception	IOException if an I/O error occurs when closing this socket.
 * @see			java.net.Socket#shutdownOutput()
 */
    public void shutdownInput() throws IOException {
        // A half close: later reads see end of stream, while the socket stays open for writing
        // until close.
        socket.shutdownInput();
    }

/**
 * Closes the OutputStream for this socket.
 *
 * @exception	IOException if an I/O error occurs when closing this socket.
 * @see			java.net.Socket#shutdownInput()
 */
    public void shutdownOutput() throws IOException {
        // The peer sees end of stream, while this side can keep reading.
        socket.shutdownOutput();
    }

/**
 * Tells whether this socket uses IP.
 * <br>
 * Note: ClientSockets always use IP.
 *  
 * @return		true
 */
    public boolean useIp() {
        // A constant for this class. Every ClientSocket runs over IP.
        return true;
    }

}
