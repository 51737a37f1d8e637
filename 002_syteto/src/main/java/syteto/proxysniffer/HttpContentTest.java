package syteto.proxysniffer;

import syteto.generator.ContentStringMap;
import syteto.generator.ContentStringResult;
import syteto.generator.ContentStringSelector;
import syteto.utils.URLImportReaderURLItem;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/** Contains a set of HTTP content test methods.
*/
public class HttpContentTest {
    /** No test method defined. */
    public static final int CONTENT_TEST_UNDEFINED = -1;
    /** Apply heuristic content test. */
    public static final int CONTENT_TEST_HEURISTIC = 0;
    /** Apply string content test. */
    public static final int CONTENT_TEST_STRING = 1;
    /** Apply size content test. */
    public static final int CONTENT_TEST_SIZE = 2; 
    /** Apply no content test. */
    public static final int CONTENT_TEST_NONE = 3;
    /** Default size deviation. */
    public static final int DEFAULT_SIZE_DEVIATION = 5; 

    /** OR operator between first and second test string. */
    public static final int TEST_STRING_OP_OR = 1;
    /** AND operator between first and second test string. */
    public static final int TEST_STRING_OP_AND = 2; 

    /** Do not take any action on test failure. */
    public static final int FAILURE_ACTION_NONE = 1;
    /** Continue with the next loop on test failure. */
    public static final int FAILURE_ACTION_NEXT_LOOP = 2; 

    /** Original MIME type. */
    private String originalMimeType = null;
    /** Original HTTP status code. */
    private Integer originalHttpStatusCode = null;
    /** Test MIME type. */
    private String testMimeType = null;
    /** Test HTTP status code. */
    private Integer testHttpStatusCode = null;

    /** Test method. */
    private int testMethod = CONTENT_TEST_UNDEFINED;
    /** Test size deviation. */
    private int testSizeDeviation = DEFAULT_SIZE_DEVIATION;
    /** Test size size. */
    private long testSizeSize = 0;
    /** Test size variable name. */
    private String testSizeVarName = null;
    /** Test string. */
    private String testString = "";
    /** Test string 1 operator. */
    private int testStringOp1 = TEST_STRING_OP_OR;
    /** Test string 2. */
    private String testString2 = "";

    /** Failure action. */
    private int failureAction = FAILURE_ACTION_NEXT_LOOP;
    

    /** Default constructor.
    */
    public HttpContentTest() {
    }

    /** Constructor using last response.
    @param r Response used to build content test.
    */
    public HttpContentTest(HttpResponse r) {
        this.originalMimeType = r.getContentType();
        this.originalHttpStatusCode = new Integer(r.getStatus());

        // The test expectations start as copies of the observed response. The size is kept even if
        // the heuristic chooses a string test.
        this.testMimeType = r.getContentType();
        this.testHttpStatusCode = new Integer(r.getStatus());
        this.testSizeSize = r.getContentLength();

        // This runs after testMimeType is set, because the heuristic reads it to detect CSS and
        // JavaScript.
        this.applyHeuristicTest(r);

        this.failureAction = FAILURE_ACTION_NEXT_LOOP;
    }
    
    /** Constructor using partial URL list.
    Only MIME type, HTTP status code and one test method is taken into account.
    @param ui Reader URL item target of the test.
    */
    public HttpContentTest(URLImportReaderURLItem ui) {
        int status;

        // set status code
        status = ui.getHttpStatusCode();
        // A missing code (-1) is recorded as 200 for the original status only. The test status
        // then stays null.
        if (status == -1) {
            status = 200;
        }
        this.originalHttpStatusCode = new Integer(status);

        if (ui.getHttpStatusCode() != -1) {
            this.testHttpStatusCode = new Integer(ui.getHttpStatusCode());
        }

        this.originalMimeType = null;
        // The MIME type is stored in lower case. The test type shares the same instance as the
        // original type.
        if (ui.getResponseContentType() != null) {
            this.originalMimeType = new String(
                ui.getResponseContentType().toLowerCase());
            this.testMimeType = originalMimeType;
        }

        // When both a size and a test string are present, the string test wins because it is
        // assigned last. With neither, no test is applied.
        this.testMethod = CONTENT_TEST_NONE;

        if (ui.getResponseContentSize() != -1) {
            this.testMethod = CONTENT_TEST_SIZE;
            this.testSizeSize = ui.getResponseContentSize();
            this.testSizeDeviation = ui.getResponseContentSizeDeviation();
        }

        if (ui.getResponseContentTestString() != null) {
            this.testMethod = CONTENT_TEST_STRING;
            this.testString = new String(ui.getResponseContentTestString());
        }
    }


    /** Get original MIME type.
    @return original MIME type string.
    */
    public String getOriginalMimeType() {
        return this.originalMimeType;
    }

    /** Get original HTTP status code.
    @return original HTTP status code.
    */
    public Integer getOriginalHttpStatusCode() {
        return this.originalHttpStatusCode;
    }

    /** Get test MIME type.
    @return test MIME type string.
    */
    public String getTestMimeType() {
        return this.testMimeType;
    }

