package syteto.amf;

/**
 * One AMF value that requests send: the first request that sends it under its key, and the first
 * response that carries the same key and value (if any).
 */
public class AmfVarFinderMapElement
{
	private String amfKey;
	private int firstRequestDisplayIndex;
	private long firstRequestDataRecordId;
	private boolean amfRequestBodiesSection;
	private AmfDataInstance amfRequestDataInstance;
	/**
	 * -1 and null mean no response is set yet; AmfVarFinderMap checks the response instance to
	 * keep only the first matching response.
	 */
	private int firstResponseDisplayIndex = -1;
	private long firstResponseDataRecordId = -1;
	/**
	 * Stays false until setResponse, so it only means something when getAmfResponseDataInstance is
	 * not null.
	 */
	private boolean amfResponseBodiesSection;
	private AmfDataInstance amfResponseDataInstance = null;
	private String amfResponseTreeKey = null;

	/**
	 * amfKey is the element's own key, without the value; the request fields are never changed
	 * after construction.
	 */
	AmfVarFinderMapElement(String amfKey, int displayIndex, long dataRecordId, boolean bodiesSection, AmfDataInstance instance)
	{
		this.amfKey = amfKey;
		this.firstRequestDisplayIndex = displayIndex;
		this.firstRequestDataRecordId = dataRecordId;
		this.amfRequestBodiesSection = bodiesSection;
		this.amfRequestDataInstance = instance;
	}

	/**
	 * AmfVarFinderMap calls this only while no response instance is set, so the first matching
	 * response in display order wins.
	 */
	void setResponse(int displayIndex, long dataRecordId, boolean bodiesSection, AmfDataInstance instance, String treeKey)
	{
		this.firstResponseDisplayIndex = displayIndex;
		this.firstResponseDataRecordId = dataRecordId;
		this.amfResponseBodiesSection = bodiesSection;
		this.amfResponseDataInstance = instance;
		this.amfResponseTreeKey = treeKey;
	}

	public String getAmfKey()
	{
		return amfKey;
	}

	public int getFirstRequestDisplayIndex()
	{
		return firstRequestDisplayIndex;
	}

	public long getFirstRequestDataRecordId()
	{
		return firstRequestDataRecordId;
	}

	public boolean isAmfRequestBodiesSection()
	{
		return amfRequestBodiesSection;
	}

	public AmfDataInstance getAmfRequestDataInstance()
	{
		return amfRequestDataInstance;
	}

	/**
	 * @return -1 if no response carries the value
	 */
	public int getFirstResponseDisplayIndex()
	{
		return firstResponseDisplayIndex;
	}

	public long getFirstResponseDataRecordId()
	{
		return firstResponseDataRecordId;
	}

	public boolean isAmfResponseBodiesSection()
	{
		return amfResponseBodiesSection;
	}

	/**
	 * @return null if no response carries the value
	 */
	public AmfDataInstance getAmfResponseDataInstance()
	{
		return amfResponseDataInstance;
	}

	/**
	 * @return the tree key of the response element, as AmfDataInstance.treeKeyVectorToString gives it
	 */
	public String getAmfResponseTreeKey()
	{
		return amfResponseTreeKey;
	}
}
