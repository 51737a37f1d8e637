package cgl.narada.util.ntlm;

import jcifs.ntlmssp.NtlmFlags;
import jcifs.ntlmssp.Type2Message;
import jcifs.ntlmssp.Type3Message;

/**
 * Stand-in for cgl.narada.util.ntlm.NTLMType3Message of the NaradaBrokering utilities (not
 * obtainable), only the members called here: the NTLM (version 1) authenticate message for a
 * server challenge, with the LM and NT responses computed by jcifs.ntlmssp.Type3Message.
 */
public class NTLMType3Message
{
 private Type3Message message;

 public NTLMType3Message(String domain, String host, String user, String password, byte[] nonce)
 {
  int flags = NtlmFlags.NTLMSSP_NEGOTIATE_UNICODE | NtlmFlags.NTLMSSP_NEGOTIATE_NTLM;
  Type2Message challenge = new Type2Message(flags, nonce, null);
  message = new Type3Message(flags, Type3Message.getLMResponse(challenge, password),
                             Type3Message.getNTResponse(challenge, password), domain, user, host);
 }

 public String exportBase64()
 {
  return jcifs.util.Base64.encode(message.toByteArray());
 }
}
