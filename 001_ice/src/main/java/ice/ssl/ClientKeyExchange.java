package ice.ssl;

import ice.crypto.DHKeyAgreement;
import ice.crypto.DHKeyPairGenerator;
import ice.crypto.DHParameterSpec;
import ice.crypto.DHPublicKey;
import ice.crypto.ICEsoft;
import ice.crypto.RSAPublicKey;
import ice.debug.Debug;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

final class ClientKeyExchange extends ClientHandshake {
    private HandshakeState handshakeState;


    ClientKeyExchange(SessionState sesState,ConnectionState conState,HandshakeState handshakeState) {
        super(16,sesState,conState);
        this.handshakeState=handshakeState;
        if(handshakeState.keyExchange==1) {
            length=((((RSAPublicKey) sesState.serverPublicKey).getModulus().bitLength()-1)/8)+1;
        } else if(handshakeState.keyExchange==7||handshakeState.keyExchange==6||
        handshakeState.keyExchange==9||handshakeState.keyExchange==8) {
            if(Debug.trace ) Debug.trace("WARNING: I don't know how to calculate the length field !");
        }
    }

    byte[] toByteArray() throws IOException {
        byte[] result=new byte[0];
        ByteArrayOutputStream bOut=new ByteArrayOutputStream();
        byte[] preMaster=null;

        bOut.write(super.toByteArray());


        if (handshakeState.clientCertificate!=null&&(handshakeState.keyExchange==3||
        handshakeState.keyExchange==2||
        handshakeState.keyExchange==5||
        handshakeState.keyExchange==4)) {
            DHPublicKey cliDhPubKey=(DHPublicKey) handshakeState.clientCertificate.getPublicKey();
            DHPublicKey serDhPubKey=(DHPublicKey) sesState.serverPublicKey;
            DHParameterSpec cliParam=cliDhPubKey.getParams();
            DHParameterSpec serParam=serDhPubKey.getParams();

            if(cliParam.getL()==serParam.getL()&&cliParam.getP().equals(serParam.getP())&&
            cliParam.getG().equals(serParam.getG())) {
                DHKeyAgreement     keyAgree=new DHKeyAgreement();
                try {
                    keyAgree.engineInit(handshakeState.clientCertificateCallback.supplyPrivateKey(handshakeState.clientCertificate),Util.getSecureRandom());
                    keyAgree.engineDoPhase(serDhPubKey,true);
                } catch (InvalidKeyException ex) {
                    if(Debug.ex ) Debug.ex(ex);
                    if(Debug.trace ) Debug.trace("WARNING: Invalid Key in DH key agreement");
                }
                preMaster=keyAgree.engineGenerateSecret();
            }
        }

        if(handshakeState.keyExchange==1) {
            preMaster=new byte[48];
            preMaster[0]=(byte) Util.majorVersion(sesState.nowProto);
            preMaster[1]=(byte) Util.minorVersion(sesState.nowProto);
            Util.secureRandom(preMaster,2,46);
	    bOut.write(Util.encryptRSAPKCS1(preMaster,sesState.serverPublicKey));
        }
        else if (preMaster==null&&(handshakeState.keyExchange==7||
        handshakeState.keyExchange==6||
        handshakeState.keyExchange==9||
        handshakeState.keyExchange==8||
        handshakeState.keyExchange==3||
        handshakeState.keyExchange==2||
        handshakeState.keyExchange==5||
        handshakeState.keyExchange==4)) {
            KeyPairGenerator    keyPairGen=null;
 	    try {
               keyPairGen=KeyPairGenerator.getInstance("DH",new ICEsoft());
            } catch (NoSuchAlgorithmException ex) {
                throw new SecurityException("Key agreement algorithm DH not found");
            }
            ((DHKeyPairGenerator) keyPairGen).init(((DHPublicKey) sesState.serverPublicKey).getParams());
            KeyPair  keyPair=keyPairGen.generateKeyPair();

            byte[]   serializedPubKey=((DHPublicKey) keyPair.getPublic()).getY().toByteArray();
            bOut.write(serializedPubKey);

            DHKeyAgreement     keyAgree=new DHKeyAgreement();
            try {
                keyAgree.engineInit(keyPair.getPrivate(),Util.getSecureRandom());
                keyAgree.engineDoPhase(sesState.serverPublicKey,true);
            } catch (InvalidKeyException ex) {
                if(Debug.ex ) Debug.ex(ex);
                if(Debug.trace ) Debug.trace("WARNING: Invalid Key in DH key agreement");
            }

            preMaster=keyAgree.engineGenerateSecret();
        }

        result=bOut.toByteArray();
        bOut.close();
        computeMasterSecret(preMaster);
        return(result);
    }

    private void computeMasterSecret(byte[] preMaster) {
        if(sesState.nowProto==SSLSocket.SSL_3_0) {
            MessageDigest mdSha=null,md=null;
            try {
                md=MessageDigest.getInstance("MD5");
                mdSha=MessageDigest.getInstance("SHA");
            } catch(NoSuchAlgorithmException ex) {
                throw new SecurityException("Algorithm not found : "+((md == null)?"MD5":"SHA")+" digest");
            }

            // per-round salts 'A', 'BB', 'CCC'
            byte[][] salts={{'A'},{'B','B'},{'C','C','C'}};

            for(int i=0;i<3;i++) {
                mdSha.reset();
                mdSha.update(salts[i]);
                mdSha.update(preMaster);
                mdSha.update(conState.clientRandom);
                mdSha.update(conState.serverRandom);
                byte[] intermedSecret=mdSha.digest();
                md.reset();
                md.update(preMaster);
                md.update(intermedSecret);
                System.arraycopy(md.digest(),0,sesState.masterSecret,i*16,16);
            } 
        } else {
            sesState.masterSecret=Util.prf(48,preMaster,"master secret",Util.concat(conState.clientRandom,conState.serverRandom));
        }
    }
}
