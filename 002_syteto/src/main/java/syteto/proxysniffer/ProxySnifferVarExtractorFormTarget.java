package syteto.proxysniffer;

/**
 * Type 11 extractor: a CGI parameter of the target URL of an HTML form in the response. The form is
 * selected by its index (selector type 0) or by its name (selector type 1); selector, fields and
 * stream form are those of the type 10 (form action) extractor.
 */
public class ProxySnifferVarExtractorFormTarget extends ProxySnifferVarExtractorFormAction
{
	public ProxySnifferVarExtractorFormTarget() {
	}

	public ProxySnifferVarExtractorFormTarget(String varName, String varSourceKey, String recordedValue) {
		super(varName, varSourceKey, recordedValue);
	}

	/**
	 * Only the type code differs from FormAction. The handler uses it to build this class when
	 * reading.
	 */
	public int getExtractorType() {
		return VAR_EXTRACTOR_FROM_FORM_TARGET;
	}
}
