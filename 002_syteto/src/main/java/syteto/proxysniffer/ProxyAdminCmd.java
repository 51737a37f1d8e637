/*
 * Client-side calls for a binary admin protocol. Each static method writes one int command code,
 * then its arguments in a fixed order, flushes, and then blocks reading the reply from the paired
 * input stream. Most commands answer with a single int that is read and dropped, which keeps the
 * stream aligned for the next call. Queries instead return an int, a boolean, or objects built
 * with readObject. Lists of records travel as an int count followed by that many ProxyDataRecord
 * bodies. No state is kept here, so calls on one stream pair must run one at a time, each request
 * followed by its own reply.
 */
package syteto.proxysniffer;

import syteto.utils.NtlmConfig;
import syteto.utils.ScreenshotImage;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

/**
 * Holds no instances or state. The CMD_ constants are the wire codes, and commandTypeToString maps
 * them back to text for messages.
 */
class ProxyAdminCmd {

	/**
	 * Command codes are the first int of every request. They are not contiguous: 113, 115, 116,
	 * 119, 200 to 202 and 1000 sit beside the 0 to 99 range. Each value must stay equal to what
	 * the other end expects, and two commands must never share one.
	 */
	static final int CMD_CHECK_ALIVE = 0;
	static final int CMD_SET_TIME_ZONE = 1000;
	static final int CMD_START_RECORD = 1;
	static final int CMD_STOP_RECORD = 2;
	static final int CMD_CLEAR_RECORD = 3;
	static final int CMD_DELETE_ITEM = 4;
	static final int CMD_DELETE_ITEM_BY_ID = 5;
	static final int CMD_DELETE_ITEMS_BY_ID = 6;
	static final int CMD_DELETE_PAGE_BY_ID = 7;
	static final int CMD_GET_PROXY_RECODER_SETTINGS = 8;
	static final int CMD_SET_PROXY_RECODER_SETTINGS = 9;
	static final int CMD_MAKE_NEW_PROXY_SOCKET_POOLS = 10;
	static final int CMD_INSERT_PAGE_BREAK = 11;
	static final int CMD_MODIFY_PAGE_BREAK = 12;
	// add/remove screenshot
	static final int CMD_SET_PAGE_BREAK_SCREENSHOT = 200;
	static final int CMD_SET_PAGE_BREAK_SCREENSHOT_TEXT = 201;
	static final int CMD_REMOVE_PAGE_BREAK_SCREENSHOT = 202;
	static final int CMD_ADD_PAGE_BREAK = 13;
	// with id field
	static final int CMD_ADD_PAGE_BREAK_BY_ID = 113;
	static final int CMD_MODIFY_PAGE_BREAK_DELAY_ALL = 14;
	static final int CMD_SET_COLLAPSED_PAGE_BREAK = 15;
	static final int CMD_IS_COLLAPSED_PAGE_BREAK = 16;
	static final int CMD_SET_SELECTED_PAGE_BREAK = 115;
	static final int CMD_IS_SELECTED_PAGE_BREAK = 116;
	static final int CMD_UPDATE_PAGE_BREAK_ACTION_HANDLER = 17;
	static final int CMD_UPDATE_PAGE_BREAK_ACTION = 18;
	static final int CMD_CLEANUP_PAGE_BREAK_ACTIONS = 19;
	static final int CMD_DELETE_ALL_PAGE_BREAK_ACTIONS = 119;
	static final int CMD_GET_RECORD_STATE = 20;
	static final int CMD_GET_RECORD_VECTOR_SIZE = 21;
	static final int CMD_GET_RECORD_VECTOR = 22;
	static final int CMD_GET_RECORD_VECTOR_ELEMENT = 23;
	static final int CMD_GET_RECORD_VECTOR_PAGE_BREAK_NUMBER = 24;
	static final int CMD_GET_RECORD_VECTOR_ELEMENT_BY_ID = 25;
	static final int CMD_GET_RECORD_VECTOR_PAGES = 26;
	static final int CMD_DELETE_PAGES = 27;
	static final int CMD_GET_PAGE = 28;
	static final int CMD_ADD_PAGES = 29;
	static final int CMD_MOVE_PAGES = 30;
	static final int CMD_GET_SESSION_FILTER = 31;
	static final int CMD_SET_SESSION_FILTER = 32;
	static final int CMD_GET_PAGE_END_INDEX = 39;
	static final int CMD_SET_RECORD_VECTOR = 40;
	static final int CMD_SET_HTTP_CONTENT_TEST = 41;
	static final int CMD_RESET_ALL_HTTP_CONTENT_TESTS = 42;
	static final int CMD_RESET_ALL_HTTP_CONTENT_TESTS_MIME_TYPE = 43;
	static final int CMD_RESET_SINGLE_HTTP_CONTENT_TEST = 44;
	static final int CMD_DISABLE_ALL_HTTP_CONTENT_TESTS = 45;
	static final int CMD_DISABLE_ALL_HTTP_CONTENT_TESTS_MIME_TYPE = 46;
	static final int CMD_SET_SIZE_ALL_HTTP_CONTENT_TESTS = 47;
	static final int CMD_SET_SIZE_ALL_HTTP_CONTENT_TESTS_MIME_TYPE = 48;
	static final int CMD_REPLACE_STRING_ALL_HTTP_CONTENT_TESTS = 49;
	static final int CMD_GET_PKCS12_CONTAINER = 50;
	static final int CMD_SET_PKCS12_CONTAINER = 51;
	static final int CMD_SET_NTLM_AUTH = 52;
	static final int CMD_GET_NTLM_AUTH = 53;
	static final int CMD_GET_VAR_SOURCE_HANDLER = 60;
	static final int CMD_SET_VAR_SOURCE_HANDLER = 61;
	static final int CMD_GET_VAR_HANDLER = 62;
	static final int CMD_SET_VAR_HANDLER = 63;
	static final int CMD_SET_ALTERNATE_RECORD_VECTOR = 70;
	static final int CMD_GET_ALTERNATE_RECORD_VECTOR = 71;
	static final int CMD_CLEAR_ALTERNATE_RECORD_VECTOR = 72;
	static final int CMD_COPY_ORIG_RECORD_VECTOR_TO_ALTERNATE = 73;
	static final int CMD_COPY_ALTERNATE_RECORD_VECTOR_TO_ORIG = 74;
	static final int CMD_COPY_ALTERNATE_RECORD_VECTOR_TO_ALTERNATE = 75;
	static final int CMD_GET_ALTERNATE_RECORD_VECTOR_PAGES = 76;
	static final int CMD_DELETE_ALTERNATE_PAGES = 77;
	static final int CMD_GET_ALTERNATE_PAGE = 78;
	static final int CMD_ADD_ALTERNATE_PAGES = 79;
	static final int CMD_MOVE_ALTERNATE_PAGES = 80;
	static final int CMD_SHUTDOWN = 99;

