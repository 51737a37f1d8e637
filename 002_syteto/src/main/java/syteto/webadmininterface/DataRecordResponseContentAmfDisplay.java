/*
 * Writes an AMF data tree as HTML table rows, acting as the callback for both simple and complex
 * tree elements. Each call prints one row of four cells: the element id, an indent of one
 * non-breaking space per depth level ending in "-" for a leaf or "+" for a container, the type or
 * body label, and the value. Leaves with a non-blank key also get a link that loads
 * DataRecordVarHandlerIframeWeblet into the frame named DataRecordVarHandlerIframe. The response
 * and the link settings are fixed at construction and shared by every call.
 */
package syteto.webadmininterface;

import syteto.amf.AmfBodyElement;
import syteto.amf.AmfDataInstance;
import syteto.amf.AmfTreeComplexElementInterface;
import syteto.amf.AmfTreeSimpleElementInterface;
import syteto.femtowebserver.httpd.HttpRequest;
import syteto.femtowebserver.httpd.HttpResponse;
import syteto.proxysniffer.ProxySnifferVarExtractorDataInstance;
import syteto.utils.Base64Encoder;
import syteto.utils.Lib;

import java.util.Vector;

public class DataRecordResponseContentAmfDisplay implements AmfTreeSimpleElementInterface, AmfTreeComplexElementInterface
{
	/**
	 * Serves only as the sample object for the class test in processComplexElement; none of its
	 * fields are read.
	 */
	private static final AmfBodyElement genericAmfBodyElement = new AmfBodyElement(null, -1000);

	private HttpRequest req = null;
	private HttpResponse res = null;
	private boolean extractFromBodies = true;
	/**
	 * Appended verbatim to the end of every link URL, so it must begin with "&" to form a separate
	 * parameter.
	 */
	private String indexParam = null;


	public DataRecordResponseContentAmfDisplay(
		HttpRequest req,
		HttpResponse res,
		boolean extractFromBodies,
		String indexParam
	)
	{
		this.req = req;
		this.res = res;
		this.extractFromBodies = extractFromBodies;
		this.indexParam = indexParam;
	}


	// AmfTreeSimpleElementInterface

	public void processSimpleElement(
		int depth,
		String key,
		String recordedValue,
		AmfDataInstance instance,
		Vector treeKey
	)
	{
		res.print("<TR BGCOLOR=\"#EEEEEE\">");
		res.print("<TD NOWRAP ALIGN=RIGHT>"+instance.getId()+"</TD>");
		res.print("<TD NOWRAP>");
		for (int i=0; i<depth; i++) {
			res.print("&nbsp;");
		}
		res.print("-");
		res.print("</TD>");
		res.print("<TD NOWRAP>");
		res.print("&nbsp;"+AmfDataInstance.dataTypeToString(instance.getDataType())+"&nbsp;");
		res.print("</TD>");
		res.print("<TD NOWRAP>");
		
		res.print("&nbsp;");
		String amfKey = key;
		if (amfKey == null) {
			amfKey = "";
		}
		amfKey = amfKey.trim();
		// A null or whitespace-only key becomes empty after the trim, and the row then shows only
		// the value, with no link and no "key =" prefix.
		if (amfKey.length() > 0) {
			String amfRecordedValue = "";
			if (recordedValue != null) {
				amfRecordedValue = recordedValue;
			}
			// The tree key, key and value are Base64-encoded for the query string so that any
			// characters survive as parameters. A null value is sent as the empty string.
			String url = "/syteto/webadmininterface/DataRecordVarHandlerIframeWeblet" + 
				"?action=extractVarMenu"+
				"&varExtractorType="+ProxySnifferVarExtractorDataInstance.VAR_EXTRACTOR_FROM_AMF_DATA_BY_TREE_KEY+
				"&extractFromBodies="+extractFromBodies+
				"&amfTreeKeyB64="+Base64Encoder.encodeForCGI(AmfDataInstance.treeKeyVectorToString(treeKey))+
				"&uniqueAmfId="+instance.getId()+
				"&amfKeyB64="+Base64Encoder.encodeForCGI(amfKey)+
				"&recordedValueB64="+Base64Encoder.encodeForCGI(amfRecordedValue)+
				indexParam;
			res.print(
				"<A HREF=\""+url+"\" TARGET=\"DataRecordVarHandlerIframe\"><IMG SRC=\""+
				"/syteto/webadmininterface/htdocs/varHandlerExtract12x12.gif"+
				"\" WIDTH=12 HEIGHT=12 BORDER=0 TITLE=\"Assign Var to AMF Element\"></A>"
			);
			res.print("&nbsp;");
			res.print(Lib.toHtmlText(amfKey)+"&nbsp;=&nbsp;");
		}
		
		if (recordedValue != null) {
			res.print(Lib.toHtmlText(recordedValue));
		}
		res.print("&nbsp;");
		res.print("</TD>");
		res.print("</TR>");
	}


	// AmfTreeComplexElementInterface

	public void processComplexElement(
		int depth,
		String name,
		AmfDataInstance instance,
		Vector treeKey
	)
	{
		res.print("<TR BGCOLOR=\"#EEEEEE\">");
		res.print("<TD NOWRAP ALIGN=RIGHT>"+instance.getId()+"</TD>");
		res.print("<TD NOWRAP>");
		for (int i=0; i<depth; i++) {
			res.print("&nbsp;");
		}
		res.print("+");
		res.print("</TD>");
		// This branch runs when the element's class is AmfBodyElement or one of its supertypes. It
		// shows the body's target and response URIs and leaves either one blank when it is null.
		if (instance.getClass().isInstance(genericAmfBodyElement)) {
			AmfBodyElement bodyElem = (AmfBodyElement)instance;
			res.print("<TD NOWRAP>");
			res.print("&nbsp;Body&nbsp;"+name+"&nbsp;");
			res.print("</TD>");
			res.print("<TD NOWRAP>");
			res.print("&nbsp;");
			String targetUri = bodyElem.getTarget();
			res.print("target&nbsp;=&nbsp;");
			if (targetUri != null) {
				res.print(Lib.toHtmlText(targetUri));
			}
			res.print("&nbsp;&nbsp;&nbsp;");
			String responseUri = bodyElem.getResponse();
			res.print("response&nbsp;=&nbsp;");
			if (responseUri != null) {
				res.print(Lib.toHtmlText(responseUri));
			}
			res.print("&nbsp;");
			res.print("</TD>");
			res.print("</TR>");
		}
		else {
			res.print("<TD NOWRAP>");
			res.print("&nbsp;"+AmfDataInstance.dataTypeToString(instance.getDataType())+"&nbsp;");
			res.print("</TD>");
			res.print("<TD NOWRAP>");
			res.print("&nbsp;");
			if (name != null) {
				res.print(Lib.toHtmlText(name));
			}
			res.print("&nbsp;");
			res.print("</TD>");
			res.print("</TR>");
		}
	}
}
