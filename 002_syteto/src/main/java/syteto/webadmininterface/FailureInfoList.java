package syteto.webadmininterface;

import syteto.femtowebserver.httpd.HttpRequest;
import syteto.utils.Base64Encoder;
import syteto.utils.HttpRequestHeader;
import syteto.utils.HttpTestURL;
import syteto.utils.Lib;
import syteto.utils.PerformanceDataRecord;
import syteto.utils.PerformanceDataRecordFailureInfo;

import java.util.Arrays;
import java.util.Comparator;
import java.util.Vector;

/**
 * The error snapshots of an analysed load test result (the result under key in the
 * AnalyseLoadtestResultCache), one item per failure, in the order added or sorted by date. One
 * item can be selected; its neighbours give the contexts of the "previous" and "next" links.
 */
public class FailureInfoList {

	private String key = null;
	private Vector itemVector = new Vector();
	/**
	 * Index into itemVector, -1 for no selection; it must be remapped whenever the order of the
	 * items changes.
	 */
	private int selectedIndex = -1;

	public FailureInfoList(String key) {
		this.key = key;
	}

	/** adds one item for each failure info of the data record at dataRecordIndex */
	public void add(int dataRecordIndex, PerformanceDataRecord dataRecord, PerformanceDataRecordFailureInfo[] failureInfo, boolean isClusterDataCollection) {
		if (failureInfo == null) return;
		for (int i = 0; i < failureInfo.length; i++) {
			itemVector.addElement(new FailureInfoListItem(dataRecordIndex, i, dataRecord, failureInfo[i], isClusterDataCollection));
		}
	}

	/** sorts the items by failure date; items of the same date keep their order */
	public void sortByDate() {
		FailureInfoListItem[] items = getItemList();
		// Arrays.sort on objects is a stable sort, which keeps items of the same date in their
		// previous order.
		Arrays.sort(items, new Comparator() {
			public int compare(Object o1, Object o2) {
				long d1 = ((FailureInfoListItem) o1).getFailureInfo().getFailureDate().getTime();
				long d2 = ((FailureInfoListItem) o2).getFailureInfo().getFailureDate().getTime();
				return d1 < d2 ? -1 : (d1 == d2 ? 0 : 1);
			}
		});
		// Taken before the vector is refilled, so the selection follows its item to the new
		// position.
		FailureInfoListItem selected = getSelectedItem();
		itemVector.removeAllElements();
		for (int i = 0; i < items.length; i++) {
			itemVector.addElement(items[i]);
		}
		if (selected != null) selectedIndex = itemVector.indexOf(selected);
	}

	/**
	 * Selects the item of dataRecordIndex and failureInfoIndex or, if there is none, the first item.
	 * @return false if the list is empty
	 */
	public boolean select(int dataRecordIndex, int failureInfoIndex) {
		// Reset first so that an empty list leaves nothing selected.
		selectedIndex = -1;
		if (itemVector.size() == 0) return false;
		// The first item is the fallback when no item has both indices.
		selectedIndex = 0;
		for (int i = 0; i < itemVector.size(); i++) {
			FailureInfoListItem item = (FailureInfoListItem) itemVector.elementAt(i);
			if (item.getDataRecordIndex() == dataRecordIndex && item.getFailureInfoIndex() == failureInfoIndex) {
				selectedIndex = i;
				break;
			}
		}
		return true;
	}

	private FailureInfoListItem getSelectedItem() {
		if (selectedIndex < 0) return null;
		return (FailureInfoListItem) itemVector.elementAt(selectedIndex);
	}

	public int getSelectedDataRecordIndex() {
		FailureInfoListItem item = getSelectedItem();
		return item == null ? -1 : item.getDataRecordIndex();
	}

	public int getSelectedFailureInfoIndex() {
		FailureInfoListItem item = getSelectedItem();
		return item == null ? -1 : item.getFailureInfoIndex();
	}

	public FailureInfoListItem[] getItemList() {
		FailureInfoListItem[] items = new FailureInfoListItem[itemVector.size()];
		itemVector.copyInto(items);
		return items;
	}

	/**
	 * @return the CGI parameters that select the item before the selected one, Base64 encoded for
	 *         a URL, or null if there is none
	 */
	public String getPrevDetailsContext() {
		// Below 1 covers both no selection and the first item.
		if (selectedIndex < 1) return null;
		return detailsContext((FailureInfoListItem) itemVector.elementAt(selectedIndex - 1));
	}

	/**
	 * @return the CGI parameters that select the item after the selected one, Base64 encoded for
	 *         a URL, or null if there is none
	 */
	public String getNextDetailsContext() {
		if (selectedIndex < 0 || selectedIndex + 1 >= itemVector.size()) return null;
		return detailsContext((FailureInfoListItem) itemVector.elementAt(selectedIndex + 1));
	}

	private static String detailsContext(FailureInfoListItem item) {
		// Starts with "&" to be appended to a query; for example record 3, failure 0 gives
		// "&dataRecordIndex=3&failureInfoIndex=0&jumpToIndex=1" before encoding.
		return Base64Encoder.encodeForCGI("&dataRecordIndex=" + item.getDataRecordIndex() + "&failureInfoIndex=" + item.getFailureInfoIndex() + "&jumpToIndex=1");
	}