    /** Set test MIME type.
    @param m MIME type string.
    */
    public void setTestMimeType(String m) {
        // null is stored as is and means the type is not set.
        if (m == null) {
            this.testMimeType = null;
        } else {
            this.testMimeType = new String(m);
        }
    }

    /** Get test HTTP status code.
    @return test HTTP status code.
    */
    public Integer getTestHttpStatusCode() {
        return this.testHttpStatusCode;
    }

    /** Set expected HTTP status code.
    @param c HTTP status code.
    */
    public void setTestHttpStatusCode(Integer c) {
        // null is stored as is and means the code is not set.
        if (c == null) {
            this.testHttpStatusCode = null;
        } else {
            this.testHttpStatusCode = new Integer(c.intValue());
        }
    }

    /** Get test method.
    @return test method constant.
    */
    public int getTestMethod() {
        return this.testMethod;
    }


    /** Get test size deviation.
    @return test size deviation in percentage.
    */
    public int getTestSizeDeviation() {
        return this.testSizeDeviation;
    }

    /** Get test size size.
    @return test size size.
    */
    public long getTestSizeSize() {
        return this.testSizeSize;
    }

    /** Get test size variable name.
    @return test size variable name.
    */
    public String getTestSizeVarName() {
        return this.testSizeVarName;
    }

    /** Get test string.
    @return test string.
    */
    public String getTestString() {
        return this.testString;
    }

    /** Set test string.
    @param s string to search in content.
    */
    public void setTestString(String s) {
        // A null argument throws NullPointerException. The same holds for setTestString2 and for
        // both strings in applyStringTest.
        this.testString = new String(s);
    }

    /** Get first test operator.
    @return test operator.
    */
    public int getTestStringOp1() {
        return this.testStringOp1;
    }

    /** Set first test operator.
    @param v test operator.
    */
    public void setTestStringOp1(int v) {
        this.testStringOp1 = v;
    }

    /** Get test string 2.
    @return test string.
    */
    public String getTestString2() {
        return this.testString2;
    }

    /** Set test string 2.
    @param s string to search in content.
    */
    public void setTestString2(String s) {
        this.testString2 = new String(s);
    }


    /** Apply no test.
    */
    public void applyNoTest() {
        this.testMethod = CONTENT_TEST_NONE;
    }

    /** Apply a size test.
    @param d size deviation in percentage.
    */
    public void applySizeTest(int d) {
        this.testMethod = CONTENT_TEST_SIZE;
        this.testSizeDeviation = d;
    }

