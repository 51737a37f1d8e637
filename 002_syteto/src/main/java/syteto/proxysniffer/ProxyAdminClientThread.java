/*
 * Serves one connection on the proxy recorder's admin port. It reads a single int action code,
 * then reads that command's arguments in a fixed order, calls a static ProxySniffer or
 * ProxySnifferSettings method, and writes a reply. Most commands reply with an int
 * acknowledgement. Getters reply with the object's own serialization, or with a count followed by
 * serialized records. The state being read or changed lives in those static classes, so this
 * thread only does the framing. When the command ends or fails, the finally block closes the
 * output stream, then the input stream, then the socket, so each connection carries exactly one
 * command.
 */
package syteto.proxysniffer;

import syteto.utils.ScreenshotImage;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.util.Vector;

/**
 * Server Client Thread from Server Thread
 */
class ProxyAdminClientThread extends Thread
{	
	/**
	 * The accepting admin thread, kept only so CMD_SHUTDOWN can interrupt it. Interrupting it does
	 * not affect this connection, which is closed in finally as usual.
	 */
	private ProxyAdminThread serverMainThread = null;
	/**
	 * This thread owns the socket and closes it in finally, whether the command completes, throws,
	 * or is unknown.
	 */
	private Socket clientSocket = null;
	
	/**
	 * ProxyAdminClientThread constructor.
	 * @param serverMainThread
	 * @param clientSocket
	 */
	public ProxyAdminClientThread(ProxyAdminThread serverMainThread, Socket clientSocket)
	{
		// Only stores the references; no socket I/O happens until run starts on the new thread.
		this.serverMainThread = serverMainThread;
		this.clientSocket  = clientSocket;
	}

