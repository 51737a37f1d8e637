package ice.debug;

/**
 * Provides functionalities for debugging. Allows to produce messages for
 * exceptions, program tracing, and runtime system checks.
 * <p>
 * The behavior of the class is controlled by various Java System
 * Properties. A switch is on if its property is <tt>yes</tt> or
 * <tt>true</tt>. If <tt>ice.debug.debug</tt> is on, all other
 * switches are on as well.
 *
 * <table border="yes" width="80%" align="center">
 * <tr> <td><strong>Java System Property</strong></td> <td><strong>Description</strong></td> </tr>
 * <tr> <td>ice.debug.debug=yes</td> <td>turns all other switches <em>on</em></td> </tr>
 * <tr> <td>ice.debug.trace=yes</td> <td>produces program trace output</td> </tr>
 * <tr> <td>ice.debug.exception=yes</td> <td>prints exceptions passed to <tt>ex</tt></td> </tr>
 * <tr> <td>ice.debug.check=yes</td> <td>enables runtime consistency tests</td> </tr>
 * <tr> <td>ice.debug.extra=yes</td> <td>enables extra debugging</td> </tr>
 * <tr> <td>ice.debug.file=&lt;filename&gt;</td> <td>appends output to the given file</td> </tr>
 * <tr> <td>ice.debug.socket=&lt;host&gt;:&lt;port&gt;</td> <td>sends output to the given socket</td> </tr>
 * </table>
 *
 * @see ice.debug.FileDump
 *
 */
public class Debug extends RuntimeException {
    /**
     * Output mode: 0 for stdout or stderr, 1 for a file, 2 for a socket.
     */
    private static int mode;

    /** String defining the line separator. */
    private static String lineSeparator;

    /** Stream used for debugging messages to stdout or stderr. */
    private static java.io.PrintStream out;

    /** Name of file used for debugging output in file mode. */
    private static String fileName;

    /** Socket output stream in socket mode. */
    private static java.io.OutputStream socketStream;

    /** Flag whether debugging is enabled. */
    public static final boolean all;

    /** Flag whether program tracing is enabled. */
    public static final boolean trace;

    /** Flag whether printing of exceptions is enabled. */
    public static final boolean ex;

    /** Flag whether runtime consistency tests are enabled. */
    public static final boolean chk;

    static {
        // The master switch is read first because every other flag ORs it in. All flags, including
        // extra, which is declared further down, must be set here before init() runs.
        all = isEnabled("ice.debug.debug");
        trace = all || isEnabled("ice.debug.trace");
        ex = all || isEnabled("ice.debug.exception");
        chk = all || isEnabled("ice.debug.check");
        extra = all || isEnabled("ice.debug.extra");

        // Must come after the flags, since init() prints the start banner only when trace is on.
        init();
    }