	/**
	 * Sends only the code and returns true just when the reply int is exactly 1. A reply of 0 or
	 * any other value gives false. A closed stream instead surfaces as an EOFException from
	 * readInt.
	 */
	static boolean isAlive(DataOutputStream dos, DataInputStream dis)
			throws IOException {
		dos.writeInt(CMD_CHECK_ALIVE);
		// The flush pushes the request out before blocking on the reply. If the underlying stream
		// buffers and this were dropped, readInt would wait for an answer to a request that was
		// never sent. Every method below that reads a reply uses the same flush-then-read order.
		dos.flush();
		int rc = dis.readInt();
		if (rc == 1) {
			return true;
		}
		return false;
	}

	static void setTimeZone(DataOutputStream dos, DataInputStream dis,
			String time_zone_id) throws IOException {
		dos.writeInt(CMD_SET_TIME_ZONE);
		// The zone id is encoded by ObjectTransfer.writeObjectString, not
		// DataOutputStream.writeUTF, so its byte layout is whatever that helper produces.
		ObjectTransfer.writeObjectString(dos, time_zone_id);
		dos.flush();
		// The reply value is ignored, but reading it still matters. Left in the stream, it would
		// be taken by the next call as that call's own answer.
		dis.readInt();
	}

	/**
	 * startRecord, stopRecord and clearRecord share one shape: the bare code, a flush, and one
	 * ignored int reply.
	 */
	static void startRecord(DataOutputStream dos, DataInputStream dis)
			throws IOException {
		dos.writeInt(CMD_START_RECORD);
		dos.flush();
		dis.readInt();
	}

	static void stopRecord(DataOutputStream dos, DataInputStream dis)
			throws IOException {
		dos.writeInt(CMD_STOP_RECORD);
		dos.flush();
		dis.readInt();
	}

	static void clearRecord(DataOutputStream dos, DataInputStream dis)
			throws IOException {
		dos.writeInt(CMD_CLEAR_RECORD);
		dos.flush();
		dis.readInt();
	}

	/**
	 * fromIndex is written before toIndex, and the server reads both in that order.
	 */
	static void deleteItem(DataOutputStream dos, DataInputStream dis, int fromIndex,
			int toIndex) throws IOException {
		dos.writeInt(CMD_DELETE_ITEM);
		dos.writeInt(fromIndex);
		dos.writeInt(toIndex);
		dos.flush();
		dis.readInt();
	}

	/**
	 * The id is sent as an 8-byte long, unlike deleteItem, whose positions go as 4-byte ints.
	 */
	static void deleteItemById(DataOutputStream dos, DataInputStream dis, long id)
			throws IOException {
		dos.writeInt(CMD_DELETE_ITEM_BY_ID);
		dos.writeLong(id);
		dos.flush();
		dis.readInt();
	}
	
	/**
	 * The whole array is handed to ObjectTransfer.writeObjectLongArray, so how its length and
	 * contents are framed follows that encoder.
	 */
	static void deleteItemsById(DataOutputStream dos, DataInputStream dis, long[] id_arr)
			throws IOException {
		dos.writeInt(CMD_DELETE_ITEMS_BY_ID);
		ObjectTransfer.writeObjectLongArray(dos, id_arr);
		dos.flush();
		dis.readInt();
	}

	/**
	 * Same frame as deleteItemById with its own code: one long after the code and an ignored int
	 * reply.
	 */
	static void deletePageById(DataOutputStream dos, DataInputStream dis,
			long requestId) throws IOException {
		dos.writeInt(CMD_DELETE_PAGE_BY_ID);
		dos.writeLong(requestId);
		dos.flush();
		dis.readInt();
	}

	/**
	 * No ack int is read here. The settings body itself is the reply, consumed field by field by
	 * the new ProxyRecoderSettings in readObject.
	 */
	static ProxyRecoderSettings getProxyRecoderSettings(DataOutputStream dos,
			DataInputStream dis) throws IOException {
		dos.writeInt(CMD_GET_PROXY_RECODER_SETTINGS);
		dos.flush();
		ProxyRecoderSettings o = new ProxyRecoderSettings();
		o.readObject(dis);
		return o;
	}

	/**
	 * The settings write their own fields through writeObject between the code and the flush. The
	 * int read afterwards only acknowledges them.
	 */
	static void setProxyRecoderSettings(DataOutputStream dos,
			DataInputStream dis, ProxyRecoderSettings o) throws IOException {
		dos.writeInt(CMD_SET_PROXY_RECODER_SETTINGS);
		o.writeObject(dos);
		dos.flush();
		dis.readInt();
	}

	static void makeNewProxySocketPools(DataOutputStream dos,
			DataInputStream dis) throws IOException {
		dos.writeInt(CMD_MAKE_NEW_PROXY_SOCKET_POOLS);
		dos.flush();
		dis.readInt();
	}

	/**
	 * Strings and numbers alternate on the wire: description, the delay as a long, the error page,
	 * then the date-time format as an int. Any reader of this frame sees them in exactly this
	 * sequence.
	 */
	static void insertPageBreak(DataOutputStream dos, DataInputStream dis,
			String description, long defaultDelay, String defaultErrorPage, int dateTimeFormat)
			throws IOException {
		dos.writeInt(CMD_INSERT_PAGE_BREAK);
		ObjectTransfer.writeObjectString(dos, description);
		dos.writeLong(defaultDelay);
		ObjectTransfer.writeObjectString(dos, defaultErrorPage);
		dos.writeInt(dateTimeFormat);
		dos.flush();
		dis.readInt();
	}
	
