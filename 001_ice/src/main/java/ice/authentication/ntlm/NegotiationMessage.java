/*
 * Builds and reads the first NTLM handshake message, which carries the negotiation flags and an
 * optional domain and workstation name. getBytes writes the signature, type 1, the flags and one
 * security buffer per supplied name. As a side effect it sets or clears the domain and workstation
 * flag bits to match which names are present. The parse overloads run the reverse path: String
 * input becomes bytes, Base64 input is decoded, then the signature, type and flags are checked and
 * the names are read from the buffers the flags announce. Static defaults shared by every instance
 * feed the one-argument constructor.
 */
package ice.authentication.ntlm;

import ice.debug.Debug;
import ice.util.encoding.Base64;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;

public class NegotiationMessage extends AbstractNtlmMessage implements BinaryData, NtlmMessage, Serializable {

    /**
     * Message type number that getBytes writes, that parse requires and that toString prints.
     */
    public static final int TYPE = 1;

    /**
     * Shared by all instances and read only when the one-argument constructor runs, so changing it
     * later leaves existing messages as they were.
     */
    private static String defaultSuppliedDomain;

    private static String defaultSuppliedWorkstation;

    /**
     * Null means no domain is sent: getBytes then writes no security buffer for it and clears flag
     * 4096.
     */
    private String suppliedDomain;

    private String suppliedWorkstation;

    public NegotiationMessage(int flags) {
        this(flags, defaultSuppliedDomain, defaultSuppliedWorkstation);
    }

    public NegotiationMessage(int flags, String suppliedDomain, String suppliedWorkstation) {

        super(flags);

        setSuppliedDomain(suppliedDomain);
        setSuppliedWorkstation(suppliedWorkstation);

    }

    /**
     * Equal when both names match, with null equal only to null, and the superclass comparison
     * also holds.
     */
    public boolean equals(Object obj) {

        if (!(obj instanceof NegotiationMessage)) {

            return false;
        }

        return (((NegotiationMessage) obj).suppliedDomain == null ? suppliedDomain == null : ((NegotiationMessage) obj).suppliedDomain
            .equals(suppliedDomain))
            && (((NegotiationMessage) obj).suppliedWorkstation == null ? suppliedWorkstation == null : ((NegotiationMessage) obj).suppliedWorkstation
                .equals(suppliedWorkstation))
            && super.equals(obj);
    }

    /**
     * Names are upper-cased and encoded in the OEM charset from NtlmUtils, falling back to the
     * platform default charset if that charset is unsupported.
     */
    public byte[] getBytes() {

        try {

            byte[] domainBytes;

            if (suppliedDomain != null) {

                try {

                    domainBytes = suppliedDomain.toUpperCase().getBytes(NtlmUtils.getOemEncoding());
                }
                catch (UnsupportedEncodingException ex) {

                    domainBytes = suppliedDomain.toUpperCase().getBytes();
                }

                // Flag 4096 is the bit that parse tests as 0x1000 to decide whether a domain
                // buffer follows the flags.
                setFlag(4096, true);
            }
            else {

                domainBytes = new byte[0];

                setFlag(4096, false);
            }


            byte[] workstationBytes;

            if (suppliedWorkstation != null) {

                try {

                    workstationBytes = suppliedWorkstation.toUpperCase().getBytes(NtlmUtils.getOemEncoding());
                }
                catch (UnsupportedEncodingException ex) {

                    workstationBytes = suppliedWorkstation.toUpperCase().getBytes();
                }

                // Flag 8192, tested as 0x2000 in parse, marks the workstation buffer.
                setFlag(8192, true);
            }
            else {

                workstationBytes = new byte[0];

                setFlag(8192, false);
            }

            // signature, message type, flags, then an 8-byte security buffer plus data for each supplied name
            final byte[] msgBytes = new byte[NTLM_SSP_SIGNATURE.length + 4 + 4 + (suppliedDomain != null ? 8 + domainBytes.length
                : domainBytes.length) + (suppliedWorkstation != null ? 8 + workstationBytes.length : workstationBytes.length)];

            // With domain "ab" and workstation "pc1" the array holds the signature plus 29 bytes:
            // 4 for the type, 4 for the flags, 8+2 for the domain and 8+3 for the workstation. A
            // name left null adds nothing, since its byte array is empty.
            int offset = 0;
            int idx = offset;


            NtlmUtils.putBytes(msgBytes, idx, NTLM_SSP_SIGNATURE);
            idx += NTLM_SSP_SIGNATURE.length;


            // The type and the flags each take 4 bytes via putUnsignedLong, matching the 4-byte
            // reads in parse.
            NtlmUtils.putUnsignedLong(msgBytes, idx, TYPE);
            idx += 4;


            NtlmUtils.putUnsignedLong(msgBytes, idx, flags);
            idx += 4;


            // data follows all security buffer headers
            if (suppliedDomain != null) {

                // Both headers come before any name data, so the domain data starts just past
                // them: at idx + 16 when a workstation header follows, else at idx + 8. In the
                // example above, writing S for the signature length, the domain header sits at S +
                // 8 and its data at S + 24.
                NtlmUtils.putSecurityBuffer(msgBytes, idx, idx + (suppliedWorkstation != null ? 16 : 8), domainBytes);
                idx += 8;
            }



            if (suppliedWorkstation != null) {

                // Workstation data follows the domain data, if any. In the example its header is
                // at S + 16 and its data at S + 16 + 8 + 2 = S + 26, filling the array up to S +
                // 29. With no domain, the header and data sit at S + 8 and S + 16.
                NtlmUtils.putSecurityBuffer(msgBytes, idx, idx + 8 + (suppliedDomain != null ? domainBytes.length : 0), workstationBytes);
            }


            return msgBytes;
        }
        catch (ArrayIndexOutOfBoundsException ex) {

            // A write past the array end is logged and turned into an empty message instead of an
            // exception reaching the caller.
            Debug.ex(ex);

            return new byte[0];
        }
    }

