package syteto.webadmininterface;

import syteto.femtowebserver.httpd.HttpRequest;
import syteto.xml.LoadTestTemplateSetXmlData;
import syteto.xml.LoadTestTemplateXmlData;

import java.io.File;

/**
 * Runs entry "templateIndex" of a set of XML load test templates (LoadTestTemplateSetXmlData file)
 * the way XmlStartLoadTestWeblet runs a single XML template.
 */
public class XmlStartLoadTestWebletSetEntry extends XmlStartLoadTestWeblet
{
	protected LoadTestTemplateXmlData loadTemplate(HttpRequest httpRequest, String filePath) throws Exception
	{
		// loadFromXml returns null when the file cannot be read, which makes this call throw
		// NullPointerException. A templateIndex outside the set throws
		// ArrayIndexOutOfBoundsException.
		return LoadTestTemplateSetXmlData.loadFromXml(new File(filePath)).getTemplates()[httpRequest.getParameterAsInt("templateIndex")];
	}

	protected String templateHiddenFields(HttpRequest httpRequest)
	{
		// Carries the entry index into the next form post, so the follow-up request loads the same
		// template.
		return "<INPUT TYPE=HIDDEN NAME=\"templateIndex\" VALUE=\"" + httpRequest.getParameterAsInt("templateIndex") + "\">";
	}
}