    private static void init()
    {
        lineSeparator = property("line.separator");
        // property() yields null both when the key is unset and when reading it throws, so either
        // case falls back to a bare newline.
        if (lineSeparator == null) lineSeparator = "\n";

        String fn = property("ice.debug.file");
        String socket = property("ice.debug.socket");
        // A file name takes precedence: when both ice.debug.file and ice.debug.socket are set, the
        // socket setting is ignored.
        if (fn != null) {
            mode = 1;
            fileName = fn;
        } else
        if (socket != null) {
            mode = 2;
            // The value is split at the first colon, so "localhost:4444" gives host "localhost"
            // and port 4444. The host part therefore can hold no colon.
            int index = socket.indexOf(':');
            if (index >= 0) {
                // -1 survives a failed parse and is then rejected by the range check below.
                int port = -1;
                try {
                    port = Integer.parseInt(socket.substring(index + 1));
                } catch (NumberFormatException nfe) {}
                // Only TCP ports 1 through 65535 are accepted. Port 0 or a missing number skips
                // the connection attempt.
                if (1 <= port && port <= 0xFFFF) {
                    String host = socket.substring(0, index);
                    java.net.Socket sockt;
                    java.net.InetAddress address;
                    try {
                        address = java.net.InetAddress.getByName(host);
                        sockt = new java.net.Socket(address, port);
                        try {
                            socketStream = sockt.getOutputStream();
                        } catch (java.io.IOException exx) {
                            exx.printStackTrace(System.out);
                            // The socket is closed when its stream cannot be had, and socketStream
                            // stays null.
                            sockt.close();
                        }
                    } catch (java.io.IOException exx) {
                        exx.printStackTrace(System.out);
                    }
                }
            }
            // mode stays 2 even on failure, so every later write() finds a null stream and drops
            // its output.
            if (socketStream == null) {
                System.out.println("ERROR: Failed to connect to socket " +
                                   socket);
            }
        } else {
            mode = 0;
            // Output goes to stderr where the file separator is "/" and to stdout otherwise.
            if ("/".equals(property("file.separator")))
                out = System.err;
            else
                out = System.out;
        }

        if (trace) {
            // first message
            char[] stars = new char[79];
            // Fills all 79 slots with '*' to make the banner's rule line.
            for (int i = stars.length; i != 0; )
                stars[--i] = '*';

            StringBuffer sb = new StringBuffer(300);
            sb.append(stars);
            sb.append(lineSeparator);
            sb.append(new java.util.Date().toString());
            sb.append(lineSeparator);
            sb.append("JVM: "); sb.append(property("java.version"));
            sb.append(", "); sb.append(property("java.vendor"));
            sb.append(", "); sb.append(property("os.name"));
            sb.append(", "); sb.append(property("os.version"));
            sb.append(lineSeparator);
            sb.append(stars);
            write(sb.toString());
        }
    }

    /**
     * Any RuntimeException from the lookup becomes null, so a refused property read behaves like
     * an unset one.
     */
    private static String property(String key)
    {
        try {
            return ice.util.Defs.sysProperty(key);
        } catch (RuntimeException ex) {
            return null;
        }
    }

    private static boolean isEnabled(String key)
    {
        String value = property(key);
        if (value != null) {
            // The match is exact and case-sensitive: "YES" or "on" leave the switch off.
            return value.equals("yes") || value.equals("true");
        }
        return false;
    }

    /**
     * Creates a debug exception carrying the given message.
     */
    private Debug(String name) {
        // Used only by s() and traceStack(), which need a throwable carrying the message to print
        // its stack.
        super(name);
    }

    /**
     * Turns the stack trace of the given exception into a sequence
     * of characters.
     */
    private static char[] stackPrintoutChars(Throwable ex)
    {
        java.io.CharArrayWriter cw = new java.io.CharArrayWriter();
        java.io.PrintWriter pw = new java.io.PrintWriter(cw);
        ex.printStackTrace(pw);
        pw.flush();
        return cw.toCharArray();
    }

    /**
     * Turns the stack trace of the given exception into a string.
     */
    public static String getStackPrintoutAsString(Throwable ex)
    {
        java.io.CharArrayWriter cw = new java.io.CharArrayWriter();
        java.io.PrintWriter pw = new java.io.PrintWriter(cw);
        ex.printStackTrace(pw);
        pw.flush();
        return cw.toString();
    }

