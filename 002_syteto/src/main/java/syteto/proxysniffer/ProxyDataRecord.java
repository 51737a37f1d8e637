package syteto.proxysniffer;

import syteto.utils.URLImportReaderItem;
import syteto.utils.URLImportReaderURLItem;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * One record of a recorded session: either an HTTP request with its response and content test
 * (data type 10), or a page break (data type 2). Every record has an id that is unique in the
 * process and that later ids exceed.
 */
public class ProxyDataRecord
{
	public static final int DATA_TYPE_UNDEFINED = 0;
	public static final int DATA_TYPE_PAGE_BREAK = 2;
	public static final int DATA_TYPE_HTTP_DATA = 10;

	/** The last id given out, or the highest id read by readObject if that is higher. */
	private static long lastId = 0;

	/**
	 * -1 only until a constructor runs, because every constructor gives a new id.
	 */
	private long id = -1;
	private int dataType = DATA_TYPE_UNDEFINED;

	private HttpRequest httpRequest = null;
	private HttpResponse httpResponse = null;
	private HttpContentTest httpContentTest = null;

	private HttpPageBreak httpPageBreak = null;

	/**
	 * An empty record, to be filled by readObject.
	 */
	public ProxyDataRecord()
	{
		// readObject replaces this id with the one it reads, but the call still raises lastId.
		setNewId();
	}

	public ProxyDataRecord(HttpRequest httpRequest)
	{
		setNewId();
		dataType = DATA_TYPE_HTTP_DATA;
		this.httpRequest = httpRequest;
	}

	public ProxyDataRecord(HttpPageBreak httpPageBreak)
	{
		setNewId();
		dataType = DATA_TYPE_PAGE_BREAK;
		this.httpPageBreak = httpPageBreak;
	}

	/**
	 * A record of an imported session: a page break, or a URL with the request, response and
	 * content test the item describes.
	 */
	public ProxyDataRecord(URLImportReaderItem item)
	{
		setNewId();
		if (item.isPageBreak())
		{
			dataType = DATA_TYPE_PAGE_BREAK;
			// An imported page break has no delay variable, so its fixed delay applies.
			httpPageBreak = new HttpPageBreak(item.getComment(), item.getDelayMillis(), null, item.getRandomization());
		}
		else
		{
			// Any item that is not a page break must be a URL item, or this cast throws
			// ClassCastException.
			URLImportReaderURLItem urlItem = (URLImportReaderURLItem) item;
			dataType = DATA_TYPE_HTTP_DATA;
			httpRequest = new HttpRequest(urlItem);
			httpResponse = new HttpResponse(urlItem);
			httpContentTest = new HttpContentTest(urlItem);
		}
	}

	/**
	 * Synchronized because all threads that make records share lastId. With lastId 1000 at clock
	 * 990 the result is 1001; at clock 5000 it is 5000.
	 */
	private static synchronized long nextId()
	{
		// Ids follow the clock, so that records made after a session was saved and loaded again
		// get higher ids than the loaded ones, and they always grow by at least 1.
		lastId = Math.max(lastId + 1, System.currentTimeMillis());
		return lastId;
	}

	private static synchronized void idRead(long id)
	{
		// Only ever raises lastId, so later ids exceed every loaded one.
		if (id > lastId)
			lastId = id;
	}

	public long getId()
	{
		return id;
	}

	/**
	 * Gives the record a new id, as when it is pasted into a session beside its original.
	 */
	public void setNewId()
	{
		id = nextId();
	}

	public int getDataType()
	{
		return dataType;
	}

	public boolean isDataTypeHttpData()
	{
		return dataType == DATA_TYPE_HTTP_DATA;
	}

	public boolean isDataTypePageBreak()
	{
		return dataType == DATA_TYPE_PAGE_BREAK;
	}

	public boolean hasHttpRequest()
	{
		return httpRequest != null;
	}

	public HttpRequest getHttpRequest()
	{
		return httpRequest;
	}

	public boolean hasHttpResponse()
	{
		return httpResponse != null;
	}

	public HttpResponse getHttpResponse()
	{
		return httpResponse;
	}

	/**
	 * Sets the response and makes the content test of the record from it, as the recorder and the
	 * page scanner's converter store no test of their own and the record views and the generator
	 * read one for each response.
	 */
	public void setHttpResponse(HttpResponse httpResponse)
	{
		this.httpResponse = httpResponse;
		// A null response also clears the content test.
		this.httpContentTest = (httpResponse == null) ? null : new HttpContentTest(httpResponse);
	}

	public boolean hasHttpContentTest()
	{
		return httpContentTest != null;
	}

	public HttpContentTest getHttpContentTest()
	{
		return httpContentTest;
	}

	/**
	 * To keep a test of its own, call this after setHttpResponse, which replaces the test.
	 */
	public void setHttpContentTest(HttpContentTest httpContentTest)
	{
		this.httpContentTest = httpContentTest;
	}

	public HttpPageBreak getHttpPageBreak()
	{
		return httpPageBreak;
	}

	//--------------------------------------------------------------------------------------------
	// Serialize / Deserialize: the field order of writeObject and readObject must match.
	//--------------------------------------------------------------------------------------------

	public void writeObject(DataOutputStream dos) throws IOException
	{
		dos.writeLong(id);
		dos.writeInt(dataType);
		// A page break writes only its break after the id and type; readObject returns at the same
		// point.
		if (dataType == DATA_TYPE_PAGE_BREAK)
		{
			httpPageBreak.writeObject(dos);
			return;
		}

		// Each part has a presence flag, in the order request, response, content test.
		dos.writeBoolean(httpRequest != null);
		if (httpRequest != null)
			httpRequest.writeObject(dos);
		dos.writeBoolean(httpResponse != null);
		if (httpResponse != null)
			httpResponse.writeObject(dos);
		dos.writeBoolean(httpContentTest != null);
		if (httpContentTest != null)
			httpContentTest.writeObject(dos);
	}

	public void readObject(DataInputStream dis) throws IOException
	{
		readObject(dis, false);
	}

	/**
	 * Reads the record format of files before V3.8-F, whose content test has no version tag.
	 */
	public void readObjectOldPre38F(DataInputStream dis) throws IOException
	{
		readObject(dis, true);
	}

	private void readObject(DataInputStream dis, boolean oldPre38F) throws IOException
	{
		id = dis.readLong();
		// The saved id is kept, and lastId moves past it.
		idRead(id);
		dataType = dis.readInt();
		// All parts are cleared first, so nothing from an earlier read survives.
		httpRequest = null;
		httpResponse = null;
		httpContentTest = null;
		httpPageBreak = null;

		if (dataType == DATA_TYPE_PAGE_BREAK)
		{
			httpPageBreak = new HttpPageBreak();
			httpPageBreak.readObject(dis);
			return;
		}
		// Any type other than 2 or 10, including undefined, throws, because the bytes that follow
		// cannot be read.
		if (dataType != DATA_TYPE_HTTP_DATA)
			throw new IOException("invalid data type of record " + id + ": " + dataType);

		if (dis.readBoolean())
		{
			httpRequest = new HttpRequest();
			httpRequest.readObject(dis);
		}
		if (dis.readBoolean())
		{
			httpResponse = new HttpResponse();
			httpResponse.readObject(dis);
		}
		if (dis.readBoolean())
		{
			httpContentTest = new HttpContentTest();
			if (oldPre38F)
				httpContentTest.readObjectOldPre38F(dis, (httpResponse != null) ? httpResponse : new HttpResponse());
			else
				httpContentTest.readObject(dis);
		}
	}
}
