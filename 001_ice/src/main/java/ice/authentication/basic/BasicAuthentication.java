/*
 * Builds the value of an HTTP Basic authorization header from the user name and password held by
 * the parent class, for a realm that must be non-blank when constructed.
 */
package ice.authentication.basic;

import ice.authentication.AbstractAuthentication;
import ice.authentication.Authentication;
import ice.util.encoding.Base64;

import java.net.URL;

public class BasicAuthentication extends AbstractAuthentication implements
        Authentication {

    public BasicAuthentication(String realm, URL uri)
            throws IllegalArgumentException {

        super(uri);

        setType(BASIC);

        if (realm == null) {
            throw new IllegalArgumentException("realm is null");
        }
        if (realm.trim().length() == 0) {
            throw new IllegalArgumentException("realm is empty");
        }

        setRealm(realm);
    }

    public String getCredentials() {
        // Returns null instead of a header when the user name or password is null or only
        // whitespace, so callers must treat null as "no credentials yet".
        if (userName == null || userName.trim().length() == 0
                || password == null || password.trim().length() == 0) {
            return null;
        }

        StringBuffer buf = new StringBuffer("Basic ");
        // The encoded text is user name, a colon, then password, unchanged; user "a" with password
        // "b" encodes the string "a:b".
        buf.append(Base64.encode(new StringBuffer(userName).append(":").append(
                password).toString()));
        return buf.toString();
    }

    public String getScheme() {
        return "Basic";
    }

    public boolean isVolatile() {
        return false;
    }
}