	/**
	 * The page break is addressed by its int index and the delay goes in milliseconds.
	 * delaySecondsVarName travels as a separate string after it, and randomization closes the
	 * frame.
	 */
	static void modifyPageBreak(DataOutputStream dos, DataInputStream dis,
			int index, String name, long delayMillis, String delaySecondsVarName, int randomization)
			throws IOException {
		dos.writeInt(CMD_MODIFY_PAGE_BREAK);
		dos.writeInt(index);
		ObjectTransfer.writeObjectString(dos, name);
		dos.writeLong(delayMillis);
		ObjectTransfer.writeObjectString(dos, delaySecondsVarName);
		dos.writeInt(randomization);
		dos.flush();
		dis.readInt();
	}

	/**
	 * Addressed by a long page break id rather than an index. The image serializes itself with
	 * writeObject after the id, so imageData must not be null, or the call fails after the code
	 * and id are already written.
	 */
	static void setPageBreakScreenshot(DataOutputStream dos, DataInputStream dis,
			long idPageBreak, ScreenshotImage imageData) throws IOException {
		dos.writeInt(CMD_SET_PAGE_BREAK_SCREENSHOT);
		dos.writeLong(idPageBreak);
		imageData.writeObject(dos);
		dos.flush();
		dis.readInt();
	}

	/**
	 * Same frame as setPageBreakScreenshot, but the payload is a string through ObjectTransfer
	 * instead of a ScreenshotImage object.
	 */
	static void setPageBreakScreenshotText(DataOutputStream dos, DataInputStream dis,
			long idPageBreak, String imageDataText) throws IOException {
		dos.writeInt(CMD_SET_PAGE_BREAK_SCREENSHOT_TEXT);
		dos.writeLong(idPageBreak);
		ObjectTransfer.writeObjectString(dos, imageDataText);
		dos.flush();
		dis.readInt();
	}
	
	/**
	 * Sends only the id; no image data follows.
	 */
	static void removePageBreakScreenshot(DataOutputStream dos, DataInputStream dis,
			long idPageBreak) throws IOException {
		dos.writeInt(CMD_REMOVE_PAGE_BREAK_SCREENSHOT);
		dos.writeLong(idPageBreak);
		dos.flush();
		dis.readInt();
	}
	
	/**
	 * The index and the before flag come before the shared name, delay, delay seconds var name and
	 * randomization tail.
	 */
	static void addPageBreak(DataOutputStream dos, DataInputStream dis,
			int index, boolean before, String name, long delayMillis, String delaySecondsVarName, int randomization)
			throws IOException {
		dos.writeInt(CMD_ADD_PAGE_BREAK);
		dos.writeInt(index);
		dos.writeBoolean(before);
		ObjectTransfer.writeObjectString(dos, name);
		dos.writeLong(delayMillis);
		ObjectTransfer.writeObjectString(dos, delaySecondsVarName);
		dos.writeInt(randomization);
		dos.flush();
		dis.readInt();
	}
	
	/**
	 * Identical to addPageBreak except that the position is a long id instead of an int index.
	 * This also widens that field on the wire from 4 to 8 bytes.
	 */
	static void addPageBreakById(DataOutputStream dos, DataInputStream dis,
			long id, boolean before, String name, long delayMillis, String delaySecondsVarName, int randomization)
			throws IOException {
		dos.writeInt(CMD_ADD_PAGE_BREAK_BY_ID);
		dos.writeLong(id);
		dos.writeBoolean(before);
		ObjectTransfer.writeObjectString(dos, name);
		dos.writeLong(delayMillis);
		ObjectTransfer.writeObjectString(dos, delaySecondsVarName);
		dos.writeInt(randomization);
		dos.flush();
		dis.readInt();
	}
	
	/**
	 * Only the delay, delay seconds var name and randomization are sent. No index or name is sent,
	 * because this changes every page break.
	 */
	static void modifyPageBreakDelayAll(DataOutputStream dos, DataInputStream dis,
			long delayMillis, String delaySecondsVarName, int randomization)
					throws IOException {
		dos.writeInt(CMD_MODIFY_PAGE_BREAK_DELAY_ALL);
		dos.writeLong(delayMillis);
		ObjectTransfer.writeObjectString(dos, delaySecondsVarName);
		dos.writeInt(randomization);
		dos.flush();
		dis.readInt();
	}
		
	/**
	 * The flag is written as one byte by writeBoolean right after the 4-byte index.
	 */
	static void setCollapsedPageBreak(DataOutputStream dos, DataInputStream dis,
			int index, boolean collapsed) throws IOException {
		dos.writeInt(CMD_SET_COLLAPSED_PAGE_BREAK);
		dos.writeInt(index);
		dos.writeBoolean(collapsed);
		dos.flush();
		dis.readInt();
	}

	/**
	 * Unlike the setters, the reply here is a boolean, not an int. Reading it with readInt would
	 * consume 4 bytes where 1 was sent and misalign every later reply.
	 */
	static boolean isCollapsedPageBreak(DataOutputStream dos,
			DataInputStream dis, int index) throws IOException {
		dos.writeInt(CMD_IS_COLLAPSED_PAGE_BREAK);
		dos.writeInt(index);
		dos.flush();
		return dis.readBoolean();
	}

	/**
	 * Mirrors setCollapsedPageBreak: an int index, then one boolean, acknowledged by an ignored
	 * int.
	 */
	static void setSelectedPageBreak(DataOutputStream dos, DataInputStream dis,
			int index, boolean selected) throws IOException {
		dos.writeInt(CMD_SET_SELECTED_PAGE_BREAK);
		dos.writeInt(index);
		dos.writeBoolean(selected);
		dos.flush();
		dis.readInt();
	}
	