    /** Apply a size test.
    @param d size deviation in percentage.
    @param s size, or {$VAR} format.
    */
    public void applySizeTest(int d, String s) {
        this.testMethod = CONTENT_TEST_SIZE;
        this.testSizeDeviation = d;
        // A null size string only sets the method and the deviation.
        if (s != null) {
            String ls = s.trim();
            // A value of the form "{$NAME}" stores NAME as the size variable name and leaves
            // testSizeSize unchanged. For example, "{$len}" stores "len".
            if (ls.startsWith("{$") && ls.endsWith("}")) {
                // should be a variable name
                this.testSizeVarName = ls.substring(2,ls.length()-1);
            } else {
                // Text that does not parse as a long leaves both the size and the variable name
                // unchanged. The method is still switched to a size test with the new deviation.
                try {
                    this.testSizeSize = Long.valueOf(ls).longValue();
                    this.testSizeVarName = null;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /** Apply a test string.
    @param test0 main test string.
    @param op1 test string operator 1.
    @param test1 second test string.
    */
    public void applyStringTest(String test0, int op1, String test1) {
        this.testMethod = CONTENT_TEST_STRING;
        this.testString = new String(test0);
        this.testStringOp1 = op1;
        this.testString2 = new String(test1);
    }


    /** Apply HTTP content test based on current HTTP response (heuristic).
    Search content for unique strings suitable for response analysis.
    Apply size threshold if unsuccessful.
    @param r response to apply test.
    @see syteto.generator.ContentStringResult
    */
    public void applyHeuristicTest(HttpResponse r) {
        ContentStringMap csm;
        ContentStringResult csra[];
        ContentStringSelector css;
        String decision;

        // Non-ASCII content, CSS and JavaScript all fall back to a size test with the default
        // deviation instead of string selection.
        if (!r.isAsciiContent()) {
            this.applySizeTest(DEFAULT_SIZE_DEVIATION);
        } else if (this.testMimeType!=null &&
                ((this.testMimeType.equalsIgnoreCase("TEXT/CSS")) ||
                (this.testMimeType.toLowerCase().indexOf("javascript")>=0))) {
            // CSS or javascript content
            this.applySizeTest(DEFAULT_SIZE_DEVIATION);
        } else {
            // use string selector
            csm = new ContentStringMap();
            csm.add(r.getContentString());
            csm.removeDuplicated();
            csra = csm.getTokenStrings();
            // If the content yields no token strings, or the selector makes no decision, the test
            // falls back to a size test.
            if (csra == null) {
                this.applySizeTest(DEFAULT_SIZE_DEVIATION);
            } else {
                css = new ContentStringSelector(csra);
                decision = css.getDecision();
                if (decision != null) {
                    // The method, string and deviation are set directly rather than through
                    // applyStringTest, so testStringOp1 and testString2 keep their previous
                    // values.
                    this.testMethod = CONTENT_TEST_STRING;
                    this.testString = new String(decision);
                    this.testSizeDeviation = DEFAULT_SIZE_DEVIATION;
                } else {
                    this.applySizeTest(DEFAULT_SIZE_DEVIATION);
                }
            }
        }
    }


    /** Get test method.
    @param c integer representing the test method.
    @return string representing the test method.
    */
    public static String testMethodToString(int c) {
        String s = null;

        // Codes outside the defined constants return null.
        switch (c) {
            case (CONTENT_TEST_UNDEFINED):
                s = "undefined";
                break;
            case (CONTENT_TEST_HEURISTIC):
                s = "heuristic";
                break;
            case (CONTENT_TEST_STRING):
                s = "test string";
                break;
            case (CONTENT_TEST_SIZE):
                s = "test size";
                break;
            case (CONTENT_TEST_NONE):
                s = "no test";
                break;
        }
        
        return s;
    }

    /** Get failure action.
    @return failure action code.
    */
    public int getFailureAction() {
        return this.failureAction;
    }

    /** Set failure action.
    @param f failure action.
    */
    public void setFailureAction(int f) {
        this.failureAction = f;
    }


    /** Write all class data to data output stream.
    @param dos Data output stream.
    */
    public void writeObject(DataOutputStream dos) throws IOException {
        // This tag must compare at or above every version that readObject checks. Each field below
        // must be written in exactly the order readObject reads it back.
        ObjectTransfer.writeObjectString(dos, "V4.1-C");
    
        // - - - V4.0-N
        ObjectTransfer.writeObjectString(dos, this.originalMimeType);
        ObjectTransfer.writeObjectInteger(dos, this.originalHttpStatusCode);
    
        ObjectTransfer.writeObjectString(dos, this.testMimeType);
        ObjectTransfer.writeObjectInteger(dos, this.testHttpStatusCode);
    
        // These are raw primitives with no null marker, so readObject must read them with the
        // matching readInt, readInt and readLong calls in this position.
        dos.writeInt(this.testMethod);
        dos.writeInt(this.testSizeDeviation);
        dos.writeLong(this.testSizeSize);
        ObjectTransfer.writeObjectString(dos, this.testSizeVarName);

        ObjectTransfer.writeObjectString(dos, this.testString);
        
        // - - - V4.0-M
        dos.writeInt(this.testStringOp1);
        ObjectTransfer.writeObjectString(dos, this.testString2);

        // - - - - V4.0-N
        dos.writeInt(this.failureAction);
    }

    /** Read all class data from data input stream.
    @param dis Data input stream.
    */
    public void readObject(DataInputStream dis) throws IOException {
        String version = ObjectTransfer.readObjectString(dis);
        
        // Versions are ordered by String.compareTo, so the tag letters must sort in release order.
        // For example, "V4.1-C" compares greater than "V4.0-N", so a stream tagged "V4.1-C" reads
        // every optional block below.
        if (version.compareTo("V4.0-N") >= 0) {
            this.originalMimeType = ObjectTransfer.readObjectString(dis);
            this.originalHttpStatusCode = ObjectTransfer.readObjectInteger(dis);
        }

        this.testMimeType = ObjectTransfer.readObjectString(dis);
        this.testHttpStatusCode = ObjectTransfer.readObjectInteger(dis);

        this.testMethod = dis.readInt();
        this.testSizeDeviation = dis.readInt();

        this.testSizeSize = dis.readLong();
        this.testSizeVarName = ObjectTransfer.readObjectString(dis);
        this.testString = ObjectTransfer.readObjectString(dis);

        // Streams older than V4.0-M carry no operator or second string, so both keep their field
        // defaults, the OR operator and "".
        if (version.compareTo("V4.0-M") >= 0) {
            this.testStringOp1 = dis.readInt();
            this.testString2 = ObjectTransfer.readObjectString(dis);
        }

        // The failure action is the last value written, so this check must stay after the V4.0-M
        // block. Older streams keep FAILURE_ACTION_NEXT_LOOP.
        if (version.compareTo("V4.0-N") >= 0) {
            this.failureAction = dis.readInt();
        }
    }

    /** Read all class data from data input stream.
    Ver. before 3.8-F.
    @param dis Data input stream.
    @param r last HTTP resonse.
    */
    public void readObjectOldPre38F(DataInputStream dis, HttpResponse r) 
            throws IOException {

        // This layout has no version tag and no original MIME type or status code, so both
        // original fields keep their current values.
        this.testMimeType = ObjectTransfer.readObjectString(dis);
        this.testHttpStatusCode = ObjectTransfer.readObjectInteger(dis);

        this.testMethod = dis.readInt();
        this.testSizeDeviation = dis.readInt();

        // set default size
        this.testSizeSize = r.getContentLength();
        this.testSizeVarName = null;

        this.testString = ObjectTransfer.readObjectString(dis);
    }
}
