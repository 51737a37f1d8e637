package syteto.utils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 * Reads options from a command line, such as "-port 7990".
 * An option's value is the argument that follows it.
 */
public class ParseArgs {

	/**
	 * A single reader is shared because a second BufferedReader on System.in would lose input the
	 * first one had already buffered.
	 */
	private static BufferedReader stdinReader;

	private ParseArgs() {
	}

	/**
	 * Synchronized so that concurrent first calls create only one reader.
	 */
	private static synchronized BufferedReader stdin() {
		if (stdinReader == null) {
			stdinReader = new BufferedReader(new InputStreamReader(System.in));
		}
		return (stdinReader);
	}

	/**
	 * Is the option given (case-sensitive)?
	 */
	public static boolean hasOption(String[] args, String option) {
		return (indexOf(args, option, false) != -1);
	}

	/**
	 * Is the option given, in any case?
	 */
	public static boolean hasIgnoreCaseOption(String[] args, String option) {
		return (indexOf(args, option, true) != -1);
	}

	/**
	 * Get the value after the option, or null if the option or its value is missing.
	 */
	public static String getString(String[] args, String option) {
		int i = indexOf(args, option, false);
		// An option given as the last argument has no value and gives null.
		if ((i == -1) || (i + 1 >= args.length)) {
			return (null);
		}
		// The next argument is taken even if it looks like an option, so "-port -v" gives "-v".
		return (args[i + 1]);
	}

	/**
	 * Get the value after the option as an Integer, or null if the option or its value is missing.
	 * A value that is no number throws a NumberFormatException.
	 */
	public static Integer getInteger(String[] args, String option) {
		String value = getString(args, option);
		if (value == null) {
			return (null);
		}
		// A value that is not a number throws NumberFormatException; the caller gets no second
		// prompt.
		return (Integer.valueOf(value.trim()));
	}

	/**
	 * Get the value after the option; if it is missing, print the prompt and read a line from stdin.
	 * An empty input or the end of stdin gives defaultValue.
	 */
	public static String getStringOrAsk(String[] args, String option, String prompt, String defaultValue) {
		String value = getString(args, option);
		if (value != null) {
			return (value);
		}
		System.out.print(prompt);
		System.out.flush();
		String line = null;
		try {
			line = stdin().readLine();
		} catch (IOException e) {
			line = null;
		}
		if ((line == null) || (line.trim().length() == 0)) {
			return (defaultValue);
		}
		return (line.trim());
	}

	/**
	 * Like getStringOrAsk, for an Integer value.
	 */
	public static Integer getIntegerOrAsk(String[] args, String option, String prompt, Integer defaultValue) {
		// A null default lets a missing answer fall through to the Integer default instead of
		// being parsed.
		String value = getStringOrAsk(args, option, prompt, null);
		if (value == null) {
			return (defaultValue);
		}
		return (Integer.valueOf(value.trim()));
	}

	/**
	 * Print the prompt and read a line from stdin until it is one of yes (true) or no (false),
	 * compared ignoring case. An empty input or the end of stdin gives defaultValue.
	 */
	public static boolean askBoolean(String prompt, String[] yes, String[] no, boolean defaultValue) {
		BufferedReader in = stdin();
		// An unknown answer shows the prompt again; yes is checked first, so a word that is in
		// both lists gives true.
		while (true) {
			System.out.print(prompt);
			System.out.flush();
			String line = null;
			try {
				// A read error is handled like the end of stdin and gives defaultValue.
				line = in.readLine();
			} catch (IOException e) {
				line = null;
			}
			if ((line == null) || (line.trim().length() == 0)) {
				return (defaultValue);
			}
			for (int i = 0; i < yes.length; i++) {
				if (yes[i].equalsIgnoreCase(line.trim())) {
					return (true);
				}
			}
			for (int i = 0; i < no.length; i++) {
				if (no[i].equalsIgnoreCase(line.trim())) {
					return (false);
				}
			}
		}
	}

	private static int indexOf(String[] args, String option, boolean ignoreCase) {
		if (args == null) {
			return (-1);
		}
		for (int i = 0; i < args.length; i++) {
			// option must not be null once args has entries; null entries in args never match.
			if (ignoreCase ? option.equalsIgnoreCase(args[i]) : option.equals(args[i])) {
				return (i);
			}
		}
		return (-1);
	}
}
