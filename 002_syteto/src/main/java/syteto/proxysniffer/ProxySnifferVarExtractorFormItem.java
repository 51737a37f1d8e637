package syteto.proxysniffer;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Type 12 extractor: the value of an item of an HTML form in the response, or the value of one
 * option of a select item. The form is selected by its index (selector type 0) or by its name
 * (selector type 1).
 */
public class ProxySnifferVarExtractorFormItem extends ProxySnifferVarExtractorDataInstance
{
	/**
	 * All selector and extract constants are written to the stream, so their values must not
	 * change. Item selectors start at 1, the others at 0.
	 */
	public static final int FORM_SELECTOR_BY_INDEX = 0;
	public static final int FORM_SELECTOR_BY_NAME = 1;

	/**
	 * Item selectors: the value of the item itself, or the value of its option at an index.
	 */
	public static final int ITEM_SELECTOR_VALUE = 1;
	public static final int ITEM_SELECTOR_OPTION = 2;

	/**
	 * Option extract types: the option is found by its index or by its text.
	 */
	public static final int OPTION_EXTRACT_BY_INDEX = 0;
	public static final int OPTION_EXTRACT_BY_TEXT = 1;

	private int formSelectorType = FORM_SELECTOR_BY_INDEX;
	private int formIndex = -1;
	private String formName = null;
	private int itemSelectorType = ITEM_SELECTOR_VALUE;
	private String formParamName = null;
	private int formOptionExtractType = OPTION_EXTRACT_BY_INDEX;
	private int formOptionIndex = -1;
	private String formOptionText = null;

	public ProxySnifferVarExtractorFormItem() {
	}

	public ProxySnifferVarExtractorFormItem(String varName, String varSourceKey, String recordedValue) {
		super(varName, varSourceKey, recordedValue);
	}

	public void setFormSelector(int formSelectorType, int formIndex, String formName) {
		this.formSelectorType = formSelectorType;
		this.formIndex = formIndex;
		this.formName = formName;
	}

	/**
	 * formOptionIndex is used with ITEM_SELECTOR_OPTION only; -1 means none.
	 */
	public void setItemSelector(int itemSelectorType, int formOptionIndex, String formParamName) {
		this.itemSelectorType = itemSelectorType;
		this.formOptionIndex = formOptionIndex;
		this.formParamName = formParamName;
		// Every call resets the option lookup to by index, whatever was set before.
		this.formOptionExtractType = OPTION_EXTRACT_BY_INDEX;
	}

	public int getExtractorType() {
		return VAR_EXTRACTOR_FROM_FORM_ITEM;
	}

	public String getUniqueKey() {
		// formOptionExtractType and formOptionText are not part of the key.
		return super.getUniqueKey() + ":" + formSelectorType + ":" + formIndex + ":" + formName + ":" + formParamName + ":" + itemSelectorType + ":" + formOptionIndex;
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

	public String getFormParamName() {
		return formParamName;
	}

	public boolean useFormOption() {
		return itemSelectorType == ITEM_SELECTOR_OPTION;
	}

	public int getFormOptionExtractType() {
		return formOptionExtractType;
	}

	public int getFormOptionIndex() {
		return formOptionIndex;
	}

	public String getFormOptionText() {
		return formOptionText;
	}

	public void writeObject(DataOutputStream stream) throws IOException
	{
		// The order must match readObject exactly. Ints and strings alternate, so a swap shifts
		// every later field.
		super.writeObject(stream);
		stream.writeInt(formSelectorType);
		stream.writeInt(formIndex);
		ObjectTransfer.writeObjectString(stream, formName);
		stream.writeInt(itemSelectorType);
		ObjectTransfer.writeObjectString(stream, formParamName);
		stream.writeInt(formOptionExtractType);
		stream.writeInt(formOptionIndex);
		ObjectTransfer.writeObjectString(stream, formOptionText);
	}

	public void readObject(DataInputStream stream) throws IOException
	{
		super.readObject(stream);
		formSelectorType = stream.readInt();
		formIndex = stream.readInt();
		formName = ObjectTransfer.readObjectString(stream);
		itemSelectorType = stream.readInt();
		formParamName = ObjectTransfer.readObjectString(stream);
		formOptionExtractType = stream.readInt();
		formOptionIndex = stream.readInt();
		formOptionText = ObjectTransfer.readObjectString(stream);
	}
}