	/**
	 * Mirrors isCollapsedPageBreak and also answers with a single boolean.
	 */
	static boolean isSelectedPageBreak(DataOutputStream dos,
			DataInputStream dis, int index) throws IOException {
		dos.writeInt(CMD_IS_SELECTED_PAGE_BREAK);
		dos.writeInt(index);
		dos.flush();
		return dis.readBoolean();
	}
	
	/**
	 * The handler is serialized after the index by its own writeObject, so pbah must be non-null.
	 */
	static void updatePageBreakActionHandler(DataOutputStream dos,
			DataInputStream dis, int index, PageBreakActionHandler pbah)
			throws IOException {
		dos.writeInt(CMD_UPDATE_PAGE_BREAK_ACTION_HANDLER);
		dos.writeInt(index);
		pbah.writeObject(dos);
		dos.flush();
		dis.readInt();
	}

	/**
	 * The action type taken from pbadi is written as an int ahead of the instance's own fields, so
	 * a reader of this frame gets the type before the data.
	 */
	static void updatePageBreakAction(DataOutputStream dos,
			DataInputStream dis, long id, PageBreakActionDataInstance pbadi)
			throws IOException {
		dos.writeInt(CMD_UPDATE_PAGE_BREAK_ACTION);
		dos.writeLong(id);
		dos.writeInt(pbadi.getActionType());
		pbadi.writeObject(dos);
		dos.flush();
		dis.readInt();
	}

	/**
	 * Returns the int reply to the caller instead of discarding it, unlike most commands here.
	 */
	static int cleanupPageBreakActions(DataOutputStream dos,
			DataInputStream dis) throws IOException {
		dos.writeInt(CMD_CLEANUP_PAGE_BREAK_ACTIONS);
		dos.flush();
		return dis.readInt();
	}

	/**
	 * Sends no arguments after the code and waits for one int reply before returning.
	 */
	static void deleteAllPageBreakActions(DataOutputStream dos, DataInputStream dis) throws IOException {
		dos.writeInt(CMD_DELETE_ALL_PAGE_BREAK_ACTIONS);
		dos.flush();
		int rc = dis.readInt();
	}
	
	/**
	 * getRecordState, getRecordVectorSize and getRecordPageBreakNumber send just their code and
	 * return the single int written back, unmodified.
	 */
	static int getRecordState(DataOutputStream dos, DataInputStream dis)
			throws IOException {
		dos.writeInt(CMD_GET_RECORD_STATE);
		dos.flush();
		return dis.readInt();
	}

	static int getRecordVectorSize(DataOutputStream dos, DataInputStream dis)
			throws IOException {
		dos.writeInt(CMD_GET_RECORD_VECTOR_SIZE);
		dos.flush();
		return dis.readInt();
	}

	static int getRecordPageBreakNumber(DataOutputStream dos, DataInputStream dis)
			throws IOException {
		dos.writeInt(CMD_GET_RECORD_VECTOR_PAGE_BREAK_NUMBER);
		dos.flush();
		return dis.readInt();
	}

	/**
	 * Reads an int count, then that many ProxyDataRecord bodies into a Vector presized to the
	 * count. A count of 0 returns an empty Vector. A negative count makes the Vector constructor
	 * throw IllegalArgumentException before any record is read.
	 */
	static Vector getRecordVector(DataOutputStream dos, DataInputStream dis)
			throws IOException {
		dos.writeInt(CMD_GET_RECORD_VECTOR);
		dos.flush();
		int size = dis.readInt();
		Vector v = new Vector(size);
		for (int i = 0; i < size; i++) {
			ProxyDataRecord pdr = new ProxyDataRecord();
			// Records have no separators, so each readObject must consume exactly its own bytes.
			// The records are read strictly in order; one that read too much or too little would
			// shift every record after it.
			pdr.readObject(dis);
			v.addElement(pdr);
		}
		return v;
	}

	/**
	 * Sends the position as an int and reads exactly one record, with no count or presence flag
	 * ahead of it, unlike getRecordVectorElementById.
	 */
	static ProxyDataRecord getRecordVectorElement(DataOutputStream dos,
			DataInputStream dis, int index) throws IOException {
		dos.writeInt(CMD_GET_RECORD_VECTOR_ELEMENT);
		dos.writeInt(index);
		dos.flush();
		ProxyDataRecord pdr = new ProxyDataRecord();
		pdr.readObject(dis);
		return pdr;
	}
	
	static ProxyDataRecord getRecordVectorElementById(DataOutputStream dos,
			DataInputStream dis, long id) throws IOException {
		dos.writeInt(CMD_GET_RECORD_VECTOR_ELEMENT_BY_ID);
		dos.writeLong(id);
		dos.flush();
		// the server first tells whether a record with this id exists
		boolean rc = dis.readBoolean();
		// When the flag is false, no record bytes follow. Returning null here therefore leaves the
		// stream at the start of the next reply.
		if ( ! rc ) {
			return null;
		}
		ProxyDataRecord pdr = new ProxyDataRecord();
		pdr.readObject(dis);
		return pdr;
	}

	/**
	 * Same count-then-records reply as getRecordVector; only the code differs.
	 */
	static Vector getRecordVectorPages(DataOutputStream dos, DataInputStream dis)
			throws IOException {
		dos.writeInt(CMD_GET_RECORD_VECTOR_PAGES);
		dos.flush();
		int size = dis.readInt();
		Vector v = new Vector(size);
		for (int i = 0; i < size; i++) {
			ProxyDataRecord pdr = new ProxyDataRecord();
			pdr.readObject(dis);
			v.addElement(pdr);
		}
		return v;
	}

	/**
	 * v goes through ObjectTransfer.writeObjectIntegerVector, so only its Integer values reach the
	 * wire, not records.
	 */
	static void deletePages(DataOutputStream dos, DataInputStream dis,
			Vector v) throws IOException {
		dos.writeInt(CMD_DELETE_PAGES);
		ObjectTransfer.writeObjectIntegerVector(dos, v);
		dos.flush();
		dis.readInt();
	}
	
