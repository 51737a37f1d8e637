package syteto.webadmininterface;

import syteto.femtowebserver.httpd.HttpRequest;
import syteto.femtowebserver.httpd.HttpResponse;
import syteto.femtowebserver.httpd.HttpdProperties;
import syteto.femtowebserver.httpd.HttpdWebletInterface;
import syteto.proxysniffer.ProxyDataRecord;
import syteto.utils.Lib;

import java.util.Vector;

/**
 * The target of the clickable throughput diagram of a recorded page (ISMAP): maps the clicked x
 * position to a time on the scale of ThroughputImageWeblet, shows the diagram with a mark at that
 * time, and lists the requests that were active at that time.
 * CGI parameter: data (the key of the ThroughputVector in its cache), followed by "?x,y" as the
 * browser appends it to an ISMAP link.
 */
public class PopupThroughputMapWeblet implements HttpdWebletInterface {

	public void execute(HttpRequest request, HttpResponse response, HttpdProperties props) throws Exception {
		String data = request.getParameterString("data");
		int x = -1;
		int pos = data.indexOf('?');
		if (pos != -1) {
			String coordinates = data.substring(pos + 1);
			data = data.substring(0, pos);
			int comma = coordinates.indexOf(',');
			try {
				x = Integer.parseInt((comma == -1 ? coordinates : coordinates.substring(0, comma)).trim());
			} catch (NumberFormatException e) {
				x = -1;
			}
		}
		ThroughputVector tv = ThroughputVector.readFromCache(data);

		response.setContentType("TEXT/HTML");
		response.println("<HTML>");
		response.println("<HEAD>");
		response.println("<TITLE>Throughput Details</TITLE>");
		response.println("<LINK REL=\"stylesheet\" TYPE=\"text/css\" HREF=\"/syteto/webadmininterface/htdocs/format.css\">");
		response.println("</HEAD>");
		response.println(SssiGetHtmlBody.htmlBody("LINK=\"#0000FF\" VLINK=\"#0000FF\"", request));
		if (tv == null) {
			response.println("&nbsp;<BR>[throughput data no longer available - please reload the recorded session]");
			response.println("</BODY></HTML>");
			return;
		}

		long timeMark = timeOfX(x, tv.getTotalDataTime());
		response.println("<B>Page #" + tv.getPageBreakNumber() + ": " + Lib.toHtmlText(tv.getPageBreakName()) + "</B><BR>");
		String image = "/syteto/webadmininterface/ThroughputImageWeblet?data=" + data;
		if (timeMark >= 0) image += "&timeMark=" + timeMark;
		response.println("<A HREF=\"/syteto/webadmininterface/PopupThroughputMapWeblet?data=" + data + "\"><IMG SRC=\"" + image + "\" ISMAP WIDTH="
				+ ThroughputImageWeblet.IMAGE_WIDTH + " HEIGHT=" + ThroughputImageWeblet.IMAGE_HEIGHT + " BORDER=0 TITLE=\"Click to select a time\"></A><BR>");
		if (timeMark < 0) {
			response.println("Click into the diagram to list the requests active at that time.");
			response.println("</BODY></HTML>");
			return;
		}

		response.println("<B>Active at " + Lib.formatFloat(timeMark / 1000f) + " sec:</B><BR>");
		DisplayListCache displayListCache = new DisplayListCache();
		displayListCache.getFromSession(request);
		int[] active = activeDisplayIndexes(tv, timeMark);
		response.println("<TABLE BORDER=0 CELLPADDING=1 CELLSPACING=1>");
		if (active.length == 0)
			response.println("<TR><TD>[none]</TD></TR>");
		for (int i = 0; i < active.length; i++) {
			String href = "/syteto/webadmininterface/htdocs/dataRecordDetails.html?displayIndex=" + active[i];
			response.print("<TR BGCOLOR=#CCCCCC><TD ALIGN=RIGHT>&nbsp;<A HREF=\"" + href + "\">" + active[i] + "</A>&nbsp;</TD><TD NOWRAP>&nbsp;");
			DisplayListCacheItem item = displayListCache.get(active[i]);
			ProxyDataRecord record = (item == null) ? null : item.getProxyDataRecord();
			if (record != null && record.hasHttpRequest()) {
				response.print(record.getHttpRequest().getHttpMethod() + " <A HREF=\"" + href + "\">" + Lib.toHtmlText(record.getHttpRequest().getUrl()) + "</A>");
				if (record.hasHttpResponse())
					response.print("&nbsp;&nbsp;" + record.getHttpResponse().getStatus());
			}
			response.println("&nbsp;</TD></TR>");
		}
		response.println("</TABLE>");
		response.println("</BODY>");
		response.println("</HTML>");
	}

	/**
	 * @return the time in ms from the first request at image position x, or -1 outside the drawing
	 */
	static long timeOfX(int x, long totalDataTime) {
		int posX = x - ThroughputImageWeblet.BORDER_OFFSET_X + 1;
		if (x < 0 || posX < 0 || posX > ThroughputImageWeblet.DRAW_WIDTH || totalDataTime <= 0)
			return -1;
		return Math.round((double) posX * totalDataTime / ThroughputImageWeblet.DRAW_WIDTH);
	}

	/**
	 * @return the display indexes of the records whose transfers (request sent to response
	 *         received) include the time, ascending
	 */
	static int[] activeDisplayIndexes(ThroughputVector tv, long time) {
		Vector data = tv.getData();
		Vector result = new Vector();
		for (int i = 0; i < data.size(); i++) {
			int displayIndex = ((ThroughputItem) data.elementAt(i)).displayIndex;
			if (result.contains(new Integer(displayIndex)))
				continue;
			int from = Integer.MAX_VALUE;
			int to = Integer.MIN_VALUE;
			for (int n = 0; n < data.size(); n++) {
				ThroughputItem item = (ThroughputItem) data.elementAt(n);
				if (item.displayIndex == displayIndex) {
					from = Math.min(from, item.timeOffset);
					to = Math.max(to, item.timeOffset);
				}
			}
			if (time >= from && time <= to)
				result.addElement(new Integer(displayIndex));
		}
		int[] indexes = new int[result.size()];
		for (int i = 0; i < indexes.length; i++)
			indexes[i] = ((Integer) result.elementAt(i)).intValue();
		java.util.Arrays.sort(indexes);
		return indexes;
	}
}
