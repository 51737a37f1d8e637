package syteto.webadmininterface;

import syteto.femtowebserver.httpd.HttpRequest;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Vector;

/**
 * The parameters of the AnalyseLoadtestResultDiagramWeblet page, rebuilt from the request of one
 * of its chart images. The page hands its whole query string to the image and adds paIndex,
 * perfIndex, imageMapName and curDiaNr; these are left out again. The selections of a diagram
 * (selDiaNr&lt;n&gt;) can be replaced, so that a click-map link of the image shows other pages or
 * urls in the same diagram.
 */
public class AnalyseLoadtestResultImageParentContext {

	private static final String[] IMAGE_PARAMS = { "paIndex", "perfIndex", "imageMapName", "curDiaNr" };
	private static final String DIA_PARAM = "selDiaNr";

	private Vector names = new Vector();
	private Vector values = new Vector();

	public AnalyseLoadtestResultImageParentContext(HttpRequest request) {
		String[] parameterNames = request.getParameterNames();
		// Without parameters the context stays empty and getCgiParentContext returns "".
		if (parameterNames == null) return;
		for (int i = 0; i < parameterNames.length; i++) {
			String name = parameterNames[i];
			// The image's own parameters are dropped whatever their case.
			if (isImageParam(name)) continue;
			// the n-th occurrence of a name takes the n-th of its values
			int occurrence = 0;
			// Counts earlier entries with the same name, e.g. names [a, b, a] give the second "a"
			// the value getParameterValues("a")[1]. getParameterNames must therefore list a name
			// once per value.
			for (int j = 0; j < i; j++) {
				if (parameterNames[j].equalsIgnoreCase(name)) occurrence++;
			}
			names.addElement(name);
			values.addElement(request.getParameterValues(name)[occurrence]);
		}
	}

	private static boolean isImageParam(String name) {
		for (int i = 0; i < IMAGE_PARAMS.length; i++) {
			if (IMAGE_PARAMS[i].equalsIgnoreCase(name)) return true;
		}
		return false;
	}

	/** drops all selections of diagram diagramNo */
	public void stripDiaParams(int diagramNo) {
		// Runs backwards so that removing an element does not skip the next one.
		for (int i = names.size() - 1; i >= 0; i--) {
			if (((String) names.elementAt(i)).equalsIgnoreCase(DIA_PARAM + diagramNo)) {
				names.removeElementAt(i);
				values.removeElementAt(i);
			}
		}
	}

	/** adds a selection (a selector name like "url5" or "page2") to diagram diagramNo */
	public void addDiaParam(int diagramNo, String selectorName) {
		names.addElement(DIA_PARAM + diagramNo);
		values.addElement(selectorName);
	}

	/**
	 * @return the query string of the diagram page, starting with "?", or "" if it has no parameters
	 */
	public String getCgiParentContext() {
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < names.size(); i++) {
			// The first pair is preceded by "?", all later pairs by "&".
			sb.append(i == 0 ? "?" : "&");
			sb.append(encode((String) names.elementAt(i)));
			sb.append("=");
			sb.append(encode((String) values.elementAt(i)));
		}
		return sb.toString();
	}

	private static String encode(String s) {
		try {
			// Names and values are URL encoded as ISO-8859-1.
			return URLEncoder.encode(s, "ISO-8859-1");
		}
		catch (UnsupportedEncodingException e) {
			return s;
		}
	}
}