	/**
	 * Client Connection Handler
	 */
	@Override
	public void run() 
	{
		// The streams are declared outside try so finally can close whichever were opened. If
		// getInputStream throws, both stay null and only the socket is closed.
		DataInputStream  is = null;
		DataOutputStream os = null;
		try 
		{
			is = new DataInputStream(new BufferedInputStream(clientSocket.getInputStream()));
			// Output is buffered, so replies only reach the client on flush or close; each
			// replying case flushes after its last write.
			os = new DataOutputStream(new BufferedOutputStream(clientSocket.getOutputStream()));
						
			// one action code per connection; most actions answer with 1 on success
			int iAction = is.readInt();
			// DataInput/DataOutput use 4-byte big-endian ints, 8-byte longs and 1-byte booleans,
			// and the client must match exactly. There is no default branch, so an unknown code
			// reads nothing and writes nothing, and the client just sees the connection close.
			switch (iAction)
			{
				case ProxyAdminCmd.CMD_CHECK_ALIVE:
					os.writeInt(1);
					os.flush();
					break;
					
				case ProxyAdminCmd.CMD_START_RECORD:
					ProxySniffer.startRecord();
					os.writeInt(1);
					os.flush();
					break;
					
				case ProxyAdminCmd.CMD_STOP_RECORD:
					ProxySniffer.stopRecord();
					os.writeInt(1);
					os.flush();
					break;																							
					
				case ProxyAdminCmd.CMD_CLEAR_RECORD:				
					ProxySniffer.clearRecord();
					os.writeInt(1);
					os.flush();
					break;
					
				case ProxyAdminCmd.CMD_DELETE_ITEM:
				{
					// Wire order is the from index, then the to index; both go to deleteItem
					// unchanged, and it decides how the range is bounded.
					int iFromIndex = is.readInt();
					int iToIndex = is.readInt();
					ProxySniffer.deleteItem(iFromIndex, iToIndex);
					os.writeInt(1);
					os.flush();
					break;
				}
				
				case ProxyAdminCmd.CMD_DELETE_ITEM_BY_ID:
				{
					long lRequestId = is.readLong();
					ProxySniffer.deleteItemById(lRequestId, true);
					os.writeInt(1);
					os.flush();
					break;
				}
				
				case ProxyAdminCmd.CMD_DELETE_ITEMS_BY_ID:
				{
					// The array's length and elements are framed by ObjectTransfer, so the client
					// must write it with the matching ObjectTransfer method.
					ProxySniffer.deleteItemsById(ObjectTransfer.readObjectLongArray(is), true);
					os.writeInt(1);
					os.flush();
					break;
				}

				case ProxyAdminCmd.CMD_DELETE_PAGE_BY_ID:
				{
					long lRequestId = is.readLong();
					ProxySniffer.deletePageById(lRequestId, true);
					os.writeInt(1);
					os.flush();
					break;
				}
				
				case ProxyAdminCmd.CMD_GET_PROXY_RECODER_SETTINGS:
				{
					// The reply is the settings object's own serialization, not the int
					// acknowledgement, so the client must decode a ProxyRecoderSettings here.
					ProxySniffer.getProxyRecoderSettings().writeObject(os);
					os.flush();
					break;
				}				

				case ProxyAdminCmd.CMD_SET_PROXY_RECODER_SETTINGS:
				{
					// A new instance is filled from the stream before setProxyRecoderSettings is
					// called. If decoding throws, the setter is never reached.
					ProxyRecoderSettings proxyRecoderSettings = new ProxyRecoderSettings();
					proxyRecoderSettings.readObject(is); 
					ProxySniffer.setProxyRecoderSettings(proxyRecoderSettings);
					os.writeInt(1);
					os.flush();
					break;
				}						

				case ProxyAdminCmd.CMD_MAKE_NEW_PROXY_SOCKET_POOLS:
					// The acknowledgement is written only after both pool rebuilds return, so
					// receiving 1 means both calls completed.
					ProxySniffer.makeNewSocketPool();
					ProxySniffer.makeNewTunnelSocketPool();
					os.writeInt(1);
					os.flush();
					break;		
					
				case ProxyAdminCmd.CMD_INSERT_PAGE_BREAK:
				{
					// Fields carry no tags, so the client must send name, predecessor record id
					// (long), predecessor page break name, then toggle (int), in exactly this
					// order.
					String sName = ObjectTransfer.readObjectString(is);
					long lPredecessorRecordId = is.readLong();
					String sPredecessorPageBreakName = ObjectTransfer.readObjectString(is);
					int iToggle = is.readInt();
					ProxySniffer.insertPageBreak(sName, lPredecessorRecordId, sPredecessorPageBreakName, iToggle);
					os.writeInt(1);
					os.flush();
					break;
				}
				
				case ProxyAdminCmd.CMD_MODIFY_PAGE_BREAK:
				{
					// Identifies the page break by its int id, unlike the BY_ID variants, which
					// take a long record id.
					int iPageBreakId = is.readInt();
					String sPageBreakName = ObjectTransfer.readObjectString(is);
					long lDelayMillis = is.readLong();
					String sDelaySecondsVarName = ObjectTransfer.readObjectString(is);
					int iRandomization = is.readInt();
					ProxySniffer.modifyPageBreak(iPageBreakId, sPageBreakName, lDelayMillis, sDelaySecondsVarName, iRandomization);
					os.writeInt(1);
					os.flush();
					break;
				}
				
				case ProxyAdminCmd.CMD_ADD_PAGE_BREAK:
				{
					int iPageBreakId = is.readInt();  // iId		
					boolean bBefore = is.readBoolean();  // bBefore
					String sName = ObjectTransfer.readObjectString(is); // sPageBreakName
					long lDelayMillis = is.readLong();  // lDelayMillis
					String sDelaySecondsVarName = ObjectTransfer.readObjectString(is);  // sDelaySecondsVarName
					int iRandomization = is.readInt(); // iRandomization
					ProxySniffer.addPageBreak(iPageBreakId, bBefore, sName, lDelayMillis, sDelaySecondsVarName, iRandomization);
					os.writeInt(1);
					os.flush();
					break;
				}
				
				case ProxyAdminCmd.CMD_ADD_PAGE_BREAK_BY_ID:
				{
					// Differs from CMD_ADD_PAGE_BREAK only in the first field, a long record id
					// instead of an int page break id. The other five fields follow in the same
					// order.
					long lRecordId = is.readLong();  // lRecordId		
					boolean bBefore = is.readBoolean();  // bBefore
					String sName = ObjectTransfer.readObjectString(is); // sPageBreakName
					long lDelayMillis = is.readLong();  // lDelayMillis
					String sDelaySecondsVarName = ObjectTransfer.readObjectString(is);  // sDelaySecondsVarName
					int iRandomization = is.readInt(); // iRandomization
					ProxySniffer.addPageBreakById(lRecordId, bBefore, sName, lDelayMillis, sDelaySecondsVarName, iRandomization);
					os.writeInt(1);
					os.flush();
					break;
				}
				case ProxyAdminCmd.CMD_MODIFY_PAGE_BREAK_DELAY_ALL:
				{
					// The same three delay fields as CMD_MODIFY_PAGE_BREAK, but with no id or
					// name, since they are applied through modifyPageBreakDelayAll.
					long lDelayMillis = is.readLong();
					String sDelaySecondsVarName = ObjectTransfer.readObjectString(is);
					int iRandomization = is.readInt();
					ProxySniffer.modifyPageBreakDelayAll(lDelayMillis, sDelaySecondsVarName, iRandomization);
					os.writeInt(1);
					os.flush();
					break;
				}
					
				case ProxyAdminCmd.CMD_SET_COLLAPSED_PAGE_BREAK:
				{
					int iPageBreakId = is.readInt();
					boolean bCollapsed = is.readBoolean();
					ProxySniffer.setCollapsedPageBreak(iPageBreakId, bCollapsed);
					os.writeInt(1);
					os.flush();
					break;
				}
				
					
				case ProxyAdminCmd.CMD_IS_COLLAPSED_PAGE_BREAK:
				{
					// The reply is a single boolean byte rather than the int acknowledgement, so
					// the client must call readBoolean.
					int iPageBreakId = is.readInt();
					boolean bCollapsed = ProxySniffer.isCollapsedPageBreak(iPageBreakId);
					os.writeBoolean(bCollapsed);		
					os.flush();
					break;
				}
				
				case ProxyAdminCmd.CMD_UPDATE_PAGE_BREAK_ACTION_HANDLER:
				{
					// An int record number precedes the serialized handler on the wire.
					int iRecordNumber = is.readInt();
					PageBreakActionHandler pageBreakActionHandler = new PageBreakActionHandler();
					pageBreakActionHandler.readObject(is);
					ProxySniffer.updatePageBreakActionHandler(iRecordNumber, pageBreakActionHandler);
					os.writeInt(1);
					os.flush();
					break;
				}
				
				case ProxyAdminCmd.CMD_UPDATE_PAGE_BREAK_ACTION:
				{
					long lRequestId = is.readLong();
					int iActionType = is.readInt();
					// Only ACTION_INNER_LOOP reads a payload. For any other action type nothing
					// more is read, no update is made, and the acknowledgement 1 is still sent.
					switch (iActionType)
					{
						// 1: inner loop action
						case PageBreakActionDataInstance.ACTION_INNER_LOOP:
						{
							PageBreakActionInnerLoop pageBreakActionInnerLoop = new PageBreakActionInnerLoop();
							pageBreakActionInnerLoop.readObject(is);	
							ProxySniffer.updatePageBreakAction(lRequestId, pageBreakActionInnerLoop);
						}
						break;
					}
					os.writeInt(1);
					os.flush();
					break;
				}
				
				case ProxyAdminCmd.CMD_DELETE_ALL_PAGE_BREAK_ACTIONS:
				{
					ProxySniffer.deleteAllPageBreakActions();
					os.writeInt(1);
					os.flush();
					break;
				} 

				case ProxyAdminCmd.CMD_CLEANUP_PAGE_BREAK_ACTIONS:
				{
					// The reply is the sum of both cleanup counts rather than 1. For example, 2
					// inner-loop actions plus 1 think-time action gives 3; if nothing was removed,
					// the reply is 0.
					int iNumberOfPageBreakActionsCleanedUp  = ProxySniffer.cleanupPageBreakActionsInnerLoops();
					iNumberOfPageBreakActionsCleanedUp += ProxySniffer.cleanupPageBreakActionsVarUsersThinkTime();			
					os.writeInt(iNumberOfPageBreakActionsCleanedUp);
					os.flush();
					break;
				}				

				case ProxyAdminCmd.CMD_GET_RECORD_STATE:
				{
					os.writeInt(ProxySniffer.getRecordState());
					os.flush();
					break;
				}
					
				case ProxyAdminCmd.CMD_GET_RECORD_VECTOR_SIZE:
				{
					os.writeInt(ProxySniffer.getRecordVectorSize());
					os.flush();
					break;
				}		
					
				case ProxyAdminCmd.CMD_GET_RECORD_VECTOR:
				{
					// Reply framing is a record count followed by that many serialized
					// ProxyDataRecords. The page, pages and alternate-vector getters below use the
					// same framing.
					Vector vDataRecords = ProxySniffer.getRecordVector();
					os.writeInt(vDataRecords.size());
					for (int iCount = 0; iCount < vDataRecords.size(); iCount++)
					{
						((ProxyDataRecord) vDataRecords.elementAt(iCount)).writeObject(os);								
					}
					os.flush();
					break;
				}
					
				case ProxyAdminCmd.CMD_GET_RECORD_VECTOR_ELEMENT:
				{
					int iRecordNumber = is.readInt();
					// An index outside the vector makes elementAt throw
					// ArrayIndexOutOfBoundsException. None of the catch clauses handle it, so run
					// ends after finally closes the socket, and no reply is written.
					ProxyDataRecord proxyDataRecord = (ProxyDataRecord) ProxySniffer.getRecordVector().elementAt(iRecordNumber);
					proxyDataRecord.writeObject(os);
					os.flush();
					break;
				}
				
				case ProxyAdminCmd.CMD_GET_RECORD_VECTOR_PAGE_BREAK_NUMBER:
				{
					os.writeInt(ProxySniffer.getRecordPageBreakNumber());
					os.flush();
					break;
				}
				
				case ProxyAdminCmd.CMD_GET_RECORD_VECTOR_ELEMENT_BY_ID:
				{
					long lId = is.readLong();
					ProxyDataRecord proxyDataRecord = ProxySniffer.getDataRecord(lId);
					// A missing id gives a single false byte; a found record gives true followed
					// by its serialization, so the client reads the flag first.
					boolean bExists = (proxyDataRecord!=null);
					os.writeBoolean(bExists);
					if (bExists) 
						proxyDataRecord.writeObject(os);				
					os.flush();
					break;
				}
				
				case ProxyAdminCmd.CMD_GET_RECORD_VECTOR_PAGES:
				{
					Vector vDataRecords = ProxySniffer.getRecordVectorPages();		
					os.writeInt(vDataRecords.size());
					for (int iCount = 0; iCount < vDataRecords.size(); iCount++)
					{
						((ProxyDataRecord) vDataRecords.elementAt(iCount)).writeObject(os);								
					}
					os.flush();
					break;
				}		
				
				case ProxyAdminCmd.CMD_DELETE_PAGES:
				{
					// The list of record indexes is framed by ObjectTransfer.
					Vector<Integer> vRecordItems = ObjectTransfer.readObjectIntegerVector(is); 
					ProxySniffer.deletePages(vRecordItems);
					os.writeInt(1);
					os.flush();
					break;
				}				
								
				case ProxyAdminCmd.CMD_GET_PAGE:
				{
					int iPageBreakNumber = is.readInt();
					Vector vDataRecords = ProxySniffer.getPage(iPageBreakNumber);		
					os.writeInt(vDataRecords.size());
					for (int iCount = 0; iCount < vDataRecords.size(); iCount++)
					{
						((ProxyDataRecord) vDataRecords.elementAt(iCount)).writeObject(os);								
					}
					os.flush();
					break;
				}
				
				case ProxyAdminCmd.CMD_ADD_PAGES:
				{
					// Wire order is the count, the records, then an int and a boolean. Java
					// evaluates call arguments left to right, so readInt runs before readBoolean,
					// matching that order.
					int iNumberOfProxyDatarecords = is.readInt();
					// The client's count is used as the initial capacity and as the loop bound.
					Vector<ProxyDataRecord> vProxyDataRecords = new Vector<ProxyDataRecord>(iNumberOfProxyDatarecords);
					for (int iCount = 0; iCount < iNumberOfProxyDatarecords; iCount++)
					{
						ProxyDataRecord proxyDataRecord = new ProxyDataRecord();
						proxyDataRecord.readObject(is); 
						vProxyDataRecords.addElement(proxyDataRecord);
					}
					ProxySniffer.addPages(vProxyDataRecords, is.readInt(), is.readBoolean());
					os.writeInt(1);
					os.flush();
					break;
				}	
				
				case ProxyAdminCmd.CMD_MOVE_PAGES:
				{
					Vector<Integer> vRecordItems = ObjectTransfer.readObjectIntegerVector(is); 
					// The index list is read first, then the int and boolean arguments, left to
					// right, the same trailing pair as CMD_ADD_PAGES.
					ProxySniffer.movePages(vRecordItems, is.readInt(), is.readBoolean());
					os.writeInt(1);
					os.flush();										
					break;
				}				
				
				case ProxyAdminCmd.CMD_GET_SESSION_FILTER:
				{
					// The reply is the filter's own serialization, with no acknowledgement before
					// it.
					ProxySniffer.getSessionFilter().writeObject(os);
					os.flush();
					break;
				}
					
				case ProxyAdminCmd.CMD_SET_SESSION_FILTER:
				{
					// The filter is fully decoded before setSessionFilter is called.
					ProxyDataDumpSessionFilter proxyDataDumpSessionFilter = new ProxyDataDumpSessionFilter();
					proxyDataDumpSessionFilter.readObject(is); 
					ProxySniffer.setSessionFilter(proxyDataDumpSessionFilter);
					os.writeInt(1);
					os.flush();
					break;
				}
					
				case ProxyAdminCmd.CMD_GET_PAGE_END_INDEX:
				{
					// index of the last record before the next page break, or -1
					int iRecordNumber = is.readInt();
					// Example with records [R0, R1, PB, R3] (size 4). Start 0 checks index 1 (not
					// a break), then index 2 (a break), so the reply is 1. Start 3 is the last
					// index, so the reply is 3. Start 5 or an empty vector gives -1.
					int iSize = ProxySniffer.getRecordVector().size();					
					int iNextPageBreakIndex = -1;
					if ( (iSize != 0) && (iRecordNumber <= (iSize - 1)) )
					{
						// The last record ends its own page, since there is no following element
						// to inspect.
						if (iRecordNumber != ProxySniffer.getRecordVector().size() - 1)
						{
							// Each step tests the element after iCount, so the record at
							// iRecordNumber is never tested itself. A break found at index k
							// yields k - 1.
							for (int iCount = iRecordNumber; iCount < (iSize - 1); iCount++)
							{												
								// data type 2: page break
								if ( ((ProxyDataRecord) ProxySniffer.getRecordVector().elementAt(iCount + 1)).getDataType() == ProxyDataRecord.DATA_TYPE_PAGE_BREAK )
								{
									iNextPageBreakIndex = iCount;
									break;
								}
							}
						}
						else 
							iNextPageBreakIndex = iRecordNumber;
								
						// With no page break after the start, the page runs to the end of the
						// vector.
						if (iNextPageBreakIndex == -1)
							iNextPageBreakIndex = iSize - 1;					
						os.writeInt(iNextPageBreakIndex);
						os.flush();
					}
					else
					{ 
						os.writeInt(-1);
						os.flush();
					}												
					break;
				}					
					
				case ProxyAdminCmd.CMD_SET_RECORD_VECTOR:
				{
					// All records are decoded before setRecordVector. A read failure partway
					// through throws IOException first, so the setter is not called with a partial
					// list.
					int iSize = is.readInt();
					Vector<ProxyDataRecord> dataDumpRecords = new Vector<ProxyDataRecord>(iSize); 
					for (int iCount = 0; iCount < iSize; iCount++)
					{
						ProxyDataRecord dataRecord = new ProxyDataRecord();
						dataRecord.readObject(is);
						dataDumpRecords.addElement(dataRecord);
					}
					ProxySniffer.setRecordVector(dataDumpRecords);
					os.writeInt(1);
					os.flush();
					break;
				}
				
				case ProxyAdminCmd.CMD_SET_HTTP_CONTENT_TEST:
				{
					// The host id precedes the serialized content test on the wire.
					long lHostId = is.readLong();
					HttpContentTest httpContentTest = new HttpContentTest();
					httpContentTest.readObject(is);						
					ProxySniffer.setHttpContentTest(lHostId, httpContentTest);						
					os.writeInt(1);
					os.flush();
					break;
				}

				case ProxyAdminCmd.CMD_RESET_ALL_HTTP_CONTENT_TESTS:
				{
					ProxySniffer.resetAllHttpContentTests();						
					os.writeInt(1);
					os.flush();
					break;
				}
					
				case ProxyAdminCmd.CMD_RESET_ALL_HTTP_CONTENT_TESTS_MIME_TYPE:
				{
					// The MIME type string is framed by ObjectTransfer.
					String mimeType = ObjectTransfer.readObjectString(is); 
					ProxySniffer.resetAllHttpContentTestsMimeType(mimeType);
					os.writeInt(1);
					os.flush();
					break;
				}
				
				case ProxyAdminCmd.CMD_RESET_SINGLE_HTTP_CONTENT_TEST:					
				{
					long lHostId = is.readLong();
					ProxySniffer.resetSingleHttpContentTest(lHostId);						
					os.writeInt(1);
					os.flush();
					break;
				}
				
				case ProxyAdminCmd.CMD_DISABLE_ALL_HTTP_CONTENT_TESTS:					
				{
					ProxySniffer.disableAllHttpContentTests();						
					os.writeInt(1);
					os.flush();
					break;
				}				
				
				case ProxyAdminCmd.CMD_DISABLE_ALL_HTTP_CONTENT_TESTS_MIME_TYPE:
				{
					String mimeType = ObjectTransfer.readObjectString(is); 
					ProxySniffer.disableAllHttpContentTestsMimeType(mimeType);
					os.writeInt(1);
					os.flush();
					break;
				}
				
				case ProxyAdminCmd.CMD_SET_SIZE_ALL_HTTP_CONTENT_TESTS:					
				{
					int iSize = is.readInt();
					ProxySniffer.setSizeAllHttpContentTests(iSize);						
					os.writeInt(1);
					os.flush();
					break;
				}					
				
				case ProxyAdminCmd.CMD_SET_SIZE_ALL_HTTP_CONTENT_TESTS_MIME_TYPE:
				{
					// Wire order is the int size first, then the MIME type string.
					int iSize = is.readInt();
					String mimeType = ObjectTransfer.readObjectString(is); 
					ProxySniffer.setSizeAllHttpContentTestsMimeType(iSize, mimeType);
					os.writeInt(1);
					os.flush();
					break;
				}		
				
				case ProxyAdminCmd.CMD_REPLACE_STRING_ALL_HTTP_CONTENT_TESTS:
				{
					// Four ObjectTransfer strings, in this order: first search, first replacement,
					// second search, second replacement.
					String sSearchString = ObjectTransfer.readObjectString(is);
					String sReplaceString = ObjectTransfer.readObjectString(is);
					String sSearchString2 = ObjectTransfer.readObjectString(is);
					String sReplaceString2 = ObjectTransfer.readObjectString(is);
					ProxySniffer.replaceStringAllHttpContentTests(sSearchString, sReplaceString, sSearchString2, sReplaceString2);
					os.writeInt(1);
					os.flush();
					break;
				}
				
				case ProxyAdminCmd.CMD_GET_PKCS12_CONTAINER:					
				{
					// The reply is the container's serialization.
					ProxySniffer.getPkcs12container().writeObject(os);						
					os.flush();
					break;
				}
				
				case ProxyAdminCmd.CMD_SET_PKCS12_CONTAINER:					
				{
					// This command writes no reply; the client only sees the connection close
					// after setPkcs12container returns.
					PKCS12Container pkcs12Container = new PKCS12Container();
					pkcs12Container.readObject(is);
					ProxySniffer.setPkcs12container(pkcs12Container);						
					break;
				}
				
				case ProxyAdminCmd.CMD_SET_NTLM_AUTH:					
				{
					// Like CMD_SET_PKCS12_CONTAINER, this writes nothing back.
					String sNtlmAuthentication = ObjectTransfer.readObjectString(is);
					ProxySniffer.setNtlmAuthentication(sNtlmAuthentication);												
					break;
				}
				
				case ProxyAdminCmd.CMD_GET_NTLM_AUTH:					
				{
					String sNtlmAuthentication = ProxySniffer.getNtlmAuthentication();
					// The reply string is framed by ObjectTransfer, so the client must read it
					// with the matching method.
					ObjectTransfer.writeObjectString(os, sNtlmAuthentication);						
					os.flush();
					break;
				}					
									
				case ProxyAdminCmd.CMD_GET_VAR_SOURCE_HANDLER:					
				{
					// The reply is the variable source handler's serialization.
					ProxySniffer.getVarSourceHandler().writeObject(os);						
					os.flush();
					break;
				}
				
				case ProxyAdminCmd.CMD_SET_VAR_SOURCE_HANDLER:					
				{
					ProxySnifferVarSourceHandler proxySnifferVarSourceHandler = new ProxySnifferVarSourceHandler();
					// The handler is decoded fully before setVarSourceHandler is called; the
					// acknowledgement follows only if both succeed.
					proxySnifferVarSourceHandler.readObject(is);
					ProxySniffer.setVarSourceHandler(proxySnifferVarSourceHandler);						
					os.writeInt(1);
					os.flush();
					break;
				}		
				
				case ProxyAdminCmd.CMD_GET_VAR_HANDLER:					
				{
					// The reply is the variable handler's serialization.
					ProxySniffer.getVarHandler().writeObject(os);						
					os.flush();
					break;
				}
				
				case ProxyAdminCmd.CMD_SET_VAR_HANDLER:					
				{
					ProxySnifferVarHandler proxySnifferVarHandler = new ProxySnifferVarHandler();
					// If this or the setter throws one of the ProxySnifferVarHandler exceptions,
					// the catch below logs it, and no acknowledgement has been written yet.
					proxySnifferVarHandler.readObject(is);
					ProxySniffer.setVarHandler(proxySnifferVarHandler);						
					os.writeInt(1);
					os.flush();
					break;
				}				
				
				case ProxyAdminCmd.CMD_SET_ALTERNATE_RECORD_VECTOR:
				{
					// Wire order is the alternate session id, then the record count, then the
					// records.
					int iAlternateSessionId = is.readInt();
					int iSize = is.readInt();
					Vector<ProxyDataRecord> vProxyDataRecords = new Vector<ProxyDataRecord>(iSize);
					for (int iCount = 0; iCount < iSize; iCount++)
					{
						ProxyDataRecord proxyDataRecord = new ProxyDataRecord();
						proxyDataRecord.readObject(is);  
						vProxyDataRecords.addElement(proxyDataRecord);
					}
					// The decoded list is handed over only after every record has been read.
					ProxySniffer.setAlternateRecordVector(iAlternateSessionId, vProxyDataRecords);
					os.writeInt(1);
					os.flush();
					break;
				}
			
				case ProxyAdminCmd.CMD_GET_ALTERNATE_RECORD_VECTOR:
				{					
					int iAlternateSessionId = is.readInt(); 
					// The reply uses the same count-then-records framing as CMD_GET_RECORD_VECTOR.
					Vector vDataRecords = ProxySniffer.getAlternateRecordVector(iAlternateSessionId);
					os.writeInt(vDataRecords.size());
					for (int iCount = 0; iCount < vDataRecords.size(); iCount++)
					{
						((ProxyDataRecord) vDataRecords.elementAt(iCount)).writeObject(os);								
					}
					os.flush();
					break;
				}
			
				case ProxyAdminCmd.CMD_CLEAR_ALTERNATE_RECORD_VECTOR:
				{
					int iAlternateSessionId = is.readInt(); 
					ProxySniffer.clearAlternateRecordVector(iAlternateSessionId);
					os.writeInt(1);
					os.flush();
					break;
				}	
			
				case ProxyAdminCmd.CMD_COPY_ORIG_RECORD_VECTOR_TO_ALTERNATE:
				{					
					// Only the destination session id is sent; the source is the main record
					// vector.
					int iToAlternateSessionId = is.readInt(); 
					ProxySniffer.copyOrigRecordVectorToAlternate(iToAlternateSessionId);
					os.writeInt(1);
					os.flush();
					break;
				}		
			
				case ProxyAdminCmd.CMD_COPY_ALTERNATE_RECORD_VECTOR_TO_ORIG:
				{
					// Only the source session id is sent; the destination is the main record
					// vector.
					int iFromAlternateSessionId = is.readInt(); 					
					
					ProxySniffer.copyAlternateRecordVectorToOrig(iFromAlternateSessionId);
					os.writeInt(1);
					os.flush();										
					break;
				}	
			
				case ProxyAdminCmd.CMD_COPY_ALTERNATE_RECORD_VECTOR_TO_ALTERNATE:
				{
					// Wire order is the source session id, then the destination session id.
					int iFromAlternateSessionId = is.readInt(); 
					int iToAlternateSessionId = is.readInt(); 
					ProxySniffer.copyAlternateRecordVectorToAlternate(iFromAlternateSessionId, iToAlternateSessionId);
					os.writeInt(1);
					os.flush();										
					break;
				}	
				
				case ProxyAdminCmd.CMD_GET_ALTERNATE_RECORD_VECTOR_PAGES:
				{
					int iAlternateSessionId = is.readInt();
					// The reply uses count-then-records framing.
					Vector vDataRecords = ProxySniffer.getAlternateRecordVectorPages(iAlternateSessionId);		
					os.writeInt(vDataRecords.size());
					for (int iCount = 0; iCount < vDataRecords.size(); iCount++)
					{
						((ProxyDataRecord) vDataRecords.elementAt(iCount)).writeObject(os);								
					}
					os.flush();
					break;
				}		
				
				case ProxyAdminCmd.CMD_DELETE_ALTERNATE_PAGES:
				{
					int iAlternateSessionId = is.readInt();
					// The session id precedes the ObjectTransfer-framed index list.
					Vector<Integer> vRecordItems = ObjectTransfer.readObjectIntegerVector(is); 
					ProxySniffer.deleteAlternatePages(iAlternateSessionId, vRecordItems);
					os.writeInt(1);
					os.flush();
					break;
				}				
								
				case ProxyAdminCmd.CMD_GET_ALTERNATE_PAGE:
				{
					int iAlternateSessionId = is.readInt();
					// Wire order is the session id, then the page break number.
					int iPageBreakNumber = is.readInt();
					Vector vDataRecords = ProxySniffer.getAlternatePage(iAlternateSessionId, iPageBreakNumber);		
					os.writeInt(vDataRecords.size());
					for (int iCount = 0; iCount < vDataRecords.size(); iCount++)
					{
						((ProxyDataRecord) vDataRecords.elementAt(iCount)).writeObject(os);								
					}
					os.flush();
					break;
				}
				
				case ProxyAdminCmd.CMD_ADD_ALTERNATE_PAGES:
				{
					// The same layout as CMD_ADD_PAGES with the session id in front. The trailing
					// int and boolean are again read left to right within the call.
					int iAlternateSessionId = is.readInt();
					int iNumberOfProxyDatarecords = is.readInt();
					Vector<ProxyDataRecord> vProxyDataRecords = new Vector<ProxyDataRecord>(iNumberOfProxyDatarecords);
					for (int iCount = 0; iCount < iNumberOfProxyDatarecords; iCount++)
					{
						ProxyDataRecord proxyDataRecord = new ProxyDataRecord();
						proxyDataRecord.readObject(is); 
						vProxyDataRecords.addElement(proxyDataRecord);
					}
					ProxySniffer.addAlternatePages(iAlternateSessionId, vProxyDataRecords, is.readInt(), is.readBoolean());
					os.writeInt(1);
					os.flush();
					break;
				}	
				
				case ProxyAdminCmd.CMD_MOVE_ALTERNATE_PAGES:
				{
					int iAlternateSessionId = is.readInt();
					Vector<Integer> vRecordItems = ObjectTransfer.readObjectIntegerVector(is); 
					// The session id, the index list, then the int and boolean, read in that
					// order.
					ProxySniffer.moveAlternatePages(iAlternateSessionId, vRecordItems, is.readInt(), is.readBoolean());
					os.writeInt(1);
					os.flush();										
					break;
				}				
											
				case ProxyAdminCmd.CMD_SET_TIME_ZONE:
				{														
					String sTimeZone = ObjectTransfer.readObjectString(is);
					// The time zone goes to ProxySnifferSettings rather than ProxySniffer.
					ProxySnifferSettings.setTimeZone(sTimeZone);							
					os.writeInt(1);					
					os.flush();
					break;
				}
					
				case ProxyAdminCmd.CMD_SHUTDOWN:
				{					
					// stops the admin server thread
					serverMainThread.interrupt();																			
					break;
				}
				
				case ProxyAdminCmd.CMD_SET_SELECTED_PAGE_BREAK:
				{
					// The same wire shape as CMD_SET_COLLAPSED_PAGE_BREAK: an int id, then a
					// boolean.
					int iPageBreakId = is.readInt();
					boolean bSelected = is.readBoolean();
					ProxySniffer.setSelectedPageBreak(iPageBreakId, bSelected);
					os.writeInt(1);
					os.flush();
					break;
				}
				
					
				case ProxyAdminCmd.CMD_IS_SELECTED_PAGE_BREAK:
				{
					int iPageBreakId = is.readInt();
					// Like CMD_IS_COLLAPSED_PAGE_BREAK, the reply is one boolean byte.
					boolean bSelected = ProxySniffer.isSelectedPageBreak(iPageBreakId);
					os.writeBoolean(bSelected);		
					os.flush();
					break;
				}			
				
				case ProxyAdminCmd.CMD_SET_PAGE_BREAK_SCREENSHOT:
				{						
					// The long request id precedes the serialized ScreenshotImage.
					long lRequestId = is.readLong();
					ScreenshotImage screenshotImage = new ScreenshotImage();
					screenshotImage.readObject(is);				
					ProxySniffer.setPageBreakScreenshot(lRequestId, screenshotImage);
					os.writeInt(1);							
					os.flush();
					break;					
				}
				
				case ProxyAdminCmd.CMD_SET_PAGE_BREAK_SCREENSHOT_TEXT:
				{						
					long lRequestId = is.readLong();
					// The caption text is framed by ObjectTransfer.
					String sText = ObjectTransfer.readObjectString(is);				
					ProxySniffer.setPageBreakScreenshotText(lRequestId, sText);
					os.writeInt(1);							
					os.flush();
					break;					
				}
				
				case ProxyAdminCmd.CMD_REMOVE_PAGE_BREAK_SCREENSHOT:
				{						
					// Only the request id is sent; no image data follows.
					long lRequestId = is.readLong();				
					ProxySniffer.removePageBreakScreenshot(lRequestId);					
					os.writeInt(1);							
					os.flush();
					break;					
				}
			}						
		}
		catch (IOException e)
		{
			// This includes EOFException when the client sends fewer bytes than the command
			// expects. It is only logged, since finally closes the connection anyway.
			Stdout.log(e);
		}
		catch (ProxySnifferVarHandlerDupScopeException e)
		{
			// These three exceptions come from calls inside the switch. In every case the call
			// comes before the acknowledgement write, so the client gets no reply when one is
			// thrown.
			Stdout.log(e);
		}
		catch (ProxySnifferVarHandlerInvNameException e)
		{
			Stdout.log(e);
		}
		catch (ProxySnifferVarHandlerKeywordException e)
		{
			Stdout.log(e);
		}
		finally
		{			
			// Closing the output stream first pushes out any bytes not yet flushed. Exceptions are
			// swallowed so the input stream and socket are still closed.
			if (os != null)
			{
				try
				{
					os.close();
				}
				catch (Exception e)
				{}
			}
			
			if (is != null)
			{
				try
				{
					is.close();
				}
				catch (Exception e)
				{}
			}
												
			// A separate try ensures the socket is closed even if closing either stream failed.
			if (clientSocket != null)
			{
				try 
				{
					clientSocket.close();								 								
				}
				catch (Exception e)
				{}
			}					
		}		
	}
}
