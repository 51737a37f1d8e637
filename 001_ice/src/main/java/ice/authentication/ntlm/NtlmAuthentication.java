/*
 * Keeps the state of one NTLM handshake for a URL: the negotiation message sent first, the
 * server's challenge and the authentication message built from it. getCredentials turns whichever
 * message is current into a header value made of the scheme name, a space and the Base64 bytes.
 * setChallengeMessage also copies the challenge's target name into the realm. The LM compatibility
 * level, from 0 to 5, starts from a static default shared by all instances and can be overridden
 * per instance or through a system property read in the constructor.
 */
package ice.authentication.ntlm;

import ice.authentication.AbstractAuthentication;
import ice.authentication.Authentication;
import ice.util.Defs;
import ice.util.encoding.Base64;

import java.io.Serializable;
import java.net.URL;

public class NtlmAuthentication extends AbstractAuthentication implements Authentication, Serializable {

    /**
     * Shared by every instance and read by the field initializer below, so a change affects only
     * objects created afterwards.
     */
    private static LmCompatibilityLevel defaultLevel = LmCompatibilityLevel.LEVEL_0;

    private LmCompatibilityLevel lmCompatibilityLevel = defaultLevel;

    private String domainName;

    private String workstationName;

    private NegotiationMessage negotiationMessage;

    private ChallengeMessage challengeMessage;

    private AuthenticationMessage authenticationMessage;

    public NtlmAuthentication(URL url) {

        super(url);

        setType(NTLM);

        // The property is read with the current default level as the fallback argument, then
        // range-checked, so a value outside 0 to 5 makes the constructor throw
        // IllegalArgumentException.
        setLmCompatibilityLevel(Defs.sysPropertyInt("ice.authentication.ntlm.lmCompatibilityLevel", defaultLevel.getLevel()));
    }

    public AuthenticationMessage getAuthenticationMessage() {

        return authenticationMessage;
    }

    /**
     * The negotiation message is sent until an authentication message is set, which then replaces
     * it. Without a negotiation message, null is returned even if an authentication message
     * exists.
     */
    public String getCredentials() {

        if (negotiationMessage != null) {

            if (authenticationMessage == null) {

                return new StringBuffer().append(NtlmAuthenticationHandler.AUTHENTICATION_SCHEMES[0]).append(" ").append(
                    new String(Base64.encode(negotiationMessage.getBytes()))).toString();
            }


            return new StringBuffer().append(NtlmAuthenticationHandler.AUTHENTICATION_SCHEMES[0]).append(" ").append(
                new String(Base64.encode(authenticationMessage.getBytes()))).toString();
        }

        return null;
    }

    public ChallengeMessage getChallengeMessage() {

        return challengeMessage;
    }

    public static LmCompatibilityLevel getDefaultLmCompatibilityLevel() {

        return defaultLevel;
    }

    public String getDomainName() {

        return domainName;
    }

    public LmCompatibilityLevel getLmCompatibilityLevel() {

        return lmCompatibilityLevel;
    }

    /**
     * Returns 1 for Unicode, 2 for OEM, and 0 when no challenge is stored or neither bit is set.
     * Unicode wins when the challenge sets both.
     */
    public int getNegotiatedEncoding() {

        if (challengeMessage == null) {

            return 0;
        }

        // flag 1: Unicode, flag 2: OEM
        if (challengeMessage.getFlag(1)) {

            return 1;
        }
        else if (challengeMessage.getFlag(2)) {

            return 2;
        }
        else {

            return 0;
        }
    }

    public NegotiationMessage getNegotiationMessage() {

        return negotiationMessage;
    }

    public String getScheme() {

        return NtlmAuthenticationHandler.AUTHENTICATION_SCHEMES[0];
    }

    public String getWorkstationName() {

        return workstationName;
    }

    /**
     * Becomes true once a challenge is stored, and false again when it is set back to null.
     */
    public boolean inProgress() {

        return challengeMessage != null;
    }

