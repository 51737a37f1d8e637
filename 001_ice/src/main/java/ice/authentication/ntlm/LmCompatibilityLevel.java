package ice.authentication.ntlm;

import java.io.Serializable;

/**
 * Encapsulation of the NTLM behavior settings associated with the LM
 * compatibility levels 0 through 5.
 */
public class LmCompatibilityLevel implements Serializable {

	/** Send LM and NTLM responses. */
	public final static LmCompatibilityLevel LEVEL_0 = new LmCompatibilityLevel(0, new String[] {
			"LM", "NTLM"
	}, new String[] {
			"LM", "NTLM", "LMv2", "NTLMv2"
	}, 0xA0008207);

	/** Send LM and NTLM; use NTLMv2 session security if negotiated. */
	public final static LmCompatibilityLevel LEVEL_1 = new LmCompatibilityLevel(1, new String[] {
			"LM", "NTLM"
	}, new String[] {
			"LM", "NTLM", "LMv2", "NTLMv2"
	}, 0xA0088207);

	/** Send NTLM response only; use NTLMv2 session security if negotiated. */
	public final static LmCompatibilityLevel LEVEL_2 = new LmCompatibilityLevel(2, new String[] {
		"NTLM"
	}, new String[] {
			"LM", "NTLM", "LMv2", "NTLMv2"
	}, 0xA0088207);

	/** Send LMv2 and NTLMv2 responses; use NTLMv2 session security if negotiated. */
	public final static LmCompatibilityLevel LEVEL_3 = new LmCompatibilityLevel(3, new String[] {
			"LMv2", "NTLMv2"
	}, new String[] {
			"LM", "NTLM", "LMv2", "NTLMv2"
	}, 0xA0088207);

	/** Send LMv2 and NTLMv2 responses; use NTLMv2 session security if negotiated. */
	public final static LmCompatibilityLevel LEVEL_4 = new LmCompatibilityLevel(4, new String[] {
			"LMv2", "NTLMv2"
	}, new String[] {
			"NTLM", "LMv2", "NTLMv2"
	}, 0xA0088207);

	/** Send LMv2 and NTLMv2 responses; use NTLMv2 session security if negotiated. */
	public final static LmCompatibilityLevel LEVEL_5 = new LmCompatibilityLevel(5, new String[] {
			"LMv2", "NTLMv2"
	}, new String[] {
			"LMv2", "NTLMv2"
	}, 0xA0088207);

	/**
	 * The number of this compatibility level.
	 */
	private int level;

	/**
	 * The client responses to be computed when this level is being applied.
	 */
	private String[] clientResponses;

	/**
	 * The different types of challenges that we may attempt to parse during
	 * client-side authentication.
	 */
	private String[] serverChallenges;

	/**
	 * The base flags attributed to this compatibility level.
	 */
	private int baseFlags;

	/**
	 * @param level the level descriptor of this instance
	 * @param clientResponses which types of client responses are dealt with
	 * @param serverChallenges which types of server challenges are understood
	 * @param baseFlags the NTLM flags associated with this level
	 */
	protected LmCompatibilityLevel(int level, String[] clientResponses, String[] serverChallenges, int baseFlags) {
		// Arrays are kept by reference. The LEVEL_ constants share them with every user.
		this.level = level;
		this.clientResponses = clientResponses;
		this.serverChallenges = serverChallenges;
		this.baseFlags = baseFlags;
	}

	/**
	 * Gets the baseFlags.
	 * 
	 * @return Returns the baseFlags.
	 */
	public int getBaseFlags() {
		// LEVEL_0 uses 0xA0008207. Levels 1 to 5 use 0xA0088207, which differs only in bit
		// 0x00080000.
		return baseFlags;
	}

	/**
	 * @return Returns the clientResponses.
	 */
	public String[] getClientResponses() {
		// Returns the shared array itself. Modifying it changes that level for every caller.
		return clientResponses;
	}

	/**
	 * @return Returns the level.
	 */
	public int getLevel() {
		// 0 through 5, matching the LEVEL_ constants.
		return level;
	}

	/**
	 * @return Returns the serverChallenges.
	 */
	public String[] getServerChallenges() {
		// Levels 0 to 3 accept all four kinds, LEVEL_4 drops LM, and LEVEL_5 keeps only LMv2 and
		// NTLMv2. The returned array is shared and must not be modified.
		return serverChallenges;
	}

	public String toString() {
		return toString(true);
	}

	/**
	 * @param verbose
	 */

	private String toString(boolean verbose) {
		if (!verbose)
			return "LmCompatibilityLevel";

		StringBuffer buffer = new StringBuffer();

		buffer.append("LmCompatibilityLevel [\r\n");
		buffer.append("    Level             : " + level + "\r\n");
		buffer.append("    Client responses  : ");
		// Entries are joined with ", " and no trailing separator.
		for (int i = 0; i < clientResponses.length; ++i) {
			if (i != 0)
				buffer.append(", ");
			buffer.append(clientResponses[i]);
		}
		buffer.append("\r\n");
		buffer.append("    Server challenges : ");
		for (int i = 0; i < serverChallenges.length; ++i) {
			if (i != 0)
				buffer.append(", ");
			buffer.append(serverChallenges[i]);
		}
		buffer.append("\r\n");
		buffer.append("]\r\n");

		return buffer.toString();
	}

}
