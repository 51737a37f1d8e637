package syteto.generator;
import syteto.proxysniffer.HttpPageBreak;
import syteto.proxysniffer.PageBreakActionHandler;
import syteto.proxysniffer.PageBreakActionInnerLoop;
import syteto.proxysniffer.ProxySnifferVar;
import syteto.proxysniffer.ProxySnifferVarAssignerLoadtestPlugin;
import syteto.proxysniffer.ProxySnifferVarExtractorDataInstance;
import syteto.proxysniffer.ProxySnifferVarExtractorInputFile;
import syteto.proxysniffer.ProxySnifferVarExtractorLoadtestPlugin;
import syteto.proxysniffer.ProxySnifferVarHandler;
import syteto.proxysniffer.ProxySnifferVarSourceHandler;
import syteto.proxysniffer.ProxySnifferVarSourceLoadtestPlugin;
import syteto.proxysniffer.ProxySnifferVarSourceTextfile;
import syteto.webadmininterface.DisplayListCache;
import java.io.PrintWriter;

/**
 * Generates the Java source of a load test program, line by line, through a PrintWriter. The inner
 * loop stack tracks the open inner loops between calls, so one instance should write one program
 * at a time.
 */
public class CreateLoadtestProgram
{
	// --- private vars ---

	/**
	 * internal variable: defines the code structure model - value 1 declares the inner loop vars inside the loop,
	 * other values only assign them
	 */
	private int codeStructureModel = 1;

	/**
	 * internal variable
	 */
	private InnerLoopStack innerLoopStack = null;

	/**
	 * internal method: writes the end of the generated execute() method
	 */
	private void writeExecuteEnd(ProxySnifferVarSourceHandler proxySnifferVarSourceHandler,
			ProxySnifferVarHandler proxySnifferVarHandler, PrintWriter printWriter)
	{
		printWriter.println("\t\t");
		printWriter.println("\t\t");
		printWriter.println("\t\t// loop successful done");
		printWriter.println("\t\t// --------------------");
		printWriter.println("\t\t");
		// The last page is marked as ended before the end-of-loop plug-ins run, so plug-in time is
		// not counted in that page.
		printWriter.println("\t\tmarkEndOfPage(performanceData);");

		// execute plug-in at end of loop
		// ------------------------------

		ProxySnifferVarSourceLoadtestPlugin proxySnifferVarSourceLoadtestPlugin[] = proxySnifferVarSourceHandler
				.getPluginsByExecutionScope(3, false);

		// Only plug-ins with execution scope 3 run here, once per successfully completed loop.
		for (int i = 0; i < proxySnifferVarSourceLoadtestPlugin.length; i++)
		{
			printWriter.println("\t\t");
			printWriter.println("\t\t// execute plug-in #" + proxySnifferVarSourceLoadtestPlugin[i].getPluginNr() + " at end of loop");
			printWriter.println("\t\tlog(\">>> execute plug-in #" + proxySnifferVarSourceLoadtestPlugin[i].getPluginNr() + ": "
					+ proxySnifferVarSourceLoadtestPlugin[i].getPluginClassName() + "\");");

			// for construct scope 1 or 2 the plug-in calls are wrapped in a synchronized block on the plug-in object
			String tab = "";
			// Construct scopes 1 and 2 share one plug-in object across loops, so its calls are
			// serialised. The closing brace further down tests the same condition; both tests must
			// change together.
			if ((proxySnifferVarSourceLoadtestPlugin[i].getConstructScope() == 1)
					|| (proxySnifferVarSourceLoadtestPlugin[i].getConstructScope() == 2))
			{
				printWriter.println("\t\tsynchronized (" + getLoadTestPluginObjectName(proxySnifferVarSourceLoadtestPlugin[i]) + ")");
				printWriter.println("\t\t{");
				tab = "\t";
			}

			// set input params
			ProxySnifferVarAssignerLoadtestPlugin proxySnifferVarAssignerLoadtestPlugin[] = proxySnifferVarHandler
					.getLoadtestPluginVarAssigners(proxySnifferVarSourceLoadtestPlugin[i].getUniqueKey());
			for (int j = 0; j < proxySnifferVarAssignerLoadtestPlugin.length; j++)
				printWriter.println("\t\t" + tab + "((GenericPluginInterface) " + getLoadTestPluginObjectName(proxySnifferVarSourceLoadtestPlugin[i])
						+ ").setInputParameter(" + proxySnifferVarAssignerLoadtestPlugin[j].getInputParamNr() + ", "
						+ proxySnifferVarAssignerLoadtestPlugin[j].getVarName() + ");" + "\t\t// set plug-in input parameter");

			// execute plug-in
			printWriter.println("\t\t" + tab + "((GenericPluginInterface) " + getLoadTestPluginObjectName(proxySnifferVarSourceLoadtestPlugin[i])
					+ ").execute(loopPluginContext);" + "\t\t\t// execute plug-in");

			// dump log
			printWriter.println("\t\t" + tab + "if (((GenericPluginInterface) " + getLoadTestPluginObjectName(proxySnifferVarSourceLoadtestPlugin[i])
					+ ").getLogVector() != null)" + "\t\t\t// dump plug-in log");
			// One extra tab makes this the body of the generated null check above.
			printWriter.println("\t\t\t" + tab + "log(((GenericPluginInterface) " + getLoadTestPluginObjectName(proxySnifferVarSourceLoadtestPlugin[i])
					+ ").getLogVector().getLog());");

			// get output params
			ProxySnifferVarExtractorLoadtestPlugin proxySnifferVarExtractorLoadtestPlugin[] = proxySnifferVarHandler
					.getLoadtestPluginVarExtractors(proxySnifferVarSourceLoadtestPlugin[i].getUniqueKey());
			for (int j = 0; j < proxySnifferVarExtractorLoadtestPlugin.length; j++)
			{
				// Output parameters are cast to String because all generated vars are declared as
				// String.
				printWriter.println("\t\t" + tab + proxySnifferVarExtractorLoadtestPlugin[j].getVarName() + " = (String) ((GenericPluginInterface) "
						+ getLoadTestPluginObjectName(proxySnifferVarSourceLoadtestPlugin[i]) + ").getOutputParameter("
						+ proxySnifferVarExtractorLoadtestPlugin[j].getOutputParameterNr() + ");" + "\t\t// get plug-in output parameter");
				printWriter.println("\t\t" + tab + "log(\"<<< " + proxySnifferVarExtractorLoadtestPlugin[j].getVarName() + " = \" + "
						+ proxySnifferVarExtractorLoadtestPlugin[j].getVarName() + ");");
			}

			// end synchronized block
			if ((proxySnifferVarSourceLoadtestPlugin[i].getConstructScope() == 1)
					|| (proxySnifferVarSourceLoadtestPlugin[i].getConstructScope() == 2))
			{
				printWriter.println("\t\t}");
			}

		}

		printWriter.println("\t\t");
		// A null URL and thread step -1 leave the context's URL and thread step unchanged, because
		// the generated endOfExecuteLoop only sets them when these arguments are not null and not
		// -1.
		printWriter.println("\t\tendOfExecuteLoop(true, null, -1, loopPluginContext);");
		printWriter.println("\t\tlog();");
		printWriter.println("\t\treturn true;");

		// end of method
		printWriter.println("\t}\t\t// end of execute()");
	}