	/**
	 * Sends one page number, counted from 1, and reads back a count and that many records. The
	 * server decides which records make up that page.
	 */
	static Vector getPage(DataOutputStream dos, DataInputStream dis,
			int pageNumber) throws IOException {
		dos.writeInt(CMD_GET_PAGE);
		dos.writeInt(pageNumber);
		dos.flush();
		int size = dis.readInt();
		Vector v = new Vector(size);
		for (int i = 0; i < size; i++) {
			ProxyDataRecord pdr = new ProxyDataRecord();
			pdr.readObject(dis);
			v.addElement(pdr);
		}
		return v;
	}

	/**
	 * Whole records are sent. First comes pageData's size, then each record's writeObject, then
	 * the target index and the pasteAfter flag, so the position fields follow the variable-length
	 * data.
	 */
	static void addPages(DataOutputStream dos, DataInputStream dis,
			Vector pageData, int insertIndex, boolean pasteAfter)
			throws IOException {
		dos.writeInt(CMD_ADD_PAGES);
		dos.writeInt(pageData.size());
		for (int i = 0; i < pageData.size(); i++) {
			// Each element must be a ProxyDataRecord. Any other type throws ClassCastException
			// after the code, the count and the earlier records have already been written.
			ProxyDataRecord pdr = (ProxyDataRecord) pageData.elementAt(i);
			pdr.writeObject(dos);
		}
		dos.writeInt(insertIndex);
		dos.writeBoolean(pasteAfter);
		dos.flush();
		dis.readInt();
	}
	
	/**
	 * Unlike addPages, only the Integer values of pageData go out, via writeObjectIntegerVector.
	 * They are followed by the same insertIndex and pasteAfter tail.
	 */
	static void movePages(DataOutputStream dos, DataInputStream dis,
			Vector pageData, int insertIndex, boolean pasteAfter)
			throws IOException {
		dos.writeInt(CMD_MOVE_PAGES);
		ObjectTransfer.writeObjectIntegerVector(dos, pageData);
		dos.writeInt(insertIndex);
		dos.writeBoolean(pasteAfter);
		dos.flush();
		dis.readInt();
	}

	/**
	 * The filter body is the whole reply; no ack int precedes it.
	 */
	static ProxyDataDumpSessionFilter getSessionFilter(DataOutputStream dos, DataInputStream dis)
			throws IOException {
		dos.writeInt(CMD_GET_SESSION_FILTER);
		dos.flush();
		ProxyDataDumpSessionFilter pddsf = new ProxyDataDumpSessionFilter();
		pddsf.readObject(dis);
		return pddsf;
	}
	
	static void setSessionFilter(DataOutputStream dos, DataInputStream dis,
			ProxyDataDumpSessionFilter pddsf) throws IOException {
		dos.writeInt(CMD_SET_SESSION_FILTER);
		pddsf.writeObject(dos);
		dos.flush();
		dis.readInt();
	}

	
	
	/**
	 * Sends one int index and returns the int answer as is.
	 */
	static int getPageEndIndex(DataOutputStream dos, DataInputStream dis, int index) throws IOException {
		dos.writeInt(CMD_GET_PAGE_END_INDEX);
		dos.writeInt(index);
		dos.flush();
		return dis.readInt();
	}

	/**
	 * Sends the full list: the count, then every record in order. As in addPages, every element
	 * must be a ProxyDataRecord.
	 */
	static void setRecordVector(DataOutputStream dos, DataInputStream dis, Vector v)
			throws IOException {
		dos.writeInt(CMD_SET_RECORD_VECTOR);
		dos.writeInt(v.size());
		for (int i = 0; i < v.size(); i++) {
			ProxyDataRecord pdr = (ProxyDataRecord) v.elementAt(i);
			pdr.writeObject(dos);
		}
		dos.flush();
		dis.readInt();
	}
	
	/**
	 * The test is addressed by a long id and then writes its own fields, so test must not be null.
	 */
	static void setHttpContentTest(DataOutputStream dos, DataInputStream dis, long id, HttpContentTest test) 
				throws IOException {
		dos.writeInt(CMD_SET_HTTP_CONTENT_TEST);
		dos.writeLong(id);
		test.writeObject(dos);
		dos.flush();
		dis.readInt();
	}

	static void resetAllHttpContentTests(DataOutputStream dos, DataInputStream dis)
				throws IOException {
		dos.writeInt(CMD_RESET_ALL_HTTP_CONTENT_TESTS);
		dos.flush();
		dis.readInt();
	}
	
	/**
	 * The mime type is the only argument and goes as an ObjectTransfer string.
	 * disableAllHttpContentTestsMimeType uses the same frame shape with its own code.
	 */
	static void resetAllHttpContentTestsMimeType(DataOutputStream dos, DataInputStream dis, String mimeType)
			throws IOException {
		dos.writeInt(CMD_RESET_ALL_HTTP_CONTENT_TESTS_MIME_TYPE);
		ObjectTransfer.writeObjectString(dos, mimeType);
		dos.flush();
		dis.readInt();
	}

	/**
	 * A single long id after the code, the per-item counterpart of resetAllHttpContentTests.
	 */
	static void resetSingleHttpContentTest(DataOutputStream dos, DataInputStream dis, long id)
				throws IOException {
		dos.writeInt(CMD_RESET_SINGLE_HTTP_CONTENT_TEST);
		dos.writeLong(id);
		dos.flush();
		dis.readInt();
	}
	
	static void disableAllHttpContentTests(DataOutputStream dos, DataInputStream dis)
				throws IOException {
		dos.writeInt(CMD_DISABLE_ALL_HTTP_CONTENT_TESTS);
		dos.flush();
		dis.readInt();
	}
	
	static void disableAllHttpContentTestsMimeType(DataOutputStream dos, DataInputStream dis, String mimeType)
			throws IOException {
		dos.writeInt(CMD_DISABLE_ALL_HTTP_CONTENT_TESTS_MIME_TYPE);
		ObjectTransfer.writeObjectString(dos, mimeType);
		dos.flush();
		dis.readInt();
	}
	