    public static String getDefaultSuppliedDomain() {

        return defaultSuppliedDomain;
    }

    public static String getDefaultSuppliedWorkstation() {

        return defaultSuppliedWorkstation;
    }

    public String getSuppliedDomain() {

        return suppliedDomain;
    }

    public String getSuppliedWorkstation() {

        return suppliedWorkstation;
    }

    public static NegotiationMessage parse(byte[] message) throws InvalidNtlmMessageException {

        // Base64.encoded decides whether the bytes are Base64 text that must be decoded first.
        return parse(message, Base64.encoded(message));
    }

    public static NegotiationMessage parse(byte[] message, boolean base64) throws InvalidNtlmMessageException {

        // Null input yields null, not an exception.
        if (message == null) {

            return null;
        }

        byte[] msgBytes;

        if (base64) {

            msgBytes = Base64.decode(message);
        }
        else {

            msgBytes = message;
        }

        int idx = 0;

        try {


            // Input shorter than the signature raises the index exception, which is caught below
            // and reported with the same signature message.
            for (int i = 0; i < NTLM_SSP_SIGNATURE.length; ++i, ++idx) {

                if (msgBytes[idx] != NTLM_SSP_SIGNATURE[i]) {

                    throw new InvalidNtlmMessageException("Invalid NTLM SSP message: message does not start with 'NTLMSSP0'");
                }
            }
        }
        catch (ArrayIndexOutOfBoundsException ex) {

            throw new InvalidNtlmMessageException("Invalid NTLM SSP message: message does not start with 'NTLMSSP0'");
        }

        // An ArrayIndexOutOfBoundsException from any read in this block is turned into one
        // InvalidNtlmMessageException below.
        try {


            int messageType = NtlmUtils.getUnsignedLong(msgBytes, idx);
            idx += 4;

            // Only type 1 is accepted; any other message type is refused here.
            if (messageType != NegotiationMessage.TYPE) {

                throw new InvalidNtlmMessageException("Not an NTLM Type 1 (Negotiation) message");
            }


            int flags = NtlmUtils.getUnsignedLong(msgBytes, idx);
            idx += 4;

            byte[] securityBuffer;


            String domain;

            // The domain buffer header is read directly after the flags, and only when bit 0x1000
            // is set. Names are decoded with the same OEM charset fallback that getBytes uses.
            if ((flags & 0x1000) != 0) {

                securityBuffer = NtlmUtils.getSecurityBuffer(msgBytes, idx);

                try {

                    domain = new String(securityBuffer, NtlmUtils.getOemEncoding());
                }
                catch (UnsupportedEncodingException ex) {

                    domain = new String(securityBuffer);
                }

                // Moving past the domain header puts idx on the workstation header, matching the
                // layout getBytes writes. Without the domain bit, the workstation header is read
                // right after the flags.
                idx += 8;
            }
            else {

                domain = null;
            }



            String workstation;

            if ((flags & 0x2000) != 0) {

                securityBuffer = NtlmUtils.getSecurityBuffer(msgBytes, idx);

                try {

                    workstation = new String(securityBuffer, NtlmUtils.getOemEncoding());
                }
                catch (UnsupportedEncodingException ex) {

                    workstation = new String(securityBuffer);
                }
            }
            else {

                workstation = null;
            }


            return new NegotiationMessage(flags, domain, workstation);
        }
        catch (ArrayIndexOutOfBoundsException ex) {

            throw new InvalidNtlmMessageException("Invalid NTLM Type 1 (Negotiation) message");
        }
    }