    /**
     * Parses a method call from <tt>start</tt> to <tt>end</tt> of <tt>chs</tt>
     * in the form
     *     ....[ <...>]+ <method> ( <...> )
     * and returns <tt>true</tt> on success. The result holds the range of
     * the <method> name and the range of the text inside the parentheses.
     */
    private static boolean parseCall(char[] chs, int start, int end,
                                     int[] result)
    {
        final char dot = '.';
        final char lt = '<';
        final char gt = '>';
        final char us = '_';
        final char ro = '(';
        final char rc = ')';

        // ()
        while (start != end  &&  chs[end - 1] <= ' ') --end;
        // After trailing whitespace is trimmed, the line must end in ')'. Otherwise it is not a
        // call line.
        if (! (start != end  &&  chs[end - 1] == rc))
            return false;
        --end;
        int maxEnd = end;
        // Scans back to the nearest '('. A ')' met first rejects the line, so text inside the
        // parentheses holds no nested parentheses.
        while (true) {
            if (start == end) return false;
            char c = chs[--end];
            if (c == rc) return false;
            if (c == ro) break;
        }
        int maxStart = end + 1;

        // white
        while (start != end  &&  chs[end - 1] <= ' ') --end;

        // method
        int methodEnd = end;
        int methodStart;
        // The method token runs back to the preceding whitespace and may hold only letters,
        // digits, '_', '.', '<' and '>'. "\tat a.B.m(B.java:7)" gives "a.B.m" and "B.java:7". A
        // line with no whitespace before the name fails.
        while (true) {
            if (start == end) return false;
            char c = chs[--end];
            if (c <= ' ') {
                methodStart = end + 1;
                if (methodStart != methodEnd) break;
                else return false;
            }
            if (! (('a' <= c  &&  c <= 'z')  ||
                   ('A' <= c  &&  c <= 'Z')  ||
                   ('0' <= c  &&  c <= '9')  ||
                   c == us  ||  c == dot  ||  c == lt  ||  c == gt)) {
                return false;
            }
        }

        // result layout: [0,1) is the method name and [2,3) is the text inside the parentheses.
        result[0] = methodStart;
        result[1] = methodEnd;
        result[2] = maxStart;
        result[3] = maxEnd;
        return true;
    }

    /**
     * Returns the method name of the stack trace line found after
     * skipping <tt>skip</tt> call lines, or <tt>null</tt> if there is none.
     */
    private static String methodNameAt(RuntimeException ex, int skip)
    {
        char[] chs = stackPrintoutChars(ex);
        int start = 0;
        int end = chs.length;
        int[] result = new int[4];

        // Walks the printout line by line. A "\r\n" pair yields an empty line that parseCall
        // rejects, so it does not count against skip.
        while (true) {
            // read line
            int eol = start;
            int next = end;
            while (eol != end) {
                char c = chs[eol++];
                if (c == '\n'  ||  c == '\r') {
                    next = eol;
                    break;
                }
            }

            // parse line
            if (parseCall(chs, start, next, result)) {
                // Only lines that parse as calls count. The exception's header line does not
                // parse, so skip counts stack frames only.
                if (skip == 0)
                    return new String(chs, result[0], result[1] - result[0]);
                skip--;
            }

            // next line
            start = eol;
            if (start == end) return null;
        }
    }

    /**
     * Writes the given message to the default output stream.
     * The functionality of this method is independent of the
     * <i>ice.debug.Debug.trace</i> switch. A line separator is automatically
     * appended to the output, except if one is already present.
     */
    public static void p(String msg)
    {
        write(msg);
    }

    /**
     * Writes an execution stack trace to the default output stream.
     * The functionality of this method is independent of the
     * <i>ice.debug.Debug.trace</i> switch.
     */
    public static void s() {
        s("STACK TRACE");
    }

    /**
     * Writes a message with its execution stack trace to the
     * current output stream.
     * The functionality of this method is independent of the
     * <i>ice.debug.Debug.trace</i> switch. A line separator
     * is automatically appended to the output, except if one
     * is already present.
     */
    public static void s(String msg)
    {
        Debug debug = new Debug(msg);
        debug.fillInStackTrace();
        write(getStackPrintoutAsString(debug));
    }

    /**
     * Writes a message to the current output stream. The method
     * tries to obtain some context information and the call stack.
     * Note, this information may get lost if traces contains calls
     * to <tt>trace</tt> from an unnormal stack level, for example,
     * from another thread.
     */
    public static void trace(String msg)
    {
        if (trace) {
            RuntimeException ex = new RuntimeException();
            ex.fillInStackTrace();
            // The exception is created inside trace(), so frame 0 is trace itself. Skipping 1
            // names its caller, and a stack too short to have one prints "[null]".
            msg = "[" + methodNameAt(ex, 1) + "]" + lineSeparator +
                  "    " + msg;
            write(msg);
        }
    }