	/**
	 * internal method - writes the method that is called when a user has completed a loop.
	 */
	private void writeEndOfExecuteLoop(ProxySnifferVarSourceHandler proxySnifferVarSourceHandler,
			ProxySnifferVarHandler proxySnifferVarHandler, PrintWriter printWriter)
	{
		printWriter.println("\t\t");
		printWriter.println("\t\t");
		printWriter.println("\t\t");
		printWriter.println("\t/**");
		printWriter.println("\t * internal method: called when a user has completed a loop.");
		printWriter.println("\t */");
		printWriter
				.println("\tprivate void endOfExecuteLoop(boolean loopPassed, HttpTestURL testURL, int threadStep, LoadtestPluginContext loopPluginContext) throws Exception");
		printWriter.println("\t{");
		printWriter.println("\t\t// log URL if last call has failed");
		printWriter.println("\t\tif ((!loopPassed) && (testURL != null))");
		printWriter.println("\t\t\tlog(testURL);");
		printWriter.println("\t\t");
		printWriter.println("\t\t// update plugin context");
		printWriter.println("\t\tloopPluginContext.setLoopPassed(loopPassed);");
		// Only the first non-null URL and the first thread step other than -1 are stored. Later
		// calls in the same loop do not overwrite them.
		printWriter.println("\t\tif ((testURL != null) && (loopPluginContext.getHttpTestURL() == null))");
		printWriter.println("\t\t\tloopPluginContext.setHttpTestURL(testURL);");
		printWriter.println("\t\tif ((threadStep != -1) && (loopPluginContext.getThreadStep() == -1))");
		printWriter.println("\t\t\tloopPluginContext.setThreadStep(threadStep);");

		// destroy all per loop constructed plug-ins
		ProxySnifferVarSourceLoadtestPlugin proxySnifferVarSourceLoadtestPlugin[] = proxySnifferVarSourceHandler
				.getPluginsByConstructScope(3);
		// Plug-ins built per loop (construct scope 3) are deconstructed at every loop end, whether
		// the loop passed or failed.
		if (proxySnifferVarSourceLoadtestPlugin.length > 0)
		{
			printWriter.println("\t\t");
			printWriter.println("\t\t// deconstruct all per loop constructed plug-ins");
			for (int i = 0; i < proxySnifferVarSourceLoadtestPlugin.length; i++)
				printWriter.println("\t\t((GenericPluginInterface) " + getLoadTestPluginObjectName(proxySnifferVarSourceLoadtestPlugin[i])
						+ ").deconstruct(loopPluginContext);");
		}

		// end of method
		printWriter.println("\t}");
	}

