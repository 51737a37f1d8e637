package syteto.femtowebserver.httpd;

/**
 * A file received by a multipart HTTP POST.
 */
public class HttpUploadFile {

	private String parameterName;
	private String uploadFilename;
	private byte[] data;
	private String contentType;

	/**
	 * The arguments are stored as given; getData returns this same array.
	 */
	public HttpUploadFile(String parameterName, String uploadFilename, byte[] data, String contentType) {
		this.parameterName = parameterName;
		this.uploadFilename = uploadFilename;
		this.data = data;
		this.contentType = contentType;
	}

	/** the name of the form field */
	public String getParameterName() {
		return (parameterName);
	}

	/** the file name given by the browser */
	public String getUploadFilename() {
		return (uploadFilename);
	}

	public byte[] getData() {
		return (data);
	}

	public String getContentType() {
		return (contentType);
	}
}
