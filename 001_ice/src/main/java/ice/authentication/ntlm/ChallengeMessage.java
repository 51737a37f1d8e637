/*
 * Builds and reads the NTLM Type 2 (challenge) message. getBytes writes the signature, the type,
 * the target name buffer, the flags and the 8-byte challenge, then an optional 8-byte context and
 * target information buffer, then the payloads. The static parse methods undo this layout,
 * Base64-decoding the input first when asked or when it looks encoded. The setters enforce the
 * 8-byte challenge and context lengths. getBytes also adjusts the shared flags to match the fields
 * that are present, so serializing changes the message itself.
 */
package ice.authentication.ntlm;

import ice.debug.Debug;
import ice.util.ByteUtil;
import ice.util.encoding.Base64;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.util.Arrays;

public class ChallengeMessage extends AbstractNtlmMessage implements NtlmMessage, BinaryData, Serializable {

	/** 
	 * Type 2 (Challenge) message type
	 */
	public final static int TYPE = 0x00000002;

	/**
	 * Position of the target name buffer's offset field: the signature, the 4-byte type, then the
	 * first 4 bytes of that 8-byte buffer. parse reads it as the payload start, which tells it how
	 * many optional fields follow the challenge.
	 */
	private static final int PAYLOAD_OFFSET_INDEX = NtlmMessage.NTLM_SSP_SIGNATURE.length + 4 + 4;

	
	/**
	 * Exactly 8 bytes or null, as setChallenge enforces.
	 */
	private byte[] challenge = null;
	/**
	 * Optional 8 bytes, where null means no context. parse leaves it null when the 8 bytes it
	 * reads are all zero.
	 */
	private byte[] context = null;
	/**
	 * Optional. When set, getBytes reserves the context slot and sets the Negotiate Target Info
	 * flag.
	 */
	private TargetInformation targetInformation;
	private String targetName = null;
	

	/**
	 * Leaves the context and target information null, so getBytes emits the shortest header.
	 */
	public ChallengeMessage(String targetName, int flags, byte[] challenge) throws IllegalArgumentException {
		this(targetName, flags, challenge, null, null);
	}

	/**
	 * @param targetName
	 * @param flags
	 * @param challenge
	 * @param context
	 * @param targetInformation
	 * 
	 * @throws IllegalArgumentException
	 */
	public ChallengeMessage(String targetName, int flags, byte[] challenge, byte[] context, TargetInformation targetInformation) throws IllegalArgumentException {
		// Goes through the setters, so a challenge or context whose length is not 8 throws
		// IllegalArgumentException here.
		super(flags);
		setTargetName(targetName);
		setChallenge(challenge);
		setContext(context);
		setTargetInformation(targetInformation);
	}


	/**
	 * @see java.lang.Object#equals(java.lang.Object)
	 */
	public boolean equals(Object o) {
		// Compares the arrays by content and the target name and information null-safely, then
		// applies the base class check last.
		return o instanceof ChallengeMessage && Arrays.equals(((ChallengeMessage) o).challenge, challenge)
			   && Arrays.equals(((ChallengeMessage) o).context, context) &&
			   (((ChallengeMessage) o).targetInformation == null ? targetInformation == null :
			   ((ChallengeMessage) o).targetInformation.equals(targetInformation)) && (((ChallengeMessage) o).targetName == null ? targetName == null :
			   ((ChallengeMessage) o).targetName.equals(targetName)) && super.equals(o);
	}


