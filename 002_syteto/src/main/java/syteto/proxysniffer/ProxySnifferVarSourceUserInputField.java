/*
 * A user-input var source holding a var name, a label and a default value; it keys itself by
 * source type plus var name and streams these three fields after the superclass fields, in one
 * fixed order that writeObject and readObject must share.
 */
package syteto.proxysniffer;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Type 3 var source: a value that the user types in when the load test starts, with a label and
 * a default value.
 */
public class ProxySnifferVarSourceUserInputField extends ProxySnifferVarSourceDataInstance
{
	private String varName = null;
	private String varLabelText = null;
	private String defaultValue = null;

	public ProxySnifferVarSourceUserInputField() {
	}

	public ProxySnifferVarSourceUserInputField(String varName, String varLabelText, String defaultValue) {
		this.varName = varName;
		this.varLabelText = varLabelText;
		this.defaultValue = defaultValue;
	}

	public int getSourceType() {
		return VAR_SOURCE_USER_INPUT_FIELD;
	}

	/**
	 * Type 3 and var name "user" give "3:user", so two input fields for the same var name get the
	 * same key.
	 */
	public String getUniqueKey() {
		return getSourceType() + ":" + varName;
	}

	public String getVarName() {
		return varName;
	}

	public String getVarLabelText() {
		return varLabelText;
	}

	public String getDefaultValue() {
		return defaultValue;
	}

	public void writeObject(DataOutputStream stream) throws IOException
	{
		super.writeObject(stream);
		ObjectTransfer.writeObjectString(stream, varName);
		ObjectTransfer.writeObjectString(stream, varLabelText);
		// The default value alone uses the binary string form; readObject must read it with the
		// matching binary call, in this same position.
		ObjectTransfer.writeObjectStringBinary(stream, defaultValue);
	}

	public void readObject(DataInputStream stream) throws IOException
	{
		super.readObject(stream);
		varName = ObjectTransfer.readObjectString(stream);
		varLabelText = ObjectTransfer.readObjectString(stream);
		defaultValue = ObjectTransfer.readObjectStringBinary(stream);
	}
}
