package syteto.generator;
import syteto.proxysniffer.HttpPageBreak;
import syteto.proxysniffer.PageBreakActionInnerLoop;
import syteto.proxysniffer.ProxyDataRecord;
import syteto.proxysniffer.ProxySnifferSettings;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Vector;

public class CreateLoadtestProgram
{
	// 1 = MODEL #1: 1 method per page
	// 2 = MODEL #2: page breaks: splitted into several method parts
	private int codeStructureModel = 1;
	
	
	private InnerLoopStack innerLoopStack = null;
	
	/**
	 * Vector with image objects of page break screenshots.
	 * Loaded during creation of page break methods.
	 */
	private Vector pageBreakScreenshotImageVector = new Vector();
	
	
	
	/**
	 * Writes markup for closing terminated inner loops.
	 * 
	 * @param  requestRec  current record 
	 * @param  pageNumber  current page number
	 * @return  string with markup for closing terminated inner loops
	 */
	private String markRecordEndOfInnerLoop(ProxyDataRecord requestRec, int pageNumber) throws IOException
	{
		StringWriter tempWriterLocal = new StringWriter();
		PrintWriter out = new PrintWriter(tempWriterLocal);
		
		PageBreakActionInnerLoop endLoop;
		boolean hasInnerLoopToClose;
		
		hasInnerLoopToClose = innerLoopStack.hasNextEndLoop(requestRec, pageNumber);
		while (hasInnerLoopToClose)
		{
			endLoop = innerLoopStack.getNextEndInnerLoop();
			
			if (endLoop.isEnablePacing() == true)
			{
				// write code for pacing demand (final think time)
				
				out.println();
				out.println();
				out.println(innerLoopStack.getTabs() + "\t\t\t" + "// apply pacing");
				out.println(innerLoopStack.getTabs() + "\t\t\t" + "markEndOfPage(performanceData);");
				// Pacing goes before the iteration log and the closing brace, so it runs inside
				// the loop body once per iteration. The elapsed time is measured from that loop's
				// start-time variable.
				out.println(innerLoopStack.getTabs() + "\t\t\t" 
						+ "long " +  innerLoopStack.getNextEndLoopTimeElapsedVar() 
						+ " = System.currentTimeMillis() - " + innerLoopStack.getNextEndStartTimeVar() + ";");
				
				// start of pacing depends from pacing type (1 = fixed time, 2 = time from variable):
				if (endLoop.getPacingType() == 1)
				{
					out.println(innerLoopStack.getTabs() + "\t\t\t" 
							+ "long " + innerLoopStack.getNextEndLoopTimePacingVar()
							+ " = " + endLoop.getFixedPacingTime() + " * 1000;");
				}
				if (endLoop.getPacingType() == 2)
				{
					out.println(innerLoopStack.getTabs() + "\t\t\t" 
							+ "long " + innerLoopStack.getNextEndLoopTimePacingVar()
							+ " = Long.valueOf(" + endLoop.getVarPacingTimeVarName() + ").longValue() * 1000;");
				}
				
				out.println(innerLoopStack.getTabs() + "\t\t\t" 
						+ "log(\"   - inner loop \\\"" + StringToJava.convert(endLoop.getLoopDescription()) 
						+ "\\\" pacing: elapsed loop time = \" + " + innerLoopStack.getNextEndLoopTimeElapsedVar()
						+ " + \"ms, pacing demand=\" + " + innerLoopStack.getNextEndLoopTimePacingVar() + " + \"ms\");");
				out.println(innerLoopStack.getTabs() + "\t\t\t" 
						+ "if (" + innerLoopStack.getNextEndLoopTimeElapsedVar() 
						+ " < " + innerLoopStack.getNextEndLoopTimePacingVar() + ")");
				
				out.println(innerLoopStack.getTabs() + "\t\t\t" + "{");
				// The generated code lowers threadStep around the pacing sleep and raises it again
				// afterwards, so the step count is the same after the pause as before it.
				out.println(innerLoopStack.getTabs() + "\t\t\t\t" + "threadStep = threadStep - 1;");
				out.println(innerLoopStack.getTabs() + "\t\t\t\t" 
						+ "log(\"   - inner loop \\\"" + StringToJava.convert(endLoop.getLoopDescription()) 
						+ "\\\" pacing: sleeping for \" + (" + innerLoopStack.getNextEndLoopTimePacingVar() 
						+ " - " + innerLoopStack.getNextEndLoopTimeElapsedVar() + ") + \"ms ...\");");
				out.println(innerLoopStack.getTabs() + "\t\t\t\t" 
						+ "Thread.currentThread().sleep(" + innerLoopStack.getNextEndLoopTimePacingVar() 
						+ " - " + innerLoopStack.getNextEndLoopTimeElapsedVar() + ");");
				out.println(innerLoopStack.getTabs() + "\t\t\t\t" + "threadStep++;");
				out.println(innerLoopStack.getTabs() + "\t\t\t" + "}");
				
				out.println(innerLoopStack.getTabs() + "\t\t\t" + "else");
				out.println(innerLoopStack.getTabs() + "\t\t\t\t" + "log(\"   - inner loop \\\"" 
						+ StringToJava.convert(endLoop.getLoopDescription()) + "\\\" pacing: [no pacing delay applied]\");");
			}
			
			// do the normal loop-end-work
			out.println();
			out.println();
			out.println(innerLoopStack.getTabs() + "\t\t\t" 
					+ "log(\"   - inner loop \\\"" + StringToJava.convert(endLoop.getLoopDescription()) 
					+ "\\\" iteration[\" + (" + innerLoopStack.getNextEndIterationVar() 
					+ " + 1) + \"] done\");");
			
			// action 1: leave the loop when the max. test duration is reached
			if (endLoop.getOnTestTimeExceededAction() == 1)
			{
				out.println(innerLoopStack.getTabs() + "\t\t\t" + "");
				out.println(innerLoopStack.getTabs() + "\t\t\t" + "// check if max. test duration reached");
				// Here maxTestDuration is in seconds and 0 means no limit. The break leaves only
				// this inner loop.
				out.println(innerLoopStack.getTabs() + "\t\t\t" 
						+ "if ((maxTestDuration > 0) && (((System.currentTimeMillis() - testDurationStart) / 1000) >= maxTestDuration))");
				out.println(innerLoopStack.getTabs() + "\t\t\t\t" + "break;");
			}
			out.println(innerLoopStack.getTabs() + "\t\t" + "}" 
					+ "\t\t" + "// end of inner loop: \"" + endLoop.getLoopDescription() + "\"");
			
			// The check is repeated for the same record, so several nested loops that end at this
			// record are closed one after another.
			hasInnerLoopToClose = innerLoopStack.hasNextEndLoop(requestRec, pageNumber);
		}
		
		tempWriterLocal.close();
		out.close();
			
		// Returns an empty string when no inner loop ends at this record.
		return tempWriterLocal.toString();
	}
	
	
	
