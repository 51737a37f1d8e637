package ice.authentication.ntlm;

import ice.debug.Debug;
import ice.util.ByteUtil;
import ice.util.encoding.Base64;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.util.Arrays;

/**
 * <p>
 * The NTLM Type 3 (<code>AuthenticationMessage</code>) message.
 * </p>
 * 
 * <p>
 * The binary form holds the "NTLMSSP" signature, the message type, six
 * security buffers (LAN Manager response, NTLM response, domain name, user
 * name, workstation name and session key) and the flags, followed by the
 * data the security buffers point to.
 * </p>
 */
public class AuthenticationMessage extends AbstractNtlmMessage implements BinaryData, NtlmMessage, Serializable {
    /**
     * The Type 3 (<code>AuthenticationMessage</code>) message identifier.
     */
    public static final int TYPE = 3;
    private String domainName = "";
    private byte[] lmResponse = new byte[0];
    private byte[] ntlmResponse = new byte[0];
    private byte[] sessionKey = new byte[0];
    private String userName = "";
    private String workstationName = "";

    /**
     * <p>
     * The <code>AuthenticationMessage</code> constructor sets the value of the
     * fields belonging to the message body.
     * </p>
     * 
     * @param lmResponse
     *            The value of the LAN Manager response field.
     *            <p>
     *            Optional; may be set to null.
     * @param ntlmResponse
     *            The value of the NTLM response field.
     *            <p>
     *            Optional; may be set to null.
     * @param domainName
     *            The value of the domain name field.
     *            <p>
     *            Optional; may be set to null.
     * @param userName
     *            The value of the user name field.
     *            <p>
     *            Optional; may be set to null.
     * @param workstationName
     *            The value of the workstation name field.
     *            <p>
     *            Optional; may be set to null.
     */
    public AuthenticationMessage(byte[] lmResponse, byte[] ntlmResponse, String domainName, String userName, String workstationName) {
        // With null and 0, the session key is empty and no flags are set. getBytes then
        // upper-cases the names and encodes them in OEM.
        this(lmResponse, ntlmResponse, domainName, userName, workstationName, null, 0);
    }

    /**
     * <p>
     * The <code>AuthenticationMessage</code> constructor sets the value of the
     * fields belonging to the message body.
     * </p>
     * 
     * @param lmResponse
     *            The value of the LAN Manager response field.
     *            <p>
     *            Optional; may be set to null.
     * @param ntlmResponse
     *            The value of the NTLM response field.
     *            <p>
     *            Optional; may be set to null.
     * @param domainName
     *            The value of the domain name field.
     *            <p>
     *            Optional; may be set to null.
     * @param userName
     *            The value of the user name field.
     *            <p>
     *            Optional; may be set to null.
     * @param workstationName
     *            The value of the workstation name field.
     *            <p>
     *            Optional; may be set to null.
     * @param sessionKey
     *            The value of the session key field.
     *            <p>
     *            Optional; may be set to null.
     * @param flags
     *            This field is a bit-flag value.
     *            <p>
     *            Optional; may be set to 0.
     */
    public AuthenticationMessage(byte[] lmResponse, byte[] ntlmResponse, String domainName, String userName, String workstationName,
            byte[] sessionKey, int flags) {
        // The flags are set first, so that later encoding in getBytes sees them. The setters below
        // replace any null with an empty value, so after construction no field is null.
        super(flags);
        setLmResponse(lmResponse);
        setNtlmResponse(ntlmResponse);
        setDomainName(domainName);
        setUserName(userName);
        setWorkstationName(workstationName);
        setSessionKey(sessionKey);
    }

