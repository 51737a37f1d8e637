package ice.authentication.ntlm;

import java.io.Serializable;

/**
 * This class allows you to create objects that
 * contain the common fields (e.g. FLAGS) that NTLM messages transfer.
 */
public abstract class AbstractNtlmMessage implements BinaryData, NtlmMessage, Serializable {
    protected int flags;
    
    /**
     * Returns true if this NTLM message contains the same information
     * as of the specified object.
     * 
     * @return true if the fields of this <code>AbstractNtlmMessage</code> are 
     * the same as the fields of the specified <code>Object</code>
     */
    @Override
    public boolean equals(
            final Object obj) {
        return (obj instanceof AbstractNtlmMessage)
                && (((AbstractNtlmMessage)obj).flags == this.flags);
    }
    
    /**
     * Retrieves the value of an individual negotiation flag.
     * 
     * @param flag one or several values
     * from <code>ice.authentication.ntlm.NtlmUtils</code>
     * @return a value describing the value of the flag
     */
    public boolean getFlag(
            final int flag) throws IllegalArgumentException {
        // True if any bit of the mask is set, so for a combined mask it does not mean all bits are
        // set. A mask of 0 always gives false.
        return (this.flags & flag) != 0;
    }
    
    /**
     * Returns the NTLM negotiation flags.
     *
     * @return current flags
     */
    public int getFlags() {
        return this.flags;
    }
    
    /**
     * Sets an individual negotiation flag.
     * 
     * @param flag a value from <code>ice.authentication.ntlm.NtlmUtils</code> or a
     * combination of them
     * @param value true to set the flag to 'yes', false otherwise
     */
    public void setFlag(
            final int flag,
            final boolean value) throws IllegalArgumentException {
        // Sets or clears every bit of the mask and leaves all other bits unchanged. For example,
        // flags 0x05 with mask 0x04 and false gives 0x01.
        this.flags = value ? this.flags | flag : this.flags & ~flag;
    }
    
    /**
     * Sets the entire NTLM negotiation flags.
     *
     * @param value one or several values from <code>ice.authentication.ntlm.NtlmUtils</code>
     */
    public void setFlags(
            final int value) {
        this.flags = value;
    }
    
    /**
     * The initial value replaces the flags as a whole and is not merged with anything.
     */
    protected AbstractNtlmMessage(final int value) {
        setFlags(value);
    }
    
    /**
     * Returns this NTLM message as an array of bytes.
     *
     * @return represents this NTLM message binary
     */
    @Override
    public abstract byte[] getBytes();
}