	/**
	 * Writes comment for one recorded page break method.
	 * 
	 * @param  out  output stream
	 * @param  pageNumber  page number
	 * @param  hpb  descriptor of the page break
	 */
	private void writeRecordPageBreakMethodComment(PrintWriter out, int pageNumber, HttpPageBreak hpb)
	{
		String comment = null;
		
		if (hpb != null)
		{
			comment = hpb.getComment();
		}
		else
		{
			// A null page break stands for virtual page 0, which holds the requests recorded
			// before the first real page.
			comment = "virtual page 0 for http requests before first real page - normally empty";
		}
		
		if (comment == null)
			comment = "";
		
		String commentLine1 = "# Page #" + pageNumber + ": " + comment;
		
		// The dash underline is built before escaping, so its length matches the unescaped comment
		// text.
		String commentLine2 = "# ";
		while (commentLine2.length() < commentLine1.length())
		{
			commentLine2+= '-';
		}
		
		commentLine1 = StringToJava.convert(commentLine1);
		
		out.println("\t\t// " + commentLine1);
		out.println("\t\t// " + commentLine2);
	}
	
	
	
	/**
	 * Writes the execution of the virtual page #0 method.
	 * 
	 * @param  out  output stream
	 * @param  pageNumber  page number
	 */
	private void writeVirtualFirstPageBreak(PrintWriter out, int pageNumber)
	{
		out.println("");
		out.println("");
		out.println("");
		out.println(innerLoopStack.getTabs() + "\t\t" + "// --- VIRTUAL PAGE #0 ---");
		out.println(innerLoopStack.getTabs() + "\t\t" + "if (!executePage_" + pageNumber + "(loopPluginContext, httpLogVectorObject))");
		out.println(innerLoopStack.getTabs() + "\t\t\t" + "return false;");
	}
	
	
	