    /**
     * <p>
     * Returns <code>true</code> if the object specified by <code>obj</code> is
     * deemed equivalent to this <code>AuthenticationMessage</code>; otherwise
     * <code>false</code>.
     * </p>
     * 
     * <p>
     * Two <code>AuthenticationMessage</code> objects are deemed equivalent if
     * they have the same state.
     * </p>
     * 
     * @param obj
     *            An object to compare to this <code>AuthenticationMessage</code>.
     * 
     * @return <code>true</code> if the object specified by <code>obj</code> is
     *         deemed equivalent to this <code>AuthenticationMessage</code>;
     *         otherwise <code>false</code>.
     */
    public boolean equals(Object obj) {
        // This compares the response and key arrays by content rather than by reference. The names
        // are compared case-sensitively. The flags are compared through the superclass.
        return obj instanceof AuthenticationMessage
                && (((AuthenticationMessage) obj).domainName == null ? this.domainName == null
                        : ((AuthenticationMessage) obj).domainName.equals(this.domainName))
                && Arrays.equals(((AuthenticationMessage) obj).lmResponse, this.lmResponse)
                && Arrays.equals(((AuthenticationMessage) obj).ntlmResponse, this.ntlmResponse)
                && Arrays.equals(((AuthenticationMessage) obj).sessionKey, this.sessionKey)
                && (((AuthenticationMessage) obj).userName == null ? this.userName == null : ((AuthenticationMessage) obj).userName
                        .equals(this.userName))
                && (((AuthenticationMessage) obj).workstationName == null ? this.workstationName == null
                        : ((AuthenticationMessage) obj).workstationName.equals(this.workstationName))
                && super.equals(obj);
    }

    /**
     * <p>
     * Return the binary representation of this <code>AuthenticationMessage</code>
     * object.
     * </p>
     * 
     * <p>
     * The domain, user and workstation names are encoded in Unicode when the
     * "Negotiate Unicode" flag is set; otherwise they are upper-cased and
     * encoded in the OEM character set.
     * </p>
     * 
     * @return The binary representation of this <code>AuthenticationMessage</code>
     *         object.
     */
    public byte[] getBytes() {
        byte[] payload;

        try {
            byte[] domainNameBytes;

            // 0x00000001 is the "Negotiate Unicode" flag.
            if (domainName != null) {
                try {
                    // The Unicode/OEM choice is made per name from this message's own flags, so
                    // setting flags after construction changes the encoded bytes. OEM names are
                    // upper-cased first; Unicode names keep their case.
                    domainNameBytes = (getFlag(0x00000001) ? domainName.getBytes(NtlmUtils.getUnicodeEncoding()) : domainName
                            .toUpperCase().getBytes(NtlmUtils.getOemEncoding()));
                } catch (UnsupportedEncodingException ex) {
                    // If the JVM lacks the named charset, the platform default charset is used.
                    // The byte lengths and offsets are then computed from those bytes, so the
                    // header stays consistent.
                    domainNameBytes = (getFlag(0x00000001) ? domainName.getBytes() : domainName.toUpperCase().getBytes());
                }
            } else {
                domainNameBytes = new byte[0];
            }

            byte[] userNameBytes;

            if (userName != null) {
                try {
                    userNameBytes = (getFlag(0x00000001) ? userName.getBytes(NtlmUtils.getUnicodeEncoding()) : userName
                            .toUpperCase().getBytes(NtlmUtils.getOemEncoding()));
                } catch (UnsupportedEncodingException ex) {
                    userNameBytes = (getFlag(0x00000001) ? userName.getBytes() : userName.toUpperCase().getBytes());
                }
            } else {
                userNameBytes = new byte[0];
            }

            byte[] workstationBytes;

            if (workstationName != null) {
                try {
                    workstationBytes = (getFlag(0x00000001) ? workstationName.getBytes(NtlmUtils.getUnicodeEncoding())
                            : workstationName.toUpperCase().getBytes(NtlmUtils.getOemEncoding()));
                } catch (UnsupportedEncodingException ex) {
                    workstationBytes = (getFlag(0x00000001) ? workstationName.getBytes() : workstationName.toUpperCase()
                            .getBytes());
                }
            } else {
                workstationBytes = new byte[0];
            }

            // Each security buffer takes 8 header bytes (the 2 * 4 terms) plus its data, and the
            // last 4 bytes are the flags. For example, with an 8-byte signature, 24-byte LM and
            // NTLM responses, "DOM", "USER" and "WS" in OEM and an empty session key, this gives
            // 64 + 24 + 24 + 3 + 4 + 2 = 121 bytes.
            int length = NTLM_SSP_SIGNATURE.length + 4 + (2 * 4) + lmResponse.length + (2 * 4) + ntlmResponse.length
                    + (2 * 4) + domainNameBytes.length + (2 * 4) + userNameBytes.length + (2 * 4) + workstationBytes.length + (2 * 4)
                    + sessionKey.length + 4;

            payload = new byte[length];

            int index = 0;

            // The message data starts right after the header:
            // signature, message type, six security buffers and the flags.
            //
            int offset = NTLM_SSP_SIGNATURE.length + 4 + (6 * 8) + 4;

            NtlmUtils.putBytes(payload, index, NTLM_SSP_SIGNATURE);
            index += NTLM_SSP_SIGNATURE.length;

            // Insert message type.
            //
            NtlmUtils.putUnsignedLong(payload, index, TYPE);
            index += 4;

            // Insert LAN Manager response into the message body.
            //
            NtlmUtils.putSecurityBuffer(payload, index, offset, lmResponse);

            index += 8;

            // Insert NTLM response into the message body.
            //
            offset += lmResponse.length;

            NtlmUtils.putSecurityBuffer(payload, index, offset, ntlmResponse);

            index += 8;

            // Insert domain name into the message body.
            //
            offset += ntlmResponse.length;

            NtlmUtils.putSecurityBuffer(payload, index, offset, domainNameBytes);

            index += 8;

            // Insert user name into the message body.
            //
            offset += domainNameBytes.length;

            NtlmUtils.putSecurityBuffer(payload, index, offset, userNameBytes);

            index += 8;

            // Insert workstation name into the message body.
            //
            offset += userNameBytes.length;

            NtlmUtils.putSecurityBuffer(payload, index, offset, workstationBytes);

            index += 8;

            // Insert session key into the message body.
            //
            offset += workstationBytes.length;

            NtlmUtils.putSecurityBuffer(payload, index, offset, sessionKey);

            index += 8;

            // Insert flags into the message body.
            //
            NtlmUtils.putUnsignedLong(payload, index, flags);
        } catch (ArrayIndexOutOfBoundsException ex) {
            Debug.ex(ex);
            payload = new byte[0];
        }

        return payload;
    }

