/*
 * Streams generated Java plugin source to the browser as a file download named after the requested
 * class. The template path arrives Base64 encoded for CGI and is decoded first. The template XML
 * is then loaded, and GeneratePluginCode builds the code from that same path and class name.
 */
package syteto.webadmininterface;

import syteto.femtowebserver.httpd.HttpRequest;
import syteto.femtowebserver.httpd.HttpResponse;
import syteto.femtowebserver.httpd.HttpdProperties;
import syteto.femtowebserver.httpd.HttpdWebletInterface;
import syteto.utils.Base64Decoder;
import syteto.xml.LoadTestPluginTemplateXmlData;

public class GeneratePluginCodeWeblet implements HttpdWebletInterface {
	
	public void execute(HttpRequest  request, HttpResponse response, HttpdProperties  httpdProperties) throws Exception {
		
		String		sPluginClassName = request.getParameterString("pluginClassName");
		// The decoded path is used both by the XML loader and by the code generator, so both read
		// the same template.
		String		sTemplateFilePath = Base64Decoder.decodeForCGI(request.getParameterString("templateFilePathB64"));

		LoadTestPluginTemplateXmlData.loadFromXml(sTemplateFilePath);

		response.println(new GeneratePluginCode(sTemplateFilePath, sPluginClassName).getPluginCode());

		// The force-download type and the attachment disposition make the browser save the body,
		// e.g. class MyPlugin becomes MyPlugin.java.
		response.setContentType("application/force-download; name=\"" + sPluginClassName + ".java\"");
		response.setAdditionalHeaderField( "Content-Transfer-Encoding", "binary" ); 
		response.setAdditionalHeaderField( "Content-Disposition", "attachment; filename=\"" + sPluginClassName + ".java\"" );
		// These three headers keep browsers and proxies from caching the generated code.
		response.setAdditionalHeaderField( "Expires", "0" );
		response.setAdditionalHeaderField( "Cache-Control", "no-cache, must-revalidate");
		response.setAdditionalHeaderField( "Pragma", "no-cache");
	}	
}