	/**
	 * The list as an HTML table. Each row links to the request file with its indices and carries
	 * the anchor d&lt;dataRecordIndex&gt;f&lt;failureInfoIndex&gt;; the column titles switch the
	 * order between URL index and date.
	 */
	public String getHtmlList(HttpRequest request, boolean selectAll, boolean sortByDate, String backContext) {
		String baseUrl = request.getRequestFile() + "?key=" + key + "&backContext=" + backContext;
		if (selectAll) baseUrl += "&selectAll=1";
		StringBuffer sb = new StringBuffer(4096);
		if (itemVector.size() == 0) {
			sb.append("<B>[no errors]</B>\r\n");
			return sb.toString();
		}
		// The first item decides whether the Exec Agent column appears, for the header and every
		// row.
		boolean cluster = ((FailureInfoListItem) itemVector.elementAt(0)).isClusterDataCollection();
		String selected = "";
		FailureInfoListItem selectedItem = getSelectedItem();
		if (selectedItem != null) selected = "&dataRecordIndex=" + selectedItem.getDataRecordIndex() + "&failureInfoIndex=" + selectedItem.getFailureInfoIndex();

		sb.append("<TABLE BORDER=0 CELLPADDING=1 CELLSPACING=2>\r\n");
		sb.append("<TR BGCOLOR=\"#CCCCCC\">");
		// Only the order not currently shown is a link. baseUrl has no sortByDate yet here, so the
		// URL title leads back to index order.
		sb.append("<TD NOWRAP COLSPAN=2>&nbsp;<B>" + link(baseUrl + selected, "URL", sortByDate) + "</B>&nbsp;</TD>");
		sb.append("<TD NOWRAP>&nbsp;<B>" + link(baseUrl + "&sortByDate=1" + selected, "Time Offset", !sortByDate) + "</B>&nbsp;</TD>");
		if (cluster) sb.append("<TD NOWRAP>&nbsp;<B>Exec Agent</B>&nbsp;</TD>");
		sb.append("<TD NOWRAP>&nbsp;<B>Error Type</B>&nbsp;</TD>");
		sb.append("<TD NOWRAP>&nbsp;<B>Request</B>&nbsp;</TD>");
		sb.append("</TR>\r\n");

		// Added only after the header links, so the row links keep the current order.
		if (sortByDate) baseUrl += "&sortByDate=1";
		for (int i = 0; i < itemVector.size(); i++) {
			FailureInfoListItem item = (FailureInfoListItem) itemVector.elementAt(i);
			PerformanceDataRecord dataRecord = item.getDataRecord();
			PerformanceDataRecordFailureInfo failureInfo = item.getFailureInfo();
			String anchor = "d" + item.getDataRecordIndex() + "f" + item.getFailureInfoIndex();
			String href = baseUrl + "&dataRecordIndex=" + item.getDataRecordIndex() + "&failureInfoIndex=" + item.getFailureInfoIndex();

			sb.append(i == selectedIndex ? "<TR BGCOLOR=\"#EEA9A9\">" : "<TR BGCOLOR=\"#EEEEEE\">");
			sb.append("<TD NOWRAP ALIGN=RIGHT><A NAME=\"" + anchor + "\">&nbsp;</A>[" + item.getDataRecordIndex() + "]</TD>");
			// The failure number is shown counting from 1, while the anchor and link use the index
			// from 0.
			sb.append("<TD NOWRAP ALIGN=RIGHT>&nbsp;" + (item.getFailureInfoIndex() + 1) + "&nbsp;<A HREF=\"" + Lib.toHtmlText(href) + "\"><IMG SRC=\"/syteto/webadmininterface/htdocs/"
					+ (i == selectedIndex ? "smallDetailsSelected.gif" : "smallDetails.gif") + "\" WIDTH=11 HEIGHT=11 TITLE=\"Error Detail\" BORDER=0></A>&nbsp;</TD>");
			String offset = "---";
			if (dataRecord.getPerformanceDataObject() != null) {
				// Milliseconds since the test start rounded to seconds, for example 12500 ms gives
				// 13.
				offset = Lib.formatElapsedSeconds(Math.round((failureInfo.getFailureDate().getTime() - dataRecord.getPerformanceDataObject().getStartDate()) / 1000F));
			}
			sb.append("<TD NOWRAP ALIGN=RIGHT>&nbsp;" + offset + "&nbsp;</TD>");
			if (cluster) sb.append("<TD NOWRAP>&nbsp;" + Lib.toHtmlText(failureInfo.getExecAgentDescription()) + "&nbsp;</TD>");

			String errorType = "---";
			String url = dataRecord.getInfoText();
			// Any exception keeps "---" and the record's info text so the row is still written; an
			// error type found before the failure is kept.
			try {
				HttpTestURL failedUrl = dataRecord.getFailedUrl(failureInfo);
				errorType = failedUrl.getErrorTypeString();
				HttpRequestHeader header = failedUrl.getRequestHeaderObject();
				if (header != null && header.getTargetPath() != null) {
					url = header.getHttpRequestMethod() + " http" + (header.useSSL() ? "s" : "") + "://" + header.getTargetHost() + ":" + header.getTargetPort() + header.getTargetPath();
				}
			}
			catch (Exception e) {}
			sb.append("<TD NOWRAP>&nbsp;" + Lib.toHtmlText(errorType) + "&nbsp;</TD>");
			sb.append("<TD NOWRAP>&nbsp;" + Lib.toHtmlText(url) + "&nbsp;</TD>");
			sb.append("</TR>\r\n");
		}
		sb.append("</TABLE>\r\n");
		return sb.toString();
	}

	private static String link(String href, String text, boolean active) {
		if (!active) return text;
		return "<A HREF=\"" + Lib.toHtmlText(href) + "\">" + text + "</A>";
	}
}