    public String getDomainName() {
        return domainName;
    }

    /**
     * This returns the internal array itself; changes to it alter this message.
     */
    public byte[] getLmResponse() {
        return lmResponse;
    }

    public byte[] getNtlmResponse() {
        return ntlmResponse;
    }

    public byte[] getSessionKey() {
        return sessionKey;
    }

    public String getUserName() {
        return userName;
    }

    public String getWorkstationName() {
        return workstationName;
    }

    /**
     * <p>
     * Constructs an <code>AuthenticationMessage</code> object using the values
     * of the bytes in the array specified by <code>message</code>.
     * </p>
     * 
     * <p>
     * The array is decoded from Base64 first if it appears to be Base64 encoded.
     * </p>
     * 
     * @param message
     *            A byte array containing the Type 3 (<code>AuthenticationMessage</code>)
     *            message.
     * @param authentication
     *            An <code>NtlmAuthentication</code> instance supplying the
     *            negotiated encoding.
     * 
     * @return A <code>AuthenticationMessage</code> object.
     * 
     * @throws InvalidNtlmMessageException
     *             If the contents of the message is invalid or corrupt.
     */
    public static AuthenticationMessage parse(byte[] message, NtlmAuthentication authentication) throws InvalidNtlmMessageException {
        // Whether to decode is decided by a heuristic check on the content, not by the caller.
        return parse(message, Base64.encoded(message), authentication);
    }

