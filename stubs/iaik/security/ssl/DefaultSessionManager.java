package iaik.security.ssl;

/**
 * Stand-in for iaik.security.ssl.DefaultSessionManager of the iSaSiLk SSL library (not
 * obtainable): a session cache whose sessions may be resumed for the resume period.
 */
public class DefaultSessionManager extends SessionManager
{
 public DefaultSessionManager()
 {
 }

 /**
  * How long a session may be resumed, in milliseconds; 0 disables resuming.
  */
 public void setResumePeriod(long resumePeriod)
 {
  this.resumePeriod = resumePeriod;
 }
}