	/**
	 * internal method: record comment
	 */
	private void writeRecordComment(PrintWriter printWriter, String comment)
	{
		printWriter.println("");
		printWriter.println("");
		printWriter.println("\t\t// recorded comment");
		printWriter.println("\t\tlog();");
		// The comment is converted so that quotes or backslashes in it cannot end the generated
		// string literal.
		printWriter.println("\t\tlog(\"# " + StringToJava.convert(comment) + "\");");
		printWriter.println("\t\tlog();");
	}

	// --- loops ---

	/**
	 * internal method: writes the start of all inner loops that begin at the given page break
	 */
	private void writeRecordStartOfInnerLoop(DisplayListCache displayListCache, ProxySnifferVarSourceHandler proxySnifferVarSourceHandler,
			ProxySnifferVarHandler proxySnifferVarHandler, PrintWriter printWriter, long httpPageBreakUniqueKey, HttpPageBreak httpPageBreak,
			int indentCounter)
	{
		PageBreakActionInnerLoop pageBreakActionInnerLoop[] = httpPageBreak.getPageBreakActionHandler().getPageBreakActionsInnerLoops();
		// Loops are opened in reverse unique key order. No closing brace is written here, so each
		// later loop is nested inside the earlier one.
		PageBreakActionHandler.sortByUniqueKeyReverse(pageBreakActionInnerLoop);

		// write code for all inner loop actions
		for (int i = 0; i < pageBreakActionInnerLoop.length; i++)
		{
			String threadStepSaveVar = innerLoopStack.getNextThreadStepSaveVarName();
			String loopIterationVar = innerLoopStack.getNextLoopIterationVarName();
			
			// start of inner loop
			printWriter.println();
			printWriter.println();
			printWriter.println();
            printWriter.println(innerLoopStack.getTabs() + "\t\t// start of inner loop: \"" + pageBreakActionInnerLoop[i].getLoopDescription()
                    + "\"");
            // loop start line decoration
			printWriter.print(innerLoopStack.getTabs() + "\t\t// ----------------------");
			// One extra dash per description character, so the rule stretches with the heading
			// above it.
			for (int j = 0; j < pageBreakActionInnerLoop[i].getLoopDescription().length(); j++)
            printWriter.print("-");
			printWriter.println();
			// The saved step lets every iteration restart at the same thread step (reset at the
			// top of the loop body).
			printWriter.println(innerLoopStack.getTabs() + "\t\tint " + threadStepSaveVar + " = threadStep;"
					+ "\t\t// save thread step counter for this inner loop");
	        // Type 2 takes its iteration count from a var at run time. When that value is 0 or
	        // less, the body is skipped. The thread step is then moved ahead by the loop's step
	        // offset, as if the loop's pages had run. A non-numeric value makes Integer.valueOf
	        // throw in the generated code.
	        if (pageBreakActionInnerLoop[i].getLoopType() == 2)
	        {
	          int endLoopThreadStepOffset = InnerLoopStack.getInnerLoopEndThreadStepOffset(displayListCache,
	                  httpPageBreakUniqueKey, pageBreakActionInnerLoop[i]);            
				printWriter.println();
				printWriter.println(innerLoopStack.getTabs() + "\t\t"
					  + "if (Integer.valueOf(" + pageBreakActionInnerLoop[i].getVarIterationsVarName()
						+ ").intValue() <= 0)"
					  + "\t\t// increment thread step counter if inner loop is not executed");
				printWriter.println(innerLoopStack.getTabs() + "\t\t\tthreadStep = threadStep + " + endLoopThreadStepOffset + ";");
				printWriter.println();
			}

			// print start line for FOR loop
			printWriter.print(innerLoopStack.getTabs() + "\t\t"
					+ "for (int " + loopIterationVar + " = 0; " + loopIterationVar + " < ");
			// Only loop types 1 (fixed count) and 2 (count from a var) write a loop bound.
			if (pageBreakActionInnerLoop[i].getLoopType() == 1)
				printWriter.print(pageBreakActionInnerLoop[i].getFixedIterationsCount());
			if (pageBreakActionInnerLoop[i].getLoopType() == 2)
				printWriter.print("Integer.valueOf(" + pageBreakActionInnerLoop[i].getVarIterationsVarName() + ").intValue()");
			printWriter.println("; " + loopIterationVar + "++)");

			printWriter.println(innerLoopStack.getTabs() + "\t\t" + "{");

			printWriter.println(innerLoopStack.getTabs() + "\t\t\t" + "threadStep = " + threadStepSaveVar + ";"
					+ "\t\t// reset thread step counter for this loop");
			printWriter.println(innerLoopStack.getTabs() + "\t\t\t" + "log(\"   - inner loop \\\"" + StringToJava.convert(pageBreakActionInnerLoop[i].getLoopDescription()) + "\\\" iteration["
					+ "\" + (" + loopIterationVar + " + 1) + \"] started\");");

			// define vars and load vars from var source - all scope = per inner loop
			ProxySnifferVar proxySnifferVarInnerLoop[] = proxySnifferVarHandler.getInnerLoopVars(pageBreakActionInnerLoop[i]);
			if (proxySnifferVarInnerLoop.length > 0)
			{
				printWriter.println();
				printWriter.println(innerLoopStack.getTabs() + "\t\t\t" + "// customised vars from web admin var handler: scope = per inner loop");
				for (int j = 0; j < proxySnifferVarInnerLoop.length; j++)
				{
					// Model 1 declares the vars as locals of the loop body, so they are fresh each
					// iteration. Other models assume the vars are already declared and only assign
					// them.
					if (codeStructureModel == 1)
						printWriter
							.println(innerLoopStack.getTabs()
								+ "\t\t\t" + "String "	+ proxySnifferVarInnerLoop[j].getName() + " = "
								+ getInnerLoopInitialValue(proxySnifferVarInnerLoop[j], loopIterationVar) + ";");
					else
						printWriter
							.println(innerLoopStack.getTabs()
								+ "\t\t\t" + proxySnifferVarInnerLoop[j].getName() + " = "
								+ getInnerLoopInitialValue(proxySnifferVarInnerLoop[j], loopIterationVar) + ";");
				}

				// log vars
				printWriter.println();
				printWriter.println(innerLoopStack.getTabs() + "\t\t\t" + "log();");
				for (int j = 0; j < proxySnifferVarInnerLoop.length; j++)
						printWriter.println(innerLoopStack.getTabs() + "\t\t\t" + "log(\"<<< "
							+ proxySnifferVarInnerLoop[j].getName() + " = \" + "
							+ proxySnifferVarInnerLoop[j].getName() + ");");
					printWriter.println(innerLoopStack.getTabs() + "\t\t\t" + "log();");
			}

			// read var source scope = per inner loop
			ProxySnifferVarSourceTextfile proxySnifferVarSourceTextfile[] = proxySnifferVarSourceHandler.getVarSourceTextfiles(pageBreakActionInnerLoop[i].getUniqueKey());
			// Each iteration reads the next line of every text file bound to this loop. The lock
			// keeps the lines read by one user from different files together when several users
			// run in parallel.
			if (proxySnifferVarSourceTextfile.length > 0)
			{
				printWriter.println(innerLoopStack.getTabs() + "\t\t\t" + "");
				printWriter.println(innerLoopStack.getTabs() + "\t\t\t" + "// read next line from input file: scope = inner loop");
				printWriter.println(innerLoopStack.getTabs() + "\t\t\t" + "try");
				printWriter.println(innerLoopStack.getTabs() + "\t\t\t" + "{");
				printWriter.println(innerLoopStack.getTabs() + "\t\t\t\t" + "synchronized (inputFileLock)");
				printWriter.println(innerLoopStack.getTabs() + "\t\t\t\t" + "{");

				for (int j = 0; j < proxySnifferVarSourceTextfile.length; j++)
				{
					printWriter.println(innerLoopStack.getTabs() + "\t\t\t\t\t" + "if (!"
							+ proxySnifferVarSourceTextfile[j].getFilenameAsJavaVar() + ".getNextLine())");
					printWriter.println(innerLoopStack.getTabs() + "\t\t\t\t\t" + "{");
					printWriter.println(innerLoopStack.getTabs() + "\t\t\t\t\t\t" + "abortByEofInputFile();");
					printWriter.println(innerLoopStack.getTabs() + "\t\t\t\t\t\t"
							+ "return true;\t\t// eof of input file - no error from web server");
					printWriter.println(innerLoopStack.getTabs() + "\t\t\t\t\t" + "}");
				}

				// The vars are fetched again and sorted by name, so assignments and the log below
				// follow name order. This array also drives the log loop after the lock.
				proxySnifferVarInnerLoop = proxySnifferVarHandler.getInnerLoopVars(pageBreakActionInnerLoop[i]);
				ProxySnifferVarHandler.sortByName(proxySnifferVarInnerLoop);
				for (int j = 0; j < proxySnifferVarInnerLoop.length; j++)
				{
					// extractors of source type 30 (input file)
					ProxySnifferVarExtractorDataInstance[] proxySnifferVarExtractors = proxySnifferVarInnerLoop[j]
							.getVarExtractors(30);
					for (int k = 0; k < proxySnifferVarExtractors.length; k++)
					{
						// Extractors of source type 30 must be input file extractors, and their
						// var source must be a text file; otherwise the casts fail.
						ProxySnifferVarExtractorInputFile proxySnifferVarExtractorInputFile = (ProxySnifferVarExtractorInputFile) proxySnifferVarExtractors[k];
						ProxySnifferVarSourceTextfile proxySnifferVarSourceTextfileTmp = (ProxySnifferVarSourceTextfile) proxySnifferVarSourceHandler
								.getVarSource(proxySnifferVarExtractorInputFile.getVarSourceKey());
						printWriter.println(innerLoopStack.getTabs() + "\t\t\t\t\t" + proxySnifferVarInnerLoop[j].getName() + " = new String("
								+ proxySnifferVarSourceTextfileTmp.getFilenameAsJavaVar() + ".getLineVar("
								+ proxySnifferVarExtractorInputFile.getLineColumn() + "));");
					}

				}

				// log
				printWriter.println(innerLoopStack.getTabs() + "\t\t\t\t" + "}");
				// Logging is written after the lock is released, so other users are not held while
				// this one logs.
				printWriter.println(innerLoopStack.getTabs() + "\t\t\t\t" + "log();");
				for (int j = 0; j < proxySnifferVarInnerLoop.length; j++)
				{
					ProxySnifferVarExtractorDataInstance[] proxySnifferVarExtractors = proxySnifferVarInnerLoop[j]
							.getVarExtractors(30);
					for (int k = 0; k < proxySnifferVarExtractors.length; k++)
					{
						printWriter.println(innerLoopStack.getTabs() + "\t\t\t\t" + "log(\"<<< "
								+ proxySnifferVarInnerLoop[j].getName() + " = \" + " + proxySnifferVarInnerLoop[j].getName() + ");");
					}
				}

				printWriter.println(innerLoopStack.getTabs() + "\t\t\t" + "}");
				// A read error ends the user the same way as end of file: it returns true instead
				// of reporting a failed loop.
				printWriter.println(innerLoopStack.getTabs() + "\t\t\t" + "catch (IOException ie)");
				printWriter.println(innerLoopStack.getTabs() + "\t\t\t" + "{");
				printWriter.println(innerLoopStack.getTabs() + "\t\t\t\t" + "abortByEofInputFile();");
				printWriter.println(innerLoopStack.getTabs() + "\t\t\t\t"
						+ "return true;\t\t\t\t// eof of input file - no error from web server");
				printWriter.println(innerLoopStack.getTabs() + "\t\t\t" + "}");
			}
			
			// add pacing info to generated code
			if(pageBreakActionInnerLoop[i].isEnablePacing())
			{
				printWriter.println(innerLoopStack.getTabs() + "\t\t\t" + "log();");
				// The start time is taken per iteration, after the vars and input lines are
				// loaded.
				printWriter.println(innerLoopStack.getTabs() + "\t\t\t" + "long " + innerLoopStack.getNextLoopStartTimeVarName() + " = System.currentTimeMillis();" + "\t\t// mark start time of loop - used for pacing");
			}

			// push information, to find the correct close brace \} for 
			// the inner loop syntax element
			innerLoopStack.push(pageBreakActionInnerLoop[i], indentCounter);
		}
	}


}
