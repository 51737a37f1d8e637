package syteto.proxysniffer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The server keys of the SSL servers of the proxy (and of the exec agent): key and certificate
 * chain in a PKCS12 key store file. A missing file is made once with the JDK's keytool: an RSA
 * server key whose certificate is issued by a CA made with it, so the chain is the server
 * certificate followed by its issuer. The CA certificate is the one a browser must trust.
 */
public class SSLKeyStore
{
    /**
     * The key store file name used when no other name is given.
     */
    public static final String DEFAULT_FILENAME = "prxsniff.keystore";

    /** The password of the key store and its keys. */
    public static final String PASSWORD = "prxsniff";

    /** Key types: index into KEY_ALGORITHMS. */
    public static final int TYPE_RSA = 0;
    public static final int TYPE_DSA = 1;
    public static final int TYPE_DH  = 2;
    public static final int TYPE_EC  = 3;

    /**
     * Indexed by the TYPE_ constants and compared with PrivateKey.getAlgorithm(). A type outside
     * 0..3 throws ArrayIndexOutOfBoundsException.
     */
    private static final String[] KEY_ALGORITHMS = { "RSA", "DSA", "DH", "EC" };

    /**
     * The index-th key (and its certificate chain) of the given type in the key store file, in the
     * order of the aliases; null when the store holds no such key.
     */
    public KeyStore.PrivateKeyEntry getCredentials(int type, int index, String keyStoreFile)
	throws IOException, GeneralSecurityException
    {
	KeyStore keyStore = load(keyStoreFile);
	List aliases = Collections.list(keyStore.aliases());
	// KeyStore.aliases() has no fixed order, so the aliases are sorted to give each index a stable
	// meaning.
	Collections.sort(aliases);
	int count = 0;
	for (int idx = 0; idx < aliases.size(); idx++)
	{
	    String alias = (String) aliases.get(idx);
	    // Certificate-only entries are skipped and do not count toward the index.
	    if (!keyStore.isKeyEntry(alias)) continue;
	    KeyStore.PrivateKeyEntry entry = (KeyStore.PrivateKeyEntry) keyStore.getEntry(alias,
		    new KeyStore.PasswordProtection(PASSWORD.toCharArray()));
	    if (!entry.getPrivateKey().getAlgorithm().equals(KEY_ALGORITHMS[type])) continue;
	    // The index counts only keys of the requested algorithm. With aliases "a" (RSA), "b" (EC)
	    // and "c" (RSA), RSA index 1 is "c".
	    if (count == index) return entry;
	    count++;
	}
	return null;
    }

    /**
     * The certificate chain of getCredentials(type, index, keyStoreFile): [0] the server
     * certificate, [1] its issuer. Null when there is no such key.
     */
    public X509Certificate[] getCertificateChain(int type, int index, String keyStoreFile)
	throws IOException, GeneralSecurityException
    {
	KeyStore.PrivateKeyEntry entry = getCredentials(type, index, keyStoreFile);
	if (entry == null) return null;
	Certificate[] chain = entry.getCertificateChain();
	X509Certificate[] x509Chain = new X509Certificate[chain.length];
	// Every certificate of the chain must be X.509; any other type throws ClassCastException.
	for (int idx = 0; idx < chain.length; idx++) x509Chain[idx] = (X509Certificate) chain[idx];
	return x509Chain;
    }

    /**
     * Loads the key store file, making it first if it does not exist.
     */
    public static synchronized KeyStore load(String keyStoreFile)
	throws IOException, GeneralSecurityException
    {
	File file = new File(keyStoreFile);
	// The existence check and the creation both run under the class lock, so concurrent callers
	// never run keytool twice on one file.
	if (!file.exists()) create(file);
	KeyStore keyStore = KeyStore.getInstance("PKCS12");
	InputStream in = new FileInputStream(file);
	try
	{
	    keyStore.load(in, PASSWORD.toCharArray());
	}
	finally
	{
	    in.close();
	}
	return keyStore;
    }

    private static void create(File file) throws IOException
    {
	Stdout.log("creating SSL server key store " + file.getPath() + " ...");
	String path = file.getAbsolutePath();
	File request = new File(path + ".csr");
	File certificate = new File(path + ".crt");
	try
	{
	    // bc:c gives the CA certificate the basic constraint CA:true, so the certificate it issues
	    // can chain to it.
	    keytool(path, new String[] { "-genkeypair", "-alias", "ca", "-keyalg", "RSA", "-keysize", "2048",
		    "-validity", "3650", "-dname", "CN=Recording Proxy CA", "-ext", "bc:c" });
	    keytool(path, new String[] { "-genkeypair", "-alias", "server", "-keyalg", "RSA", "-keysize", "2048",
		    "-validity", "3650", "-dname", "CN=Recording Proxy" });
	    // The steps run in this order. The server's request is signed by the ca alias, and the
	    // reply is imported over the server's self-signed certificate. keytool accepts the reply
	    // because the issuer is still in the store at that point.
	    keytool(path, new String[] { "-certreq", "-alias", "server", "-file", request.getPath() });
	    keytool(path, new String[] { "-gencert", "-alias", "ca", "-validity", "3650",
		    "-infile", request.getPath(), "-outfile", certificate.getPath() });
	    keytool(path, new String[] { "-importcert", "-alias", "server", "-noprompt", "-file", certificate.getPath() });
	    // the server chain keeps the issuer's certificate; its key is not needed any more
	    keytool(path, new String[] { "-delete", "-alias", "ca" });
	}
	catch (IOException ioe)
	{
	    // A half-made store is removed, so the next load() runs keytool again instead of loading a
	    // broken file.
	    file.delete();
	    throw ioe;
	}
	finally
	{
	    // The request and certificate files are temporary and are removed on both success and
	    // failure.
	    request.delete();
	    certificate.delete();
	}
	Stdout.log("... SSL server key store created");
    }

    private static void keytool(String keyStoreFile, String[] args) throws IOException
    {
	List command = new ArrayList();
	command.add(System.getProperty("java.home") + File.separator + "bin" + File.separator + "keytool");
	for (int idx = 0; idx < args.length; idx++) command.add(args[idx]);
	String[] storeArgs = { "-keystore", keyStoreFile, "-storetype", "PKCS12",
	                       "-storepass", PASSWORD, "-keypass", PASSWORD };
	for (int idx = 0; idx < storeArgs.length; idx++) command.add(storeArgs[idx]);
	// Removes the last two words, -keypass and its value, which storeArgs always puts last.
	if (args[0].equals("-delete"))
	{
	    // -delete takes no key password
	    command.remove(command.size() - 1);
	    command.remove(command.size() - 1);
	}
	ProcessBuilder builder = new ProcessBuilder(command);
	// Error output is merged into standard output, so one read covers both and feeds the failure
	// message.
	builder.redirectErrorStream(true);
	Process process = builder.start();
	// The output is read to its end before waitFor(), so keytool cannot block on a full pipe.
	byte[] output = readAll(process.getInputStream());
	try
	{
	    if (process.waitFor() != 0)
		throw new IOException("keytool " + args[0] + " failed: " + new String(output).trim());
	}
	catch (InterruptedException ie)
	{
	    throw new IOException("keytool " + args[0] + " interrupted");
	}
    }

    private static byte[] readAll(InputStream in) throws IOException
    {
	ByteArrayOutputStream out = new ByteArrayOutputStream();
	byte[] buffer = new byte[4096];
	int num;
	while ((num = in.read(buffer)) != -1) out.write(buffer, 0, num);
	return out.toByteArray();
    }
}
