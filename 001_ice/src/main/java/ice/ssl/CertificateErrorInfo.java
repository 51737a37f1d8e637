package ice.ssl;

/**
 * One problem found with a server certificate: an id (1 not trusted or chain error, 3 wrong host,
 * 4 expired, 5 not yet valid), a message, and the faulty and the expected value where known.
 */
public class CertificateErrorInfo {

    private int id;
    private String message;
    private Object faulty;
    private Object expected;

    /**
     * faulty and expected may be null where the value is not known. Nothing is checked here.
     */
    public CertificateErrorInfo(int id, String message, Object faulty, Object expected) {
        this.id = id;
        this.message = message;
        this.faulty = faulty;
        this.expected = expected;
    }

    public int getId() {
        return id;
    }

    public String getMessage() {
        return message;
    }

    public Object getFaulty() {
        return faulty;
    }
}