	/**
	 * @see ice.authentication.ntlm.BinaryData#getBytes()
	 */
	public byte[] getBytes() {
		byte[] bytes;

		try {
			byte[] targetNameBytes;
			// The name is written only when a Target Type flag (domain, server or share) is set.
			// With a null or empty name those three flags are cleared, so the flags never announce
			// a target that is absent.
			if (getFlag(0x00010000) || getFlag(0x00020000) || getFlag(0x00040000)) {
				if (targetName != null && targetName.length() != 0) {
					try {
						// With Negotiate Unicode the name is encoded unchanged as Unicode;
						// otherwise it is uppercased and encoded as OEM.
						targetNameBytes = getFlag(0x01) ? targetName.getBytes(NtlmUtils.getUnicodeEncoding())
								: targetName.toUpperCase().getBytes(NtlmUtils.getOemEncoding());
					} catch (UnsupportedEncodingException e) {
						// Falls back to the platform default charset if the named encoding is
						// unavailable.
						targetNameBytes = getFlag(0x01) ? targetName.getBytes() : targetName.toUpperCase().getBytes();
					}
				} else {
					targetNameBytes = new byte[0];
					setFlag(0x00010000, false);
					setFlag(0x00020000, false);
					setFlag(0x00040000, false);
				}
			} else {
				targetNameBytes = new byte[0];
			}

			// Sets Negotiate Target Info on this object, and the flag stays set after the call
			// returns.
			if (targetInformation != null)
				setFlag(0x00800000, true);

			// The context's 8 bytes are reserved whenever target information is present, even
			// without a context, because the target information buffer follows that slot.
			bytes = new byte[NTLM_SSP_SIGNATURE.length + // NTLMSSP0
 4 + // 0x00000002
 8 + // target name security buffer
 targetNameBytes.length + // target name bytes
 4 + // NTLM flags
 8 + // challenge
				(context == null && targetInformation == null ? 0 : 8) + // context
				(targetInformation != null ? 8 + targetInformation.getBytes().length : 0)]; // targetInformation

			int pos = 0;

			// NTLMSSP0
			NtlmUtils.putBytes(bytes, pos, NTLM_SSP_SIGNATURE);
			pos += NTLM_SSP_SIGNATURE.length;

			// 0x00000002
			NtlmUtils.putUnsignedLong(bytes, pos, TYPE);
			// With an 8-byte signature, pos becomes 12. The target name payload offset is then pos
			// + 8 (this buffer) + 4 (flags) + 8 (challenge), which gives 32. Adding 8 for a
			// context alone gives 40, and adding 16 for the context slot plus the target
			// information buffer gives 48.
			pos += 4;

			// target name security buffer
			NtlmUtils.putSecurityBuffer(bytes, pos, pos + 8 + 4 + 8 +
														  // this buffer + NTLM flags + challenge

														  (targetInformation != null ? 16 // targetInformation +
																					// security buffer length
																	 	: (context != null ? 8 // context
																			  : 0)), targetNameBytes);
			pos += 8;

			// NTLM flags
			NtlmUtils.putUnsignedLong(bytes, pos, flags);
			pos += 4;

			// challenge
			NtlmUtils.putBytes(bytes, pos, challenge);

			// The challenge always occupies 8 bytes, and setChallenge guarantees that length when
			// it is non-null.
			pos += 8;
			// context
			if (context != null) {
				NtlmUtils.putBytes(bytes, pos, context);
				pos += 8;
			}
			
			// targetInformation
			if(targetInformation != null) {
				// Steps over the zero-filled context slot, so the target information buffer sits
				// at the same position as when a context is written.
				if(context == null) pos += 8;
				// Its payload offset lies past this buffer and the target name bytes, because the
				// target name payload comes first.
				NtlmUtils.putSecurityBuffer(bytes, pos, pos + 8 + targetNameBytes.length, targetInformation.getBytes());
			}
		} catch (ArrayIndexOutOfBoundsException e) {
			// A write past the array end is logged and produces an empty result instead of an
			// exception.
			Debug.ex(e);
			bytes = new byte[0];
		}

		return bytes;
	}


	/**
	 * Gets the challenge.
	 *
	 * @return Returns the challenge.
	 */
	public byte[] getChallenge() {
		return challenge;
	}


	/**
	 * Gets the context.
	 *
	 * @return Returns the context.
	 */
	public byte[] getContext() {
		return context;
	}


	/**
	 * Gets the target info.
	 *
	 * @return Returns the target info.
	 */
	public TargetInformation getTargetInformation() {
		return targetInformation;
	}


	/**
	 * Gets the target name.
	 *
	 * @return Returns the target name.
	 */
	public String getTargetName() {
		return targetName;
	}


	/**
	 * Parses a Type 2 message, decoding it first if it is Base64 encoded.
	 * 
	 * @param bytes
	 * 
	 * @throws InvalidNtlmMessageException
	 */
	public static ChallengeMessage parse(byte[] bytes) throws InvalidNtlmMessageException {
		// Base64.encoded inspects the bytes to decide whether to decode them.
		return parse(bytes, Base64.encoded(bytes));
	}


