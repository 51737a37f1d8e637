/*
 * Holds one response place made by AutoVarHandler.findAllExtractors, with the record id and
 * display index that matchRequests uses to pick the latest earlier source. Form items get their
 * locating data through setForm, hyperlinks through setUniqueHyperlinkUrl, and redirections
 * through neither, so unset fields stay -1 or null. varName starts null and is only set from
 * outside; sortByDisplayIndex orders an array of items by position.
 */
package syteto.webadmininterface;

import java.util.Arrays;
import java.util.Comparator;

/**
 * A place in a recorded response where the value of the searched parameter can be extracted.
 * Extractor types (as AutoVarHandlerVarList makes them): 1 url redirection, 2 form action,
 * 3 form target, 4 form item, 5 unique hyperlink.
 */
public class AutoVarHandlerExtractItem {
    private long dataRecordId;
    private int displayIndex;
    private int extractorType;
    private String parameterName;
    /**
     * Value as the parser returned it; matchRequests URL-encodes it before comparing when the
     * request sent its value encoded.
     */
    private String recordedValue;
    private int formSelectorType = -1;
    private int formIndex = -1;
    private String formName = null;
    /**
     * For type 2 the form's action, for type 3 its target, as AutoVarHandler passes them.
     */
    private String formActionOrTargetUrl = null;
    private String uniqueHyperlinkUrl = null;
    private String varName = null;

    public AutoVarHandlerExtractItem(long dataRecordId, int displayIndex, int extractorType, String parameterName, String recordedValue) {
        this.dataRecordId = dataRecordId;
        this.displayIndex = displayIndex;
        this.extractorType = extractorType;
        this.parameterName = parameterName;
        this.recordedValue = recordedValue;
    }

    /**
     * @param formSelectorType 0 = by form index, 1 = by form name
     */
    void setForm(int formSelectorType, int formIndex, String formName, String formActionOrTargetUrl) {
        this.formSelectorType = formSelectorType;
        this.formIndex = formIndex;
        this.formName = formName;
        this.formActionOrTargetUrl = formActionOrTargetUrl;
    }

    void setUniqueHyperlinkUrl(String uniqueHyperlinkUrl) {
        this.uniqueHyperlinkUrl = uniqueHyperlinkUrl;
    }

    public long getDataRecordId() { return dataRecordId; }
    public int getDisplayIndex() { return displayIndex; }
    public int getExtractorType() { return extractorType; }
    public String getParameterName() { return parameterName; }
    public String getRecordedValue() { return recordedValue; }
    public int getFormSelectorType() { return formSelectorType; }
    public int getFormIndex() { return formIndex; }
    public String getFormName() { return formName; }
    public String getFormActionOrTargetUrl() { return formActionOrTargetUrl; }
    public String getUniqueHyperlinkUrl() { return uniqueHyperlinkUrl; }
    public String getVarName() { return varName; }
    public void setVarName(String varName) { this.varName = varName; }

    /** stable: items with the same display index keep their order */
    public static void sortByDisplayIndex(AutoVarHandlerExtractItem[] items) {
        Arrays.sort(items, new Comparator() {
            public int compare(Object a, Object b) {
                int i1 = ((AutoVarHandlerExtractItem)a).getDisplayIndex();
                int i2 = ((AutoVarHandlerExtractItem)b).getDisplayIndex();
                // Compares instead of subtracting, so large indices cannot overflow; Arrays.sort
                // on objects is a stable merge sort, which keeps equal indices in their order.
                return i1 < i2 ? -1 : (i1 == i2 ? 0 : 1);
            }
        });
    }
}
