package ice.ssl;

import ice.debug.Debug;
import ice.util.io.DataStorage;

import java.io.IOException;
import java.security.SecureRandom;


final class RandomAdapter {

    SecureRandom internSecureRandom;
    private boolean       initialized=false;
    private DataStorage storage;

    public synchronized void nextBytes(byte[] b) { 
        while(!initialized) { 
            try {
                wait();
            } catch(InterruptedException ex) {
            }
        }
        internSecureRandom.nextBytes(b);
    } 

    public synchronized SecureRandom getSecureRandom() { 
        while(!initialized) { 
            try {
                wait();
            } catch(InterruptedException ex) {
            }
        }
        return internSecureRandom;
    } 

    public synchronized void init() { 
        internSecureRandom=new SecureRandom();
        internSecureRandom.nextBytes(new byte[2]);
        initialized=true;
        this.notifyAll();
    }

    public synchronized void setSeed(byte[] b) {
       storage=SSLSocket.storage;

       internSecureRandom=loadSeed();
       if(internSecureRandom==null) {
	   internSecureRandom=new SecureRandom(b);
       } else internSecureRandom.setSeed(b);
       startSeedGenerator();
       internSecureRandom.nextBytes(new byte[2]);
       initialized=true;
       this.notifyAll();
    }
    
    protected void setSeedAndStamp(SecureRandom sr) {
	byte[] b=new byte[20];
	sr.nextBytes(b);
	internSecureRandom.setSeed(b);
	saveSeed(internSecureRandom);
    }

    private void startSeedGenerator() {
	SeedGenerator sg=new SeedGenerator(this);
        Thread t=new Thread(sg,"seedgenerator");
	t.setPriority(Thread.MIN_PRIORITY+1);
	t.setDaemon(true);
        t.start();
    }


    private void saveSeed(SecureRandom sr) {
	if(storage==null) return;
	byte[] b=new byte[20];
	sr.nextBytes(b);
	try {
	    storage.set("ssl/seed",b);
	} catch(IOException ex) {
	    if(Debug.ex) Debug.ex(ex);
	    if(Debug.trace) Debug.trace("Warning: failed to save random seed");
	}
    }
 
    private SecureRandom loadSeed() {
	SecureRandom result=null;
	byte[] b=null;
	if(storage!=null) {
	    try {
		b=storage.get("ssl/seed");
	    } catch(IOException ex) {
		if(Debug.ex) Debug.ex(ex);
	    }
	}
	if(b!=null) result=new SecureRandom(b);
	return result;
    }

}
