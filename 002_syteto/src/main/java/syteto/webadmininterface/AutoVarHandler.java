/*
 * Collects, for one parameter name, the response places that carry its value and the requests that
 * send it, then pairs them and hands each pair to the var list. The calls need an order:
 * findAllExtractors and findAllAssigners fill the two item vectors, matchRequests reads both and
 * feeds varList.addItem, and createVarsAndExtractorsAndAssigners then builds from what the var
 * list holds. Both finders walk the same display list cache and tag each item with its data record
 * id and display index, and matchRequests uses that index as the order in time. The vectors are
 * only appended to, so running a finder twice adds every item again.
 */
package syteto.webadmininterface;

import syteto.femtowebserver.httpd.HttpDisposition;
import syteto.femtowebserver.httpd.HttpMultipartUpload;
import syteto.generator.HttpCgiParamHandler;
import syteto.proxysniffer.ProxyDataRecord;
import syteto.proxysniffer.ProxySnifferVarHandler;
import syteto.proxysniffer.ProxySnifferVarSourceHandler;
import syteto.utils.HtmlContentParser;
import syteto.utils.HtmlParserForm;
import syteto.utils.HtmlParserFormItem;
import syteto.utils.HtmlParserHyperlink;
import syteto.utils.HtmlParserHyperlinkTable;
import syteto.utils.ParseUrlCgi;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Automated dynamic handling of one request parameter of the recorded session (the var finder's
 * V-icon). It finds every response that hands out a value of the parameter (form item, form
 * action or target, unique hyperlink, redirection) and every request that sends it (URI, form
 * content, multipart), pairs each request with the latest earlier response carrying the same
 * value, and makes the variables, extractors and assigners through AutoVarHandlerVarList. The
 * handling is complete when every request got an assigner.
 */
public class AutoVarHandler {
    private DisplayListCache displayListCache;
    private String paramName;
    private AutoVarHandlerVarList varList;
    /**
     * Response places found by findAllExtractors, in display list order; matchRequests scans all
     * of them for each assign item.
     */
    private Vector extractItems = new Vector();
    /**
     * Requests found by findAllAssigners; its size is what getMaxAssigners returns.
     */
    private Vector assignItems = new Vector();

    /**
     * Only stores the cache and the name; nothing is scanned until the find methods run.
     */
    public AutoVarHandler(DisplayListCache displayListCache, String paramName, ProxySnifferVarHandler varHandler, ProxySnifferVarSourceHandler varSourceHandler) {
        this.displayListCache = displayListCache;
        this.paramName = paramName;
        this.varList = new AutoVarHandlerVarList(paramName, varHandler, varSourceHandler);
    }