	/**
	 * @param bytes
	 * @param isBase64Encoded
	 * 
	 * @throws InvalidNtlmMessageException
	 */
	public static ChallengeMessage parse(byte[] bytes, boolean isBase64Encoded) throws InvalidNtlmMessageException {
		// A null input yields null, not an exception.
		if (bytes == null)
			return null;

		bytes = (isBase64Encoded ? Base64.decode(bytes) : bytes);

		int pos = 0;

		try {
			// An input shorter than the signature raises ArrayIndexOutOfBoundsException, which is
			// mapped to the same invalid-signature exception.
			for (; pos < NTLM_SSP_SIGNATURE.length; ++pos)
				if (bytes[pos] != NTLM_SSP_SIGNATURE[pos])
					throw new InvalidNtlmMessageException("Invalid NTLM SSP message: message does not start with 'NTLMSSP0'");
		} catch (ArrayIndexOutOfBoundsException e) {
			throw new InvalidNtlmMessageException("Invalid NTLM SSP message: message does not start with 'NTLMSSP0'");
		}

		try {
			if (NtlmUtils.getUnsignedLong(bytes, pos) != TYPE)
				throw new InvalidNtlmMessageException("Not an NTLM Type 2 (Challenge) message");
			pos += 4;

			// Reads the target name through its buffer, and the payload offset from that same
			// buffer's offset field, before pos moves past it.
			byte[] targetNameBytes = NtlmUtils.getSecurityBuffer(bytes, pos);
			int payloadOffset = NtlmUtils.getUnsignedLong(bytes, PAYLOAD_OFFSET_INDEX);
			pos += 8;
			int flags = NtlmUtils.getUnsignedLong(bytes, pos);
			pos += 4;

			String targetName = null;

			if (targetNameBytes.length != 0)
				try {
					// Decodes as Unicode or OEM according to the Negotiate Unicode flag. The
					// uppercasing done by getBytes is not reversed.
					targetName = new String(targetNameBytes, ((flags & 0x00000001) != 0 ? NtlmUtils.getUnicodeEncoding()
							: NtlmUtils.getOemEncoding()));
				} catch (UnsupportedEncodingException e) {
					targetName = new String(targetNameBytes);
				}

			byte[] challenge = NtlmUtils.getBytes(bytes, pos, 8);
			pos += 8;

			// The challenge read is always 8 bytes, so setChallenge accepts it.
			ChallengeMessage message = new ChallengeMessage(targetName, flags, challenge);

			// An offset or length of 32 matches what getBytes produces with neither context nor
			// target information, so nothing more is read.
			if (payloadOffset == 32 || bytes.length == 32)
				return message;

			// look for context
			boolean hasContext = false;
			// An all-zero context slot counts as absent. This matches getBytes, which leaves those
			// bytes zero when only target information is set.
			for (int i = pos; i < pos + 8; ++i)
				if (bytes[i] != 0) {
					hasContext = true;
					break;
				}

			if (hasContext) {
				message.setContext(NtlmUtils.getBytes(bytes, pos, 8));
			}
			pos += 8;

			// An offset or length of 40 matches the context-only layout, so no target information
			// buffer follows.
			if (payloadOffset == 40 || bytes.length == 40)
				return message;

			message.setTargetInformation(TargetInformation.parse(NtlmUtils.getSecurityBuffer(bytes, pos)));

			return message;
		} catch (ArrayIndexOutOfBoundsException e) {
			// Any read past the end, including in the optional fields, is reported as not being a
			// Type 2 message.
			throw new InvalidNtlmMessageException("Not an NTLM Type 2 (Challenge) message");
		}
	}


	/**
	 * @param ntlmSspString
	 * 
	 * @throws InvalidNtlmMessageException
	 */
	public static ChallengeMessage parse(String ntlmSspString) throws InvalidNtlmMessageException {
		// Applies the same Base64 detection as the byte form, but to the string.
		return parse(ntlmSspString, Base64.encoded(ntlmSspString));
	}


	/**
	 * @param ntlmSspString
	 * @param isBase64Encoded
	 * 
	 * @throws InvalidNtlmMessageException
	 */
	public static ChallengeMessage parse(String ntlmSspString, boolean isBase64Encoded) throws InvalidNtlmMessageException {
		if (ntlmSspString == null)
			return null;
		// Converts with the platform default charset before parsing.
		return parse(ntlmSspString.getBytes(), isBase64Encoded);
	}


	/**
	 * Sets the challenge.
	 */
	public void setChallenge(byte[] challenge) {
		// Null is accepted, and any length other than 8 is rejected. The array is stored rather
		// than copied, so later changes to it alter the message.
		if (challenge != null && challenge.length != 0x00000008)
			throw new IllegalArgumentException("challenge.length != 8");
		this.challenge = challenge;
	}


	/**
	 * Sets the context.
	 */
	public void setContext(byte[] context) throws IllegalArgumentException {
		// Same rule as the challenge: null or exactly 8 bytes, stored without a copy.
		if (context != null && context.length != 8)
			throw new IllegalArgumentException("context.length != 8");
		this.context = context;
	}


