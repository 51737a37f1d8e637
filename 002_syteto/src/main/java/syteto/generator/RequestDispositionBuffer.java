/*
 * Holds one multipart request body as a list of CRLF-separated lines and turns it into Java source
 * that rebuilds the same bytes at run time. The constructor splits the raw body and re-joins
 * binary pieces. generate then walks those fragments once, tracking the current part by its
 * boundary lines. It pairs each part with the parallel arrays of variables and multipart assigners
 * passed in, so that a part's value or uploaded file can be replaced by a variable reference.
 * Every emitted line becomes one element of a byte[][] that the generated code merges into a
 * single byte[].
 */
package syteto.generator;

import syteto.proxysniffer.ProxySnifferVar;
import syteto.proxysniffer.ProxySnifferVarAssignerDataInstance;
import syteto.proxysniffer.ProxySnifferVarAssignerRequestMultipartItem;
import syteto.utils.Lib;

import java.io.PrintWriter;
import java.util.StringTokenizer;
import java.util.Vector;

///////////////////////////////////////////////////////////////////////
//
// Help class. Store the content (byte[]) of a disposition with subparts
//
///////////////////////////////////////////////////////////////////////
public class RequestDispositionBuffer {
  
  /**
   * Fragments in body order, each a byte[] without its trailing CRLF; an empty array stands for a
   * blank line.
   */
  private Vector fragmentVector = new Vector();
  private final static byte[] CRNL = {13,10};
  
  public RequestDispositionBuffer(byte[] disposition) {
    
    // split content to fragments
    int startPos = 0;
    // Only bytes followed by CRLF become fragments; anything after the last CRLF is not kept.
    int crnlPos = Lib.binaryIndex(disposition, startPos, CRNL);
    while (crnlPos>=0) {
      byte[] newBytes = new byte[crnlPos-startPos];
      System.arraycopy(disposition, startPos, newBytes, 0, crnlPos-startPos);
      fragmentVector.addElement(newBytes);
      // Skips the two CRLF bytes so the next search starts at the following line.
      startPos = startPos+newBytes.length+2;
      crnlPos = Lib.binaryIndex(disposition, startPos, CRNL);
    }
    // join binary fragments
    boolean joinFound = true;
    // Binary content may contain CRLF bytes and was split by the loop above, so neighbouring
    // non-empty non-ASCII fragments are glued back together with CRLF. After each merge the scan
    // restarts from the beginning: three binary fragments A, B, C become A CRLF B after the first
    // pass and A CRLF B CRLF C after the second. A binary fragment next to an ASCII or empty one
    // stays separate.
    while (joinFound) {
      joinFound = false;
      for (int i=0; i<fragmentVector.size()-1; i++) {
        byte[] eb1 = (byte[])fragmentVector.elementAt(i);
        byte[] eb2 = (byte[])fragmentVector.elementAt(i+1);
        if ( (eb1.length!=0) && (eb2.length!=0) &&
             (!Lib.isAsciiContent(eb1)) &&
             (!Lib.isAsciiContent(eb2)) ) {
          byte[][] bpair = new byte[3][];
          bpair[0] = eb1;
          bpair[1] = "\r\n".getBytes();
          bpair[2] = eb2;
          eb1 = Lib.mergeByteArrays(bpair);
          fragmentVector.setElementAt(eb1, i);
          fragmentVector.removeElementAt(i+1);
          joinFound = true;
          break;
        }
      }
    }
  }

