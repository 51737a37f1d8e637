package ice.authentication.ntlm;

/**
 * Base class for NTLM credentials. This class defines the common
 * properties of the credentials types.
 */
public abstract class AbstractNtlmCredentials {

    /**
     * All four fields are set only by the constructor and have no setters, so an instance never
     * changes after creation.
     */
    private String domainName;
    private String password;
    private String userName;
    private String workstationName;

    /**
     * Returns the name of the domain of this <code>AbstractNtlmCredentials</code>.
     * 
     * @return the name of the domain
     */
    public String getDomainName() {
        return domainName;
    }
    
    /**
     * Returns the password of this <code>AbstractNtlmCredentials</code>.
     * 
     * @return the password
     */
    public String getPassword() {
        return password;
    }

    /**
     * Returns the name of the user of this <code>AbstractNtlmCredentials</code>.
     * 
     * @return the name of the user
     */
    public String getUserName() {
        return userName;
    }

    /**
     * Returns the name of the workstation of this <code>AbstractNtlmCredentials</code>.
     * 
     * @return the name of the workstation
     */
    public String getWorkstationName() {
        return workstationName;
    }

    /**
     * Initializes this <code>AbstractNtlmCredentials</code>.
     * 
     * @param domainName the name of the domain
     * @param userName the name of the user
     * @param workstationName the name of the workstation
     * @param password the password
     */
    protected AbstractNtlmCredentials(
            final String domainName,
            final String userName,
            final String workstationName,
            final String password) {
        // Values are stored exactly as given, including null. Nothing is checked or trimmed here,
        // so subclasses and callers must handle null names and passwords.
        this.domainName = domainName;
        this.userName = userName;
        this.workstationName = workstationName;
        this.password = password;
    }

}