	/**
	 * Sets the target information.
	 */
	public void setTargetInformation(TargetInformation targetInformation) {
		this.targetInformation = targetInformation;
	}


	/**
	 * Sets the target name.
	 */
	public void setTargetName(String targetName) {
		this.targetName = targetName;
	}


	public String toString() {
		// Always produces the verbose multi-line form.
		return toString(true);
	}


	private String toString(boolean verbose) {
		if (!verbose)
			return "ChallengeMessage";

		StringBuffer buffer = new StringBuffer();

		buffer.append("ChallengeMessage [\r\n");
		buffer.append("    NTLM Message Type: " + TYPE + "\r\n");
		buffer.append("    Target Name: " + targetName + "\r\n");
		buffer.append("    Flags:\r\n");
		// Prints one line per set flag bit, and bits without a name are printed as their hex
		// value.
		if (getFlag(0x00000001))
			buffer.append("        Negotiate Unicode\r\n");
		if (getFlag(0x00000002))
			buffer.append("        Negotiate OEM\r\n");
		if (getFlag(0x00000004))
			buffer.append("        Request Target\r\n");
		if (getFlag(0x00000008))
			buffer.append("        0x00000008\r\n");
		if (getFlag(0x00000010))
			buffer.append("        Negotiate Sign\r\n");
		if (getFlag(0x00000020))
			buffer.append("        Negotiate Seal\r\n");
		if (getFlag(0x00000040))
			buffer.append("        Negotiate Datagram Style\r\n");
		if (getFlag(0x00000080))
			buffer.append("        Negotiate LAN Manager Key\r\n");
		if (getFlag(0x00000100))
			buffer.append("        Negotiate Netware\r\n");
		if (getFlag(0x00000200))
			buffer.append("        Negotiate NTLM\r\n");
		if (getFlag(0x00000400))
			buffer.append("        0x00000400\r\n");
		if (getFlag(0x00000800))
			buffer.append("        0x00000800\r\n");
		if (getFlag(0x00001000))
			buffer.append("        Negotiate Domain Supplied\r\n");
		if (getFlag(0x00002000))
			buffer.append("        Negotiate Workstation Supplied\r\n");
		if (getFlag(0x00004000))
			buffer.append("        Negotiate Local Call\r\n");
		if (getFlag(0x00008000))
			buffer.append("        Negotiate Always Sign\r\n");
		if (getFlag(0x00010000))
			buffer.append("        Target Type Domain\r\n");
		if (getFlag(0x00020000))
			buffer.append("        Target Type Server\r\n");
		if (getFlag(0x00040000))
			buffer.append("        Target Type Share\r\n");
		if (getFlag(0x00080000))
			buffer.append("        Negotiate NTLM2 Key\r\n");
		if (getFlag(0x00100000))
			buffer.append("        Request Init Response\r\n");
		if (getFlag(0x00200000))
			buffer.append("        Request Accept Response\r\n");
		if (getFlag(0x00400000))
			buffer.append("        Request Non-NT Session Key\r\n");
		if (getFlag(0x00800000))
			buffer.append("        Negotiate Target Info\r\n");
		if (getFlag(0x01000000))
			buffer.append("        0x01000000\r\n");
		if (getFlag(0x02000000))
			buffer.append("        0x02000000\r\n");
		if (getFlag(0x04000000))
			buffer.append("        0x04000000\r\n");
		if (getFlag(0x08000000))
			buffer.append("        0x08000000\r\n");
		if (getFlag(0x10000000))
			buffer.append("        0x10000000\r\n");
		if (getFlag(0x20000000))
			buffer.append("        Negotiate 128\r\n");
		if (getFlag(0x40000000))
			buffer.append("        Negotiate Key Exchange\r\n");
		if (getFlag(0x80000000))
			buffer.append("        Negotiate 56\r\n");
		buffer.append("    Challenge: " + ByteUtil.toHexadecimalString(challenge) + "\r\n");
		buffer.append("    Context: " + ByteUtil.toHexadecimalString(context) + "\r\n");
		if (targetInformation != null) {
			buffer.append("    Target Information:\r\n");
			// Prints each target information subblock on its own line.
			for (int i = 0, size = targetInformation.size(); i < size; i++)
				buffer.append("        " + targetInformation.getSubblock(i) + "\r\n");
		}
		buffer.append("]\r\n");

		return buffer.toString();
	}
}
