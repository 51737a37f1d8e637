/*
 * Builds the value of an HTTP Digest authorization header. A static block checks once, by
 * reflection, whether an MD5 digest can be created. getCredentials hashes user:realm:password and
 * method:path, then hashes the first hash, the nonce and the second hash together to form the
 * response field. The method and nonce come from setMethod and setNonce, which are called before
 * getCredentials. Each hash is read back from the text of its digest object.
 */
package ice.authentication.digest;

import ice.authentication.AbstractAuthentication;
import ice.authentication.Authentication;
import ice.net.MyDigest;

import java.net.URL;

public class DigestAuthentication extends AbstractAuthentication implements
        Authentication {
    
    /**
     * Set once when the class loads; true only if loading the digest class and asking it for MD5
     * threw nothing.
     */
    private static boolean digestAvailable;
    static {
        try {
            ((MyDigest) Class.forName("ice.net.MyMessageDigest").newInstance()).getInstance("MD5");
            digestAvailable = true;
        } catch (ClassNotFoundException e) {
            digestAvailable = false;
        } catch (InstantiationException e) {
            digestAvailable = false;
        } catch (IllegalAccessException e) {
            digestAvailable = false;
        } catch (Throwable e) {
            digestAvailable = false;
        }
    }

    public DigestAuthentication(String realm, URL uri)
            throws IllegalArgumentException {

        super(uri);

        setType(DIGEST);

        // The type is already set and the parent constructor has run by the time a blank realm is
        // rejected here.
        if (realm == null) {
            throw new IllegalArgumentException("realm is null");
        }
        if (realm.trim().length() == 0) {
            throw new IllegalArgumentException("realm is empty");
        }

        setRealm(realm);
    }

    private String method;
    private String nonce;

    public String getCredentials() {
        
        // When the MD5 check failed, this fixed text is returned in place of a header, never null.
        if (!digestAvailable) return "Digest disabled";

        // 1. step calculate A1
        String a1 = new String(new StringBuffer().append(userName).append(":")
                .append(realm).append(":").append(password).toString());

        // Only the path and query of the request URL, from getFile, go into A2; the host is left
        // out.
        String a2 = new String(new StringBuffer().append(method).append(":").append(
                requestUri.getFile()).toString());

        // 2. step MD5(A1)
        MyDigest messageDigest1 = null;
        MyDigest messageDigest2 = null;
        MyDigest messageDigest3 = null;
        // Three separate digest objects are used, one for each hash, because each is updated and
        // finished on its own.
        try {
            Class JvmMessageDigest = Class.forName("ice.net.MyMessageDigest");

            messageDigest1 = ((MyDigest) JvmMessageDigest.newInstance())
                    .getInstance("MD5");
            messageDigest2 = ((MyDigest) JvmMessageDigest.newInstance())
                    .getInstance("MD5");
            messageDigest3 = ((MyDigest) JvmMessageDigest.newInstance())
                    .getInstance("MD5");
        } catch (Throwable e1) { // no implementation of MessageDigest
        }
        messageDigest1.update(a1.getBytes());
        messageDigest1.digest();
        // The hash is taken from the object's string form after digest(), not from digest()'s
        // return value.
        a1 = extractHash(messageDigest1.toString());

        // calculate A2
        messageDigest2.update(a2.getBytes());
        messageDigest2.digest();
        a2 = extractHash(messageDigest2.toString());

        // 2. step MD5(MD5(A1) : nonce : A2)
        messageDigest3.update(new String(new StringBuffer(a1).append(":")
                .append(nonce).append(":").append(a2).toString()).getBytes());
        // Hashes "HA1:nonce:HA2", where HA1 and HA2 are the hash texts of A1 and A2.
        messageDigest3.digest();

        // Build the Digest credentials string
        StringBuffer sbRetVal = new StringBuffer("Digest realm=\"").append(
                realm).append("\",").append("username=\"").append(userName)
                .append("\",").append("uri=\"").append(requestUri.getFile())
                .append("\",").append("nonce=\"").append(nonce).append("\",")
                .append("response=\"").append(
                        extractHash(messageDigest3.toString())).append("\"");

        // The result has the form: Digest realm="r",username="u",uri="/p",nonce="n",response="h".
        return new String(sbRetVal);
    }

    public String getMethod() {
        return method;
    }

    public String getNonce() {
        return nonce;
    }

    public String getScheme() {
        return "Digest";
    }

    public boolean isVolatile() {
        return false;
    }

    /*
     * Sets the method used in the http request (e.g. GET).
     */
    public void setMethod(String method) {
        this.method = method;
    }

    /*
     * Sets the nonce value received from the server.
     */
    public void setNonce(String value) {
        this.nonce = value;
    }

    // Returns the text between '<' and '>' of the digest's string form.
    private String extractHash(String s) {
        // For the text "x<ab12>" this returns "ab12". Only the first '<' and the first '>' count;
        // if there is no '>', substring throws.
        return s.substring(s.indexOf('<') + 1, s.indexOf('>'));
    }
}