  public Vector getFragmentVector() {
    return fragmentVector;
  }

  
  public void generate(PrintWriter out, String lineSuffix, String boundaryString, ProxySnifferVar[] allProxySnifferVar, ProxySnifferVarAssignerDataInstance[] allProxySnifferVarAssignerDataInstance) {

    // Every data instance must be a multipart item or the cast throws; index k here matches index
    // k in allProxySnifferVar.
    ProxySnifferVarAssignerRequestMultipartItem[] allProxySnifferVarAssignerRequestMultipartItem = new ProxySnifferVarAssignerRequestMultipartItem[allProxySnifferVarAssignerDataInstance.length];
    
    for (int k=0; k<allProxySnifferVarAssignerDataInstance.length; k++) {
      allProxySnifferVarAssignerRequestMultipartItem[k] = (ProxySnifferVarAssignerRequestMultipartItem)allProxySnifferVarAssignerDataInstance[k];
    }
    
    Vector codeVector = new Vector();


    // Starts at -1 so the first boundary line gives part 0, compared against getDispositionIndex
    // of the assigners.
    int dispositionIndex = -1;
    // Line counter within the current part; the value 1 marks the Content-Disposition header.
    int storeLine = 0;

    ProxySnifferVarAssignerRequestMultipartItem currentNameItem = null;
    ProxySnifferVar currentNamePsv = null;

    String currentDispositionFileName = null;
    boolean readFileContent = false;
    ProxySnifferVarAssignerRequestMultipartItem currentFileItem = null;
    ProxySnifferVar currentFilePsv = null;

    
    for (int i=0; i<this.fragmentVector.size(); i++) {

        byte[] fragment = (byte[])this.fragmentVector.elementAt(i);
        
        // Only an exact --boundary line opens a new part and clears all per-part state; the
        // closing --boundary-- line does not match here.
        if (Lib.isAsciiContent(fragment) && (new String(fragment)).compareTo("--"+boundaryString)==0) {
          dispositionIndex++;
          storeLine = 0;
          currentNameItem = null;
          currentNamePsv = null;
          currentDispositionFileName = null;
          readFileContent = false;
          currentFileItem = null;
          currentFilePsv = null;
          codeVector.add("\t\t\trequestContent"+lineSuffix+"["+codeVector.size()+"] = \""+ StringToJava.convert(new String(fragment)) + "\\r\\n\".getBytes();");
        }
        else {
          storeLine++;
          // The line directly before a boundary line is the part's value or file content, which
          // may be replaced by a variable or a file read.
          boolean nextLineIsMultipartBoundary = false;
          if (i<this.fragmentVector.size()-1) {
            byte[] nextFragment = (byte[])this.fragmentVector.elementAt(i+1);
            if (Lib.isAsciiContent(nextFragment)) {
              String fs = new String(nextFragment);
              nextLineIsMultipartBoundary = fs.startsWith("--"+boundaryString);
            }
          }
          if (!nextLineIsMultipartBoundary) {
            String l = new String(fragment);
            if (storeLine>1) {
              // header lines are written; file content lines after the empty line are skipped,
              // but not the closing "--boundary--" line that follows the last part
              if (currentDispositionFileName==null || !readFileContent || l.startsWith("--"+boundaryString)) {

                codeVector.add("\t\t\trequestContent"+lineSuffix+"["+codeVector.size()+"] = \""+ StringToJava.convert(l) + "\\r\\n\".getBytes();");
                
                // A blank line ends the headers of a file part; later content lines are then
                // dropped, since the part's last line is emitted as a disk read.
                if (currentDispositionFileName!=null) {
                  if (l.length()==0) {
                    readFileContent = true;
                  }
                }
                
              }
            }
            else {
              // first line of the disposition: content-disposition header
              String name = null;
              // For a header with name="up" followed by filename="C:\d\a.txt", the first name
              // found is the one in name=, and the split on quotes yields name= and then up. A
              // match at index 0 is ignored.
              int nameStartPos = l.toLowerCase().indexOf("name");
              if (nameStartPos>0) {
                StringTokenizer stName = new StringTokenizer(l.substring(nameStartPos), "\"");
                stName.nextToken();
                if (stName.hasMoreTokens()) {
                  name = stName.nextToken();
                }
              }
              if (name!=null) {
                // The match uses only the part index and attribute index 0; the parsed name itself
                // is not compared.
                for (int j=0; j<allProxySnifferVarAssignerRequestMultipartItem.length; j++) {
                  if (allProxySnifferVarAssignerRequestMultipartItem[j].getDispositionIndex()==dispositionIndex && allProxySnifferVarAssignerRequestMultipartItem[j].getAttributeIndex()==0) {
                    currentNameItem = allProxySnifferVarAssignerRequestMultipartItem[j];
                    currentNamePsv = allProxySnifferVar[j];
                    break;
                  }
                }
              }
              // find file name 
              int filenameStartPos = l.toLowerCase().indexOf("filename");
              // The same quote split yields the file name, here C:\d\a.txt; if no quoted token
              // follows, the part is handled as a plain field.
              if (filenameStartPos>0) {
                StringTokenizer stFilename = new StringTokenizer(l.substring(filenameStartPos), "\"");
                stFilename.nextToken();
                if (stFilename.hasMoreTokens()) {
                  currentDispositionFileName = stFilename.nextToken();
                }
              }
              if (currentDispositionFileName!=null) {


                // check assignment
                for (int j=0; j<allProxySnifferVarAssignerRequestMultipartItem.length; j++) {
                  if (allProxySnifferVarAssignerRequestMultipartItem[j].getDispositionIndex()==dispositionIndex && allProxySnifferVarAssignerRequestMultipartItem[j].getAttributeIndex()==1) {
                    currentFileItem = allProxySnifferVarAssignerRequestMultipartItem[j];
                    currentFilePsv = allProxySnifferVar[j];
                    break;
                  }
                }

                if (currentFileItem==null) {
                  codeVector.add("\t\t\trequestContent"+lineSuffix+"["+codeVector.size()+"] = \""+ StringToJava.convert(l) + "\\r\\n\".getBytes();");
                }
                else {
                  // With an assigned variable, the header is rebuilt as the literal prefix, the
                  // variable and the literal suffix around the recorded file name, so the
                  // generated request sends whatever name the variable holds.
                  int posFN = l.indexOf(currentDispositionFileName);
                  String pres = l.substring(0, posFN);
                  String posts = l.substring(posFN+currentDispositionFileName.length());
                  codeVector.add("\t\t\trequestContent"+lineSuffix+"["+codeVector.size()+"] = (\""+ StringToJava.convert(pres) + "\" + "+currentFilePsv.getName()+" + \""+ StringToJava.convert(posts) + "\\r\\n\").getBytes();");
                }

              }
              else {
                codeVector.add("\t\t\trequestContent"+lineSuffix+"["+codeVector.size()+"] = \""+ StringToJava.convert(l) + "\\r\\n\".getBytes();");
              }
              
            }
          }
          else {
            if (currentDispositionFileName!=null) {
              
              if (currentFileItem==null) {
                codeVector.add("\t\t\trequestContent"+lineSuffix+"["+codeVector.size()+"] = Lib.mergeByteArrays(contentFromDiskFile(\""+ StringToJava.convert(plainFileName(currentDispositionFileName)) + "\"), \"\\r\\n\".getBytes());");
              }
              else {
                codeVector.add("\t\t\trequestContent"+lineSuffix+"["+codeVector.size()+"] = Lib.mergeByteArrays(contentFromDiskFile("+currentFilePsv.getName()+"), \"\\r\\n\".getBytes());");
              }
              
            }
            else if (currentNameItem!=null) {
              // A field with an assigned variable sends the variable's value in place of the
              // recorded value.
              codeVector.add("\t\t\trequestContent"+lineSuffix+"["+codeVector.size()+"] = ("+currentNamePsv.getName()+" + \"\\r\\n\").getBytes();");
            }    
            else {
              String l = new String(fragment);
              codeVector.add("\t\t\trequestContent"+lineSuffix+"["+codeVector.size()+"] = \""+ StringToJava.convert(l) + "\\r\\n\".getBytes();");
            }
          }      
        }
    }
    // Each entry took its index from codeVector.size() when it was added, so the indices run from
    // 0 to n-1 and match this array length.
    out.println("\t\tbyte[][] requestContent"+lineSuffix+" = new byte[" + codeVector.size()+ "][];");
    
    for (int k=0; k<codeVector.size(); k++) {
      out.println((String)codeVector.elementAt(k));
    }
    
    out.println("\t\tbyte[] binaryRequestContent"+lineSuffix+" = Lib.mergeByteArrays(requestContent"+lineSuffix+");");
  } 

  // helper to extract the plain file name
  private static String plainFileName(String filename) {
    // Scans from the end for the last slash or backslash: a/b\c.txt gives c.txt, a name ending in
    // a separator gives an empty string, and a name with neither is returned unchanged.
    for(int i=filename.length()-1; i>=0; i--) {
      if (filename.charAt(i)=='/' || filename.charAt(i)=='\\') {
        return filename.substring(i+1);
      }
    }
    return filename;
  }

}
