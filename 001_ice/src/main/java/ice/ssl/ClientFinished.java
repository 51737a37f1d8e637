package ice.ssl;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

final class ClientFinished extends ClientHandshake {
    private HandshakeState  handshakeState;
    private static final byte[] senderBytes={0x43,0x4C,0x4E,0x54}; // sender "CLNT"


    ClientFinished(SessionState sesState,ConnectionState conState,HandshakeState handshakeState) {
        super(20,sesState,conState);
        this.handshakeState=handshakeState;
        length=sesState.nowProto==SSLSocket.SSL_3_0 ? 12*3 : 12;
    }

    byte[] toByteArray() throws IOException {
        byte[] result=new byte[0];
        ByteArrayOutputStream bOut=new ByteArrayOutputStream();
	
        bOut.write(super.toByteArray());
        MessageDigest  Md=null, Sha=null;
        try {  
            Md=MessageDigest.getInstance("MD5");  
            Sha=MessageDigest.getInstance("SHA"); 
        } catch(NoSuchAlgorithmException ex) {
            throw new SecurityException("Algorithm not found : "+((Md == null)?"MD5":"SHA")+" digest");
        }

        if (sesState.nowProto==SSLSocket.SSL_3_0) { 
            for (int i=0; i<2; i++) {
                byte[][] padArry=new byte[2][];
                padArry[0]=Util.pad1; padArry[1]=Util.pad2;
                Md.reset();  Sha.reset();
                switch (i) {
                    case 0:
                        Md.update(handshakeState.messages.toByteArray());
                        Md.update(ClientFinished.senderBytes);
                        Md.update(sesState.masterSecret);
                        Md.update(padArry[0],0,48);
                        byte[] innerMd=Md.digest();
                        Md.update(sesState.masterSecret);
                        Md.update(padArry[1],0,48);
                        Md.update(innerMd);
                        bOut.write(Md.digest());
                        break;
                    default:
                        Sha.update(handshakeState.messages.toByteArray());
                        Sha.update(ClientFinished.senderBytes);
                        Sha.update(sesState.masterSecret);
                        Sha.update(padArry[0],0,40);
                        byte[] innerSha=Sha.digest();
                        Sha.update(sesState.masterSecret);
                        Sha.update(padArry[1],0,40);
                        Sha.update(innerSha);
                        bOut.write(Sha.digest()); 
                break;
                }
              }
        }
        else { 
            Md.reset();
            Md.update(handshakeState.messages.toByteArray());
            Sha.reset();
            Sha.update(handshakeState.messages.toByteArray());
            bOut.write(Util.prf(12,sesState.masterSecret,"client finished",Util.concat(Md.digest(),Sha.digest())));
        }
        result=bOut.toByteArray();
        bOut.close();
        return(result);
    }
}