	/**
	 * size is written as a plain int and applies to all content tests.
	 */
	static void setSizeAllHttpContentTests(DataOutputStream dos, DataInputStream dis, int size)
				throws IOException {
		dos.writeInt(CMD_SET_SIZE_ALL_HTTP_CONTENT_TESTS);
		dos.writeInt(size);
		dos.flush();
		dis.readInt();
	}
	
	/**
	 * size comes before mimeType. This is the reverse of the order in the reset and disable
	 * variants, which send only the mime type.
	 */
	static void setSizeAllHttpContentTestsMimeType(DataOutputStream dos, DataInputStream dis, int size, String mimeType)
			throws IOException {
		dos.writeInt(CMD_SET_SIZE_ALL_HTTP_CONTENT_TESTS_MIME_TYPE);
		dos.writeInt(size);
		ObjectTransfer.writeObjectString(dos, mimeType);
		dos.flush();
		dis.readInt();
	}
	
	/**
	 * The four strings are sent in a fixed order: search text, replacement, second search text,
	 * then second replacement.
	 */
	static void replaceStringAllHttpContentTests(DataOutputStream dos, DataInputStream dis,
			String findString, String replaceString, String findString2, String replaceString2)
				throws IOException {
		dos.writeInt(CMD_REPLACE_STRING_ALL_HTTP_CONTENT_TESTS);
		ObjectTransfer.writeObjectString(dos, findString);
		ObjectTransfer.writeObjectString(dos, replaceString);
		ObjectTransfer.writeObjectString(dos, findString2);
		ObjectTransfer.writeObjectString(dos, replaceString2);
		dos.flush();
		dis.readInt();
	}
	
	/**
	 * The container is read straight off the stream by readObject, with no leading ack int.
	 */
	static PKCS12Container getPkcs12Container(DataOutputStream dos, DataInputStream dis)
			throws IOException {
		dos.writeInt(CMD_GET_PKCS12_CONTAINER);
		dos.flush();
		PKCS12Container container = new PKCS12Container();
		container.readObject(dis);
		return container;
	}
	
	/**
	 * Takes no input stream and reads no reply, so the call returns as soon as the container is
	 * written and flushed.
	 */
	static void setPkcs12Container(DataOutputStream dos, PKCS12Container container)
			throws IOException {
		dos.writeInt(CMD_SET_PKCS12_CONTAINER);
		container.writeObject(dos);
		dos.flush();
	}

	/**
	 * The config arrives as one string through ObjectTransfer and is parsed by setObjectString.
	 */
	static NtlmConfig getNtlmAuthentication(DataOutputStream dos, DataInputStream dis)
			throws IOException {
		dos.writeInt(CMD_GET_NTLM_AUTH);
		dos.flush();
		NtlmConfig ntlmConfig = new NtlmConfig();
		// Any exception from reading or parsing the string is caught, an IOException from the
		// stream included. The caller then gets the NtlmConfig built above, as constructed,
		// instead of an exception.
		try {
			ntlmConfig.setObjectString(ObjectTransfer.readObjectString(dis));
		} catch ( Exception e1 ) {
			// data in an older format cannot be used, an empty config is returned
			System.out.println("");
			System.out.println("info: getNtlmAuthentication() - unable to use  v3.x data format - please configure NTLM again");
			System.out.println("");
		}
		return ntlmConfig;
	}
	
	/**
	 * The config is flattened to a single string by getObjectString, the form that
	 * getNtlmAuthentication parses. As with setPkcs12Container, no reply is read.
	 */
	static void setNtlmAuthentication(DataOutputStream dos, NtlmConfig ntlmConfig)
			throws IOException {
		dos.writeInt(CMD_SET_NTLM_AUTH);
		String objectString = ntlmConfig.getObjectString();
		ObjectTransfer.writeObjectString(dos, objectString);
		dos.flush();
	}
	
		/**
		 * The handler body is the whole reply, read by readObject into a new instance.
		 */
		static ProxySnifferVarSourceHandler getVarSourceHandler(DataOutputStream dos, DataInputStream dis)
				throws IOException {
			dos.writeInt(CMD_GET_VAR_SOURCE_HANDLER);
			dos.flush();
			ProxySnifferVarSourceHandler varSource = new ProxySnifferVarSourceHandler();
			varSource.readObject(dis);
			return varSource;
		}

		/**
		 * Writes the handler through its own writeObject, then waits for one int reply before
		 * returning.
		 */
		static void setVarSourceHandler(DataOutputStream dos, DataInputStream dis, 
				ProxySnifferVarSourceHandler varSourceHandler)
				throws IOException {
			dos.writeInt(CMD_SET_VAR_SOURCE_HANDLER);
			varSourceHandler.writeObject(dos);
			dos.flush();
			int rc = dis.readInt();
		}

		/**
		 * The three handler exceptions in the throws clause can only come from
		 * varHandler.readObject, the one call here that parses reply data.
		 */
		static ProxySnifferVarHandler getVarHandler(DataOutputStream dos, DataInputStream dis)
				throws IOException, ProxySnifferVarHandlerDupScopeException, ProxySnifferVarHandlerInvNameException, ProxySnifferVarHandlerKeywordException {
			dos.writeInt(CMD_GET_VAR_HANDLER);
			dos.flush();
			ProxySnifferVarHandler varHandler = new ProxySnifferVarHandler();
			varHandler.readObject(dis);
			return varHandler;
		}

		static void setVarHandler(DataOutputStream dos, DataInputStream dis, 
				ProxySnifferVarHandler varHandler) throws IOException {
			dos.writeInt(CMD_SET_VAR_HANDLER);
			varHandler.writeObject(dos);
			dos.flush();
			dis.readInt();
		}
	
	
	/**
	 * valueType follows the code. Then comes the same count-and-records body that setRecordVector
	 * sends.
	 */
	static void setAlternateRecordVector(DataOutputStream dos, DataInputStream dis, int valueType, Vector v)
			throws IOException {
		dos.writeInt(CMD_SET_ALTERNATE_RECORD_VECTOR);
		dos.writeInt(valueType);
		dos.writeInt(v.size());
		for (int i = 0; i < v.size(); i++) {
			ProxyDataRecord pdr = (ProxyDataRecord) v.elementAt(i);
			pdr.writeObject(dos);
		}
		dos.flush();
		dis.readInt();
	}
	
