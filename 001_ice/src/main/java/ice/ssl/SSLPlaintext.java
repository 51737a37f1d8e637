package ice.ssl;

/**
 * One record as read: content type (20 change cipher spec, 21 alert, 22 handshake, 23 application
 * data), protocol version and the decrypted, verified data.
 */
final class SSLPlaintext {

    int contentType;
    int major;
    int minor;
    byte[] data;
}