    /**
     * <p>
     * Constructs an <code>AuthenticationMessage</code> object using the values
     * of the bytes in the array specified by <code>message</code>.
     * </p>
     * 
     * <p>
     * If the message sets neither the "Negotiate Unicode" nor the "Negotiate OEM"
     * flag, or carries no flags field, the encoding negotiated by
     * <code>authentication</code> is used to decode the names.
     * </p>
     * 
     * @param message
     *            A byte array containing the Type 3 (<code>AuthenticationMessage</code>)
     *            message.
     * @param encoded
     *            If <code>true</code>, the data in the array will be decoded
     *            before parsing.
     * @param authentication
     *            An <code>NtlmAuthentication</code> instance supplying the
     *            negotiated encoding.
     * 
     * @return A <code>AuthenticationMessage</code> object, or <code>null</code>
     *         if <code>message</code> or <code>authentication</code> is null.
     * 
     * @throws InvalidNtlmMessageException
     *             If the contents of the message is invalid or corrupt.
     */
    public static AuthenticationMessage parse(byte[] message, boolean encoded, NtlmAuthentication authentication)
            throws InvalidNtlmMessageException {
        if ((message == null) || (authentication == null)) {
            return null;
        }

        // When encoded is true, the Base64 text is decoded first and all offsets refer to the
        // decoded bytes.
        byte[] payload = (encoded) ? Base64.decode(message) : message;

        int offset = 0;

        try {
            // Comparing byte by byte leaves offset equal to the signature length, which is where
            // the message type is read next. A payload shorter than the signature lands in the
            // catch below.
            for (offset = 0; offset < NTLM_SSP_SIGNATURE.length; ++offset) {
                if (payload[offset] != NTLM_SSP_SIGNATURE[offset]) {
                    throw new InvalidNtlmMessageException("Invalid NTLM SSP message: message does not start with 'NTLMSSP0'");
                }
            }
        } catch (ArrayIndexOutOfBoundsException ex) {
            throw new InvalidNtlmMessageException("Invalid NTLM SSP message: message does not start with 'NTLMSSP0'");
        }

        try {
            if (NtlmUtils.getUnsignedLong(payload, offset) != TYPE) {
                throw new InvalidNtlmMessageException("Not an NTLM Type 3 (Authentication) message");
            }

            offset += 4;

            // Get LAN Manager information from the NTLM SSP message.
            //
            byte[] lmResponse = NtlmUtils.getSecurityBuffer(payload, offset);

            // The fixed positions 16, 24, 32, 40 and 48 read the 4-byte offset field of each
            // security buffer (buffer start + 4). They assume the buffers begin at byte 12, that
            // is, right after an 8-byte signature and the 4-byte type.
            int lmResponseOffset = NtlmUtils.getUnsignedLong(payload, 16);

            offset += 8;

            // Get NTLM information from the NTLM SSP message.
            //
            byte[] ntlmResponse = NtlmUtils.getSecurityBuffer(payload, offset);
            int ntlmResponseOffset = NtlmUtils.getUnsignedLong(payload, 24);

            offset += 8;

            // Get NTLM domain name from the NTLM SSP message.
            //
            byte[] domainNameBytes = NtlmUtils.getSecurityBuffer(payload, offset);
            int domainNameOffset = NtlmUtils.getUnsignedLong(payload, 32);

            offset += 8;

            // Get NTLM user name from the NTLM SSP message.
            //
            byte[] userNameBytes = NtlmUtils.getSecurityBuffer(payload, offset);
            int userNameOffset = NtlmUtils.getUnsignedLong(payload, 40);

            offset += 8;

            // Get NTLM workstation name from the NTLM SSP message.
            //
            byte[] workstationBytes = NtlmUtils.getSecurityBuffer(payload, offset);
            int workstationOffset = NtlmUtils.getUnsignedLong(payload, 48);

            offset += 8;

            byte[] sessionKey = null;

            int flags = 0;

            // Data starting at offset 52 means the header has no session key
            // and flags fields.
            if ((lmResponseOffset == 52) || (ntlmResponseOffset == 52) || (domainNameOffset == 52) || (userNameOffset == 52)
                    || (workstationOffset == 52)) {
                flags = flags | authentication.getNegotiatedEncoding();
            } else {
                // This is present only in the longer header form. The parsed session key may be
                // empty if the buffer length is zero.
                sessionKey = NtlmUtils.getSecurityBuffer(payload, offset);

                offset += 8;

                // get the flags
                flags = NtlmUtils.getUnsignedLong(payload, offset);

                // use the default setup if neither unicode (0x00000001) nor
                // OEM (0x00000002) charset are set
                if (!(((flags & 0x00000001) == 0) && ((flags & 0x00000002) == 0)))
                    ;
                else {
                    flags = flags | authentication.getNegotiatedEncoding();
                }
            }

            // Convert the names to character sequences.

            String charEncoding = (((flags & 0x00000001) != 0) ? NtlmUtils.getUnicodeEncoding() : NtlmUtils.getOemEncoding());

            String domainName;
            String userName;
            String workstationName;

            try {
                domainName = new String(domainNameBytes, charEncoding);
                userName = new String(userNameBytes, charEncoding);
                workstationName = new String(workstationBytes, charEncoding);
            } catch (UnsupportedEncodingException ex) {
                domainName = new String(domainNameBytes);
                userName = new String(userNameBytes);
                workstationName = new String(workstationBytes);
            }

            return new AuthenticationMessage(lmResponse, ntlmResponse, domainName, userName, workstationName, sessionKey, flags);
        } catch (ArrayIndexOutOfBoundsException ex) {
            throw new InvalidNtlmMessageException("Not an NTLM Type 3 (Authentication) message");
        }
    }

