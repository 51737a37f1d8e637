package ice.ssl;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Date;

final class ClientHello extends ClientHandshake {
    private int[] cipherSuites;
    private int[] compressionMethods;


    ClientHello(SessionState sesState,ConnectionState conState,int[] cipherSuites,int[] compressionMethods) {
        super(1,sesState,conState);
        this.cipherSuites=cipherSuites;
        this.compressionMethods=compressionMethods;	
        length=2 + 32 + 1 + sesState.sessionID.length + 2 + cipherSuites.length * 2 + 1 + compressionMethods.length;
    }

    byte[] toByteArray() throws IOException {
        byte[] result=new byte[0];
        ByteArrayOutputStream bOut=new ByteArrayOutputStream();
        bOut.write(super.toByteArray());


        byte[] nextData=new byte[2];
        nextData[0]=(byte) Util.majorVersion(SSLSocket.highestProto);
        nextData[1]=(byte) Util.minorVersion(SSLSocket.highestProto);
        bOut.write(nextData);


        nextData=Util.toByteArray((int) (new Date().getTime()/1000L),4);
        bOut.write(nextData);

        byte[] randomBytes=new byte[28];
        Util.secureRandom(randomBytes);
        bOut.write(randomBytes);


        conState.clientRandom = new byte[32];
        System.arraycopy(nextData, 0, conState.clientRandom, 0, 4);
        System.arraycopy(randomBytes, 0, conState.clientRandom, 4, 28);

        bOut.write((byte) sesState.sessionID.length);
        bOut.write(sesState.sessionID);

        bOut.write(Util.toByteArray(cipherSuites.length*2,2));
        for (int i=0; i<cipherSuites.length; i++) {
            bOut.write(Util.toByteArray(cipherSuites[i],2));
        }

        nextData[0]=(byte) compressionMethods.length;
        bOut.write(nextData[0]);
        for (int i=0; i<compressionMethods.length; i++) {
            bOut.write(compressionMethods[i]);
        }
        result=bOut.toByteArray();
        bOut.close();
        return(result);
    }
}
