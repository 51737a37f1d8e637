/*
 * Holds one request occurrence made by AutoVarHandler.findAllAssigners and read by matchRequests
 * and the var list; the constructor sets the common values, and at most one of setRecordedUri or
 * setMultipart adds locating data, the rest staying null or -1.
 */
package syteto.webadmininterface;

/**
 * A recorded request that sends the searched parameter. Assigner types (as AutoVarHandlerVarList
 * makes them): 1 request URI, 2 form-urlencoded content item, 3 multipart item. The recorded
 * value is as sent; needEncode tells that it is URL-encoded.
 */
public class AutoVarHandlerAssignItem {
    private long dataRecordId;
    /**
     * Position in the display list; matchRequests pairs only with extract items of a lower index.
     */
    private int displayIndex;
    private int assignerType;
    private String parameterName;
    /**
     * Raw value as sent, possibly URL-encoded; extracted values are compared against it.
     */
    private String recordedValue;
    private boolean needEncode;
    /**
     * Set only for URI items.
     */
    private String recordedUri = null;
    /**
     * Stays -1 unless setMultipart runs; for multipart items it and attributeIndex point at the
     * part and its name attribute.
     */
    private int dispositionIndex = -1;
    private int attributeIndex = -1;

    public AutoVarHandlerAssignItem(long dataRecordId, int displayIndex, int assignerType, String parameterName, String recordedValue, boolean needEncode) {
        this.dataRecordId = dataRecordId;
        this.displayIndex = displayIndex;
        this.assignerType = assignerType;
        this.parameterName = parameterName;
        this.recordedValue = recordedValue;
        this.needEncode = needEncode;
    }

    void setRecordedUri(String recordedUri) {
        this.recordedUri = recordedUri;
    }

    void setMultipart(int dispositionIndex, int attributeIndex) {
        this.dispositionIndex = dispositionIndex;
        this.attributeIndex = attributeIndex;
    }

    public long getDataRecordId() { return dataRecordId; }
    public int getDisplayIndex() { return displayIndex; }
    public int getAssignerType() { return assignerType; }
    public String getParameterName() { return parameterName; }
    public String getRecordedValue() { return recordedValue; }
    public boolean needEncode() { return needEncode; }
    public String getRecordedUri() { return recordedUri; }
    public int getDispositionIndex() { return dispositionIndex; }
    public int getAttributeIndex() { return attributeIndex; }
}