    public boolean isVolatile() {

        return true;
    }

    public void setAuthenticationMessage(AuthenticationMessage authenticationMessage) {

        this.authenticationMessage = authenticationMessage;
    }

    public void setChallengeMessage(ChallengeMessage challengeMessage) {

        this.challengeMessage = challengeMessage;

        if (this.challengeMessage != null) {

            // The realm follows the challenge: it holds the challenge's target name while one is
            // present and becomes null after the challenge is cleared.
            realm = this.challengeMessage.getTargetName();
        }
        else if (realm != null) {

            realm = null;
        }
    }

    /**
     * The range check runs first, so bad input throws before anything changes. An equal level
     * returns early, and levelFor cannot yield null here because every number from 0 to 5 is
     * mapped.
     */
    public static void setDefaultLmCompatibilityLevel(int lmCompatibilityLevel) throws IllegalArgumentException {

        checkLevelRange(lmCompatibilityLevel);

        if (defaultLevel.getLevel() == lmCompatibilityLevel) {

            return;
        }

        final LmCompatibilityLevel found = levelFor(lmCompatibilityLevel);

        if (found != null) {

            defaultLevel = found;
        }
    }

    public static void setDefaultLmCompatibilityLevel(LmCompatibilityLevel lmCompatibilityLevel) throws IllegalArgumentException {

        checkNotNull(lmCompatibilityLevel);

        defaultLevel = lmCompatibilityLevel;
    }

    public void setDomainName(String domainName) {

        this.domainName = domainName;
    }

    /**
     * Same rule as the static setter, but for this instance only. For example, 3 selects LEVEL_3,
     * while 6 throws IllegalArgumentException and leaves the level as it was.
     */
    public void setLmCompatibilityLevel(int lmCompatibilityLevel) throws IllegalArgumentException {

        checkLevelRange(lmCompatibilityLevel);

        if (this.lmCompatibilityLevel.getLevel() == lmCompatibilityLevel) {

            return;
        }

        final LmCompatibilityLevel found = levelFor(lmCompatibilityLevel);

        if (found != null) {

            this.lmCompatibilityLevel = found;
        }
    }

    public void setLmCompatibilityLevel(LmCompatibilityLevel lmCompatibilityLevel) throws IllegalArgumentException {

        checkNotNull(lmCompatibilityLevel);

        this.lmCompatibilityLevel = lmCompatibilityLevel;
    }

    public void setNegotiationMessage(NegotiationMessage negotiationMessage) {

        this.negotiationMessage = negotiationMessage;
    }

    public void setWorkstationName(String workstationName) {

        this.workstationName = workstationName;
    }

    private static void checkLevelRange(int lmCompatibilityLevel) throws IllegalArgumentException {

        if (lmCompatibilityLevel < 0 || lmCompatibilityLevel > 5) {

            throw new IllegalArgumentException("lmCompatibilityLevel is lesser than 0 or greater than 5: " + lmCompatibilityLevel);
        }
    }

    private static void checkNotNull(LmCompatibilityLevel lmCompatibilityLevel) throws IllegalArgumentException {

        if (lmCompatibilityLevel == null) {

            throw new IllegalArgumentException("lmCompatibilityLevel is null");
        }
    }

    /**
     * Maps each number from 0 to 5 to its constant; the null default is reached only for numbers
     * the range check already rejects.
     */
    private static LmCompatibilityLevel levelFor(int lmCompatibilityLevel) {

        switch (lmCompatibilityLevel) {

            case 0:
                return LmCompatibilityLevel.LEVEL_0;

            case 1:
                return LmCompatibilityLevel.LEVEL_1;

            case 2:
                return LmCompatibilityLevel.LEVEL_2;

            case 3:
                return LmCompatibilityLevel.LEVEL_3;

            case 4:
                return LmCompatibilityLevel.LEVEL_4;

            case 5:
                return LmCompatibilityLevel.LEVEL_5;

            default:
                return null;
        }
    }

}