    /**
     * Scans every cache item that has a response and appends one extract item per place holding a
     * value of paramName, so one response can give several items, for example a redirect plus two
     * links.
     */
    public void findAllExtractors() {
        DisplayListCacheItem[] items = displayListCache.getItemList();
        for (int i = 0; i < items.length; i++) {
            ProxyDataRecord dataRecord = items[i].getProxyDataRecord();
            if (!dataRecord.hasHttpResponse()) continue;
            syteto.proxysniffer.HttpResponse response = dataRecord.getHttpResponse();
            long id = dataRecord.getId();
            int displayIndex = items[i].getDisplayIndex();

            // Only a 3xx status with a Location header counts as a redirection; for example 302
            // with Location /a?sid=7 and paramName sid gives value 7 as type 1.
            if (response.getStatus() >= 300 && response.getStatus() < 400 && response.getHeaderField("Location") != null) {
                String value = new ParseUrlCgi(response.getHeaderField("Location")).getParameter(paramName);
                if (value != null) {
                    extractItems.addElement(new AutoVarHandlerExtractItem(id, displayIndex, 1, paramName, value));
                }
            }
            String contentType = response.getContentType();
            // The HTML part is skipped when the content type is missing or lacks HTML in any case,
            // but a redirect has already been recorded by then, so a non-HTML redirect still
            // yields its type 1 item.
            if (contentType == null || contentType.toUpperCase().indexOf("HTML") == -1) continue;
            // Parses the decompressed body, so compressed responses are searched as well.
            HtmlContentParser parser = new HtmlContentParser(response.getDecompressedContent(), null);
            HtmlParserForm[] forms = parser.getFormTable().getForms();
            for (int f = 0; f < forms.length; f++) {
                String formName = forms[f].getName();
                // Forms with a non-empty name are selected by name (1), all others by index (0),
                // as setForm defines the codes.
                int selectorType = (formName != null && formName.length() > 0) ? 1 : 0;
                if (forms[f].hasFormItems()) {
                    HtmlParserFormItem[] formItems = forms[f].getFormItemTable().getFormItems();
                    for (int k = 0; k < formItems.length; k++) {
                        // A form item counts only if it has a name equal to paramName and a
                        // non-null value.
                        if (formItems[k].hasName() && paramName.equals(formItems[k].getName()) && formItems[k].getValue() != null) {
                            AutoVarHandlerExtractItem item = new AutoVarHandlerExtractItem(id, displayIndex, 4, paramName, formItems[k].getValue());
                            item.setForm(selectorType, forms[f].getIndex(), formName, forms[f].getAction());
                            extractItems.addElement(item);
                        }
                    }
                }
                // The action and the target URL are each checked for the parameter and give their
                // own item; type 3 stores the target URL instead of the action.
                String actionValue = forms[f].getActionParam(paramName);
                if (actionValue != null) {
                    AutoVarHandlerExtractItem item = new AutoVarHandlerExtractItem(id, displayIndex, 2, paramName, actionValue);
                    item.setForm(selectorType, forms[f].getIndex(), formName, forms[f].getAction());
                    extractItems.addElement(item);
                }
                String targetValue = forms[f].getTargetParam(paramName);
                if (targetValue != null) {
                    AutoVarHandlerExtractItem item = new AutoVarHandlerExtractItem(id, displayIndex, 3, paramName, targetValue);
                    item.setForm(selectorType, forms[f].getIndex(), formName, forms[f].getTarget());
                    extractItems.addElement(item);
                }
            }
            // Only the unique HTTP CGI hyperlinks are searched; the link URL is kept so the
            // extractor can find the same link again.
            HtmlParserHyperlink[] links = HtmlParserHyperlinkTable.getUniqueHttpCgiHyperlinks(parser.getHyperlinkTable().getHyperlinks());
            for (int l = 0; l < links.length; l++) {
                String value = links[l].getCgiParameter(paramName);
                if (value != null) {
                    AutoVarHandlerExtractItem item = new AutoVarHandlerExtractItem(id, displayIndex, 5, paramName, value);
                    item.setUniqueHyperlinkUrl(links[l].getHyperlink());
                    extractItems.addElement(item);
                }
            }
        }
    }

    /**
     * Scans every cache item that has a request and appends one assign item per place that sends
     * paramName: query of the URI, then a urlencoded body, then a multipart body, so one request
     * can give several items.
     */
    public void findAllAssigners() {
        DisplayListCacheItem[] items = displayListCache.getItemList();
        for (int i = 0; i < items.length; i++) {
            ProxyDataRecord dataRecord = items[i].getProxyDataRecord();
            if (!dataRecord.hasHttpRequest()) continue;
            syteto.proxysniffer.HttpRequest request = dataRecord.getHttpRequest();
            long id = dataRecord.getId();
            int displayIndex = items[i].getDisplayIndex();

            ParseUrlCgi uri = new ParseUrlCgi(request.getUri());
            String[] names = uri.getParameterNames();
            String[] values = uri.getParameterValues();
            for (int j = 0; j < names.length; j++) {
                // Names are compared after URL decoding, so a%5Fb in the query matches paramName
                // a_b, while the item keeps the raw name and value.
                if (paramName.equals(decode(names[j]))) {
                    // needEncode is set when decoding changes the value, for example a%2Bb decodes
                    // to a+b, so matchRequests must encode extracted values before comparing.
                    AutoVarHandlerAssignItem item = new AutoVarHandlerAssignItem(id, displayIndex, 1, names[j], values[j], isEncoded(values[j]));
                    // Only URI items keep the full recorded URI.
                    item.setRecordedUri(request.getUri());
                    assignItems.addElement(item);
                }
            }
            String contentType = request.getContentType();
            // Body parsing needs a positive content length and a content type; otherwise the loop
            // goes on to the next item with the URI items already added.
            if (request.getContentLength() <= 0 || contentType == null) continue;
            if (contentType.indexOf("x-www-form-urlencoded") >= 0) {
                HttpCgiParamHandler params = new HttpCgiParamHandler(request.getContentString());
                Vector paramNames = params.getParamNameVector();
                Vector paramValues = params.getParamValueVector();
                for (int j = 0; j < paramNames.size(); j++) {
                    String name = (String)paramNames.elementAt(j);
                    String value = (String)paramValues.elementAt(j);
                    if (paramName.equals(decode(name))) {
                        // Unlike the URI case, the stored name here is the decoded one.
                        assignItems.addElement(new AutoVarHandlerAssignItem(id, displayIndex, 2, decode(name), value, isEncoded(value)));
                    }
                }
            }
            if (contentType.startsWith("multipart/form-data") && request.getContentSubtype() != null) {
                // The subtype is split on = and ;, so boundary=XyZ gives the tokens boundary and
                // XyZ; if the first token is not boundary or nothing follows, the rest of this
                // request is skipped.
                StringTokenizer tokenizer = new StringTokenizer(request.getContentSubtype(), "=;");
                if (!tokenizer.nextToken().trim().equalsIgnoreCase("boundary") || !tokenizer.hasMoreTokens()) continue;
                HttpDisposition[] dispositions = new HttpMultipartUpload(request.getContent(), tokenizer.nextToken().trim()).getHttpDispositions();
                // A null dispositions array gives no items.
                for (int d = 0; dispositions != null && d < dispositions.length; d++) {
                    String[] attributeNames = dispositions[d].getAttributeNames();
                    for (int a = 0; a < attributeNames.length; a++) {
                        // A part matches when its name attribute, in any case, equals paramName
                        // exactly without decoding and it has data; its value is the part's bytes
                        // read in the platform charset and is never flagged as encoded.
                        if (attributeNames[a].equalsIgnoreCase("name") && paramName.equals(dispositions[d].getAttributeValue(attributeNames[a])) && dispositions[d].getData() != null) {
                            AutoVarHandlerAssignItem item = new AutoVarHandlerAssignItem(id, displayIndex, 3, paramName, new String(dispositions[d].getData()), false);
                            // The disposition and attribute indices let the assigner find the same
                            // part again.
                            item.setMultipart(d, a);
                            assignItems.addElement(item);
                        }
                    }
                }
            }
        }
    }

