/*
 * Describes which HTML form of a response, and which CGI parameter of its action URL, a variable
 * is taken from, and carries that through a binary stream. The form settings and the URL settings
 * are filled by two separate setters after construction. Until then the form is selected by index
 * with index -1, and the names are null.
 */
package syteto.proxysniffer;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Type 10 extractor: a CGI parameter of the action URL of an HTML form in the response. The form is
 * selected by its index (selector type 0) or by its name (selector type 1).
 */
public class ProxySnifferVarExtractorFormAction extends ProxySnifferVarExtractorDataInstance
{
	public static final int FORM_SELECTOR_BY_INDEX = 0;
	public static final int FORM_SELECTOR_BY_NAME = 1;

	private int formSelectorType = FORM_SELECTOR_BY_INDEX;
	private int formIndex = -1;
	private String formName = null;
	private String formUrl = null;
	private String cgiParamName = null;

	public ProxySnifferVarExtractorFormAction() {
	}

	public ProxySnifferVarExtractorFormAction(String varName, String varSourceKey, String recordedValue) {
		super(varName, varSourceKey, recordedValue);
	}

	/**
	 * All three values are stored as given, whichever selector type is set.
	 */
	public void setFormSelector(int formSelectorType, int formIndex, String formName) {
		this.formSelectorType = formSelectorType;
		this.formIndex = formIndex;
		this.formName = formName;
	}

	/**
	 * formUrl is the recorded action URL, cgiParamName the parameter whose value is extracted.
	 */
	public void setUrlSelector(String formUrl, String cgiParamName) {
		this.formUrl = formUrl;
		this.cgiParamName = cgiParamName;
	}

	public int getExtractorType() {
		return VAR_EXTRACTOR_FROM_FORM_ACTION;
	}

	/**
	 * formUrl is not part of the key, and null fields appear as "null". For example, var "sid"
	 * from source "k", selected by form index 2 with parameter "sid", gives
	 * "sid:k:<type>:0:2:null:sid".
	 */
	public String getUniqueKey() {
		return super.getUniqueKey() + ":" + formSelectorType + ":" + formIndex + ":" + formName + ":" + cgiParamName;
	}

	public int getFormSelectorType() {
		return formSelectorType;
	}

	public int getFormIndex() {
		return formIndex;
	}

	public String getFormName() {
		return formName;
	}

	public String getCgiParamName() {
		return cgiParamName;
	}

	/**
	 * Five fields follow the superclass fields, in the same order readObject reads them back.
	 * formUrl travels here even though it has no getter.
	 */
	public void writeObject(DataOutputStream stream) throws IOException
	{
		super.writeObject(stream);
		stream.writeInt(formSelectorType);
		stream.writeInt(formIndex);
		ObjectTransfer.writeObjectString(stream, formName);
		ObjectTransfer.writeObjectString(stream, formUrl);
		ObjectTransfer.writeObjectString(stream, cgiParamName);
	}

	public void readObject(DataInputStream stream) throws IOException
	{
		super.readObject(stream);
		formSelectorType = stream.readInt();
		formIndex = stream.readInt();
		formName = ObjectTransfer.readObjectString(stream);
		formUrl = ObjectTransfer.readObjectString(stream);
		cgiParamName = ObjectTransfer.readObjectString(stream);
	}
}