    public static NegotiationMessage parse(String text) throws InvalidNtlmMessageException {

        return parse(text, Base64.encoded(text));
    }

    public static NegotiationMessage parse(String text, boolean base64) throws InvalidNtlmMessageException {

        if (text == null) {

            return null;
        }

        // The text is turned into bytes with the platform default charset before the byte-level
        // parse.
        return parse(text.getBytes(), base64);
    }

    /**
     * Affects only messages built afterwards with the one-argument constructor.
     */
    public static void setDefaultSuppliedDomain(String domain) {

        defaultSuppliedDomain = domain;
    }

    public static void setDefaultSuppliedWorkstation(String workstation) {

        defaultSuppliedWorkstation = workstation;
    }

    public void setSuppliedDomain(String suppliedDomain) {

        this.suppliedDomain = suppliedDomain;
    }

    public void setSuppliedWorkstation(String suppliedWorkstation) {

        this.suppliedWorkstation = suppliedWorkstation;
    }

    public String toString() {

        return toString(true);
    }

    /**
     * The public toString always asks for the verbose form. That form lists one line per set flag
     * bit, from 1 up to Integer.MIN_VALUE (bit 31), printing unnamed bits in hex, then both names,
     * with null shown as "null".
     */
    private String toString(boolean isVerbose) {

        if (!isVerbose) {

            return "NegotiationMessage";
        }

        final StringBuffer buffer = new StringBuffer();

        buffer.append("NegotiationMessage [\r\n");
        buffer.append("    NTLM Message Type: " + TYPE + "\r\n");


        buffer.append("    Flags:\r\n");
        buffer.append(getFlag(1) ? "        Negotiate Unicode\r\n" : "");
        buffer.append(getFlag(2) ? "        Negotiate OEM\r\n" : "");
        buffer.append(getFlag(4) ? "        Request Target\r\n" : "");
        buffer.append(getFlag(8) ? "        0x00000008\r\n" : "");
        buffer.append(getFlag(16) ? "        Negotiate Sign\r\n" : "");
        buffer.append(getFlag(32) ? "        Negotiate Seal\r\n" : "");
        buffer.append(getFlag(64) ? "        Negotiate Datagram Style\r\n" : "");
        buffer.append(getFlag(128) ? "        Negotiate LAN Manager Key\r\n" : "");
        buffer.append(getFlag(256) ? "        Negotiate Netware\r\n" : "");
        buffer.append(getFlag(512) ? "        Negotiate NTLM\r\n" : "");
        buffer.append(getFlag(1024) ? "        0x00000400\r\n" : "");
        buffer.append(getFlag(2048) ? "        0x00000800\r\n" : "");
        buffer.append(getFlag(4096) ? "        Negotiate Domain Supplied\r\n" : "");
        buffer.append(getFlag(8192) ? "        Negotiate Workstation Supplied\r\n" : "");
        buffer.append(getFlag(16384) ? "        Negotiate Local Call\r\n" : "");
        buffer.append(getFlag(32768) ? "        Negotiate Always Sign\r\n" : "");
        buffer.append(getFlag(65536) ? "        Target Type Domain\r\n" : "");
        buffer.append(getFlag(131072) ? "        Target Type Server\r\n" : "");
        buffer.append(getFlag(262144) ? "        Target Type Share\r\n" : "");
        buffer.append(getFlag(524288) ? "        Negotiate NTLM2 Key\r\n" : "");
        buffer.append(getFlag(1048576) ? "        Request Init Response\r\n" : "");
        buffer.append(getFlag(2097152) ? "        Request Accept Response\r\n" : "");
        buffer.append(getFlag(4194304) ? "        Request Non-NT Session Key\r\n" : "");
        buffer.append(getFlag(8388608) ? "        Negotiate Target Info\r\n" : "");
        buffer.append(getFlag(16777216) ? "        0x01000000\r\n" : "");
        buffer.append(getFlag(33554432) ? "        0x02000000\r\n" : "");
        buffer.append(getFlag(67108864) ? "        0x04000000\r\n" : "");
        buffer.append(getFlag(134217728) ? "        0x08000000\r\n" : "");
        buffer.append(getFlag(268435456) ? "        0x10000000\r\n" : "");
        buffer.append(getFlag(536870912) ? "        Negotiate 128\r\n" : "");
        buffer.append(getFlag(1073741824) ? "        Negotiate Key Exchange\r\n" : "");
        buffer.append(getFlag(Integer.MIN_VALUE) ? "        Negotiate 56\r\n" : "");
        buffer.append("    Supplied Domain: " + suppliedDomain + "\r\n");
        buffer.append("    Supplied Workstation: " + suppliedWorkstation + "\r\n");
        buffer.append("]\r\n");

        return buffer.toString();
    }
}
