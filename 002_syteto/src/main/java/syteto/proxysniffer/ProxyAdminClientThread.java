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
	private ProxyAdminThread serverMainThread = null;
	private Socket clientSocket = null;
	
	/**
	 * ProxyAdminClientThread constructor.
	 * @param serverMainThread
	 * @param clientSocket
	 */
	public ProxyAdminClientThread(ProxyAdminThread serverMainThread, Socket clientSocket)
	{
		this.serverMainThread = serverMainThread;
		this.clientSocket  = clientSocket;
	}

	/**
	 * Client Connection Handler
	 */
	@Override
	public void run() 
	{
		DataInputStream  is = null;
		DataOutputStream os = null;
		try 
		{
			is = new DataInputStream(new BufferedInputStream(clientSocket.getInputStream()));
			os = new DataOutputStream(new BufferedOutputStream(clientSocket.getOutputStream()));
						
			// one action code per connection; most actions answer with 1 on success
			int iAction = is.readInt();
			switch (iAction)
			{
				case 0:
					os.writeInt(1);
					os.flush();
					break;
					
				case 1:
					ProxySniffer.startRecord();
					os.writeInt(1);
					os.flush();
					break;
					
				case 2:
					ProxySniffer.stopRecord();
					os.writeInt(1);
					os.flush();
					break;																							
					
				case 3:				
					ProxySniffer.clearRecord();
					os.writeInt(1);
					os.flush();
					break;
					
				case 4:
				{
					int iPageNumber = is.readInt();
					int iRecordNumber = is.readInt();
					ProxySniffer.deleteItem(iPageNumber, iRecordNumber);
					os.writeInt(1);
					os.flush();
					break;
				}
				
				case 5:
				{
					long lRequestId = is.readLong();
					ProxySniffer.deleteItemById(lRequestId, true);
					os.writeInt(1);
					os.flush();
					break;
				}
				
				case 6:
				{
					ProxySniffer.deleteItemsById(ObjectTransfer.readObjectLongArray(is), true);
					os.writeInt(1);
					os.flush();
					break;
				}

				case 7:
				{
					long lRequestId = is.readLong();
					ProxySniffer.deletePageById(lRequestId, true);
					os.writeInt(1);
					os.flush();
					break;
				}
				
				case 8:
				{
					ProxySniffer.getProxyRecoderSettings().writeObject(os);
					os.flush();
					break;
				}				

				case 9:
				{
					ProxyRecoderSettings proxyRecoderSettings = new ProxyRecoderSettings();
					proxyRecoderSettings.readObject(is); 
					ProxySniffer.setProxyRecoderSettings(proxyRecoderSettings);
					os.writeInt(1);
					os.flush();
					break;
				}						

				case 10:
					ProxySniffer.makeNewSocketPool();
					ProxySniffer.makeNewTunnelSocketPool();
					os.writeInt(1);
					os.flush();
					break;		
					
				case 11:
				{
					String sName = ObjectTransfer.readObjectString(is);
					long lPredecessorRecordId = is.readLong();
					String sPredecessorPageBreakName = ObjectTransfer.readObjectString(is);
					int iToggle = is.readInt();
					ProxySniffer.insertPageBreak(sName, lPredecessorRecordId, sPredecessorPageBreakName, iToggle);
					os.writeInt(1);
					os.flush();
					break;
				}
				
				case 12:
				{
					int iPageBreakId = is.readInt();
					String sPageBreakName = ObjectTransfer.readObjectString(is);
					long lPredecessorRecordId = is.readLong();
					String sPredecessorPageBreakName = ObjectTransfer.readObjectString(is);
					int iToggle = is.readInt();
					ProxySniffer.modifyPageBreak(iPageBreakId, sPageBreakName, lPredecessorRecordId, sPredecessorPageBreakName, iToggle);
					os.writeInt(1);
					os.flush();
					break;
				}
				
				case 13:
				{
					int iPageBreakId = is.readInt();  // iId		
					boolean bSelected = is.readBoolean();  // bSelected
					String sName = ObjectTransfer.readObjectString(is); // sPageBreakName
					long lPredecessorRecordId = is.readLong();  // lPredecessorRecordId
					String sPredecessorPageBreakName = ObjectTransfer.readObjectString(is);  // sPredecessorPageBreakName
					int iToggle = is.readInt(); // iToggle
					ProxySniffer.addPageBreak(iPageBreakId, bSelected, sName, lPredecessorRecordId, sPredecessorPageBreakName, iToggle);
					os.writeInt(1);
					os.flush();
					break;
				}
				
				case 113:
				{
					long lRecordId = is.readLong();  // lRecordId		
					boolean bSelected = is.readBoolean();  // bSelected
					String sName = ObjectTransfer.readObjectString(is); // sPageBreakName
					long lPredecessorRecordId = is.readLong();  // lPredecessorRecordId
					String sPredecessorPageBreakName = ObjectTransfer.readObjectString(is);  // sPredecessorPageBreakName
					int iToggle = is.readInt(); // iToggle
					ProxySniffer.addPageBreakById(lRecordId, bSelected, sName, lPredecessorRecordId, sPredecessorPageBreakName, iToggle);
					os.writeInt(1);
					os.flush();
					break;
				}
				case 14:
				{
					long lPageBreakRecordId = is.readLong();
					String sNameOfPageBreak = ObjectTransfer.readObjectString(is);
					int iThinkTime = is.readInt();
					ProxySniffer.modifyPageBreakDelayAll(lPageBreakRecordId, sNameOfPageBreak, iThinkTime);
					os.writeInt(1);
					os.flush();
					break;
				}
					
				case 15:
				{
					int iPageBreakId = is.readInt();
					boolean bCollapsed = is.readBoolean();
					ProxySniffer.setCollapsedPageBreak(iPageBreakId, bCollapsed);
					os.writeInt(1);
					os.flush();
					break;
				}
				
					
				case 16:
				{
					int iPageBreakId = is.readInt();
					boolean bCollapsed = ProxySniffer.isCollapsedPageBreak(iPageBreakId);
					os.writeBoolean(bCollapsed);		
					os.flush();
					break;
				}
				
				case 17:
				{
					int iRecordNumber = is.readInt();
					PageBreakActionHandler pageBreakActionHandler = new PageBreakActionHandler();
					pageBreakActionHandler.readObject(is);
					ProxySniffer.updatePageBreakActionHandler(iRecordNumber, pageBreakActionHandler);
					os.writeInt(1);
					os.flush();
					break;
				}
				
				case 18:
				{
					long lRequestId = is.readLong();
					int iReturnCode = is.readInt();
					switch (iReturnCode)
					{
						// 1: inner loop action
						case 1:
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
				
				case 119:
				{
					ProxySniffer.deleteAllPageBreakActions();
					os.writeInt(1);
					os.flush();
					break;
				} 

				case 19:
				{
					int iNumberOfPageBreakActionsCleanedUp  = ProxySniffer.cleanupPageBreakActionsInnerLoops();
					iNumberOfPageBreakActionsCleanedUp += ProxySniffer.cleanupPageBreakActionsVarUsersThinkTime();			
					os.writeInt(iNumberOfPageBreakActionsCleanedUp);
					os.flush();
					break;
				}				

				case 20:
				{
					os.writeInt(ProxySniffer.getRecordState());
					os.flush();
					break;
				}
					
				case 21:
				{
					os.writeInt(ProxySniffer.getRecordVectorSize());
					os.flush();
					break;
				}		
					
				case 22:
				{
					Vector vDataRecords = ProxySniffer.getRecordVector();
					os.writeInt(vDataRecords.size());
					for (int iCount = 0; iCount < vDataRecords.size(); iCount++)
					{
						((ProxyDataRecord) vDataRecords.elementAt(iCount)).writeObject(os);								
					}
					os.flush();
					break;
				}
					
				case 23:
				{
					int iRecordNumber = is.readInt();
					ProxyDataRecord proxyDataRecord = (ProxyDataRecord) ProxySniffer.getRecordVector().elementAt(iRecordNumber);
					proxyDataRecord.writeObject(os);
					os.flush();
					break;
				}
				
				case 24:
				{
					os.writeInt(ProxySniffer.getRecordPageBreakNumber());
					os.flush();
					break;
				}
				
				case 25:
				{
					long lId = is.readLong();
					ProxyDataRecord proxyDataRecord = ProxySniffer.getDataRecord(lId);
					boolean bExists = (proxyDataRecord!=null);
					os.writeBoolean(bExists);
					if (bExists) 
						proxyDataRecord.writeObject(os);				
					os.flush();
					break;
				}
				
				case 26:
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
				
				case 27:
				{
					Vector<Integer> vRecordItems = ObjectTransfer.readObjectIntegerVector(is); 
					ProxySniffer.deletePages(vRecordItems);
					os.writeInt(1);
					os.flush();
					break;
				}				
								
				case 28:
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
				
				case 29:
				{
					int iNumberOfProxyDatarecords = is.readInt();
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
				
				case 30:
				{
					Vector<Integer> vRecordItems = ObjectTransfer.readObjectIntegerVector(is); 
					ProxySniffer.movePages(vRecordItems, is.readInt(), is.readBoolean());
					os.writeInt(1);
					os.flush();										
					break;
				}				
				
				case 31:
				{
					ProxySniffer.getSessionFilter().writeObject(os);
					os.flush();
					break;
				}
					
				case 32:
				{
					ProxyDataDumpSessionFilter proxyDataDumpSessionFilter = new ProxyDataDumpSessionFilter();
					proxyDataDumpSessionFilter.readObject(is); 
					ProxySniffer.setSessionFilter(proxyDataDumpSessionFilter);
					os.writeInt(1);
					os.flush();
					break;
				}
					
				case 39:
				{
					// index of the last record before the next page break, or -1
					int iRecordNumber = is.readInt();
					int iSize = ProxySniffer.getRecordVector().size();					
					int iNextPageBreakIndex = -1;
					if ( (iSize != 0) && (iRecordNumber <= (iSize - 1)) )
					{
						if (iRecordNumber != ProxySniffer.getRecordVector().size() - 1)
						{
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
					
				case 40:
				{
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
				
				case 41:
				{
					long lHostId = is.readLong();
					HttpContentTest httpContentTest = new HttpContentTest();
					httpContentTest.readObject(is);						
					ProxySniffer.setHttpContentTest(lHostId, httpContentTest);						
					os.writeInt(1);
					os.flush();
					break;
				}

				case 42:
				{
					ProxySniffer.resetAllHttpContentTests();						
					os.writeInt(1);
					os.flush();
					break;
				}
					
				case 43:
				{
					String mimeType = ObjectTransfer.readObjectString(is); 
					ProxySniffer.resetAllHttpContentTestsMimeType(mimeType);
					os.writeInt(1);
					os.flush();
					break;
				}
				
				case 44:					
				{
					long lHostId = is.readLong();
					ProxySniffer.resetSingleHttpContentTest(lHostId);						
					os.writeInt(1);
					os.flush();
					break;
				}
				
				case 45:					
				{
					ProxySniffer.disableAllHttpContentTests();						
					os.writeInt(1);
					os.flush();
					break;
				}				
				
				case 46:
				{
					String mimeType = ObjectTransfer.readObjectString(is); 
					ProxySniffer.disableAllHttpContentTestsMimeType(mimeType);
					os.writeInt(1);
					os.flush();
					break;
				}
				
				case 47:					
				{
					int iSize = is.readInt();
					ProxySniffer.setSizeAllHttpContentTests(iSize);						
					os.writeInt(1);
					os.flush();
					break;
				}					
				
				case 48:
				{
					int iSize = is.readInt();
					String mimeType = ObjectTransfer.readObjectString(is); 
					ProxySniffer.setSizeAllHttpContentTestsMimeType(iSize, mimeType);
					os.writeInt(1);
					os.flush();
					break;
				}		
				
				case 49:
				{
					String sSearchString = ObjectTransfer.readObjectString(is);
					String sReplaceString = ObjectTransfer.readObjectString(is);
					String sMimeTypeValue = ObjectTransfer.readObjectString(is);
					String sHostname = ObjectTransfer.readObjectString(is);
					ProxySniffer.replaceStringAllHttpContentTests(sSearchString, sReplaceString, sMimeTypeValue, sHostname);
					os.writeInt(1);
					os.flush();
					break;
				}
				
				case 50:					
				{
					ProxySniffer.getPkcs12container().writeObject(os);						
					os.flush();
					break;
				}
				
				case 51:					
				{
					PKCS12Container pkcs12Container = new PKCS12Container();
					pkcs12Container.readObject(is);
					ProxySniffer.setPkcs12container(pkcs12Container);						
					break;
				}
				
				case 52:					
				{
					String sNtlmAuthentication = ObjectTransfer.readObjectString(is);
					ProxySniffer.setNtlmAuthentication(sNtlmAuthentication);												
					break;
				}
				
				case 53:					
				{
					String sNtlmAuthentication = ProxySniffer.getNtlmAuthentication();
					ObjectTransfer.writeObjectString(os, sNtlmAuthentication);						
					os.flush();
					break;
				}					
									
				case 60:					
				{
					ProxySniffer.getVarSourceHandler().writeObject(os);						
					os.flush();
					break;
				}
				
				case 61:					
				{
					ProxySnifferVarSourceHandler proxySnifferVarSourceHandler = new ProxySnifferVarSourceHandler();
					proxySnifferVarSourceHandler.readObject(is);
					ProxySniffer.setVarSourceHandler(proxySnifferVarSourceHandler);						
					os.writeInt(1);
					os.flush();
					break;
				}		
				
				case 62:					
				{
					ProxySniffer.getVarHandler().writeObject(os);						
					os.flush();
					break;
				}
				
				case 63:					
				{
					ProxySnifferVarHandler proxySnifferVarHandler = new ProxySnifferVarHandler();
					proxySnifferVarHandler.readObject(is);
					ProxySniffer.setVarHandler(proxySnifferVarHandler);						
					os.writeInt(1);
					os.flush();
					break;
				}				
				
				case 70:
				{
					int iAlternateSessionId = is.readInt();
					int iSize = is.readInt();
					Vector<ProxyDataRecord> vProxyDataRecords = new Vector<ProxyDataRecord>(iSize);
					for (int iCount = 0; iCount < iSize; iCount++)
					{
						ProxyDataRecord proxyDataRecord = new ProxyDataRecord();
						proxyDataRecord.readObject(is);  
						vProxyDataRecords.addElement(proxyDataRecord);
					}
					ProxySniffer.setAlternateRecordVector(iAlternateSessionId, vProxyDataRecords);
					os.writeInt(1);
					os.flush();
					break;
				}
			
				case 71:
				{					
					int iAlternateSessionId = is.readInt(); 
					Vector vDataRecords = ProxySniffer.getAlternateRecordVector(iAlternateSessionId);
					os.writeInt(vDataRecords.size());
					for (int iCount = 0; iCount < vDataRecords.size(); iCount++)
					{
						((ProxyDataRecord) vDataRecords.elementAt(iCount)).writeObject(os);								
					}
					os.flush();
					break;
				}
			
				case 72:
				{
					int iAlternateSessionId = is.readInt(); 
					ProxySniffer.clearAlternateRecordVector(iAlternateSessionId);
					os.writeInt(1);
					os.flush();
					break;
				}	
			
				case 73:
				{					
					int iToAlternateSessionId = is.readInt(); 
					ProxySniffer.copyOrigRecordVectorToAlternate(iToAlternateSessionId);
					os.writeInt(1);
					os.flush();
					break;
				}		
			
				case 74:
				{
					int iFromAlternateSessionId = is.readInt(); 					
					
					ProxySniffer.copyAlternateRecordVectorToOrig(iFromAlternateSessionId);
					os.writeInt(1);
					os.flush();										
					break;
				}	
			
				case 75:
				{
					int iToAlternateSessionId = is.readInt(); 
					int iFromAlternateSessionId = is.readInt(); 
					ProxySniffer.copyAlternateRecordVectorToAlternate(iToAlternateSessionId, iFromAlternateSessionId);
					os.writeInt(1);
					os.flush();										
					break;
				}	
				
				case 76:
				{
					int iAlternateSessionId = is.readInt();
					Vector vDataRecords = ProxySniffer.getAlternateRecordVectorPages(iAlternateSessionId);		
					os.writeInt(vDataRecords.size());
					for (int iCount = 0; iCount < vDataRecords.size(); iCount++)
					{
						((ProxyDataRecord) vDataRecords.elementAt(iCount)).writeObject(os);								
					}
					os.flush();
					break;
				}		
				
				case 77:
				{
					int iAlternateSessionId = is.readInt();
					Vector<Integer> vRecordItems = ObjectTransfer.readObjectIntegerVector(is); 
					ProxySniffer.deleteAlternatePages(iAlternateSessionId, vRecordItems);
					os.writeInt(1);
					os.flush();
					break;
				}				
								
				case 78:
				{
					int iAlternateSessionId = is.readInt();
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
				
				case 79:
				{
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
				
				case 80:
				{
					int iAlternateSessionId = is.readInt();
					Vector<Integer> vRecordItems = ObjectTransfer.readObjectIntegerVector(is); 
					ProxySniffer.moveAlternatePages(iAlternateSessionId, vRecordItems, is.readInt(), is.readBoolean());
					os.writeInt(1);
					os.flush();										
					break;
				}				
											
				case 1000:
				{														
					String sTimeZone = ObjectTransfer.readObjectString(is);
					ProxySnifferSettings.setTimeZone(sTimeZone);							
					os.writeInt(1);					
					os.flush();
					break;
				}
					
				case 99:
				{					
					// stops the admin server thread
					serverMainThread.interrupt();																			
					break;
				}
				
				case 115:
				{
					int iPageBreakId = is.readInt();
					boolean bDeselect = is.readBoolean();
					ProxySniffer.setSelectedPageBreak(iPageBreakId, bDeselect);
					os.writeInt(1);
					os.flush();
					break;
				}
				
					
				case 116:
				{
					int iPageBreakId = is.readInt();
					boolean bSelected = ProxySniffer.isSelectedPageBreak(iPageBreakId);
					os.writeBoolean(bSelected);		
					os.flush();
					break;
				}			
				
				case 200:
				{						
					long lRequestId = is.readLong();
					ScreenshotImage screenshotImage = new ScreenshotImage();
					screenshotImage.readObject(is);				
					ProxySniffer.setPageBreakScreenshot(lRequestId, screenshotImage);
					os.writeInt(1);							
					os.flush();
					break;					
				}
				
				case 201:
				{						
					long lRequestId = is.readLong();
					String sText = ObjectTransfer.readObjectString(is);				
					ProxySniffer.setPageBreakScreenshotText(lRequestId, sText);
					os.writeInt(1);							
					os.flush();
					break;					
				}
				
				case 202:
				{						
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
			Stdout.log(e);
		}
		catch (ProxySnifferVarHandlerDupScopeException e)
		{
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