	/**
	 * Writes markup of a page break + execution of page break method
	 * for one test session.
	 * 
	 * @param  out  output stream
	 * @param  testNumber  test counter
	 * @param  pageNumber  page number
	 * @param  hpb  descriptor of the page break
	 * @param  numberOfHttpRequests  number of http request in the page
	 */
	private void writeRecordPageBreak(PrintWriter out, int testNumber, int pageNumber, HttpPageBreak hpb, int numberOfHttpRequests)
	{
		// The image is stored only when a screenshot exists, the same condition that adds the
		// pageNScreenshot argument further down.
		if (hpb.getScreenshotImage() != null)
		{
			pageBreakScreenshotImageVector.addElement(new ScreenshotImageElement(pageNumber, hpb.getScreenshotImage()));
		}
		
		String comment = hpb.getComment();
		if (comment == null)
			comment = "";
		
		String commentLine1 = "# Page #" + pageNumber + ": " + comment;
		
		String commentLine2 = "# ";
		while (commentLine2.length() < commentLine1.length())
		{
			commentLine2+= '-';
		}
		
		commentLine1 = StringToJava.convert(commentLine1);
		
		
		out.println("");
		out.println("");
		out.println("");
		out.println(innerLoopStack.getTabs() + "\t\t" + "// --- PAGE BREAK: Test [" + testNumber + "] ---");
		out.println(innerLoopStack.getTabs() + "\t\t" + "log();");
		out.println(innerLoopStack.getTabs() + "\t\t" + "log();");
		out.println(innerLoopStack.getTabs() + "\t\t" + "log(\"" + commentLine1 + "\");");
		out.println(innerLoopStack.getTabs() + "\t\t" + "log(\"" + commentLine2 + "\");");
		
		String sleepTimeMillis = "";
		// A fixed delay is already in milliseconds. A variable delay holds seconds and is
		// multiplied by 1000 in the generated code.
		if (hpb.getDelaySecondsVarName() == null)
		{
			// fixed think time
			sleepTimeMillis = hpb.getDelayMillis() + "";
		}
		else
		{
			sleepTimeMillis = "Long.valueOf(" + hpb.getDelaySecondsVarName() + ").longValue() * 1000"; 
		}
		
		String screenshotImageVarRef = "";
		if (hpb.getScreenshotImage() != null)
		{
			screenshotImageVarRef = ", page" + pageNumber + "Screenshot";
		}
		
		out.println(innerLoopStack.getTabs() + "\t\t" 
				+ "threadStep = setPageBreak(performanceData, threadStep, \"" + commentLine1.substring(2) 
				+ "\", " + sleepTimeMillis + ", " + hpb.getRandomization() + screenshotImageVarRef
				+ ");\t\t"
				+ "// hint: param #4 is the user's think time in milliseconds, "
				+ "param #5 is randomness of the user's think time in percent (+/- 0..100%)");
		
		out.println(innerLoopStack.getTabs() + "\t\t" + "log();");
		
		
		// With model 1 no executePage calls are written here.
		if (this.codeStructureModel == 2)
		{
			// count the needed sub-page-methods
			int pageMethodCount = numberOfHttpRequests / ProxySnifferSettings.MAX_URL_CALLS_PER_SUBPAGE;
			int restCount = numberOfHttpRequests % ProxySnifferSettings.MAX_URL_CALLS_PER_SUBPAGE;
			if (restCount > 0)
				pageMethodCount++;
			if (pageMethodCount == 0)
				pageMethodCount = 1;
			
			// execute (all parts of) the page-method (-methods)
			out.println("");
			for (int t=0; t<pageMethodCount; t++)
			{
				String belongingsPart = "";
				if (t > 0)
					belongingsPart = "_" + t;
				
				out.println(innerLoopStack.getTabs() + "\t\t" + "if (!executePage_" + pageNumber + belongingsPart + "(loopPluginContext, httpLogVectorObject))"); 
				out.println(innerLoopStack.getTabs() + "\t\t\t" + "return false;");
			}
		}
	}
	
	
	
