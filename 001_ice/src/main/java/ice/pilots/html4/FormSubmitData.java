/*
 * Collects form field name/value pairs and hands them to a ContentLoader as a request body or as a
 * URL query string. When both multipart and useEncoder are set, the pairs go to a
 * MultipartEncoder. Otherwise they are URL-encoded into one string joined by "&". The append
 * methods must be called before prepareContentLoader or toLocationSearchPart reads the result.
 */
package ice.pilots.html4;

import ice.storm.ContentLoader;
import ice.util.net.URLEncoder;

import java.io.File;

class FormSubmitData
{
    private boolean multipart;
    private boolean useEncoder;
    private MultipartEncoder encoder;
    private StringBuffer encodedData;
    private DFormElement doc;

    FormSubmitData(boolean multipart)
    {
        this(multipart, true);
    }
    
    FormSubmitData(boolean multipart, boolean useEncoder)
    {
        this(multipart, useEncoder, null);
    }
    
    FormSubmitData(boolean multipart, boolean useEncoder, DFormElement doc)
    {
        this.multipart = multipart;
        this.useEncoder = useEncoder;
        this.doc = doc;
        encodedData = new StringBuffer(100);
        // The encoder exists only when both flags are true, and every method tests the same pair
        // before using it.
        if (this.multipart && this.useEncoder) {
            encoder = new MultipartEncoder();
        }
    }
    
    void appendFileData(String name, String value)
    {
        // Pairs with a null or empty name, or a null value, are dropped; an empty value still
        // produces "name=".
        if (name==null || name.length()==0 || value==null)
            return;
        
        if (this.multipart && this.useEncoder) {
            encoder.appendFile(name, value);
        } else {
            // Without the multipart encoder, only the name part of the path, as File.getName
            // returns it, is sent, not the file's contents.
            appendData(name, value!=null ? new File(value).getName() : "");
        }
    }
    
    void appendData(String name, String value)
    {
        if (name==null || name.length()==0 || value==null)
            return;
        
        if (this.multipart && this.useEncoder) {
            encoder.appendData(name, value);
        } else {
            if (encodedData.length()>0) { 
                encodedData.append("&");
            }
            String requestCharset = null;
            if (doc != null) requestCharset = doc.doc.getDefaultCharset();
            encodedData.append(URLEncoder.encode(name, requestCharset));
            encodedData.append("=");
            encodedData.append(URLEncoder.encode(value, requestCharset));
        }
    }
    
    void prepareContentLoader(ContentLoader loader)
    {
        if (multipart && useEncoder) {
            loader.setPostStream(encoder.getHeader(), encoder);
        } else {
            loader.setPostData(
                    "application/x-www-form-urlencoded", 
                    encodedData.toString().getBytes());
        }
    }
    
    String toLocationSearchPart()
    {
        // Multipart data cannot be written into a URL, so no search part is produced.
        if (multipart && useEncoder)
            return "";
        
        return encodedData.toString();
    }

}
