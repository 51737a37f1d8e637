/*
 * Turns the license key held in ProxySnifferSettings.key into display strings for edition,
 * restrictions, expiry and highest allowed product version, and stores them in public static
 * fields. setKeyInfo must run after that key is set. If the key is null, fails isFormalValid, or
 * throws while being checked, the method prints an error, waits 20 seconds and exits the JVM with
 * -1. Until setKeyInfo completes, the fields keep their "---" values.
 */
package syteto.proxysniffer;

import syteto.keymanager.common.Key;
import syteto.utils.ZoneTime;

public class ProxySnifferLicense
{
  public static final String Disclaimer =
      "BY USING THIS PRODUCT YOU AGREE IMPLICIT, THAT THE SOFTWARE IS PROVIDED \"AS IS\", WITHOUT WARRANTY OF ANY KIND, " +
      "EXPRESS OR IMPLIED, INCLUDING BUT NOT LIMITED TO THE WARRANTIES OF MERCHANTABILITY, FITNESS FOR A PARTICULAR PURPOSE AND " +
      "NONINFRINGEMENT. IN NO EVENT SHALL THE AUTHORS OR COPYRIGHT HOLDERS BE LIABLE FOR ANY CLAIM, DAMAGES OR OTHER LIABILITY, WHETHER " +
      "IN AN ACTION OF CONTRACT, TORT OR OTHERWISE, ARISING FROM, OUT OF OR IN CONNECTION WITH THE SOFTWARE OR THE USE OR OTHER " +       
      "DEALINGS IN THE SOFTWARE.";
  
  /**
   * Starts true and is only ever cleared by setKeyInfo, never set back to true.
   */
  public static boolean  boundToHost    = true;  

  public static String   licenseType    = "---";
  
  public static String   restrictions   = "---";
  
  public static String   maxProductVersion = "---";
    
  public static String   validUntil     = "---";

  public static final String IssuedFor = "---";

  public static final String IssuedToName = "---";

  public static final String IssuedToMail = "---";
  
 
  
  public  static void setKeyInfo()
  {
    Key key =  ProxySnifferSettings.key;
    
    
    if (key == null) 
    {
      System.out.println("*** error: no license key - program aborted ***");
      // Waits 20 seconds before exiting; an interrupt only ends the wait early and the exit still
      // follows.
      try {Thread.currentThread().sleep(20000);} catch (InterruptedException e) {}
      System.exit(-1);
    }
    
    try 
    {
      if (!key.isFormalValid())
      {
        System.out.println("*** error: invalid license key - program aborted ***");
        try {Thread.currentThread().sleep(20000);} catch (InterruptedException e) {}
        System.exit(-1);
      }  
    }catch (Exception e)
    {
      System.out.println("*** error: corrupted license key - program aborted ***");
      try {Thread.currentThread().sleep(20000);} catch (InterruptedException e1) {}
      System.exit(-1);      
    }
    
    if (!key.isBoundToHost())
      boundToHost = false;
     
    
    // Demo keys are always "Free Edition" whatever their SSL flag; a non-demo key is "Enhanced"
    // without SSL and "Professional" with it.
    if (key.isOnlyDemo())
      licenseType = "Free Edition";
    else
    if (!key.isSslEnabled())
      licenseType = "Enhanced Edition";
    else
      licenseType = "Professional Edition"; 
    
    if (key.isSslEnabled())
      restrictions = "No Restrictions - Re-Export to other countries forbidden.";
    else
      restrictions = "No HTTPS support";
    
    if (key.neverExpires())
      validUntil = "Infinite: No Expiration Date";
    else
      validUntil = "Expires "+ ZoneTime.MONTH_STRING[key.getExpMonth()] + " " + key.getExpDay() + ", " + key.getExpYear();
    
    // For example, major 4 and minor 1 give "V4.1".
    maxProductVersion = "V" +key.getMaxMajorVersion()+"."+key.getMaxMinorVersion();
  }
  
  
  
  /**
   * Private so the class is never instantiated; all members are static.
   */
  private ProxySnifferLicense()
  {
  }


}
