package syteto.proxysniffer;

/**
 * Type 40 extractor: the value typed into a user input field (a
 * ProxySnifferVarSourceUserInputField) when the load test starts.
 */
public class ProxySnifferVarExtractorUserInputField extends ProxySnifferVarExtractorDataInstance
{
	public ProxySnifferVarExtractorUserInputField() {
	}

	public ProxySnifferVarExtractorUserInputField(String varName, String varSourceKey) {
		// A typed-in field has no recorded value, so an empty one is passed.
		super(varName, varSourceKey, "");
	}

	public int getExtractorType() {
		return VAR_EXTRACTOR_FROM_USER_INPUT_FIELD;
	}
}