	/**
	 * Writes page break methods.
	 * 
	 * @param  out  output stream
	 * @param  pageBreakCodeVector  vector with page break code (one string per page)
	 */
	private void writeLargeMethods(PrintWriter out, Vector pageBreakCodeVector)
	{
		for (int page=0; page < pageBreakCodeVector.size(); page++)
		{
			// split the page break code
			String code = (String)pageBreakCodeVector.elementAt(page);
			String[] pageMethodParts = splitUrlsInCode(code);
			
			
			// count the needed sub-page-methods
			int pageMethodCount = pageMethodParts.length / ProxySnifferSettings.MAX_URL_CALLS_PER_SUBPAGE;
			int restCount = pageMethodParts.length % ProxySnifferSettings.MAX_URL_CALLS_PER_SUBPAGE;
			if (restCount > 0)
				pageMethodCount++;
			// A page with no parts still gets one method that returns true, because the caller
			// always emits at least one executePage_N call.
			if (pageMethodCount == 0)
				pageMethodCount = 1;
			
			
			// for all sub-page-methods (parts of the real page)
			for (int t=0; t<pageMethodCount; t++)
			{
				String belongingsPart = "";
				if (t > 0)
					belongingsPart = "_" + t;
				
				out.println("");
				out.println("");
				out.println("\t/**");
				out.println("\t * Recorded http requests of page #" + page + belongingsPart + ".");
				out.println("\t *");
				out.println("\t * @return  true:  method successful completed.");
				out.println("\t *          false: method/loop failed.");
				out.println("\t */");
				out.println("\tboolean executePage_" + page + belongingsPart + "(LoadtestPluginContext loopPluginContext, Object httpLogVectorObject) throws Exception");
				out.println("\t{");
					
				if (t > 0)
				{
					// The method suffix is t, counting from 0, while the text shows fragment t+1
					// of the total. For t=1 of 3 this gives executePage_N_1 labelled "fragment 2
					// of 3".
					String commentLine1 = "// ... continuing page #" + page + " (fragment " + (t + 1) + " of " + (pageMethodCount) + ")";
					
					String commentLine2 = "// ";
					while (commentLine2.length() < commentLine1.length())
					{
						commentLine2+= '-';
					}
					
					out.println("\t\t" + commentLine1);
					out.println("\t\t" + commentLine2);
				}
				
				// write page-method-part code
				for (int k=(t * ProxySnifferSettings.MAX_URL_CALLS_PER_SUBPAGE); 
					((k < (t * ProxySnifferSettings.MAX_URL_CALLS_PER_SUBPAGE) + ProxySnifferSettings.MAX_URL_CALLS_PER_SUBPAGE)) && (k < pageMethodParts.length);
					k++)
				{
					out.println(pageMethodParts[k]);
				}
				
				
				out.println("");
				out.println("\t\t" + "// all http requests of page #" + page + belongingsPart + " successful done");
				out.println("\t\treturn true;");
				
				out.println("\t}");
			} // (all parts of the page-method-code)
			
		} // (all pages code)
	}
	
	
	
	/**
	 * Splits the page break code into the code parts that end with a
	 * separator marker; code after the last marker is not returned.
	 * 
	 * @param  pageBreakCode  code of one page
	 * @return  code parts
	 */
	private String[] splitUrlsInCode(String pageBreakCode)
	{
		Vector resultVector = new Vector();
		int start = 0;
		// The search string includes the leading CRLF, so code that uses only LF line endings is
		// never split. Text after the last marker is dropped, and input with no marker gives an
		// empty array.
		int pos = pageBreakCode.indexOf("\r\n// {#$!+&*&+!$#}", start);
		
		while (pos != -1)
		{
			resultVector.addElement(pageBreakCode.substring(start, pos));
			
			start = pos + "\r\n// {#$!+&*&+!$#}".length();
			pos = pageBreakCode.indexOf("\r\n// {#$!+&*&+!$#}", start);
		}
		
		String[] result = new String[resultVector.size()];
		for (int i=0; i<resultVector.size(); i++)
		{
			result[i] = (String)resultVector.elementAt(i);
		}
		
		return result;
	}
	
	
}
