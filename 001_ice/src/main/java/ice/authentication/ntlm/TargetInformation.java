package ice.authentication.ntlm;

import ice.util.ByteUtil;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Vector;

/**
 * The target information of a Type 2 message: a list of subblocks (AV pairs), each a 2-byte type,
 * a 2-byte length and the value, ended by a subblock of type 0.
 */
public class TargetInformation implements BinaryData, Serializable {

    private byte[] bytes;

    private Subblock[] subblocks;

    private TargetInformation(byte[] bytes, Subblock[] subblocks) {
        this.bytes = bytes;
        this.subblocks = subblocks;
    }

    /**
     * A list that is cut short or lacks its terminator is an InvalidTargetInformationException.
     */
    public static TargetInformation parse(byte[] bytes) throws InvalidTargetInformationException {
        Vector list = new Vector();
        int pos = 0;
        try {
            while (true) {
                // Type and length are each 2 bytes, little-endian.
                int type = (bytes[pos] & 0xff) | (bytes[pos + 1] & 0xff) << 8;
                int length = (bytes[pos + 2] & 0xff) | (bytes[pos + 3] & 0xff) << 8;
                // Parsing stops at the first type 0 subblock. The terminator's length and any
                // bytes after it are not read, but they stay in the raw copy.
                if (type == 0) {
                    break;
                }
                list.addElement(new Subblock(type, NtlmUtils.getBytes(bytes, pos + 4, length)));
                // Example: a type 2 subblock of length 8 at pos 0 puts the next header at 12.
                pos += 4 + length;
            }
        }
        catch (ArrayIndexOutOfBoundsException ex) {
            // A length running past the end, or a list with no terminator, ends here. A null array
            // throws NullPointerException instead.
            throw new InvalidTargetInformationException("Invalid NTLM target information");
        }
        Subblock[] subblocks = new Subblock[list.size()];
        list.copyInto(subblocks);
        // A copy is kept, so later changes to the caller's array do not affect this object.
        return new TargetInformation(bytes.clone(), subblocks);
    }

    public byte[] getBytes() {
        return bytes.clone();
    }

    /**
     * The number of subblocks, without the terminator.
     */
    public int size() {
        return subblocks.length;
    }

    public Subblock getSubblock(int index) {
        return subblocks[index];
    }

    /**
     * Equality is on the raw bytes, so bytes after the terminator count too.
     */
    public boolean equals(Object obj) {
        return (obj instanceof TargetInformation) &&
            Arrays.equals(((TargetInformation) obj).bytes, bytes);
    }

    public int hashCode() {
        return Arrays.hashCode(bytes);
    }

    /**
     * One subblock: its type (1 server, 2 domain, 3 DNS server, 4 DNS domain, ...) and value.
     */
    public static class Subblock implements Serializable {

        private int type;

        private byte[] value;

        Subblock(int type, byte[] value) {
            this.type = type;
            this.value = value;
        }

        public String toString() {
            return "Subblock type " + type + ": " + ByteUtil.toHexadecimalString(value);
        }
    }
}
