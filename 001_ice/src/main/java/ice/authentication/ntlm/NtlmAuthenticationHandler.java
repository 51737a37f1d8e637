/*
 * Answers NTLM HTTP authentication challenges in two rounds that share one NtlmAuthentication for
 * each root path of the URL. An empty challenge resets that authentication, fires the
 * authentication event and stores a negotiation message. A later non-empty challenge is parsed
 * into a challenge message, from which createAuthenticationMessage builds the authentication
 * message. The second round gets nothing unless the first has already stored a negotiation message
 * for the same root path.
 */
package ice.authentication.ntlm;

import ice.authentication.AbstractAuthenticationHandler;
import ice.authentication.Authentication;
import ice.authentication.AuthenticationUtils;
import ice.debug.Debug;
import ice.util.ByteUtil;

import java.net.URL;

/**
 * Runs the NTLM exchange. The bare "NTLM" challenge starts it: the authentication of the URL's
 * root path is asked for its credentials (through the authentication event) and gets a Type 1
 * message. The "NTLM &lt;base64 Type 2&gt;" challenge that follows gives the Type 3 message, with
 * the responses that the authentication's LM compatibility level lists.
 */
public class NtlmAuthenticationHandler extends AbstractAuthenticationHandler {

    public static final String[] AUTHENTICATION_SCHEMES = {"NTLM"};

    /** The Negotiate NTLM2 Key flag. */
    private static final int NTLM2_KEY = 0x00080000;

    public NtlmAuthenticationHandler() {
    }

    public Authentication handleChallenge(String raw, URL url, boolean goingThroughProxy) {
        // Looked up by root path, so every URL under the same root shares one authentication and
        // its message state between rounds.
        NtlmAuthentication authentication = (NtlmAuthentication) findAuthentication(
            AuthenticationUtils.getRootPath(url), NtlmAuthentication.class);

        // A blank challenge starts a new exchange, even when an earlier exchange on this
        // authentication had already finished.
        if (raw == null || raw.trim().length() == 0) {
            if (authentication == null) {
                authentication = new NtlmAuthentication(url);
                addAuthentication(authentication);
            }
            authentication.setIsProxyAuthentication(goingThroughProxy);
            // Clearing both later messages keeps an earlier round's messages from mixing with the
            // new negotiation.
            authentication.setChallengeMessage(null);
            authentication.setAuthenticationMessage(null);
            // Fired before the negotiation message is built, so the domain and workstation names
            // set by a listener go into it.
            getAuthenticationManager().fireAuthenticationEvent(authentication);
            authentication.setNegotiationMessage(new NegotiationMessage(
                authentication.getLmCompatibilityLevel().getBaseFlags(),
                authentication.getDomainName(), authentication.getWorkstationName()));
            return authentication;
        }

        // A Type 2 challenge without a stored negotiation message cannot be answered, and null
        // means this handler gives no authentication.
        if (authentication == null || authentication.getNegotiationMessage() == null) {
            return null;
        }
        ChallengeMessage challengeMessage;
        try {
            challengeMessage = ChallengeMessage.parse(raw.trim(), true);
        }
        catch (InvalidNtlmMessageException ex) {
            // A malformed challenge is only logged. The stored negotiation message stays, so a
            // later valid challenge can still be answered.
            Debug.ex(ex);
            return null;
        }
        authentication.setChallengeMessage(challengeMessage);
        authentication.setAuthenticationMessage(createAuthenticationMessage(authentication,
                                                                            challengeMessage));
        return authentication;
    }

    /**
     * LMv2 and NTLMv2 where the level lists them. Otherwise the NTLM2 session response when both
     * sides want the NTLM2 key, or else the NTLM response with the LM response (or the NTLM
     * response again where the level sends no LM).
     */
    private static AuthenticationMessage createAuthenticationMessage(
        NtlmAuthentication authentication, ChallengeMessage challengeMessage) {
        // A new calculator is made for each message, and only the methods of the
        // ResponseCalculator interface are used.
        ResponseCalculator calculator = new ice.authentication.ntlm.jdk14.ResponseCalculator();
        LmCompatibilityLevel level = authentication.getLmCompatibilityLevel();
        String[] responses = level.getClientResponses();
        // A null user name or password becomes an empty string, so the calculators always get a
        // string.
        String user = nonNull(authentication.getUserName());
        String password = nonNull(authentication.getPassword());
        String domain = authentication.getDomainName();
        // Without a configured domain, the target name from the server's challenge is used, or an
        // empty string when that is null too.
        if (domain == null) {
            domain = nonNull(challengeMessage.getTargetName());
        }
        byte[] challenge = challengeMessage.getChallenge();
        // Only flags that both the level and the server set are kept; for example, the NTLM2 key
        // bit survives only if both have it.
        int flags = level.getBaseFlags() & challengeMessage.getFlags();
        byte[] lmResponse;
        byte[] ntlmResponse;

        if (lists(responses, "NTLMv2")) {
            TargetInformation targetInformation = challengeMessage.getTargetInformation();
            // Each v2 response gets its own client challenge from a separate
            // generateClientChallenge call. Without LMv2 in the list, the LM response is null.
            lmResponse = lists(responses, "LMv2") ? calculator.calculateLmV2Response(
                password, user, domain, calculator.generateClientChallenge(), challenge) : null;
            ntlmResponse = calculator.calculateNtlmV2Response(password, user, domain,
                calculator.generateClientChallenge(),
                (targetInformation != null) ? targetInformation.getBytes() : new byte[0],
                challenge);
        }
        else if ((flags & NTLM2_KEY) != 0) {
            byte[] clientChallenge = calculator.generateClientChallenge();
            // The LM field carries the client challenge, fitted to 24 bytes by
            // ByteUtil.padOrTruncate.
            lmResponse = ByteUtil.padOrTruncate(clientChallenge, 24);
            ntlmResponse = calculator.calculateNtlm2SessionResponse(challenge, clientChallenge,
                                                                   password);
        }
        else {
            ntlmResponse = calculator.calculateNtlmResponse(password, challenge);
            lmResponse = lists(responses, "LM") ?
                calculator.calculateLmResponse(password, challenge) : ntlmResponse;
        }
        // When neither of the two lowest flag bits survives the intersection, the OEM bit is set
        // so that one of them is present.
        if ((flags & 0x00000003) == 0) {
            flags |= 0x00000002; // OEM
        }
        return new AuthenticationMessage(lmResponse, ntlmResponse, domain, user,
                                         authentication.getWorkstationName(), null, flags);
    }

    /**
     * Exact, case-sensitive match against the level's list of client responses.
     */
    private static boolean lists(String[] responses, String response) {
        for (int ii = 0; ii < responses.length; ii++) {
            if (responses[ii].equals(response)) {
                return true;
            }
        }
        return false;
    }

    private static String nonNull(String value) {
        return (value == null) ? "" : value;
    }
}