	/**
	 * valueType is sent before the reply is read. The reply has the same count-then-records layout
	 * as getRecordVector.
	 */
	static Vector getAlternateRecordVector(DataOutputStream dos, DataInputStream dis, int valueType)
			throws IOException {
		dos.writeInt(CMD_GET_ALTERNATE_RECORD_VECTOR);
		dos.writeInt(valueType);
		dos.flush();
		int size = dis.readInt();
		Vector v = new Vector(size);
		for (int i = 0; i < size; i++) {
			ProxyDataRecord pdr = new ProxyDataRecord();
			pdr.readObject(dis);
			v.addElement(pdr);
		}
		return v;
	}
	
	/**
	 * The clear and copy commands send only valueType after the code and wait for one ignored int.
	 */
	static void clearAlternateRecordVector(DataOutputStream dos, DataInputStream dis, int valueType)
			throws IOException {
		dos.writeInt(CMD_CLEAR_ALTERNATE_RECORD_VECTOR);
		dos.writeInt(valueType);
		dos.flush();
		dis.readInt();
	}
	
	static void copyOrigRecordVectorToAlternate(DataOutputStream dos, DataInputStream dis, int valueType)
			throws IOException {
		dos.writeInt(CMD_COPY_ORIG_RECORD_VECTOR_TO_ALTERNATE);
		dos.writeInt(valueType);
		dos.flush();
		dis.readInt();
	}
	
	static void copyAlternateRecordVectorToOrig(DataOutputStream dos, DataInputStream dis, int valueType)
			throws IOException {
		dos.writeInt(CMD_COPY_ALTERNATE_RECORD_VECTOR_TO_ORIG);
		dos.writeInt(valueType);
		dos.flush();
		dis.readInt();
	}
		
	/**
	 * The two value types are written source first, then destination, in that fixed order.
	 */
	static void copyAlternateRecordVectorToAlternate(DataOutputStream dos, DataInputStream dis, int sourceValueType, int destValueType)
			throws IOException {
		dos.writeInt(CMD_COPY_ALTERNATE_RECORD_VECTOR_TO_ALTERNATE);
		dos.writeInt(sourceValueType);
		dos.writeInt(destValueType);
		dos.flush();
		dis.readInt();
	}
	
	static Vector getAlternateRecordVectorPages(DataOutputStream dos, DataInputStream dis, int valueType)
			throws IOException {
		dos.writeInt(CMD_GET_ALTERNATE_RECORD_VECTOR_PAGES);
		dos.writeInt(valueType);
		dos.flush();
		int size = dis.readInt();
		Vector v = new Vector(size);
		for (int i = 0; i < size; i++) {
			ProxyDataRecord pdr = new ProxyDataRecord();
			pdr.readObject(dis);
			v.addElement(pdr);
		}
		return v;
	}
	
	/**
	 * valueType precedes the Integer values, so this is deletePages with one extra leading int.
	 */
	static void deleteAlternatePages(DataOutputStream dos, DataInputStream dis,
			int valueType, Vector v) throws IOException {
		dos.writeInt(CMD_DELETE_ALTERNATE_PAGES);
		dos.writeInt(valueType);
		ObjectTransfer.writeObjectIntegerVector(dos, v);
		dos.flush();
		dis.readInt();
	}
	
	/**
	 * valueType comes before the page number, the same order the other alternate-page commands use.
	 */
	static Vector getAlternatePage(DataOutputStream dos, DataInputStream dis,
			int valueType, int pageNumber) throws IOException {
		dos.writeInt(CMD_GET_ALTERNATE_PAGE);
		dos.writeInt(valueType);
		dos.writeInt(pageNumber);
		dos.flush();
		int size = dis.readInt();
		Vector v = new Vector(size);
		for (int i = 0; i < size; i++) {
			ProxyDataRecord pdr = new ProxyDataRecord();
			pdr.readObject(dis);
			v.addElement(pdr);
		}
		return v;
	}
	
	/**
	 * Same body as addPages, with valueType inserted right after the code.
	 */
	static void addAlternatePages(DataOutputStream dos, DataInputStream dis,
			int valueType, Vector pageData, int insertIndex, boolean pasteAfter)
			throws IOException {
		dos.writeInt(CMD_ADD_ALTERNATE_PAGES);
		dos.writeInt(valueType);
		dos.writeInt(pageData.size());
		for (int i = 0; i < pageData.size(); i++) {
			ProxyDataRecord pdr = (ProxyDataRecord) pageData.elementAt(i);
			pdr.writeObject(dos);
		}
		dos.writeInt(insertIndex);
		dos.writeBoolean(pasteAfter);
		dos.flush();
		dis.readInt();
	}
	
	/**
	 * Same body as movePages, with valueType inserted right after the code.
	 */
	static void moveAlternatePages(DataOutputStream dos, DataInputStream dis,
			int valueType, Vector pageData, int insertIndex, boolean pasteAfter)
			throws IOException {
		dos.writeInt(CMD_MOVE_ALTERNATE_PAGES);
		dos.writeInt(valueType);
		ObjectTransfer.writeObjectIntegerVector(dos, pageData);
		dos.writeInt(insertIndex);
		dos.writeBoolean(pasteAfter);
		dos.flush();
		dis.readInt();
	}

	/**
	 * Writes only the code and flushes. No reply is awaited, so the method can return before the
	 * other end acts on it.
	 */
	static void shutdown(DataOutputStream dos) throws IOException {
		dos.writeInt(CMD_SHUTDOWN);
		dos.flush();
	}

