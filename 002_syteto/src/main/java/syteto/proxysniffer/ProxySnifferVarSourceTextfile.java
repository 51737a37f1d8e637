package syteto.proxysniffer;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Type 2 var source: an input file whose lines hold the values, split by a delimiter. The load
 * test reads it through a field named by getFilenameAsJavaVar().
 */
public class ProxySnifferVarSourceTextfile extends ProxySnifferVarSourceDataInstance
{
	/**
	 * The file scopes are the var scopes of ProxySnifferVar: a file is read once per inner loop,
	 * loop, user or test.
	 */
	public static final int FILE_SCOPE_INNER_LOOP = ProxySnifferVar.SCOPE_INNER_LOOP;
	public static final int FILE_SCOPE_LOOP = ProxySnifferVar.SCOPE_LOOP;
	public static final int FILE_SCOPE_USER = ProxySnifferVar.SCOPE_USER;
	public static final int FILE_SCOPE_GLOBAL = ProxySnifferVar.SCOPE_GLOBAL;

	public static final int LINE_ORDER_CYCLIC = 1;
	public static final int LINE_ORDER_RANDOM = 2;

	public static final int EOF_ACTION_REOPEN_FILE = 1;
	public static final int EOF_ACTION_STOP_READ = 2;

	private String filename = null;
	private int fileScope = FILE_SCOPE_USER;
	private int lineOrder = LINE_ORDER_CYCLIC;
	private String commentTag = null;
	private String varDelimiter = null;
	private boolean trimExtractedVars = false;
	private int eofAction = EOF_ACTION_STOP_READ;
	private String pageBreakActionUniqueKey = null;

	public ProxySnifferVarSourceTextfile() {
	}

	public ProxySnifferVarSourceTextfile(String filename, int fileScope, int lineOrder, String commentTag, String varDelimiter, boolean trimExtractedVars, int eofAction) {
		this(filename, fileScope, lineOrder, commentTag, varDelimiter, trimExtractedVars, eofAction, null);
	}

	/**
	 * pbk is the unique key of the inner loop page break action, needed for the inner loop file
	 * scope only.
	 */
	public ProxySnifferVarSourceTextfile(String filename, int fileScope, int lineOrder, String commentTag, String varDelimiter, boolean trimExtractedVars, int eofAction, String pbk) {
		// Checked up front because inner loop files are found by this key in
		// getVarSourceTextfiles(String).
		if ((fileScope == FILE_SCOPE_INNER_LOOP) && (pbk == null))
			throw new RuntimeException("constructor value for page break action missing");
		this.filename = filename;
		this.fileScope = fileScope;
		this.lineOrder = lineOrder;
		this.commentTag = commentTag;
		this.varDelimiter = varDelimiter;
		this.trimExtractedVars = trimExtractedVars;
		this.eofAction = eofAction;
		this.pageBreakActionUniqueKey = pbk;
	}

	public int getSourceType() {
		return VAR_SOURCE_TEXTFILE;
	}

	/**
	 * One source per file name, because the load test declares one reader field per file.
	 */
	public String getUniqueKey() {
		// Scope, order and delimiter are not part of the key. A second source for the same file
		// name is dropped by addVarSource, even with other settings.
		return getSourceType() + ":" + filename;
	}

	public String getFilename() {
		return filename;
	}

	/**
	 * The last '.' becomes '_', so "users.txt" gives "users_txt". The project navigator turns the
	 * field name back into the file name the other way round.
	 */
	public String getFilenameAsJavaVar() {
		// Only the last dot changes: "a.b.txt" would give "a.b_txt", which is no identifier. That
		// is why isValidFileName allows exactly one dot. A name without a dot is returned
		// unchanged.
		int idx = filename.lastIndexOf('.');
		if (idx < 0) return filename;
		return filename.substring(0, idx) + "_" + filename.substring(idx + 1);
	}

	/**
	 * A valid input file name is a plain name with one extension, such as "users.txt": it starts
	 * with a letter and has only ASCII letters, digits and '_' besides the one '.', so that
	 * getFilenameAsJavaVar() gives a Java identifier that maps back to the name.
	 */
	public static boolean isValidFileName(String filename) {
		if (filename == null) return false;
		int dot = filename.indexOf('.');
		// This rejects a leading, second or trailing dot, so ".txt", "a.b.txt", "users." and ""
		// all fail.
		if (dot <= 0 || dot != filename.lastIndexOf('.') || dot == filename.length() - 1) return false;
		for (int i = 0; i < filename.length(); i++) {
			char c = filename.charAt(i);
			boolean letter = (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z');
			// The first char must be a letter, so "1users.txt" fails although digits are allowed
			// later.
			if (i == 0 && !letter) return false;
			// i != dot lets the single dot through. Non-ASCII letters such as 'ä' fail.
			if (!letter && !(c >= '0' && c <= '9') && c != '_' && i != dot) return false;
		}
		return true;
	}

	public int getFileScope() {
		return fileScope;
	}

	public String getFileScopeText() {
		switch (fileScope) {
		case FILE_SCOPE_INNER_LOOP:
			return "per inner loop";
		case FILE_SCOPE_LOOP:
			return "per loop";
		case FILE_SCOPE_USER:
			return "per user";
		case FILE_SCOPE_GLOBAL:
			return "global";
		}
		// An unknown scope is shown as "???" rather than raising an error.
		return "???";
	}

	public String getPageBreakActionUniqueKey() {
		return pageBreakActionUniqueKey;
	}

	public int getLineOrder() {
		return lineOrder;
	}

	public String getLineOrderText() {
		switch (lineOrder) {
		case LINE_ORDER_CYCLIC:
			return "cyclic";
		case LINE_ORDER_RANDOM:
			return "random";
		}
		return "???";
	}

	public String getCommentTag() {
		return commentTag;
	}

	public String getVarDelimiter() {
		return varDelimiter;
	}

	public boolean trimExtractedVars() {
		return trimExtractedVars;
	}

	public int getEofAction() {
		return eofAction;
	}

	public String getEofActionText() {
		switch (eofAction) {
		case EOF_ACTION_REOPEN_FILE:
			return "reopen file";
		case EOF_ACTION_STOP_READ:
			return "stop reading";
		}
		return "???";
	}

	public void writeObject(DataOutputStream stream) throws IOException
	{
		super.writeObject(stream);
		// Field order must match readObject exactly.
		ObjectTransfer.writeObjectString(stream, filename);
		stream.writeInt(fileScope);
		stream.writeInt(lineOrder);
		ObjectTransfer.writeObjectString(stream, commentTag);
		ObjectTransfer.writeObjectString(stream, varDelimiter);
		stream.writeBoolean(trimExtractedVars);
		stream.writeInt(eofAction);
		ObjectTransfer.writeObjectString(stream, pageBreakActionUniqueKey);
	}

	public void readObject(DataInputStream stream) throws IOException
	{
		super.readObject(stream);
		filename = ObjectTransfer.readObjectString(stream);
		fileScope = stream.readInt();
		lineOrder = stream.readInt();
		commentTag = ObjectTransfer.readObjectString(stream);
		varDelimiter = ObjectTransfer.readObjectString(stream);
		trimExtractedVars = stream.readBoolean();
		eofAction = stream.readInt();
		pageBreakActionUniqueKey = ObjectTransfer.readObjectString(stream);
	}
}