    /**
     * Writes a message to the current output stream without
     * any modifications.
     */
    public static void traceAsIs(String msg)
    {
        if (trace) write(msg);
    }

    /**
     * Writes a message with its execution stack trace to the
     * current output stream.
     *
     * @see #trace
     */
    public static void traceStack(String msg)
    {
        if (trace) {
            Debug debug = new Debug(msg);
            debug.fillInStackTrace();
            write(getStackPrintoutAsString(debug));
        }
    }

    /**
     * Displays a stack trace for the given exception.
     */
    public static void ex(Throwable ex)
    {
        if (Debug.ex)
            write("EXCEPTION: " + ex + lineSeparator +
                  getStackPrintoutAsString(ex));
    }

    /**
     * Writes the specified string to the output as a line.
     */
    private static void write(String line)
    {
        // File mode opens and closes the file on every call.
        if (mode == 1) {
            writeFile(line);
        } else
        if (mode == 2) {
            // A local copy is taken because a failed write sets socketStream to null.
            java.io.OutputStream os = socketStream;
            if (os != null) {
                try {
                    os.write(line.getBytes());
                    // Socket output always gets a '\n', whatever lineSeparator is or whether the
                    // line already ends in it. The bytes use the platform default charset.
                    os.write('\n');
                    os.flush();
                } catch (java.io.IOException exx) {
                    exx.printStackTrace(System.out);
                    try {
                        os.close();
                    } catch (java.io.IOException e) {
                        e.printStackTrace(System.out);
                    }
                    // After one failed write the stream is dropped, so all later socket output is
                    // discarded.
                    socketStream = null;
                }
            }
        } else {
            // println adds the separator. A line that already ends in one is printed as is and
            // then flushed.
            if (! line.endsWith(lineSeparator)) {
                out.println(line);
            } else {
                out.print(line);
                out.flush();
            }
        }
    }

    /**
     * Appends the given line to the debug file, adding a line
     * separator if the line does not end with one.
     */
    private final static void writeFile(String line)
    {
        byte[] data;
        try {
            // File output is UTF-8, falling back to the platform default charset if that name is
            // refused.
            data = line.getBytes("UTF8");
        } catch (java.io.UnsupportedEncodingException exx) {
            data = line.getBytes();
        }

        try {
            // true opens in append mode, so output from earlier runs is kept.
            java.io.FileOutputStream out =
                    new java.io.FileOutputStream(fileName, true);
            try {
                out.write(data);
                if (! line.endsWith(lineSeparator)) {
                    int len = lineSeparator.length();
                    // Each separator char is written as a single byte (its low 8 bits).
                    for (int i = 0; i != len; ++i)
                        out.write((int) lineSeparator.charAt(i));
                }
            } finally {
                out.close();
            }
        } catch (java.io.IOException exx) {
        }
    }

    //
    // *** BUG CHECKING ***
    //

    /**
     * Signals a library or program bug by throwing a runtime exception.
     */
    public static void bug() {
        // This throws whatever the chk flag says.
        throw new RuntimeException("***BUG***: SEE SOURCE FOR DETAILS");
    }

    /**
     * Controls the runtime consistency for inequalities like
     *    (a <= b <= c)
     */
    public static void checkOrderLE(int a, int b, int c) {
        // These checks run unconditionally, whatever chk or check is set to.
        if (! (a <= b)) bug();
        if (! (b <= c)) bug();
    }

    /**
     * Controls the runtime consistency for inequalities like
     *    (a <= b <= c <= d)
     */
    public static void checkOrderLE(int a, int b, int c, int d) {
        if (! (a <= b)) bug();
        if (! (b <= c)) bug();
        if (! (c <= d)) bug();
    }

    //
    // *** DEBUGGING STATICS AND MACROS ***
    //

    /**
     * Flag whether "extra" debugging is enabled.
     *
     * @see Debug#check
     */
    public static final boolean extra;

    /**
     * Switch for runtime checking; always on.
     *
     * @see Debug#extra
     */
    public static final boolean check = true;

}