    /**
     * <p>
     * Constructs an <code>AuthenticationMessage</code> object using the
     * characters of the string specified by <code>message</code>.
     * </p>
     * 
     * <p>
     * The string is decoded from Base64 first if it appears to be Base64 encoded.
     * </p>
     * 
     * @param message
     *            A string containing the Type 3 message.
     * @param authentication
     *            An <code>NtlmAuthentication</code> instance supplying the
     *            negotiated encoding.
     * 
     * @return A <code>AuthenticationMessage</code> object.
     * 
     * @throws InvalidNtlmMessageException
     *             If the contents of the message is invalid or corrupt.
     */
    public static AuthenticationMessage parse(String message, NtlmAuthentication authentication) throws InvalidNtlmMessageException {
        // Whether to decode is decided by a heuristic check on the string, not by the caller.
        return parse(message, Base64.encoded(message), authentication);
    }

    /**
     * <p>
     * Constructs an <code>AuthenticationMessage</code> object using the
     * characters of the string specified by <code>message</code>.
     * </p>
     * 
     * @param message
     *            A string containing the Type 3 message.
     * @param encoded
     *            If <code>true</code>, the data in the string will be decoded
     *            before parsing.
     * @param authentication
     *            An <code>NtlmAuthentication</code> instance supplying the
     *            negotiated encoding.
     * 
     * @return A <code>AuthenticationMessage</code> object, or <code>null</code>
     *         if <code>message</code> or <code>authentication</code> is null.
     * 
     * @throws InvalidNtlmMessageException
     *             If the contents of the message is invalid or corrupt.
     */
    public static AuthenticationMessage parse(String message, boolean encoded, NtlmAuthentication authentication)
            throws InvalidNtlmMessageException {
        if ((message == null) || (authentication == null)) {
            return null;
        }

        // The string is converted with the platform default charset. This is only safe for Base64
        // text or for single-byte content.
        return parse(message.getBytes(), encoded, authentication);
    }

    /**
     * A null name is stored as "", so getBytes writes a zero-length buffer for it.
     */
    public void setDomainName(String domainName) {
        if (domainName != null) {
            this.domainName = domainName;
        } else {
            this.domainName = "";
        }
    }

    /**
     * The array is stored by reference without copying, so later changes by the caller show up in
     * this message and in getBytes. A null array is stored as an empty one.
     */
    public void setLmResponse(byte[] lmResponse) {
        if (lmResponse != null) {
            this.lmResponse = lmResponse;
        } else {
            this.lmResponse = new byte[0];
        }
    }

    /**
     * This is stored by reference. A null array becomes an empty array.
     */
    public void setNtlmResponse(byte[] ntlmResponse) {
        if (ntlmResponse != null) {
            this.ntlmResponse = ntlmResponse;
        } else {
            this.ntlmResponse = new byte[0];
        }
    }

    /**
     * This is stored by reference. A null array becomes an empty array, which writes a zero-length
     * session key buffer.
     */
    public void setSessionKey(byte[] sessionKey) {
        if (sessionKey != null) {
            this.sessionKey = sessionKey;
        } else {
            this.sessionKey = new byte[0];
        }
    }

    public void setUserName(String userName) {
        if (userName != null) {
            this.userName = userName;
        } else {
            this.userName = "";
        }
    }

    public void setWorkstationName(String workstationName) {
        if (workstationName != null) {
            this.workstationName = workstationName;
        } else {
            this.workstationName = "";
        }
    }

    /**
     * <p>
     * Return the string representation of this <code>AuthenticationMessage</code>
     * object.
     * </p>
     * 
     * @return A full textual description of this <code>AuthenticationMessage</code>
     *         object, listing its fields and set flags.
     */
    public String toString() {
        return describe(true);
    }