    /**
     * Pairs each assign item with the extract item of the highest display index below its own
     * whose value matches (the first found on a tie). Unpaired assign items stay without assigner.
     */
    public void matchRequests() {
        for (int i = 0; i < assignItems.size(); i++) {
            AutoVarHandlerAssignItem assignItem = (AutoVarHandlerAssignItem)assignItems.elementAt(i);
            AutoVarHandlerExtractItem match = null;
            for (int j = 0; j < extractItems.size(); j++) {
                AutoVarHandlerExtractItem extractItem = (AutoVarHandlerExtractItem)extractItems.elementAt(j);
                // Only extract items shown before the request count; an equal index is excluded,
                // so a record's response never feeds its own request.
                if (extractItem.getDisplayIndex() >= assignItem.getDisplayIndex()) continue;
                // When the request sent its value encoded, the extracted value is URL-encoded
                // first, for example extracted a b becomes a+b and then matches a recorded a+b.
                String extractValue = assignItem.needEncode() ? URLEncoder.encode(extractItem.getRecordedValue()) : extractItem.getRecordedValue();
                if (!extractValue.equals(assignItem.getRecordedValue())) continue;
                if (match == null || extractItem.getDisplayIndex() > match.getDisplayIndex()) {
                    match = extractItem;
                }
            }
            // Assign items without a match are not passed on, so they get no assigner.
            if (match != null) {
                varList.addItem(match, assignItem);
            }
        }
    }

    /**
     * @return the number of assigners made
     */
    public int createVarsAndExtractorsAndAssigners() throws Exception {
        // Runs after matchRequests, since the var list only holds the pairs added there; variables
        // and extractors are made before the assigners.
        varList.makeVarsAndExtractors();
        return varList.makeAssigners();
    }

    /**
     * @return the number of requests that send the parameter
     */
    public int getMaxAssigners() {
        return assignItems.size();
    }

    /**
     * The one-argument URLDecoder.decode uses the platform default charset; a malformed escape
     * such as %zz throws IllegalArgumentException and the input comes back unchanged.
     */
    private static String decode(String s) {
        try {
            return URLDecoder.decode(s);
        } catch (IllegalArgumentException e) {
            return s;
        }
    }

    /**
     * True when decoding changes the value, for example a%20b or a+b; a_b gives false, and a
     * malformed escape decodes to itself and so counts as not encoded.
     */
    private static boolean isEncoded(String value) {
        return !decode(value).equals(value);
    }
}
