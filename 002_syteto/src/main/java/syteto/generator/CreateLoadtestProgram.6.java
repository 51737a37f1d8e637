package syteto.generator;

import syteto.proxysniffer.HttpContentTest;
import syteto.proxysniffer.HttpRequest;
import syteto.proxysniffer.HttpResponse;
import syteto.proxysniffer.ProxyDataRecord;
import syteto.proxysniffer.ProxySnifferVar;
import syteto.proxysniffer.ProxySnifferVarAssignerDataInstance;
import syteto.proxysniffer.ProxySnifferVarAssignerLoadtestPlugin;
import syteto.proxysniffer.ProxySnifferVarAssignerRequestAmfDataById;
import syteto.proxysniffer.ProxySnifferVarAssignerRequestContentTextLinePattern;
import syteto.proxysniffer.ProxySnifferVarAssignerRequestContentTextPattern;
import syteto.proxysniffer.ProxySnifferVarAssignerRequestFileTextPattern;
import syteto.proxysniffer.ProxySnifferVarAssignerRequestHeader;
import syteto.proxysniffer.ProxySnifferVarAssignerRequestHeaderTextPattern;
import syteto.proxysniffer.ProxySnifferVarAssignerRequestXml;
import syteto.proxysniffer.ProxySnifferVarExtractorAmfDataByTreeKey;
import syteto.proxysniffer.ProxySnifferVarExtractorDataInstance;
import syteto.proxysniffer.ProxySnifferVarExtractorFormAction;
import syteto.proxysniffer.ProxySnifferVarExtractorFormItem;
import syteto.proxysniffer.ProxySnifferVarExtractorFormTarget;
import syteto.proxysniffer.ProxySnifferVarExtractorJsessionId;
import syteto.proxysniffer.ProxySnifferVarExtractorLoadtestPlugin;
import syteto.proxysniffer.ProxySnifferVarExtractorRedirectionPattern;
import syteto.proxysniffer.ProxySnifferVarExtractorResponseHeader;
import syteto.proxysniffer.ProxySnifferVarExtractorTextLinePattern;
import syteto.proxysniffer.ProxySnifferVarExtractorUniqueHyperlink;
import syteto.proxysniffer.ProxySnifferVarExtractorUrlRedirection;
import syteto.proxysniffer.ProxySnifferVarExtractorXml;
import syteto.proxysniffer.ProxySnifferVarHandler;
import syteto.proxysniffer.ProxySnifferVarSourceDataInstance;
import syteto.proxysniffer.ProxySnifferVarSourceHandler;
import syteto.proxysniffer.ProxySnifferVarSourceLoadtestPlugin;
import syteto.utils.ExternalParamFile;
import syteto.utils.HtmlHeaderCookieExtractor;
import syteto.utils.Lib;
import syteto.utils.NextProxyConfig;
import syteto.utils.NtlmConfig;
import syteto.utils.TextLineTokenExtractorItem;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.URLDecoder;
import java.util.StringTokenizer;
import java.util.Vector;

public class CreateLoadtestProgram
{
	/**
	 * Collects parameter values too long to emit inline, keyed by extVar<id>_<paramNr>, across all
	 * requests written by this instance.
	 */
	private ExternalParamFile externalParamFile = new ExternalParamFile();
    private NextProxyConfig nextProxyConfig = null;
    /**
     * Keep-Alive is emitted only when this is 1. At 0 every request sends Connection: close.
     */
    private int httpProtocolVersion = 0;
	private boolean allowKeepAlive = true;
	private boolean stripReferer = true;
	private boolean acceptAll = true;   
	private boolean useBasicAuthFile = false;
	private boolean addDigestSupport = false;
	private NtlmConfig ntlmConfig = null;
    private boolean stripJ2EEsessionId = true;
	private String urlRewriteParameterName = null;
	private String urlRewriteVarName = null;

	/**
	 * Passed to every Tab writer. It is null unless set before writing.
	 */
	private InnerLoopStack innerLoopStack = null;
	