    /**
     * <p>
     * Return a textual description of this <code>AuthenticationMessage</code>
     * object.
     * </p>
     * 
     * @param verbose
     *            Whether to generate a full description.
     * 
     * @return A textual description of this <code>AuthenticationMessage</code>
     *         object.
     */
    private String describe(boolean verbose) {
        // The short form omits every field, so it can be shown without exposing responses or
        // names.
        if (!verbose) {
            return "AuthenticationMessage";
        }

        StringBuffer sb = new StringBuffer();

        sb.append("AuthenticationMessage [\r\n");
        sb.append("    NTLM Message Type: " + TYPE + "\r\n");
        // The responses and the session key are printed in full as hex.
        sb.append("    LM/LMv2 Response: " + ByteUtil.toHexadecimalString(lmResponse) + "\r\n");
        sb.append("    NTLM/NTLMv2 Response: " + ByteUtil.toHexadecimalString(ntlmResponse) + "\r\n");
        sb.append("    Domain Name: " + domainName + "\r\n");
        sb.append("    User Name: " + userName + "\r\n");
        sb.append("    Workstation Name: " + workstationName + "\r\n");
        sb.append("    Session Key: " + ByteUtil.toHexadecimalString(sessionKey) + "\r\n");

        sb.append("    Flags:\r\n");

        if (getFlag(0x00000001)) {
            sb.append("        Negotiate Unicode\r\n");
        }

        if (getFlag(0x00000002)) {
            sb.append("        Negotiate OEM\r\n");
        }

        if (getFlag(0x00000004)) {
            sb.append("        Request Target\r\n");
        }

        // Bits without a name here are printed by their hex value, so every set bit still appears
        // in the output.
        if (getFlag(0x00000008)) {
            sb.append("        0x00000008\r\n");
        }

        if (getFlag(0x00000010)) {
            sb.append("        Negotiate Sign\r\n");
        }

        if (getFlag(0x00000020)) {
            sb.append("        Negotiate Seal\r\n");
        }

        if (getFlag(0x00000040)) {
            sb.append("        Negotiate Datagram Style\r\n");
        }

        if (getFlag(0x00000080)) {
            sb.append("        Negotiate LAN Manager Key\r\n");
        }

        if (getFlag(0x00000100)) {
            sb.append("        Negotiate Netware\r\n");
        }

        if (getFlag(0x00000200)) {
            sb.append("        Negotiate NTLM\r\n");
        }

        if (getFlag(0x00000400)) {
            sb.append("        0x00000400\r\n");
        }

        if (getFlag(0x00000800)) {
            sb.append("        0x00000800\r\n");
        }

        if (getFlag(0x00001000)) {
            sb.append("        Negotiate Domain Supplied\r\n");
        }

        if (getFlag(0x00002000)) {
            sb.append("        Negotiate Workstation Supplied\r\n");
        }

        if (getFlag(0x00004000)) {
            sb.append("        Negotiate Local Call\r\n");
        }

        if (getFlag(0x00008000)) {
            sb.append("        Negotiate Always Sign\r\n");
        }

        if (getFlag(0x00010000)) {
            sb.append("        Target Type Domain\r\n");
        }

        if (getFlag(0x00020000)) {
            sb.append("        Target Type Server\r\n");
        }

        if (getFlag(0x00040000)) {
            sb.append("        Target Type Share\r\n");
        }

        if (getFlag(0x00080000)) {
            sb.append("        Negotiate NTLM2 Key\r\n");
        }

        if (getFlag(0x00100000)) {
            sb.append("        Request Init Response\r\n");
        }

        if (getFlag(0x00200000)) {
            sb.append("        Request Accept Response\r\n");
        }

        if (getFlag(0x00400000)) {
            sb.append("        Request Non-NT Session Key\r\n");
        }

        if (getFlag(0x00800000)) {
            sb.append("        Negotiate Target Info\r\n");
        }

        if (getFlag(0x01000000)) {
            sb.append("        0x01000000\r\n");
        }

        if (getFlag(0x02000000)) {
            sb.append("        0x02000000\r\n");
        }

        if (getFlag(0x04000000)) {
            sb.append("        0x04000000\r\n");
        }

        if (getFlag(0x08000000)) {
            sb.append("        0x08000000\r\n");
        }

        if (getFlag(0x10000000)) {
            sb.append("        0x10000000\r\n");
        }

        if (getFlag(0x20000000)) {
            sb.append("        Negotiate 128\r\n");
        }

        if (getFlag(0x40000000)) {
            sb.append("        Negotiate Key Exchange\r\n");
        }

        // The high bit makes this int constant negative; getFlag is called with it unchanged.
        if (getFlag(0x80000000)) {
            sb.append("        Negotiate 56\r\n");
        }

        sb.append("]\r\n");

        return sb.toString();
    }
}
