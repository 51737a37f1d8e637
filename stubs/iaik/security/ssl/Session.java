package iaik.security.ssl;

import javax.net.ssl.SSLSession;

/**
 * Stand-in for iaik.security.ssl.Session of the iSaSiLk SSL library (not obtainable), handing on
 * to a JSSE SSLSession.
 */
public class Session
{
 private SSLSession session;

 Session(SSLSession session)
 {
  this.session = session;
 }

 /**
  * The session id as a hex string.
  */
 public Object getID()
 {
  byte[] id = session.getId();
  if (id == null || id.length == 0)
   return null;
  StringBuffer hex = new StringBuffer();
  for (int i = 0; i < id.length; i++)
   hex.append(Integer.toHexString((id[i] & 0xff) | 0x100).substring(1));
  return hex.toString();
 }
}