    /**
     * Writes the Java source for one recorded request: its locals, request header, execution,
     * response checks, var extraction and plugin calls. localId numbers the emitted locals,
     * globalId is only logged, and nrTab sets the base indentation. Throws IOException on an
     * unknown content test algorithm.
     */
    private void writeHttpRequest(PrintWriter printWriter, int globalId, 
                                  int localId, ProxyDataRecord proxyDataRecord,
                                  int httpContentTestAlgorithm, 
                                  ProxySnifferVarSourceHandler varSourceHandler,
                                  ProxySnifferVarHandler varHandler,
                                  int nrTab)
        throws IOException
    {
        HttpRequest httpRequest = proxyDataRecord.getHttpRequest();
        HttpResponse httpResponse = proxyDataRecord.getHttpResponse();
        HttpContentTest httpContentTest = proxyDataRecord.getHttpContentTest();
        int i;

        // Zero-padded to at least four digits, e.g. localId 7 gives "0007". It is used as a suffix
        // on every emitted local (requestFile0007, requestHeader0007 and so on) so that several
        // requests can share one method body. Ids of 10000 or more stay unpadded with five or more
        // digits.
        String idASCII = "" + localId;
        while (idASCII.length() < 4) idASCII = "0" + idASCII;

    
        //--- write HTTP REQUEST (dump header only)

        Tab t = new Tab(printWriter, nrTab, innerLoopStack);
    
        t.println("");                    
        t.println("");                    
        t.println("");                    
        t.println("		// --- HTTP REQUEST: Test [" + localId + "] <- WEB ADMIN Index " + globalId + " ---");		
    
        // The page title is logged only when the recorded response had one.
        String pageTitle = httpResponse.getHtmlTitle();
        if (pageTitle != null)
        {
    	    t.println("		log();");	    
    	    t.println("		log(\"# title: " + StringToJava.convert(pageTitle) + "\");");	    
        }

        
        // Becomes true when protocol, host or port comes from a variable. In that case the Host
        // header is rebuilt from the three emitted locals.
        boolean controlSsl = false;
        String defaultProt = "http";
        if (httpRequest.useSSL()) defaultProt = "https";
        ProxySnifferVar var;
        ProxySnifferVar vars[];
        ProxySnifferVarAssignerDataInstance varAssigners[];

        
        if (varHandler.selectRequestProtocolVarsAndAssigners(proxyDataRecord.getId()) >= 1)
        {
            controlSsl = true;
    		vars = varHandler.getSelectedVars();
    		var = vars[0];
    	    // Only the first selected var supplies the protocol.
    	    t.println("		String requestProt" + idASCII + " = " + var.getName() + ";");
        }
        else
    	    t.println("		String requestProt" + idASCII + " = \"" + defaultProt + "\";");
        
        if (varHandler.selectRequestHostVarsAndAssigners(proxyDataRecord.getId()) >= 1)
        {
            controlSsl = true;
    		vars = varHandler.getSelectedVars();
    		var = vars[0];
    	    t.println("		String requestHost" + idASCII + " = " + var.getName() + ";");
        }
        else
    	    t.println("		String requestHost" + idASCII + " = \"" + httpRequest.getHost() + "\";");
        
        if (varHandler.selectRequestPortVarsAndAssigners(proxyDataRecord.getId()) >= 1)
        {
            controlSsl = true;
    		vars = varHandler.getSelectedVars();
    		var = vars[0];
    	    // The port var is a string and is parsed at run time by the emitted code.
    	    t.println("		int    requestPort" + idASCII + " = Integer.valueOf(" + var.getName() + ").intValue();");
        }
        else
    	    t.println("		int    requestPort" + idASCII + " = " + httpRequest.getPort() + ";");
	    
    	    
	//--- extract request file
        String requestFile = StringToJava.convert(httpRequest.getUri());
	
	    // Parameters are split off only when '?' is neither the first nor the last character.
	    // "/a?" and "?x" are both written as a plain file name, '?' included.
	    if (requestFile.indexOf("?") > 0 && !requestFile.endsWith("?"))
	    {
    	    // -- scan and process file name and parameters
    	    
    	    HttpCgiParamHandler cgiParams;
    	
    	    // Splits at the first '?'. Any later '?' stays inside the parameter string.
    	    int pos = requestFile.indexOf("?");
    	    String file = requestFile.substring(0, pos);
	        String params = requestFile.substring(pos + 1);
		
	        // Stripping the session id takes precedence. The URL rewrite variable is inserted only
	        // when stripping is off and the file carries the rewrite parameter.
	        if (stripJ2EEsessionId)
	        {
	        	file = stripJsessionId(file);
    	        t.println("		String requestFile" + idASCII + " = \"" + file + "\" +");
	        }
	        else if (urlRewriteParameterName != null && hasJsessionId(file, urlRewriteParameterName))
	        {
	        	file = getJsessionIdHeadFile(file);
        	    // Ends with " +" because the parameter lines below continue the same expression.
        	    t.println("		String requestFile" + idASCII + " = \"" + file + "\" + " + urlRewriteVarName + " +");
	        }
	        else
	            t.println("		String requestFile" + idASCII + " = \"" + file + "\" +");	        
	            
	        cgiParams = new HttpCgiParamHandler(params);
		
    	    Vector paramNameVector = cgiParams.getParamNameVector();
    	    Vector paramEqualVector = cgiParams.getParamEqualVector();
    	    Vector paramValueVector = cgiParams.getParamValueVector();
    	    
            String paramName;
            String paramEqual;
            String paramValue;
            
            boolean paramIsVar;
            
            for (int paramNr = 0; paramNr < paramNameVector.size(); paramNr++)
		    {
                paramName = (String)paramNameVector.elementAt(paramNr);
                paramEqual = (String)paramEqualVector.elementAt(paramNr);
                paramValue = (String)paramValueVector.elementAt(paramNr);
        
                // -- check if this cgi parameter has a var assigner
                
                paramIsVar = (varHandler.selectUrlCgiVarsAndAssignersEncDec(proxyDataRecord.getId(), paramName) > 0);
		        
	            // Each parameter line opens a string literal. The value branch below writes the
	            // closing quote, or closes it before the appended variable or external value.
	            t.print("				\"");
	            
			    // The first parameter is prefixed with '?', every later one with '&'.
			    if (paramNr > 0)
	                t.print("&");
	            else
	                t.print("?");
	            
	            t.print(paramName + paramEqual);
                
                if (!paramIsVar)
                {
                    // long values are moved to the external parameter file
                    if (paramValue.length() <= 16384)
                        t.print(paramValue + "\"");
                    else
                    {
                        String paramVarName = "extVar" + idASCII + "_" + paramNr;
                        externalParamFile.putParam(paramVarName, paramValue);
                        t.print("\" + externalParamFile.getParamValue(\"" + paramVarName + "\")");						
                    }
                }
		        else
		        {
                    // Only the first selected var and its first value action are used for this
                    // parameter.
                    var = varHandler.getSelectedVars()[0];
    
                    // 0 == no action, 1 == URL encode, 2 == URL decode
                    switch (varHandler.getSelectedValueActions()[0])
                    {
   	                    case 0 :
    		            	t.print("\" + " + var.getName());
    		            	break;
    		            	
   	                    case 1 :
    		            	t.print("\" + java.net.URLEncoder.encode(" + var.getName() + ")");
    		            	break;
    		            	
   	                    case 2 :
    		            	t.print("\" + java.net.URLDecoder.decode(" + var.getName() + ")");
    		            	break;
                    }
                }
                
		        // The last parameter ends the statement with ';', every other one with " +".
		        if (paramNr == paramNameVector.size() - 1)
                    t.print(";");
                else
		            t.print(" +");
		            
	            // The recorded value is appended as a trailing line comment after the operator, so
	            // the emitted statement still compiles.
	            if (paramIsVar)
	                t.print("		// recorded value = " + paramValue);
	                
                t.println();
		    }
	    }
	    else 
	    {
	        // -- scan and process only file name (no CGI parameters)
	        
	        if (stripJ2EEsessionId)
	        {
	        	requestFile = stripJsessionId(requestFile);
    	        t.println("		String requestFile" + idASCII + " = \"" + requestFile + "\";");
	        }
	        else if (urlRewriteParameterName != null && hasJsessionId(requestFile, urlRewriteParameterName))
	        {
	        	requestFile = getJsessionIdHeadFile(requestFile);
        	    t.println("		String requestFile" + idASCII + " = \"" + requestFile + "\" + " + urlRewriteVarName + ";");
	        }
	        else
	            t.println("		String requestFile" + idASCII + " = \"" + requestFile + "\";");
	    }
		
	    
	//--- check and replace variable within method to access web server (requestFile)
	
	    varHandler.selectRequestFileTextPatternVarsAndAssigners(proxyDataRecord.getId());

		vars = varHandler.getSelectedVars();
		varAssigners = varHandler.getSelectedVarAssigners();
		
		// vars[i] belongs to varAssigners[i]. Both arrays come from the same selection and are
		// walked in parallel.
		for (i = 0; i < varAssigners.length; i++)
		{
		    ProxySnifferVarAssignerRequestFileTextPattern varAssigner = (ProxySnifferVarAssignerRequestFileTextPattern)varAssigners[i];
		    int occPos = varAssigner.getReplaceOccurrencePosition();
	        String comment = "search and replace request file fragment \"" + StringToJava.convert(varAssigner.getReplaceText()) + "\" with variable '" + vars[i].getName() + "' ";
	        // An occurrence position of 0 means every occurrence is replaced.
	        if (occPos != 0)
	            comment += "at occurrence position " + occPos;
	        else
	            comment += "on all occurrences";

    	    t.println("		requestFile" + idASCII + " = Lib.replaceTextPattern(requestFile" + idASCII + ", \""
	                    + StringToJava.convertFull(varAssigner.getReplaceText()) + "\", "
	                    + vars[i].getName() + ", "
	                    + occPos
	                    + ");"
	                    + "		// "
	                    + comment);
        }
        
        // A blank separator line is written only when at least one replacement statement was
        // written.
        if (varAssigners.length > 0) t.println("");


    //--- write HTTP REQUEST REQUEST CONTENT (if any)
	
	    boolean multipartFormRequest = false;
	    boolean applicationXwwwFormUrlencoded = false;
        boolean amfRequest = false; 

	    // With no request content, no requestContent<id> is declared, and HttpTestURL receives
	    // null as its body.
	    if (httpRequest.getContentLength() > 0)
	    {
		    String contentType = httpRequest.getContentType();
			
			if (contentType != null)
			{
			    // -- handle multipart FORM request

				if (contentType.equalsIgnoreCase("multipart/form-data") == true)
				{
					// get varAssigners
					varHandler.selectRequestMultipartFormVarsAndAssigners(proxyDataRecord.getId());
				    
			        vars = varHandler.getSelectedVars();
			        varAssigners = varHandler.getSelectedVarAssigners();
				    
				    // scan header for request disposition boundary string
				    String boundary = null;
			        String contentTypeHeaderField = httpRequest.getHeaderField("Content-Type");
				    if (contentTypeHeaderField != null)
				    {
				        // "boundary" is found case-insensitively. The value is everything after
				        // the next '=', trimmed. For example, "multipart/form-data;
				        // boundary=--xyz" gives "--xyz". If the parameter is absent, null is
				        // passed to generate().
				        int pos = contentTypeHeaderField.toLowerCase().indexOf("boundary");
				        if (pos != -1)
				        {
				            contentTypeHeaderField = contentTypeHeaderField.substring(pos);
					        pos = contentTypeHeaderField.indexOf("=");
					        if (pos != -1) 
					            boundary = contentTypeHeaderField.substring(pos + 1).trim();
				        }
				    }
				    
		            
					// expand request disposition
		            RequestDispositionBuffer requestDispositionBuffer = new RequestDispositionBuffer(httpRequest.getContent());
					// The emitted multipart code must declare binaryRequestContent<id>, because
					// both the Content-Length line and the HttpTestURL body argument below refer
					// to it.
					requestDispositionBuffer.generate(printWriter, idASCII, boundary, vars, varAssigners);
					
					multipartFormRequest = true;
				}
				
			    // -- handle FORM request (cgi parameter & values)
				
				if (contentType.indexOf("x-www-form-urlencoded") >= 0)
				{
				    byte content[] = httpRequest.getContent();
                   
                    StringBuffer sb = new StringBuffer();
                    for (i = 0; i < content.length; i++)
                    {
                        switch (content[i])
                        {
                            case '\r' : sb.append("\\r");           break;
                            case '\n' : sb.append("\\n");           break;
                            case '\"' : sb.append('\\');
                                        sb.append('\"');            break;
                            case '\\' : sb.append('\\');
                                        sb.append('\\');            break;
                            default   : if (content[i] >= ' ' && content[i] <= '~') 
                                            sb.append((char)content[i]);
                                        else
                                        {
                                            int val = content[i];
                                            // Java bytes are signed, so adding 256 maps -128..-1
                                            // to 128..255. For example, byte -23 becomes 233
                                            // before hex conversion.
                                            if (val < 0) val += 256;
                                            sb.append("\\u00");
                                            sb.append(toHex(val));
                                        }
                        }
                    }
           			HttpCgiParamHandler cgiParams = new HttpCgiParamHandler(sb.toString());
				    
		            t.println("		String requestContent" + idASCII + " = ");
				    
        		    Vector paramNameVector = cgiParams.getParamNameVector();
        		    Vector paramValueVector = cgiParams.getParamValueVector();
        		    
                    String paramName;
                    String paramValue;
                    
                    boolean paramIsVar;
                    
                    for (int paramNr = 0; paramNr < paramNameVector.size(); paramNr++)
        		    {
                        paramName = (String)paramNameVector.elementAt(paramNr);
                        paramValue = (String)paramValueVector.elementAt(paramNr);
                
                        paramIsVar = (varHandler.selectRequestContentVarsAndAssignersEncDec(proxyDataRecord.getId(), URLDecoder.decode(paramName)) > 0);   // CAUTION - need decoded parameter name for variable selection
				        
                        // Unlike the URL query, the first body parameter gets no prefix and later
                        // ones get '&'.
                        t.print("				\"");
                        
        				if (paramNr > 0)
                            t.print("&");
                        
        				// The name is written as recorded, still URL-encoded, and '=' is always
        				// written after it.
        				t.print(paramName + "=");
                        
                        if (!paramIsVar)
                        {
                            // if this cgi parameter isn't a variable, use value (encoded)
   
                            if (paramValue.length() <= 16384)
                                t.print(paramValue + "\"");
                            else
                            {
                                String paramVarName = "extVar" + idASCII + "_" + paramNr;
                                externalParamFile.putParam(paramVarName, paramValue);
                                t.print("\" + externalParamFile.getParamValue(\"" + paramVarName + "\")");						
                            }
                        }
                        else
                        {
                            // if this cgi parameter is a variable, write 
                            // variable name and encode/decode if necessary
                            var = varHandler.getSelectedVars()[0];
    
	                        switch (varHandler.getSelectedValueActions()[0])
	                        {
	       	                    case 0 :
	        		            	t.print("\" + " + var.getName());
	        		            	break;
	        		            	
	       	                    case 1 :
	        		            	t.print("\" + java.net.URLEncoder.encode(" + var.getName() + ")");
	        		            	break;
	        		            	
	       	                    case 2 :
	        		            	t.print("\" + java.net.URLDecoder.decode(" + var.getName() + ")");
	        		            	break;
	                        }
                        }
                        
        		        if (paramNr == paramNameVector.size() - 1)
                            t.print(";");
                        else
        		            t.print(" +");

        	            if (paramIsVar)
        	                t.print("		// recorded value = " + paramValue);
                            
                        t.println();
        		    }
                    
					applicationXwwwFormUrlencoded = true;
				}
				
				if (multipartFormRequest || applicationXwwwFormUrlencoded)
				{
				    // request content for multipart/form-data or
					// x-www-form-urlencoded is already written
				}
				else if (httpRequest.isAsciiContent() && !contentType.equalsIgnoreCase("APPLICATION/X-AMF"))
				{
    				// if non multipart or non applicationXwwwFormUrlencoded content is ASCII write it as ASCII
    		    	
    		        t.println("		String requestContent" + idASCII + " = ");
    		        
    			    boolean textLinePatternsFound = (varHandler.selectRequestContentTextLinePatternVarsAndAssigners(proxyDataRecord.getId()) > 0);

    			    if (!textLinePatternsFound)
					{
    					// readLine() drops line terminators and each line is re-emitted with
    					// "\r\n". LF-only content therefore becomes CRLF, and a last line without
    					// a terminator gains one.
    					BufferedReader reader = new BufferedReader(new InputStreamReader(new ByteArrayInputStream(httpRequest.getContent())));
    
    	                String line = reader.readLine();
        				while (line != null)
        				{
        				    t.print("				\"" + StringToJava.convertFull(line) + "\\r\\n\"");
        				    line = reader.readLine();
        				    if (line != null)
        				        t.println(" +");
        				    else
        				        t.println(";");
        				}
    			
    					reader.close();
					}
					else
					{
    					// The content is split into lines of fragments. Fragment type 1 is literal
    					// text; any other type holds a variable name that is emitted unquoted.
    					TextLineTokenAssigner lineTokenAssigner = new TextLineTokenAssigner(httpRequest.getContentString());
    
	                    ProxySnifferVar[] textLineTokenVars = varHandler.getSelectedVars();
	                    ProxySnifferVarAssignerDataInstance[] textLineTokenVarAssigners = varHandler.getSelectedVarAssigners();
	                    
	                    TextLineTokenAssignerItem lineTokenAssignerItem;
	                    
	                    for (i = 0; i < textLineTokenVarAssigners.length; i++)
	                    {
	                        ProxySnifferVarAssignerRequestContentTextLinePattern varAssigner = (ProxySnifferVarAssignerRequestContentTextLinePattern)textLineTokenVarAssigners[i];
	                        
	                        lineTokenAssignerItem = new TextLineTokenAssignerItem(
	                                                            varAssigner.getSearchPatternPosition(),
	                                                            varAssigner.getSearchPattern(),
	                                                            varAssigner.getVarAssignLineOffset(),
	                                                            varAssigner.getDelimiterChars(),
	                                                            varAssigner.getTokenNumber(),
	                                                            textLineTokenVars[i].getName(),
	                                                            null);
	                                                            
	                        lineTokenAssigner.applyAssignerItem(lineTokenAssignerItem, false);		   // fromRecording = false
	                    }
	                    
    				    Vector lines[] = lineTokenAssigner.getLineFragments(); 

    				    for (i = 0; i < lines.length; i++)
                        {
    				        t.print("				");

                            boolean fragmentIsText = false;
                            
                            // fragment type 1 == plain text
                            if (lines[i].size() == 1 && ((TextLineTokenAssignerFragment)lines[i].elementAt(0)).getFragmentType() == 1)
                                fragmentIsText = true;
    				        
    				        if (fragmentIsText)
    				            t.print("\"" + StringToJava.convertFull(((TextLineTokenAssignerFragment)lines[i].elementAt(0)).getFragmentValue()) + "\\r\\n\"");
    				        else
    				        {
                                for (int j = 0; j < lines[i].size(); j++)
                                {
                                    if (j > 0)
                                        t.print(" + ");
                                        
                                    TextLineTokenAssignerFragment fragment = (TextLineTokenAssignerFragment)lines[i].elementAt(j);
                                    if (fragment.getFragmentType() == 1)
                                        t.print("\"" + StringToJava.convertFull(fragment.getFragmentValue()) + "\"");
                                    else
                                        t.print(fragment.getFragmentValue());
                                }
                                // A mixed line gets its CRLF as a separate literal after the last
                                // fragment.
                                t.print(" + \"\\r\\n\"");
                            }

    				        if (i < lines.length - 1)
    				            t.print(" +");
    				        else
    				            t.print(";");
    					        
                            t.println();
    				    }
					}
				}
				else
				{
    	            // Non-ASCII content, or content typed APPLICATION/X-AMF, is written as one
    	            // converted byte literal.
    	            t.println("		String requestContent" + idASCII + " = \"" + StringToJava.convertFull(httpRequest.getContent()) + "\";");
    	            
                    // --- check and assign vars to AMF request (byte[] --> replace values with variables and write new byte[] amfRequestContent)
                    
                    varHandler.selectRequestAmfDataVarsAndAssigners(proxyDataRecord.getId());

            		vars = varHandler.getSelectedVars();
            		varAssigners = varHandler.getSelectedVarAssigners();
            		
            		if (vars.length > 0)
            		{
    				    t.println("		");
    				    t.println("		// assign vars to AMF request");
    				    // amfRequestData and amfRequestContent carry no id suffix. They are shared
    				    // by all requests in the emitted code and reassigned here.
    				    t.println("		amfRequestData = new AmfRequestData(requestContent" + idASCII + ");");
    				    
               		    for (i = 0; i < vars.length; i++)
	                    {
	                        ProxySnifferVarAssignerRequestAmfDataById varAssigner = (ProxySnifferVarAssignerRequestAmfDataById)varAssigners[i];
                            if (varAssigner.assignToBodies())
                                t.println("		amfRequestData.replaceValueInAmfBodies(" + varAssigner.getUniqueAmfId() + ", " + vars[i].getName() + ");");
                            else
                                t.println("		amfRequestData.replaceValueInAmfHeaders(" + varAssigner.getUniqueAmfId() + ", " + vars[i].getName() + ");");
	                    }
            		    
            		    t.println("		amfRequestContent = amfRequestData.toByteArray();");
            		    t.println("		");
            		    
                        // Set only when at least one AMF variable was assigned. Otherwise the body
                        // is still sent from requestContent<id>.getBytes().
                        amfRequest = true;
            		}

				}

                // --- check and replace variables with HTTP request content (requestContent)
                
                varHandler.selectRequestContentTextPatternVarsAndAssigners(proxyDataRecord.getId());

                vars = varHandler.getSelectedVars();
                varAssigners = varHandler.getSelectedVarAssigners();

                for (i = 0; i < varAssigners.length; i++)
                {
                    ProxySnifferVarAssignerRequestContentTextPattern varAssigner = (ProxySnifferVarAssignerRequestContentTextPattern)varAssigners[i];
                    int occPos = varAssigner.getReplaceOccurrencePosition();
                    String comment = "search and replace content fragment \"" + StringToJava.convert(varAssigner.getReplaceText()) + "\" with variable '" + vars[i].getName() + "' ";
                    if (occPos != 0)
                        comment += "at occurrence position " + occPos;
                    else
                        comment += "on all occurrences";

                    t.println("		requestContent" + idASCII + " = Lib.replaceTextPattern(requestContent" + idASCII + ", \""
                                + StringToJava.convertFull(varAssigner.getReplaceText()) + "\", "
                                + vars[i].getName() + ", "
                                + occPos
                                + ");"
                                + "		// "
                                + comment);
                }
                
                if (varAssigners.length > 0) t.println("");
                
    			
                // --- check and assign vars to XML request (String --> String)
                
                varHandler.selectRequestContentXmlVarsAndAssigners(proxyDataRecord.getId());

                vars = varHandler.getSelectedVars();
                varAssigners = varHandler.getSelectedVarAssigners();
                
                if (varAssigners.length > 0)
                {
                    t.println("		// assign vars to XML request");
                    t.println("		XmlContentParser xmlRequestContent" + idASCII + "parser = new XmlContentParser(requestContent" + idASCII + ", this);");
                }
                
                for (i = 0; i < varAssigners.length; i++)
                {
                    ProxySnifferVarAssignerRequestXml varAssigner = (ProxySnifferVarAssignerRequestXml)varAssigners[i];

                    // assign var (value action 1 == URL encode, 2 == URL decode)
                    String variableValue = vars[i].getName();
                    // Value action 1 URL-encodes the var, 2 URL-decodes it, and any other value
                    // uses it unchanged.
                    if (varAssigner.getValueAction() == 1)
                        variableValue = "java.net.URLEncoder.encode(" + variableValue + ")";
                    if (varAssigner.getValueAction() == 2)
                        variableValue = "java.net.URLDecoder.decode(" + variableValue + ")";

                    if (!varAssigner.assignAttribute())                             // --- assign node value
                    {
                        // Assign method 1 replaces the whole value; any other method replaces a
                        // text pattern inside it.
                        if (varAssigner.getAssignMethod() == 1)                                                             // --- assign full value
                            t.println("		xmlRequestContent" + idASCII + "parser.setNodeValue(\"" + StringToJava.convertFull(varAssigner.getXmlPath()) + "\", " + varAssigner.getOccurrenceCount() + ", " + variableValue + ");"
                                        + "		"
                                        + "// recorded value = \"" + varAssigner.getReordedValue() + "\" - replaced with value of var '" + vars[i].getName() + "'");
                        else                                                                                                // --- assign replace pattern
                            t.println("		xmlRequestContent" + idASCII + "parser.setNodeValuePattern(\"" + StringToJava.convertFull(varAssigner.getXmlPath()) + "\", " + varAssigner.getOccurrenceCount() + ", \"" + StringToJava.convertFull(varAssigner.getReplaceText()) + "\", " + varAssigner.getReplaceOccurrencePosition() + ", " + variableValue + ");"
                                        + "		"
                                        + "// recorded value pattern = \"" + varAssigner.getReplaceText() + "\" - replaced with value of var '" + vars[i].getName() + "'");
                    }
                    else                                                            // --- assign attribute value
                    {
                        if (varAssigner.getAssignMethod() == 1)                                                             // --- assign full value
                            t.println("		xmlRequestContent" + idASCII + "parser.setAttributeValue(\"" + StringToJava.convertFull(varAssigner.getXmlPath()) + "\", " + varAssigner.getOccurrenceCount() + ", \"" + StringToJava.convertFull(varAssigner.getAttributeName()) + "\", " + variableValue + ");"
                                        + "		"
                                        + "// recorded value = \"" + varAssigner.getReordedValue() + "\" - replaced with value of var '" + vars[i].getName() + "'");
                        else                                                                                                // --- assign replace pattern
                            t.println("		xmlRequestContent" + idASCII + "parser.setAttributeValuePattern(\"" + StringToJava.convertFull(varAssigner.getXmlPath()) + "\", " + varAssigner.getOccurrenceCount() + ", \"" + StringToJava.convertFull(varAssigner.getAttributeName()) + "\", \"" + StringToJava.convertFull(varAssigner.getReplaceText()) + "\", " + varAssigner.getReplaceOccurrencePosition() + ", " + variableValue + ");"
                                        + "		"
                                        + "// recorded value pattern = \"" + varAssigner.getReplaceText() + "\" - replaced with value of var '" + vars[i].getName() + "'");
                    }
                }
                
                if (varAssigners.length > 0)
                {
                    // The XML result is written back into requestContent<id>, so the
                    // Content-Length line and the getBytes() body argument below both see the
                    // modified text.
                    t.println("		requestContent" + idASCII + " = xmlRequestContent" + idASCII + "parser.getXMLAsText();");
                    t.println("");
                }
                
	        }
			else
			{
				// Content-Type is null, write content as string
    	        t.println("		String requestContent" + idASCII + " = \"" + StringToJava.convertFull(httpRequest.getContent()) + "\";");
			}
	    }
	
    
	    // --- write request HTTP HEADER and check header variables
	        
	    Vector header = httpRequest.getHeader();
	    
	    String httpLine = "";
	    String httpField = "";
	    String httpValue = "";
	    
	    int pos;
	    
		// Builds the request line as emitted code: the recorded method, the file from
		// requestFile<id>, and the protocol version from the emitted program's
		// httpProtocolVersion. For example: "GET " + requestFile0007 + " HTTP/" +
		// httpProtocolVersion + "\r\n".
		String requestLine = httpRequest.getHttpMethod() + " \" + requestFile" + idASCII + " + \" HTTP/\" + httpProtocolVersion + \"";			

	    t.println("		String requestHeader" + idASCII + " = \"" + requestLine + "\\r\\n\" + ");
		
	    boolean connectionlineFound = false;

	    for (int j = 0; j < header.size(); j++)
	    {
	        // The trimmed, lower-cased copy is used only for prefix matching. Lines written
	        // verbatim use the original header text.
	        httpLine = ((String)header.elementAt(j)).trim().toLowerCase();
	        
	        httpField = "";
		    httpValue = "";
		    
		    pos = ((String)header.elementAt(j)).indexOf(":");
            
            if (pos != -1) 
            {
       	        httpField = (((String)header.elementAt(j)).substring(0, pos)).trim();
			    httpValue = (((String)header.elementAt(j)).substring(pos + 1)).trim();
            }
	        
	        if (httpLine.startsWith("proxy-authorization")) continue;		   // filtered field within proxy recording
	        if (httpLine.startsWith("proxy-connection")) continue;		   // filtered field within proxy recording
	        
            if (httpLine.startsWith("authorization") && useBasicAuthFile)
            {	            
        		// The delimiters split on ':' and whitespace, so the first token is the field name
        		// and the second is the auth scheme.
        		StringTokenizer token = new StringTokenizer(httpLine, ": \t\r\n");
        		token.nextToken();
        		if (token.hasMoreTokens() && token.nextToken().equalsIgnoreCase("basic"))
        		{
			        // The recorded Basic credentials are replaced by the basicUserAuthorization
			        // variable of the emitted program.
			        t.println("				\"Authorization: Basic \" + basicUserAuthorization + \"\\r\\n\" + ");
			        continue;
        		}
    		}
            // Digest headers are always dropped. A Basic header with useBasicAuthFile off falls
            // through and is written as recorded.
            if (httpLine.startsWith("authorization"))
            {
        		StringTokenizer token = new StringTokenizer(httpLine, ": \t\r\n");
        		token.nextToken();
        		if (token.hasMoreTokens() && token.nextToken().equalsIgnoreCase("digest"))
        			continue;						// skip recorded digest authorization
			}
	        
	        // Recorded Cookie lines are never copied into the request.
	        if (httpLine.startsWith("cookie")) continue;
	        if (httpLine.startsWith("referer") && stripReferer) continue;	      
	        
	        // The colon restricts this to the Accept field itself, so Accept-Language and
	        // Accept-Encoding are written as recorded.
	        if (httpLine.startsWith("accept:") && acceptAll)
	        {
			    t.println("				\"Accept: */*\\r\\n\" + ");
	            continue;
	        }
	        if (httpLine.startsWith("pragma") && !httpLine.endsWith("no-cache")) continue;
	        if (httpLine.startsWith("if-modified-since")) continue;
	        if (httpLine.startsWith("etag")) continue;
	        if (httpLine.startsWith("cache-control") && !httpLine.endsWith("no-cache")) continue;
	        
	        
	        // The Host field is rebuilt only when protocol, host or port comes from a variable.
	        // Otherwise the recorded Host line is written verbatim by the generic branch.
	        if (httpLine.startsWith("host:") && controlSsl)
	        {
			    t.println("				\"Host: \" + ParseUrl.reconstructHostHeaderField(requestProt" + idASCII + ", requestHost" + idASCII + ", requestPort" + idASCII + ")" + " + \"\\r\\n\" + "
	                        + "		// recorded value = " + (String)header.elementAt(j));
            }
			else
   	        if (httpLine.startsWith("connection"))
   	        {
    	        connectionlineFound = true;
    	        
    	        // Keep-Alive is sent only when the protocol version field is 1 and keep-alive is
    	        // allowed. Every other case sends close.
    	        if (httpProtocolVersion != 1)
    			    t.println("				\"Connection: close\\r\\n\" + ");
    			else
    			{
    		        if (allowKeepAlive)
        				t.println("				\"Connection: Keep-Alive\\r\\n\" + ");
    		        else
        				t.println("				\"Connection: close\\r\\n\" + ");
        		}
            	
            }
    		else
            if (httpLine.startsWith("content-length") && httpRequest.getContentLength() > 0)
            {
                if (!multipartFormRequest)
                {
                    if (!amfRequest)
                    {
                        t.print("				\"Content-Length: \" + requestContent" + idASCII + ".length() + \"\\r\\n\" + ");
                        t.println("		// " + StringToJava.convert((String)header.elementAt(j)));
                    }
                    else
       			        t.println("				\"Content-Length: \" + amfRequestContent.length + \"\\r\\n\" + ");
                }
                else
                {
                    t.print("				\"Content-Length: \" + binaryRequestContent" + idASCII + ".length + \"\\r\\n\" + ");
                    t.println("		// " + StringToJava.convert((String)header.elementAt(j)));
                }
			}
			else
			{
                // --- write remaining HTTP HEADER fields
    			// --- check and assign var values to HTTP request header fields
        				        
                // filter HTTP header fields without var assigners 
                ProxySnifferVarAssignerRequestHeader[] requestHeaderVarAssigners = varHandler.getRequestHeaderVarAssigners(proxyDataRecord.getId(), httpField);
                
                // Header fields without a var assigner are copied as recorded.
                if (requestHeaderVarAssigners.length == 0)
                    t.println("				\"" + StringToJava.convert((String)header.elementAt(j)) + "\\r\\n\" + ");
				else
                {
                    // The assign method is read from the first assigner only, and it decides how
                    // all assigners for this field are applied.
                    if (requestHeaderVarAssigners[0].getAssignMethod() == 1)
        		    {
                        // Case I: replace full http field value with var value
                        
                        String variableValue = requestHeaderVarAssigners[0].getVarName();        // only the first var assigner is used for a full value replacement
                        
                        // if necessary - URL encode/decode
                        if (requestHeaderVarAssigners[0].getValueAction() == 1)
                            variableValue = "java.net.URLEncoder.encode(" + variableValue + ")";
                        if (requestHeaderVarAssigners[0].getValueAction() == 2)
                            variableValue = "java.net.URLDecoder.decode(" + variableValue + ")";
        
        		        t.println("				\"" + StringToJava.convert(httpField) + ": \" + " + variableValue + " + \"\\r\\n\" + ");
                    }
                    
                    if (requestHeaderVarAssigners[0].getAssignMethod() == 2)
        		    {
                        // Case II: replace HTTP header fragment with var values

                        String recordedHttpHeaderField = "\"" + StringToJava.convert(httpValue) + "\"";
                        String replaceVars = recordedHttpHeaderField;			        
                        
                        for (i = 0; i < requestHeaderVarAssigners.length; i++)
                        {
       						String variableValue = requestHeaderVarAssigners[i].getVarName();
        		            
        		            // if necessary - URL encode/decode
                            if (requestHeaderVarAssigners[i].getValueAction() == 1)
                                variableValue = "java.net.URLEncoder.encode(" + variableValue + ")";
                            if (requestHeaderVarAssigners[i].getValueAction() == 2)
                                variableValue = "java.net.URLDecoder.decode(" + variableValue + ")";
        		            
        		            // Each assigner wraps the previous expression, so the recorded value
        		            // is replaced by the first assigner first. Two assigners give
        		            // Lib.replaceTextPattern(Lib.replaceTextPattern("v", "a", x, 0), "b",
        		            // y, 0).
        		            replaceVars = "Lib.replaceTextPattern(" + replaceVars + ", \""
        		                            + StringToJava.convert(requestHeaderVarAssigners[i].getReplaceText()) + "\", "
        		                            + variableValue
        		                            + ", " + requestHeaderVarAssigners[i].getReplaceOccurrencePosition() + ")";
                        }
        		        
        				t.println("				\"" + StringToJava.convert(httpField) + ": \" + " + replaceVars + " + \"\\r\\n\" + ");
                    }
                }
            }
	    }

        // Guarantees exactly one Connection field, using the same rule as above, when the
        // recording had none.
        if (!connectionlineFound)
        {
            if (httpProtocolVersion != 1)
   			    t.println("				\"Connection: close\\r\\n\" + ");
   			else
   			{
    	        if (allowKeepAlive)
       				t.println("				\"Connection: Keep-Alive\\r\\n\" + ");
    	        else
       				t.println("				\"Connection: close\\r\\n\" + ");
       		}
        }
		
        // end of HTTP request header
		
		t.println("				\"\\r\\n\";");
	    
        t.println("");
	
	
		// EXECUTE URL
		
	    t.println("		// execute request");
        
        t.print("		testURL = new HttpTestURL(requestProt" + idASCII + ", "
		        	+ "requestHost" + idASCII + ", "
		        	+ "requestPort" + idASCII + ", "
		        	+ "requestHeader" + idASCII + ", ");
	        	
        // The body argument follows the same choice as the Content-Length line: multipart binary,
        // AMF bytes, or the request content string.
        if (httpRequest.getContentLength() > 0)
        {
            if (!multipartFormRequest)
            {
                if (!amfRequest)
                    t.print("requestContent" + idASCII + ".getBytes(), ");
                else
                	t.print("amfRequestContent, ");
            }
            else
                t.print("binaryRequestContent" + idASCII + ", ");
        }
        else
            t.print("null, ");		        	

  		t.println("requestTimeout, socketPool, cookieHandler, httpLogVectorObject);");
	
    //--- check and replace variables with HTTP request header fields
	    
		ProxySnifferVarAssignerRequestHeaderTextPattern[] requestHeaderTextPatternVarAssigners = varHandler.getRequestHeaderTextPatternVarAssigners(proxyDataRecord.getId());
	    
       	// These run on the built test URL, so they apply to every header field, including ones
       	// rewritten above.
       	for (i = 0; i < requestHeaderTextPatternVarAssigners.length; i++)
       	{
        		t.println("		testURL.replaceRequestHeaderFieldTextPattern(\"" + StringToJava.convertFull(requestHeaderTextPatternVarAssigners[i].getReplaceText()) + "\", " + requestHeaderTextPatternVarAssigners[i].getVarName() + ");" 
        		            + "		// search within all request header fields a text pattern and replace it with a variable value");
        }
        
        
	    // --- SET NEXTPROXY and DIGEST AUTH	
	
		if (nextProxyConfig != null)
    	    t.println("		testURL.setProxy(nextProxyConfig);");
		    
        if (addDigestSupport && httpResponse.getStatus() != 401)		// inline digest authentication only if the recorded response was not a 401
    	    t.println("		testURL.setDigestAuthentication(digestAuthContext);");
    	
    	if (ntlmConfig != null)
        	t.println("		testURL.setNtlmAuthentication(ntlmConfig);");
    	
    	
        // --- SET STATUS TEXT and START RESPONSE CHECKS	
        
        // write protocol request line [threadStep] get file http/1.x -> status code
        t.println("		performanceData.setInfoText(threadStep, testURL);");
        t.println("		log(\"[\" + threadStep + \"] \" + testURL.getRequestInfoText() + \" ...\");");


		//--- write calls and sources of PLUG-INS BEFORE URL CALL

		ProxySnifferVarSourceLoadtestPlugin pluginsBefore[] = varSourceHandler.getPluginsByUrlExecutionScope(proxyDataRecord.getId(), true);
		ProxySnifferVarSourceLoadtestPlugin pluginsAfter[]  = varSourceHandler.getPluginsByUrlExecutionScope(proxyDataRecord.getId(), false);
        
        ProxySnifferVarAssignerLoadtestPlugin[] loadtestPluginVarAssigners;
        ProxySnifferVarExtractorLoadtestPlugin[] loadtestPluginVarExtractors;

        String synchronizedStatement;
	    
        // One plugin context per request is shared by the before and after plugins. It must exist
        // whenever either list is non-empty, because the after-plugin calls in the failure and
        // success branches also reference urlPluginContext<id>.
        if (pluginsBefore.length > 0 || pluginsAfter.length > 0)
        {	        
			t.println("		"); 
			t.println("		LoadtestPluginContext urlPluginContext" + idASCII + " = new LoadtestPluginContext(prxVersion, prxCharEncoding, this, threadNumber, socketPool, cookieHandler, testURL, threadStep);");
        }
        	        
	    for (i = 0; i < pluginsBefore.length; i++)
	    {
		    // write plug-in call
		    t.println("		"); 
		    t.println("		// execute plug-in #" + (pluginsBefore[i].getPluginNr()) + " before url call"); 
		    t.println("		log(\">>> execute plug-in #" + (pluginsBefore[i].getPluginNr()) + ": " + pluginsBefore[i].getPluginClassName() + "\");"); 
		    
		    // construct scopes 1 and 2 share the plug-in object, so calls are synchronized
		    synchronizedStatement = "";
		    if (pluginsBefore[i].getConstructScope() == 1 || pluginsBefore[i].getConstructScope() == 2)
		    {
			    t.println("		synchronized (" + getLoadTestPluginObjectName(pluginsBefore[i]) + ")"); 
			    t.println("		{"); 
			    // Adds one extra tab to every emitted line inside the synchronized block. It is
			    // empty when no block is opened.
			    synchronizedStatement = "	";
		    }
    		
			// write input parameter sources
            loadtestPluginVarAssigners = varHandler.getLoadtestPluginVarAssigners(pluginsBefore[i].getUniqueKey());
	        for (int k = 0; k < loadtestPluginVarAssigners.length; k++)
	            t.println("		" + synchronizedStatement + "((GenericPluginInterface) " + getLoadTestPluginObjectName(pluginsBefore[i]) + ").setInputParameter(" + loadtestPluginVarAssigners[k].getInputParamNr() + ", " + loadtestPluginVarAssigners[k].getVarName() + ");" + "		// set plug-in input parameter"); 
			
			t.println("		" + synchronizedStatement + "((GenericPluginInterface) " + getLoadTestPluginObjectName(pluginsBefore[i]) + ").execute(urlPluginContext" + idASCII + ");" + "			// execute plug-in");
			t.println("		" + synchronizedStatement + "if (((GenericPluginInterface) " + getLoadTestPluginObjectName(pluginsBefore[i]) + ").getLogVector() != null)" + "			// dump plug-in log"); 
			t.println("			" + synchronizedStatement + "log(((GenericPluginInterface) " + getLoadTestPluginObjectName(pluginsBefore[i]) + ").getLogVector().getLog());"); 

			// write output parameter vars
			loadtestPluginVarExtractors = varHandler.getLoadtestPluginVarExtractors(pluginsBefore[i].getUniqueKey());
	        for (int k = 0; k < loadtestPluginVarExtractors.length; k++)
            {
	    		t.println("		" + synchronizedStatement + loadtestPluginVarExtractors[k].getVarName() + " = (String) ((GenericPluginInterface) " + getLoadTestPluginObjectName(pluginsBefore[i]) + ").getOutputParameter(" + loadtestPluginVarExtractors[k].getOutputParameterNr() + ");" + "		// get plug-in output parameter");   
	    		t.println("		" + synchronizedStatement + "log(\"<<< " + loadtestPluginVarExtractors[k].getVarName() + " = \" + " + loadtestPluginVarExtractors[k].getVarName() + ");"); 
            }
            
		    // Uses the same condition as the opening synchronized block so that the emitted braces
		    // balance.
		    if (pluginsBefore[i].getConstructScope() == 1 || pluginsBefore[i].getConstructScope() == 2)
		    {
			    t.println("		}"); 
		    }
    		
	    }
        	        
    	
	    // --- low level debug for URL execution
	
    	if (httpRequest.getContentLength() > 0)
	    {
	        if (!multipartFormRequest)
	        {
	        	t.println("		if (debugLoops)");
	        	t.println("		{");
	        	t.println("			if (Lib.isAsciiContent(testURL.getRequestContent(), 256))");
		        t.println("				log(\">>> \" + new String(testURL.getRequestContent()));");
		        t.println("			else");
		        t.println("				log(\">>> [binary data]\");");	        	    
	        	t.println("		}");
	        }
	        else
	        {
	        	t.println("		if (debugLoops)");
	        	t.println("			log(\">>> [multipart data]\");");
	        }
	    }
		t.println("		testURL.execute();");
    	t.println("		log(\"   \" + testURL.getShortResultText());");
		
    	
    	// check if content is HTML content (by response content-type and checking header)
    	// if is HTML, extract HTML header cookies if available
    	
    	boolean isHtmlContent = false;
    	// Only responses with content are checked for HTML. An exact TEXT/HTML type counts
    	// directly; otherwise the decompressed content is tested heuristically.
    	if (httpResponse.getContentLength() > 0)
    	{
    	    if (httpResponse.getContentType() != null)
    	    {
        	    isHtmlContent = httpResponse.getContentType().equalsIgnoreCase("TEXT/HTML");
	    	    if (!isHtmlContent && !httpResponse.getContentType().startsWith("IMAGE"))
                    isHtmlContent = Lib.isHeuristicHtmlContent(httpResponse.getDecompressedContent());
    	    }
    	    else
                isHtmlContent = Lib.isHeuristicHtmlContent(httpResponse.getDecompressedContent());
    	}

        if (isHtmlContent)
        {            	   
    	   // The cookie extraction call is emitted only when the recorded page carried header
    	   // cookies within the first MAX_HTML_HEADER_LINES lines.
    	   if (HtmlHeaderCookieExtractor.hasHtmlHeaderCookies(httpResponse.getTrimmedContentStringVector(HtmlHeaderCookieExtractor.MAX_HTML_HEADER_LINES, true)))
    	   {
        	    t.println("		HtmlHeaderCookieExtractor.extractAndSetCookies(testURL, cookieHandler, debugCookies, this);"
    		                + "		// extract and set HTML header cookies");
    	   }
    	}
    		
	    t.println("");
	    t.print("		// compare response with recorded data: ");
	    t.print("status code = " + (httpResponse.getStatus()) + ", ");
	    t.print("content type = ");

    	if (httpResponse.getContentType() != null)
	        t.print("\"" + (httpResponse.getContentType()) + "\"");
	    else
	        t.print("--- none ---");
	        
	    t.println(", recorded content size = " + (httpResponse.getContentLength()));   					
    	
		// content test method: 1 == search text, 2 == size check, 3 == no content check
		int contentTestMethod = 3;
		// The 5 percent deviation and the recorded size are the defaults, kept when method 3 is
		// chosen.
		int recordedContentSizeDeviation = 5;
    	long recordedContentSize = httpResponse.getContentLength();
	    String recordedContentSizeFromVar = null;
	    		
		// Algorithm 0 takes the recorded test settings, 1 forces a size check for every request,
		// and 2 disables the content check. Any other value throws after part of this request's
		// code has already been written.
		switch (httpContentTestAlgorithm)
		{
			case 0:
											{   
												// use the recorded test settings
											    
										        contentTestMethod = httpContentTest.getTestMethod();
										        recordedContentSizeDeviation = httpContentTest.getTestSizeDeviation();
										        recordedContentSize = httpContentTest.getTestSizeSize();
										        recordedContentSizeFromVar = httpContentTest.getTestSizeVarName();
											    break;
											}

			case 1:			
				 							{   
												// use size verification for all requests
											    
										        contentTestMethod = 2;
										        recordedContentSizeDeviation = 5;
										        recordedContentSize = httpResponse.getContentLength();
										        recordedContentSizeFromVar = null;
											    break;
											}

			case 2:			
				 							{
												// no content check
										        contentTestMethod = 3;
											    break;
											}

	        default:			
	                                        throw new IOException("Internal Proxy Sniffer Error: invalid contentTestAlgorithm == " + httpContentTestAlgorithm);
		}
		
		// This switch writes only a descriptive comment. The switch further down writes the actual
		// arguments.
		switch (contentTestMethod)
		{
			case 1:  	t.println("		// content test algorithm: search text");
						break;
    
			case 2:		t.print("		// content test algorithm: check size +/- " + recordedContentSizeDeviation + "%, defined content size = ");
    			        if (recordedContentSizeFromVar != null)
    			            t.println("{$" + recordedContentSizeFromVar + "}");
    			        else
    			            t.println("" + recordedContentSize);
    					break;
    														    	           
			case 3:		t.println("		// content test algorithm: none - no content check"); 
						break;
		}
		
		
		
		// The status code is verified only when the content test defines one.
		String testHttpStatusCode = "HttpTestURL.STATUS_CODE_NOT_VERIFIED";
		if (httpContentTest.getTestHttpStatusCode() != null)
		{
		    testHttpStatusCode = "" + httpContentTest.getTestHttpStatusCode().intValue();
		}

		t.print("		if (!httpResponseOk(testURL, threadStep, " + testHttpStatusCode + ", ");

		if (httpContentTest.getTestMimeType() != null)
		    t.print("\"" + httpContentTest.getTestMimeType() + "\", ");
	    else
	        t.print("null, ");
		
	    
		switch (contentTestMethod)
		{
			case 1:  {   
		    			    			                                    
												        		    // A null test string makes the recorded content
												        		    // length fill the search-text argument instead.
												        		    if (httpContentTest.getTestString() == null)
												        		    {
												        		        // if string is null use size test as workaround
										                                    t.print(httpResponse.getContentLength() + "))");
												        		    }
											                        else
											                        {
    											                        // convert and replace (if available) all variables within test string and test string2
											                        
					            	                                    ReplaceVarPattern varPattern;
					            	                                    String testString = StringToJava.convert(httpContentTest.getTestString());
							                                                      
							                                            vars = varHandler.getVars();
					            	                                                          
							                                            // Substitution repeats until ReplaceVarPattern
							                                            // reports no further replacement, so var values that
							                                            // themselves contain var references are also
							                                            // resolved.
							                                            boolean retry = true;
							                                            while (retry)
							                                            {
							                                                varPattern = new ReplaceVarPattern(testString, vars);
							                                                testString = varPattern.getResult();
							                                                retry = varPattern.varReplaced();
							                                            }
							                                            t.print("\"" + testString + "\"");
							                                            
							                                            // A second test string is joined with "OR" (operator
							                                            // 1) or "AND" (operator 2). Any other operator
							                                            // aborts generation.
							                                            if (httpContentTest.getTestString2().length() > 0)
							                                            {
							                                                switch (httpContentTest.getTestStringOp1())
							                                                {
							                                                    case 1  : t.print(", \"OR\", ");     break;
							                                                    case 2  : t.print(", \"AND\", ");    break;
							                                                    default : throw new RuntimeException("*** internal error in CreateLoadtestProgram() / invalid operator of two test strings ***");
							                                                }

							                                                testString = StringToJava.convert(httpContentTest.getTestString2());
					            	                                
							                                                retry = true;
			    	        		                                        while (retry)
			            	    	                                        {
			               			    	                                varPattern = new ReplaceVarPattern(testString, vars);
			                   				                                testString = varPattern.getResult();
			                   			                                    retry = varPattern.varReplaced();
			                   			                                }
											                                t.print("\"" + testString + "\"");
										                                }
            							                                t.print("))");
											                        }
            							                            break;
										                        }

			case 2:	 {  
																		// A size taken from a var is a string and is parsed
																		// at run time.
																		if (recordedContentSizeFromVar == null)
																		    t.print(recordedContentSize + ", " + recordedContentSizeDeviation + "))");
																		else
																		    t.print("Integer.valueOf(" + recordedContentSizeFromVar + ").intValue(), " + recordedContentSizeDeviation + "))");
															        	break;
															        }

			case 3:	 {	t.print("null))");
				   													break;
															        }

	        default:			
	                                        throw new IOException("Internal Proxy Sniffer Error: contentTestAlgorithm == " + httpContentTestAlgorithm);
		}

        t.println("		// Test [" + localId + "] <- Index " + globalId);
        
		t.println("		{");
		
	    // --- BEFORE RETURNING FAILURE -> RUN PLUGINS AFTER URL

		t.println("			// failure - dump wrong content to thread log and abort current loop"); 
	    // On a failed response check, after-plugins still run with setUrlPassed(false) before the
	    // loop ends and the method returns false.
	    for (i = 0; i < pluginsAfter.length; i++)
	    {
		    if (i == 0) t.println("		");
	        // write plug-in call
		    t.println("			// execute plug-in #" + (pluginsAfter[i].getPluginNr()) + " after url call"); 
            
            t.println("			urlPluginContext" + idASCII + ".setUrlPassed(false);");
            
		    t.println("			log(\">>> execute plug-in #" + (pluginsAfter[i].getPluginNr()) + ": " + pluginsAfter[i].getPluginClassName() + "\");"); 
		    
		    synchronizedStatement = "";
		    if (pluginsAfter[i].getConstructScope() == 1 || pluginsAfter[i].getConstructScope() == 2)
		    {
			    t.println("			synchronized (" + getLoadTestPluginObjectName(pluginsAfter[i]) + ")"); 
			    t.println("			{"); 
			    synchronizedStatement = "	";
		    }
    		
			// write input parameter sources
            loadtestPluginVarAssigners = varHandler.getLoadtestPluginVarAssigners(pluginsAfter[i].getUniqueKey());
	        for (int k = 0; k < loadtestPluginVarAssigners.length; k++)
	            t.println("			" + synchronizedStatement + "((GenericPluginInterface) " + getLoadTestPluginObjectName(pluginsAfter[i]) + ").setInputParameter(" + loadtestPluginVarAssigners[k].getInputParamNr() + ", " + loadtestPluginVarAssigners[k].getVarName() + ");" + "		// set plug-in input parameter"); 
			
			t.println("			" + synchronizedStatement + "((GenericPluginInterface) " + getLoadTestPluginObjectName(pluginsAfter[i]) + ").execute(urlPluginContext" + idASCII + ");" + "			// execute plug-in");
			t.println("			" + synchronizedStatement + "if (((GenericPluginInterface) " + getLoadTestPluginObjectName(pluginsAfter[i]) + ").getLogVector() != null)" + "			// dump plug-in log"); 
			t.println("				" + synchronizedStatement + "log(((GenericPluginInterface) " + getLoadTestPluginObjectName(pluginsAfter[i]) + ").getLogVector().getLog());"); 

			// write output parameter vars
			loadtestPluginVarExtractors = varHandler.getLoadtestPluginVarExtractors(pluginsAfter[i].getUniqueKey());
	        for (int k = 0; k < loadtestPluginVarExtractors.length; k++)
            {
	    		t.println("			" + synchronizedStatement + loadtestPluginVarExtractors[k].getVarName() + " = (String) ((GenericPluginInterface) " + getLoadTestPluginObjectName(pluginsAfter[i]) + ").getOutputParameter(" + loadtestPluginVarExtractors[k].getOutputParameterNr() + ");" + "		// get plug-in output parameter");   
	    		t.println("			" + synchronizedStatement + "log(\"<<< " + loadtestPluginVarExtractors[k].getVarName() + " = \" + " + loadtestPluginVarExtractors[k].getVarName() + ");"); 
            }

		    if (pluginsAfter[i].getConstructScope() == 1 || pluginsAfter[i].getConstructScope() == 2)
		    {
			    t.println("			}"); 
		    }
    		
		    t.println("		");
	    }
        	        
		t.println("			endOfExecuteLoop(" + "false" + ", testURL, threadStep, loopPluginContext);");
		t.println("			return false;");
		t.println("		}");
        
        
        // --- check if response is text or binary
        
		if (httpResponse.getContentType() != null)
		{
			String contentType = httpResponse.getContentType().toLowerCase();
			// The content is dumped in debug mode only for text or JavaScript responses.
			if (contentType.startsWith("text") || contentType.indexOf("javascript") >= 0)
			{
			    t.println("		if (debugContent)");
				t.println("			log(testURL);");
	        }
		}
        
        
        // --- extract variable values from response 
        
        ProxySnifferVarExtractorDataInstance[] varExtractors;
        
        // Variables are extracted only when this recorded URL is a var source.
        ProxySnifferVarSourceDataInstance recordedUrlVarSource = varSourceHandler.getRecordedUrlVarSource(proxyDataRecord.getId());
        if (recordedUrlVarSource != null)
        {	        
			varHandler.selectVarsAndExtractors(recordedUrlVarSource.getUniqueKey());

			vars = varHandler.getSelectedVars();
			varExtractors = varHandler.getSelectedVarExtractors();
			
			boolean needHtmlContentParser = false;
			boolean needXmlContentParser = false;
			boolean needTextLineTokenParser = false;
      boolean needAmfResponseData = false;
			
			// setup parsers
			Vector textLineTokenExtractors = new Vector();
			ProxySnifferVarExtractorTextLinePattern varExtractorTextLinePattern;
        	for (i = 0; i < vars.length; i++)
        	{
			    // The first pass only decides which response parsers to construct. Every extractor
			    // type not listed needs the HTML parser, and type 50 needs it only when reading
			    // the page source.
			    switch (varExtractors[i].getExtractorType())
			    {
			        case 50 : // session id: page source needs the HTML parser
			                  if (((ProxySnifferVarExtractorJsessionId)varExtractors[i]).getExtractSource() == 2) 
			                      needHtmlContentParser = true;
			                  break;

					case 23 : // XML
					          needXmlContentParser = true;
			                  break;

					case 21 : // text line pattern
					          varExtractorTextLinePattern = (ProxySnifferVarExtractorTextLinePattern)varExtractors[i];
			                  // Text line extractors are collected in var order. The setup loop
			                  // below numbers them from 1, and the extraction loop must count them
			                  // the same way.
			                  textLineTokenExtractors.addElement(varExtractorTextLinePattern);
			                  needTextLineTokenParser = true;
			                  break;

					case 60 : // AMF data
					          needAmfResponseData = true;
			                  break;
			        			                                                            
			        default : needHtmlContentParser = true;
			                  break;
			    }
    		}         
			    
			t.println("");
			t.println("		// extract variable(s) from response"); 
			
			// The parser fields carry no id suffix and are reassigned for each request in the
			// emitted code.
			if (needHtmlContentParser) t.println("		htmlContentParser = new HtmlContentParser(testURL, this);");
			if (needXmlContentParser) t.println("		xmlContentParser = new XmlContentParser(testURL, this);");
        	if (needTextLineTokenParser)
        	{
        	    t.println("		textLineTokenExtractor = new TextLineTokenExtractor(testURL.getTrimmedContentStringVector());");

        	    ProxySnifferVarExtractorTextLinePattern extractor;
        	    for (i = 0; i < textLineTokenExtractors.size(); i++)
        	    {
            	    extractor = (ProxySnifferVarExtractorTextLinePattern)textLineTokenExtractors.elementAt(i);
            	    
            	    t.println("");
            	    t.println("		// setup var extractor for '" + extractor.getVarName() + "'");
            	    t.println("		TextLineTokenExtractorItem lineTokenExtractorItem" + idASCII + "_" + (i + 1) + " = new TextLineTokenExtractorItem("
            	                                                          + TextLineTokenExtractorItem.searchPatternPositionToJavaVar(extractor.getSearchPatternPosition()) + ", \""
            	                                           					  + StringToJava.convert(extractor.getSearchPattern()) + "\", "
            					                                              + extractor.getVarExtractLineOffset() + ", "
            					                                              + "\"" + StringToJava.convert(extractor.getDelimiterChars()) + "\", "
            					                                              + extractor.getTokenNumber() + ");"
                	                                                      );
                    
            	    t.println("		textLineTokenExtractor.addTokenExtractorItem(lineTokenExtractorItem" + idASCII + "_" + (i + 1) + ");");
                }
        	    t.println("");
        	    t.println("		textLineTokenExtractor.extractTokens();");
        	}
      	    if (needAmfResponseData)
      	    	t.println("		amfResponseData = new AmfResponseData(testURL.getDecompressedContent());");

            // Counts type-21 extractors in the same order as the setup loop above, so the n-th one
            // reads lineTokenExtractorItem<id>_<n>. For example, with extractor types [21, 23, 21]
            // the first var reads item _1 and the third reads item _2. Reordering either loop
            // breaks these names.
            int textLineTokenIndex = 0;
				
    		// Each extraction is wrapped in try/catch so that an exception is logged instead of
    		// propagating. The null check after it decides failure.
    		for (i = 0; i < vars.length; i++)
    		{
    			// write var extract statement within try-catch block
    		    
				t.println("		try");
				t.println("		{");
    		    t.println("			// extract var '" + vars[i].getName() + "'");
    		    t.print("			" + vars[i].getName() + " = ");
				
			    switch (varExtractors[i].getExtractorType())
			    {
			        case 1  : ProxySnifferVarExtractorUrlRedirection extractorUrlRedirection = (ProxySnifferVarExtractorUrlRedirection)varExtractors[i];
			                  t.print("testURL.getRedirectLocation().getParameter(\"" + extractorUrlRedirection.getCgiParamName() + "\");"
			                          + "		// recorded value = " + extractorUrlRedirection.getRecordedValue());
			                  break;

			        case 50 : ProxySnifferVarExtractorJsessionId extractorJsessionId = (ProxySnifferVarExtractorJsessionId)varExtractors[i];
					          if (extractorJsessionId.getExtractSource() == 2)  // search in page source
					             t.print("htmlContentParser.extractUrlRewriteParamValue(" + '\"' + extractorJsessionId.getRewriteParamName() + '\"' + ");" 
        						             + "		// recorded value = " + extractorJsessionId.getRecordedValue());
        					  else
					             t.print("testURL.getRedirectLocation().getRewriteParameterValue();"
        						             + "		// recorded value = " + extractorJsessionId.getRecordedValue());
        					  break;
        						                                                              
					case 10 : ProxySnifferVarExtractorFormAction extractorFormAction = (ProxySnifferVarExtractorFormAction)varExtractors[i];

					          // form selector 0 == by index, 1 == by name
					          if (extractorFormAction.getFormSelectorType() == 0)
        						  t.print("htmlContentParser.getFormTable().getForm(" + extractorFormAction.getFormIndex() + ").getActionParam(" + '\"' + extractorFormAction.getCgiParamName() + '\"' + ");"
        						          + "		// recorded value = " + extractorFormAction.getRecordedValue());
        						                                                                     
        					  // Form selector 0 addresses the form by index, 1 by name.
        					  if (extractorFormAction.getFormSelectorType() == 1)
        						  t.print("htmlContentParser.getFormTable().getForm(" + '\"' + StringToJava.convertFull(extractorFormAction.getFormName()) + '\"' + ").getActionParam(" + '\"' + extractorFormAction.getCgiParamName() + '\"' + ");"
        						          + "		// recorded value = " + extractorFormAction.getRecordedValue());
        					  break;

					case 11 : ProxySnifferVarExtractorFormTarget extractorFormTarget = (ProxySnifferVarExtractorFormTarget)varExtractors[i];

					          if (extractorFormTarget.getFormSelectorType() == 0)
        						  t.print("htmlContentParser.getFormTable().getForm(" + extractorFormTarget.getFormIndex() + ").getTargetParam(" + '\"' + extractorFormTarget.getCgiParamName() + '\"' + ");"
        						          + "		// recorded value = " + extractorFormTarget.getRecordedValue());
        						                                                                     
        					  if (extractorFormTarget.getFormSelectorType() == 1)
        						  t.print("htmlContentParser.getFormTable().getForm(" + '\"' + StringToJava.convertFull(extractorFormTarget.getFormName()) + '\"' + ").getTargetParam(" + '\"' + extractorFormTarget.getCgiParamName() + '\"' + ");"
        						          + "		// recorded value = " + extractorFormTarget.getRecordedValue());
        					  break;

					case 12 : ProxySnifferVarExtractorFormItem extractorFormItem = (ProxySnifferVarExtractorFormItem)varExtractors[i];      

					          // Plain form items end the case here. Only option items fall through
					          // to the option extraction below.
					          if (!extractorFormItem.useFormOption())
					          {
					              if (extractorFormItem.getFormSelectorType() == 0)
                					  t.print("htmlContentParser.getFormTable().getForm(" + extractorFormItem.getFormIndex() + ").getFormItemValue(" + '\"' + extractorFormItem.getFormParamName() + '\"' + ");"
                					          + "		// recorded value = " + extractorFormItem.getRecordedValue());

                				  if (extractorFormItem.getFormSelectorType() == 1)
                					  t.print("htmlContentParser.getFormTable().getForm(" + '\"' + StringToJava.convertFull(extractorFormItem.getFormName()) + '\"' + ").getFormItemValue(" + '\"' + extractorFormItem.getFormParamName() + '\"' + ");"
                					          + "		// recorded value = " + extractorFormItem.getRecordedValue());
                				  break;
					          }
            						                                                                
            				  // option extraction (extract type 0 == by index, 1 == by text)
            						                                                                
            				  if (extractorFormItem.getFormSelectorType() == 0)
            				  {
            				  if (extractorFormItem.getFormOptionExtractType() == 0)
            				      t.print("htmlContentParser.getFormTable().getForm(" + extractorFormItem.getFormIndex() + ").getFormItemTable().getFormItem(" + '\"' + extractorFormItem.getFormParamName() + '\"' + ").getOptionValue(" + extractorFormItem.getFormOptionIndex() + ");"
                				          + "		// recorded value = " + extractorFormItem.getRecordedValue());
            						                                                                
            				  if (extractorFormItem.getFormOptionExtractType() == 1)
            				      t.print("htmlContentParser.getFormTable().getForm(" + extractorFormItem.getFormIndex() + ").getFormItemTable().getFormItem(" + '\"' + extractorFormItem.getFormParamName() + '\"' + ").getOptionValue("
            				                      + '\"' + StringToJava.convertFull(extractorFormItem.getFormOptionText()) + '\"' + ");"
                				          + "		// recorded value = " + extractorFormItem.getRecordedValue());
            				  }

            				  if (extractorFormItem.getFormSelectorType() == 1)
            				  {
            				  if (extractorFormItem.getFormOptionExtractType() == 0)
            				      t.print("htmlContentParser.getFormTable().getForm("
        						                  + '\"' + StringToJava.convertFull(extractorFormItem.getFormName()) + '\"' + ").getFormItemTable().getFormItem(" + '\"' + extractorFormItem.getFormParamName() + '\"' + ").getOptionValue(" + extractorFormItem.getFormOptionIndex() + ");"
                				          + "		// recorded value = " + extractorFormItem.getRecordedValue());
            						                                                                
            				  if (extractorFormItem.getFormOptionExtractType() == 1)
            				      t.print("htmlContentParser.getFormTable().getForm("
        						                  + '\"' + StringToJava.convertFull(extractorFormItem.getFormName()) + '\"' + ").getFormItemTable().getFormItem(" + '\"' + extractorFormItem.getFormParamName() + '\"' + ").getOptionValue("
        						                  + '\"' + StringToJava.convertFull(extractorFormItem.getFormOptionText()) + '\"' + ");"
                				          + "		// recorded value = " + extractorFormItem.getRecordedValue());
            				  }
        					  break;

        	        case 20 : ProxySnifferVarExtractorUniqueHyperlink extractorUniqueHyperlink = (ProxySnifferVarExtractorUniqueHyperlink)varExtractors[i];
        					  t.print("htmlContentParser.getHyperlinkTable().getUniqueHttpCgiHyperlink(" + '\"' + extractorUniqueHyperlink.getFileAndParameterNameKey() + '\"' + ").getCgiParameter(" + '\"' + extractorUniqueHyperlink.getCgiParamName() + '\"' + ");"
        					          + "		// recorded value = " + extractorUniqueHyperlink.getRecordedValue());
        					  break;

        	        case 21 : textLineTokenIndex++;
                              t.print("lineTokenExtractorItem" + idASCII + "_" + textLineTokenIndex + ".getResultToken();");
                              break;
        						                              
        	        case 22 : ProxySnifferVarExtractorRedirectionPattern extractorRedirectionPattern = (ProxySnifferVarExtractorRedirectionPattern)varExtractors[i];
        					  t.print("Lib.extractTextToken(testURL.getHeaderField(\"location\"), " + extractorRedirectionPattern.getTokenNumber() + ", \"" + StringToJava.convert(extractorRedirectionPattern.getDelimiterChars()) + "\");"
        					          + "		// recorded value = " + extractorRedirectionPattern.getRecordedValue());
                              break;
                        	                                                                 
        	        case 23 : ProxySnifferVarExtractorXml extractorXml = (ProxySnifferVarExtractorXml)varExtractors[i];
        						                                                         
        					  // extract method 1 == full value, 2 == token
        					  if (extractorXml.getExtractMethod() == 1)
				              {
				                if (extractorXml.getAttributeName() == null)
			                       t.print("xmlContentParser.getNodeValue(\"" + StringToJava.convert(extractorXml.getXmlPath()) + "\", " + extractorXml.getOccurrenceCount() + ");"
			                               + "		// recorded value = " + extractorXml.getRecordedValue());
			            		else
			            		   t.print("xmlContentParser.getAttributeValue(\"" + StringToJava.convert(extractorXml.getXmlPath()) + "\", " + extractorXml.getOccurrenceCount() + ", \"" + StringToJava.convert(extractorXml.getAttributeName()) + "\");"
			                               + "		// recorded value = " + extractorXml.getRecordedValue());
			              	  }
			        		  if (extractorXml.getExtractMethod() == 2)
				              {
				                if (extractorXml.getAttributeName() == null)
							       t.print("xmlContentParser.getNodeValueToken(\"" + StringToJava.convert(extractorXml.getXmlPath()) + "\", " + extractorXml.getOccurrenceCount() + ", " + extractorXml.getTokenNumber() + ", \"" + StringToJava.convert(extractorXml.getDelimiterChars()) + "\", " + extractorXml.isTokenTrim() + ");"
				                           + "		// recorded value = " + extractorXml.getRecordedValue());
			            		else
			            		   t.print("xmlContentParser.getAttributeValueToken(\"" + StringToJava.convert(extractorXml.getXmlPath()) + "\", " + extractorXml.getOccurrenceCount() + ", \"" + StringToJava.convert(extractorXml.getAttributeName()) + "\", " + extractorXml.getTokenNumber() + ", \"" + StringToJava.convert(extractorXml.getDelimiterChars()) + "\", " + extractorXml.isTokenTrim() + ");"
			                               + "		// recorded value = " + extractorXml.getRecordedValue());
			                  }

  					          break;
        						                                                         
                    case 25 : ProxySnifferVarExtractorResponseHeader extractorResponseHeader = (ProxySnifferVarExtractorResponseHeader)varExtractors[i];
        						                                                         
        					  // extract method 1 == full value, 2 == token
        					  if (extractorResponseHeader.getExtractMethod() == 1)
        					  t.print("testURL.getHeaderField(\"" + extractorResponseHeader.getFieldName() + "\");" 
        					          + "		// recorded value = " + extractorResponseHeader.getRecordedValue());
        						                                                         
        					  if (extractorResponseHeader.getExtractMethod() == 2)
        					  {
        					      // A token trim value of 1 wraps the extracted token in
        					      // Lib.trimString.
        					      if (extractorResponseHeader.getTokenTrim() == 1)
        					         t.print("Lib.trimString(Lib.extractTextToken(testURL.getHeaderField(\"" + extractorResponseHeader.getFieldName() + "\"), " + extractorResponseHeader.getTokenNumber() + ", \"" + StringToJava.convert(extractorResponseHeader.getDelimiterChars()) + "\"));"
        					                 + "		// recorded value = " + extractorResponseHeader.getRecordedValue());
        					      else
        					         t.print("Lib.extractTextToken(testURL.getHeaderField(\"" + extractorResponseHeader.getFieldName() + "\"), " + extractorResponseHeader.getTokenNumber() + ", \"" + StringToJava.convert(extractorResponseHeader.getDelimiterChars()) + "\");"
        					                 + "		// recorded value = " + extractorResponseHeader.getRecordedValue());
                			  }

                        	  break;

        	        case 60 : ProxySnifferVarExtractorAmfDataByTreeKey extractorAmfDataByTreeKey = (ProxySnifferVarExtractorAmfDataByTreeKey)varExtractors[i];
        					  // AMF values are read from the bodies or the headers, according to
        					  // the extractor.
        					  if (extractorAmfDataByTreeKey.extractFromBodies())
        					      t.print("amfResponseData.extractValueFromAmfBodies(" + '\"' + StringToJava.convert(extractorAmfDataByTreeKey.getAmfTreeKey()) + '\"' + ");");
        					  else
        					      t.print("amfResponseData.extractValueFromAmfHeaders(" + '\"' + StringToJava.convert(extractorAmfDataByTreeKey.getAmfTreeKey()) + '\"' + ");");
        					  break;

        						}
        						
        			t.println();						
        			t.println("			log(\"<<< " + vars[i].getName() + " = \" + " + vars[i].getName() + ");");
        			t.println("		}");
        			t.println("		catch (Exception e) { log(e); }");
        			
                	// writing IF null statement
        			t.println("		if (" + vars[i].getName() + " == null)");
        			t.println("		{");
        			
    	    		// BEFORE RETURNING FAILURE -> RUN PLUGINS AFTER URL
    	    		t.println("			// failure - dump wrong content to thread log and abort current loop"); 
    			    
    			    // The error text names the var and the lower-cased extractor type.
    			    t.println("			String errorText = " + "\"*** error: unable to extract var '" + vars[i].getName() + "' from " + varExtractors[i].extractorTypeToString().toLowerCase() + "\";");
    			    t.println("			log(errorText);");
	                t.println("			threadStep = performanceData.setFailed(threadStep, errorText, testURL, this);");
    			    
			        for (int k = 0; k < pluginsAfter.length; k++)
			        {
					    // write plug-in call
					    t.println("		"); 
					    t.println("			// execute plug-in #" + (pluginsAfter[k].getPluginNr()) + " after url call"); 
    		            
    		            t.println("			urlPluginContext" + idASCII + ".setUrlPassed(false);");
    		            
					    t.println("			log(\">>> execute plug-in #" + (pluginsAfter[k].getPluginNr()) + ": " + pluginsAfter[k].getPluginClassName() + "\");"); 
					    
					    synchronizedStatement = "";
					    if (pluginsAfter[k].getConstructScope() == 1 || pluginsAfter[k].getConstructScope() == 2)
					    {
						    t.println("			synchronized (" + getLoadTestPluginObjectName(pluginsAfter[k]) + ")"); 
						    t.println("			{"); 
						    synchronizedStatement = "	";
					    }
			    		
						// write input parameter sources
			            loadtestPluginVarAssigners = varHandler.getLoadtestPluginVarAssigners(pluginsAfter[k].getUniqueKey());
				        for (int k2 = 0; k2 < loadtestPluginVarAssigners.length; k2++)
				            t.println("			" + synchronizedStatement + "((GenericPluginInterface) " + getLoadTestPluginObjectName(pluginsAfter[k]) + ").setInputParameter(" + loadtestPluginVarAssigners[k2].getInputParamNr() + ", " + loadtestPluginVarAssigners[k2].getVarName() + ");" + "		// set plug-in input parameter"); 
						
						t.println("			" + synchronizedStatement + "((GenericPluginInterface) " + getLoadTestPluginObjectName(pluginsAfter[k]) + ").execute(urlPluginContext" + idASCII + ");" + "			// execute plug-in");
						t.println("			" + synchronizedStatement + "if (((GenericPluginInterface) " + getLoadTestPluginObjectName(pluginsAfter[k]) + ").getLogVector() != null)" + "			// dump plug-in log"); 
						t.println("				" + synchronizedStatement + "log(((GenericPluginInterface) " + getLoadTestPluginObjectName(pluginsAfter[k]) + ").getLogVector().getLog());"); 

						// write output parameter vars
						loadtestPluginVarExtractors = varHandler.getLoadtestPluginVarExtractors(pluginsAfter[k].getUniqueKey());
				        for (int k2 = 0; k2 < loadtestPluginVarExtractors.length; k2++)
			            {
				    		t.println("			" + synchronizedStatement + loadtestPluginVarExtractors[k2].getVarName() + " = (String) ((GenericPluginInterface) " + getLoadTestPluginObjectName(pluginsAfter[k]) + ").getOutputParameter(" + loadtestPluginVarExtractors[k2].getOutputParameterNr() + ");" + "		// get plug-in output parameter");   
				    		t.println("			" + synchronizedStatement + "log(\"<<< " + loadtestPluginVarExtractors[k2].getVarName() + " = \" + " + loadtestPluginVarExtractors[k2].getVarName() + ");"); 
			            }

			            
					    if (pluginsAfter[k].getConstructScope() == 1 || pluginsAfter[k].getConstructScope() == 2)
					    {
						    t.println("			}"); 
					    }
				    }
				    
				    t.println("		");
        	        
					t.println("			endOfExecuteLoop(" + "false" + ", testURL, threadStep, loopPluginContext);");
	                t.println("			return false;");
        			t.println("		}");					
        	        
    		}
        }
        
		t.println("");
		t.println("		// ... add your own response-checks here ...");
		t.println("");
		t.println("		// response ok - update performance data");
        // Reached only when the status check and every extraction succeeded.
        t.println("		threadStep = setPassed(performanceData, threadStep, testURL);");

		
	    //--- BEFORE RETURNING SUCCESSFUL -> RUN PLUGINS AFTER URL
		
	    for (i = 0; i < pluginsAfter.length; i++)
	    {
		    // write plug-in call
		    t.println("		"); 
		    t.println("		// execute plug-in #" + (pluginsAfter[i].getPluginNr()) + " after url call"); 
            
            // On success, after-plugins run with setUrlPassed(true) after the step is marked
            // passed.
            t.println("		urlPluginContext" + idASCII + ".setUrlPassed(true);");
            
		    t.println("		log(\">>> execute plug-in #" + (pluginsAfter[i].getPluginNr()) + ": " + pluginsAfter[i].getPluginClassName() + "\");"); 
		    
		    synchronizedStatement = "";
		    if (pluginsAfter[i].getConstructScope() == 1 || pluginsAfter[i].getConstructScope() == 2)
		    {
			    t.println("		synchronized (" + getLoadTestPluginObjectName(pluginsAfter[i]) + ")"); 
			    t.println("		{"); 
			    synchronizedStatement = "	";
		    }
    		
			// write input parameter sources
            loadtestPluginVarAssigners = varHandler.getLoadtestPluginVarAssigners(pluginsAfter[i].getUniqueKey());
	        for (int k = 0; k < loadtestPluginVarAssigners.length; k++)
	            t.println("		" + synchronizedStatement + "((GenericPluginInterface) " + getLoadTestPluginObjectName(pluginsAfter[i]) + ").setInputParameter(" + loadtestPluginVarAssigners[k].getInputParamNr() + ", " + loadtestPluginVarAssigners[k].getVarName() + ");" + "		// set plug-in input parameter"); 
			
			t.println("		" + synchronizedStatement + "((GenericPluginInterface) " + getLoadTestPluginObjectName(pluginsAfter[i]) + ").execute(urlPluginContext" + idASCII + ");" + "			// execute plug-in");
			t.println("		" + synchronizedStatement + "if (((GenericPluginInterface) " + getLoadTestPluginObjectName(pluginsAfter[i]) + ").getLogVector() != null)" + "			// dump plug-in log"); 
			t.println("			" + synchronizedStatement + "log(((GenericPluginInterface) " + getLoadTestPluginObjectName(pluginsAfter[i]) + ").getLogVector().getLog());"); 

			// write output parameter vars
			loadtestPluginVarExtractors = varHandler.getLoadtestPluginVarExtractors(pluginsAfter[i].getUniqueKey());
	        for (int k = 0; k < loadtestPluginVarExtractors.length; k++)
            {
	    		t.println("		" + synchronizedStatement + loadtestPluginVarExtractors[k].getVarName() + " = (String) ((GenericPluginInterface) " + getLoadTestPluginObjectName(pluginsAfter[i]) + ").getOutputParameter(" + loadtestPluginVarExtractors[k].getOutputParameterNr() + ");" + "		// get plug-in output parameter");   
	    		t.println("		" + synchronizedStatement + "log(\"<<< " + loadtestPluginVarExtractors[k].getVarName() + " = \" + " + loadtestPluginVarExtractors[k].getVarName() + ");"); 
            }
            
		    if (pluginsAfter[i].getConstructScope() == 1 || pluginsAfter[i].getConstructScope() == 2)
		    {
			    t.println("		}"); 
		    }
    		
	    }        
	
    }
}
