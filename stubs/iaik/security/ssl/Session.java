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
  * The session id as a hex string. A TLS 1.3 session gets a new id when it is resumed, but keeps
  * the creation time of the session it resumes: its id is made of that time and the peer.
  */
 public Object getID()
 {
  if ("TLSv1.3".equals(session.getProtocol()))
   return "tls13-" + session.getCreationTime() + "-" + session.getPeerHost() + ":" + session.getPeerPort();
  byte[] id = session.getId();
  if (id == null || id.length == 0)
   return null;
  StringBuffer hex = new StringBuffer();
  for (int i = 0; i < id.length; i++)
   hex.append(Integer.toHexString((id[i] & 0xff) | 0x100).substring(1));
  return hex.toString();
 }
}
