package ice.storm;

import java.net.MalformedURLException;
import java.net.URL;

/**
*  Hint provided for graphic-user interface.
*/
public class Hint
{
  private Object source;
  private String customDescription;
  private ContentLoader contentLoader;


  /**
  *  Returns object which has provided a hint.
  */
  public Object getSource() {
    return source;
  }


  public ContentLoader getContentLoader() {
    return contentLoader;
  }


  private String location;
  
  
  /**
  *  Location to be used for the display purposes of the GUI.
  */
  public String getLocation() {
    return location;
  }


  /**
  *  Sets location.
  */
  public void setLocation(String loc) {
    location = loc;
  }


  private Exception exception;
  

  /**
  *  Returns exception associated with this hint.
  */    
  public Exception getException() {
    return exception;
  }


  /**
  *  Sets exception associated with this hint.
  */    
  public void setException(Exception x) {
    exception = x;
  }


  /**
  *  When application-specific Exception does occur, this can
  *  be some short description of the phenomenon which will be
  *  presented in the user friendly UI.
  */
  public String getCustomDescription() {                 
    return customDescription;
  }


  /**
  *  Sets custom exception description.
  */
  public void setCustomDescription(String ed)
  {
    customDescription = ed;
  }                          


//-----
// The URL is to be used for display purposes of the GUI.

  public URL getUrl()
  {
    if (location != null)
    {
      try 
      {
        // An unparsable location yields null rather than an exception.
        return new URL(location);
      } 
      catch (MalformedURLException x) {
      }       
    }        
    return null;
  }                      
            
                                                                          
  public void setUrl(URL url)
  {
    // Location is stored as text, so getUrl builds a new URL on each call.
    location = url == null ? null : url.toExternalForm();
  }  


//-----
// The MIME type is to be used for display purposes of the UI.

  private String contentType;
  

  /**
  *  The MIME type associated with the source (for example,
  *  'text/plain').
  */
  public String getContentType() {
    return contentType;
  }


  /**
  *  Assigns MIME type to the source.
  */
  public void setContentType(String type) {
    contentType = type;
  }


  //--------------------------------------------------------------------  
  /**
  *  Allocates hint.
  */
  public Hint(Object source, ContentLoader cl)
  {
    this.source = source; 
    this.contentLoader = cl;
    // Location and content type are copied from the loader once; later setters change only this
    // hint.
    if (contentLoader != null) 
    {
      this.location = cl.getLocation();
      this.contentType = cl.getContentType();
    }
  }
}
