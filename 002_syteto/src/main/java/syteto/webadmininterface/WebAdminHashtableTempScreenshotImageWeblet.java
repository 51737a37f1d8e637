package syteto.webadmininterface;

import syteto.femtowebserver.httpd.HttpRequest;
import syteto.femtowebserver.httpd.HttpResponse;
import syteto.femtowebserver.httpd.HttpdProperties;
import syteto.femtowebserver.httpd.HttpdWebletInterface;
import syteto.utils.ScreenshotImage;

import java.awt.Graphics;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import javax.imageio.ImageIO;
import javax.swing.ImageIcon;

/**
 * Diese Klasse liest Screenshot Daten von Hashtable aus.
 */
public class WebAdminHashtableTempScreenshotImageWeblet implements HttpdWebletInterface
{

	/**
	 * execute
	 * 
	 * @param	request			Der HTTP-Request
	 * @param	response		Die HTTP-Response
	 * @param	props			Die sitzungsspezifischen-Attribute
	 * 
	 * @throws Exception		Eine Fehlermeldung falls ein Problem aufgetreten ist und damit die Webseite nicht geliefert werden kann
	 */
	public void execute(HttpRequest request,HttpResponse response,HttpdProperties props) throws Exception
	{
		// Parameterdaten holen (imageIndex,width,height = -1 oder <Value>)
		String imageIndex = request.getParameterString("imageIndex");
		// The value -1 means "not given". Each axis is handled separately below.
		int width = request.getParameterAsInt("width");
		int height = request.getParameterAsInt("height");
		
		// Bild aus der Hashtable holen
		Object obj = WebAdminHashtable.getAttribute("screenshotImage"+imageIndex);
		// The key is "screenshotImage" plus the raw parameter. A missing parameter or image
		// results in 404.
		if(obj != null) {
			
			ScreenshotImage screenshotImage = (ScreenshotImage)obj;
			
			// Bild (ggf. skaliert) als Inhalt setzen
			if(width == -1 && height == -1) {
				response.setContent(screenshotImage.getImageData());
			}
			else if(width != -1 && height == -1) {
				// Only the width is given, so the height is derived from the image, presumably
				// keeping its aspect ratio.
				int newHeight = screenshotImage.calcNewHeight(width);
				response.setContent(scaleImage(screenshotImage,width,newHeight));
			}
			else if(width == -1 && height != -1) {
				int newWidth = screenshotImage.calcNewWidth(height);
				response.setContent(scaleImage(screenshotImage,newWidth,height));
			}
			else {
				// Both sizes given are used as-is, so the aspect ratio is not preserved.
				response.setContent(scaleImage(screenshotImage,width,height));
			}
			// Content-Type setzen
			response.setContentType(screenshotImage.getImageType());
			// Seite darf nicht gecached werden
			response.setAdditionalHeaderField("Expires","0");
			response.setAdditionalHeaderField("Cache-Control","no-cache, must-revalidate");
			response.setAdditionalHeaderField("Pragma","no-cache");
		}
		else {
			// Fehler in Response melden
			response.setStatus(404,"Not Found");
		}
	}
	


    /**
     * Skaliert ein Screenshot-Bild auf die angegebene Groesse und liefert es als JPEG zurueck.
     */
    public static byte[] scaleImage(ScreenshotImage screenshot,int nWidth,int nHeight)
    {
		ByteArrayInputStream baisImage = null;
		BufferedInputStream bisImage = null;
		ByteArrayOutputStream baosResult = null;
		BufferedOutputStream bosResult = null;
    		// Returns null on any failure, including decoding or upscaling. The caller then sets
    		// null as the content. Scaled output is always JPEG, even though the Content-Type
    		// comes from the stored image type.
    		try
    		{
    		    // Originalbild holen: Das Bild wird mittels einem Reader eingelesen, der Reader wird
    			// in ein Icon umgewandelt und vom Icon wird anschliessend das Image geholt.
    			baisImage = new ByteArrayInputStream(screenshot.getImageData());
    			bisImage = new BufferedInputStream(baisImage);
    			BufferedImage srcImage = ImageIO.read(bisImage);
    			// ImageIO.read returns null for data it can't decode. The getWidth call below then
    			// throws and leads to a null return.
    			Image inImage = (new ImageIcon(srcImage)).getImage(); 
    			bisImage.close();
    			baisImage.close();

    			// Die Zielgroesse darf die Groesse des Originalbildes nicht ueberschreiten
    			if(nWidth > srcImage.getWidth() || nHeight > srcImage.getHeight()) {
    				// Only downscaling is allowed. For example, a 400x300 request on a 320x240
    				// source throws here.
    				throw new IllegalArgumentException("image size "+nWidth+"x"+nHeight+" exceeds original size "+srcImage.getWidth()+"x"+srcImage.getHeight());
    			}

    			// Bild auf die neuen Koordinaten verkleinern 
    			Image outImage = inImage.getScaledInstance(nWidth,nHeight,Image.SCALE_SMOOTH);
    			
    			// Fuer das JPG-Encoding braucht es ein RGB-BufferedImage
    			int type = BufferedImage.TYPE_INT_RGB;
    			// Not checked here: zero or negative sizes make BufferedImage throw, which also
    			// ends in a null return.
    			BufferedImage bufImage = new BufferedImage(nWidth,nHeight,type);
    			Graphics g = bufImage.getGraphics();
    			g.drawImage(outImage,0,0,null);
    			g.dispose();
    			

    	    	baosResult = new ByteArrayOutputStream(32768);
    	    	bosResult = new BufferedOutputStream(baosResult);
    			ImageIO.write(bufImage,"jpeg",bosResult);
    		    // The streams are closed before toByteArray so that buffered bytes are flushed
    		    // into the array.
    		    bosResult.close();
    		    baosResult.close();
    			
    	    	return baosResult.toByteArray();
    		}
    		catch(Exception ex)
    		{
    			try
    			{
    				if(bisImage != null) bisImage.close();
    			}
    			catch(Exception ignore) {}
    			try
    			{
    				if(baisImage != null) baisImage.close();
    			}
    			catch(Exception ignore) {}
    			try
    			{
    				if(bosResult != null) bosResult.close();
    			}
    			catch(Exception ignore) {}
    			try
    			{
    				if(baosResult != null) baosResult.close();
    			}
    			catch(Exception ignore) {}
    			ex.printStackTrace();
    			return null;
    		}
    }
	
	
	
}
