/*
 * Renders an exec agent job's progress as a bar image built from the width, height and progress (a
 * percentage) request parameters, and sends it as the response labelled as a GIF. A red bar fills
 * the interior in proportion to progress, the percentage text is centred over it, and a black
 * border frames the image.
 */
package syteto.execagent;

import syteto.appserver.ServerImage;
import syteto.appserver.ServerImageColor;
import syteto.femtowebserver.httpd.HttpRequest;
import syteto.femtowebserver.httpd.HttpResponse;
import syteto.femtowebserver.httpd.HttpdProperties;
import syteto.femtowebserver.httpd.HttpdWebletInterface;
import syteto.utils.Lib;

/**
 * A weblet returning a http image with the current progress of an exec agents job.
 */
public class ExecAgentJobProgressImageWeblet implements HttpdWebletInterface {

	public void execute(HttpRequest httpRequest, HttpResponse httpResponse,
			HttpdProperties httpdProperties) throws Exception {

		int imageWidth = httpRequest.getParameterAsInt("width");
		int imageHeight = httpRequest.getParameterAsInt("height");
		float progress = Float.valueOf(httpRequest.getParameter("progress"));

		ServerImage img = new ServerImage("", imageWidth, imageHeight, ServerImageColor.white());
		
		// The bar spans the interior inside a one-pixel border, so width 102 at progress 50 gives
		// (50/100)*100 = 50 pixels.
		int progressWidth = (int)((progress / 100.0f) * (imageWidth - 2));
		img.setDefaultColor(ServerImageColor.red());
		img.fillRect(1, 1, progressWidth, imageHeight - 2);
		
		img.setDefaultColor(ServerImageColor.black());
		String text = Lib.formatFloat(progress, 1) + "%";
		int textWidth = img.get5x7TextWidth(text);
		// Centres the text horizontally, e.g. width 100 and text width 20 start it at x 40.
		img.draw5x7Text(text, (imageWidth / 2) - (textWidth / 2), 3);
		img.setDefaultColor(ServerImageColor.black());
		img.drawRect(0, 0, imageWidth, imageHeight);
		
		httpResponse.setContent(img.getImageBytes());
		httpResponse.setContentType("IMAGE/GIF");
	}
}
