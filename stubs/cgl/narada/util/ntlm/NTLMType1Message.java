package cgl.narada.util.ntlm;

import jcifs.ntlmssp.Type1Message;

/**
 * Stand-in for cgl.narada.util.ntlm.NTLMType1Message of the NaradaBrokering utilities (not
 * obtainable), only the members called here: the NTLM negotiate message, made by
 * jcifs.ntlmssp.Type1Message.
 */
public class NTLMType1Message
{
 private Type1Message message;

 public NTLMType1Message(String domain, String host)
 {
  message = new Type1Message(Type1Message.getDefaultFlags(), domain, host);
 }

 public String exportBase64()
 {
  return jcifs.util.Base64.encode(message.toByteArray());
 }
}