	/**
	 * Returns a readable label for a command code; for example, CMD_GET_PAGE (28) gives "get
	 * page". A code with no case, such as 500, falls to the default and gives "*** error: invalid
	 * command type 500".
	 */
	static String commandTypeToString(int cmdType) {
		switch (cmdType) {
		case CMD_CHECK_ALIVE:
			return "check alive";
		case CMD_SET_TIME_ZONE:
			return "set time zone";
		case CMD_START_RECORD:
			return "start record";
		case CMD_STOP_RECORD:
			return "stop record";
		case CMD_CLEAR_RECORD:
			return "clear record";
		case CMD_DELETE_ITEM:
			return "delete item";
		case CMD_DELETE_ITEM_BY_ID:
			return "delete item by id";
		case CMD_DELETE_ITEMS_BY_ID:
			return "delete items by id";
		case CMD_DELETE_PAGE_BY_ID:
			return "delete page by id";
		case CMD_GET_PROXY_RECODER_SETTINGS:
			return "get proxy recorder settings";
		case CMD_SET_PROXY_RECODER_SETTINGS:
			return "set proxy recorder settings";
		case CMD_MAKE_NEW_PROXY_SOCKET_POOLS:
			return "make new proxy socket pools";

		// page break
		case CMD_INSERT_PAGE_BREAK:
			return "insert page break";
		case CMD_SET_PAGE_BREAK_SCREENSHOT:
			return "set page break screenshot";
		case CMD_SET_PAGE_BREAK_SCREENSHOT_TEXT:
			return "set page break screenshot text";
		case CMD_REMOVE_PAGE_BREAK_SCREENSHOT:
			return "remove page break screenshot";
		case CMD_ADD_PAGE_BREAK:
			return "add page break";
		case CMD_ADD_PAGE_BREAK_BY_ID:
			return "add page break by id";
		case CMD_MODIFY_PAGE_BREAK:
			return "modify page break";
		case CMD_MODIFY_PAGE_BREAK_DELAY_ALL:
			return "modify page break delay all";
		case CMD_SET_COLLAPSED_PAGE_BREAK:
			return "set collapsed page break";
		case CMD_IS_COLLAPSED_PAGE_BREAK:
			return "is collapsed page break";
		case CMD_SET_SELECTED_PAGE_BREAK:
			return "set selected page break";
		case CMD_IS_SELECTED_PAGE_BREAK:
			return "is selected page break";
		case CMD_UPDATE_PAGE_BREAK_ACTION_HANDLER:
			return "update page break action handler";
		case CMD_UPDATE_PAGE_BREAK_ACTION:
			return "update page break action";
		case CMD_CLEANUP_PAGE_BREAK_ACTIONS:
			return "cleanup page break actions";
		case CMD_DELETE_ALL_PAGE_BREAK_ACTIONS:
			return "delete all page break actions";
		case CMD_GET_RECORD_STATE:
			return "get record state";
		case CMD_GET_RECORD_VECTOR_SIZE:
			return "get record vector size";
		case CMD_GET_RECORD_VECTOR:
			return "get record vector";
		case CMD_GET_RECORD_VECTOR_ELEMENT:
			return "get record vector element";
		case CMD_GET_RECORD_VECTOR_PAGE_BREAK_NUMBER:
			return "get record vector page breaks";
		case CMD_GET_RECORD_VECTOR_ELEMENT_BY_ID:
			return "get record vector element by id";
		case CMD_GET_RECORD_VECTOR_PAGES:
			return "get record vector pages";
		case CMD_DELETE_PAGES:
			return "delete pages";
		case CMD_GET_PAGE:
			return "get page";
		case CMD_ADD_PAGES:
			return "add pages";
		case CMD_MOVE_PAGES:
			return "move pages";
		case CMD_GET_SESSION_FILTER:
			return "get session filter";
		case CMD_SET_SESSION_FILTER:
			return "set session filter";
		case CMD_GET_PAGE_END_INDEX:
			return "get page end index";
		case CMD_SET_RECORD_VECTOR:
			return "set record vector";
		case CMD_SET_HTTP_CONTENT_TEST:
			return "set http content test";
		case CMD_RESET_ALL_HTTP_CONTENT_TESTS:
			return "reset all http content tests";
		case CMD_DISABLE_ALL_HTTP_CONTENT_TESTS:
			return "disable all http content tests";
		case CMD_SET_SIZE_ALL_HTTP_CONTENT_TESTS:
			return "set size all http content tests";
		case CMD_REPLACE_STRING_ALL_HTTP_CONTENT_TESTS:
			return "replace string all http content tests";
		case CMD_GET_PKCS12_CONTAINER:
			return "get pkcs12 container";
		case CMD_SET_PKCS12_CONTAINER:
			return "set pkcs12 container";
		case CMD_SET_NTLM_AUTH:
			return "set ntlm authentication";
		case CMD_GET_NTLM_AUTH:
			return "get ntlm authentication";
		case CMD_GET_VAR_SOURCE_HANDLER:
			return "get var source handler";
		case CMD_SET_VAR_SOURCE_HANDLER:
			return "set var source handler";
		case CMD_GET_VAR_HANDLER:
			return "get var source";
		case CMD_SET_VAR_HANDLER:
			return "set var source";
		case CMD_SET_ALTERNATE_RECORD_VECTOR:
			return "set alternate record vector";
		case CMD_GET_ALTERNATE_RECORD_VECTOR:
			return "get alternate record vector";
		case CMD_CLEAR_ALTERNATE_RECORD_VECTOR:
			return "clear alternate record vector";
		case CMD_COPY_ORIG_RECORD_VECTOR_TO_ALTERNATE:
			return "copy orig record vector to alternate";
		case CMD_COPY_ALTERNATE_RECORD_VECTOR_TO_ORIG:
			return "copy alternate record vector to orig";
		case CMD_COPY_ALTERNATE_RECORD_VECTOR_TO_ALTERNATE:
			return "copy alternate record vector to alternate";
		case CMD_GET_ALTERNATE_RECORD_VECTOR_PAGES:
			return "get alternate record vector pages";
		case CMD_DELETE_ALTERNATE_PAGES:
			return "delete alternate pages";
		case CMD_GET_ALTERNATE_PAGE:
			return "get alternate page";
		case CMD_ADD_ALTERNATE_PAGES:
			return "add alternate pages";
		case CMD_MOVE_ALTERNATE_PAGES:
			return "move alternate pages";
		case CMD_SHUTDOWN:
			return "shutdown";
		default:
			return "*** error: invalid command type " + cmdType;
		}
	}

}
