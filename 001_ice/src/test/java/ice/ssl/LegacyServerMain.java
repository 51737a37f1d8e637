package ice.ssl;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.spec.PKCS8EncodedKeySpec;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLSocket;

/**
 * Test helper run in a child JVM (started with jdk.tls.disabledAlgorithms blanked): a JDK
 * SSLServerSocket on 127.0.0.1 with the CN=127.0.0.1 test key, SSLv2Hello/SSLv3/TLSv1 and the
 * cipher suites named in the arguments. It prints its port and handshakes with one client.
 */
public class LegacyServerMain {

    /**
     * Reads a resource under /ice/cert fully into bytes.
     */
    static byte[] read(String name) throws Exception {
        InputStream in = LegacyServerMain.class.getResourceAsStream("/ice/cert/" + name);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        int n;
        while ((n = in.read(buf)) > 0) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    public static void main(String[] args) throws Exception {
        // Strips the PEM header and footer; the MIME decoder skips the line breaks left in the
        // Base64.
        String pem = new String(read("leaf.p8"), "ISO-8859-1").replaceAll("-----[^-]+-----", "");
        PrivateKey key = KeyFactory.getInstance("RSA").generatePrivate(
                new PKCS8EncodedKeySpec(java.util.Base64.getMimeDecoder().decode(pem)));
        Certificate cert = CertificateFactory.getInstance("X.509").generateCertificate(
                new java.io.ByteArrayInputStream(read("leaf.crt")));
        char[] pw = "test".toCharArray();
        KeyStore ks = KeyStore.getInstance("PKCS12");
        // Loading with nulls sets up an empty key store in memory.
        ks.load(null, null);
        ks.setKeyEntry("server", key, pw, new Certificate[] {cert});
        KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509");
        // The password must be the one the key entry was stored with.
        kmf.init(ks, pw);
        SSLContext ctx = SSLContext.getInstance("TLS");
        ctx.init(kmf.getKeyManagers(), null, null);
        SSLServerSocket server = (SSLServerSocket) ctx.getServerSocketFactory()
                .createServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        server.setEnabledProtocols(new String[] {"SSLv2Hello", "SSLv3", "TLSv1"});
        // The suite names must be ones the JDK knows, or setEnabledCipherSuites throws.
        server.setEnabledCipherSuites(args);
        System.out.println(server.getLocalPort());
        // Flushed so the parent's readLine gets the port before accept blocks.
        System.out.flush();
        SSLSocket s = (SSLSocket) server.accept();
        try {
            s.startHandshake();
        } catch (Exception e) {
            // A failed handshake is printed rather than thrown, so both sockets still close.
            System.out.println("handshake ended: " + e);
        }
        s.close();
        server.close();
    }
}
