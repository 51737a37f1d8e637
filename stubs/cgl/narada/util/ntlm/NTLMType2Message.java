package cgl.narada.util.ntlm;

import java.io.IOException;

import jcifs.ntlmssp.Type2Message;

/**
 * Stand-in for cgl.narada.util.ntlm.NTLMType2Message of the NaradaBrokering utilities (not
 * obtainable), only the members called here: the server's NTLM challenge, parsed by
 * jcifs.ntlmssp.Type2Message.
 */
public class NTLMType2Message
{
 private Type2Message message;

 public NTLMType2Message()
 {
 }

 public void parseBase64(String base64) throws IOException
 {
  message = new Type2Message(jcifs.util.Base64.decode(base64.trim()));
 }

 /** The server's 8-byte challenge. */
 public byte[] getNonce()
 {
  return message.getChallenge();
 }
}
