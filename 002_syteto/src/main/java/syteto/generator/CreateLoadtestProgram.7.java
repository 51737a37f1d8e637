package syteto.generator;

import syteto.proxysniffer.ProxySnifferVar;
import syteto.proxysniffer.ProxySnifferVarAssignerLoadtestPlugin;
import syteto.proxysniffer.ProxySnifferVarExtractorLoadtestPlugin;
import syteto.proxysniffer.ProxySnifferVarHandler;
import syteto.proxysniffer.ProxySnifferVarSourceHandler;
import syteto.proxysniffer.ProxySnifferVarSourceLoadtestPlugin;
import java.io.PrintWriter;

public class CreateLoadtestProgram
{
	
	/**
	 * write program method: getExecutionStep()
	 */
	private void writeThreadStepMethod(PrintWriter writer)
	{
		writer.println("");
		writer.println("");
		writer.println("");
		writer.println("\t/**");
		writer.println("\t * internal method: get the current execution step (URL) of one thread.");
		writer.println("\t */");
		writer.println("\tpublic int getExecutionStep()");
		writer.println("\t{");
		writer.println("\t\treturn threadStep;");
		writer.println("\t}");
	}
	
	
	
	
	
	
	/**
	 * write program method: run()
	 */
	private void writeRun(ProxySnifferVarHandler p_var_handler, PrintWriter writer)
	{
		writer.println("");
		writer.println("");
		writer.println("");
		writer.println("\t/**");
		writer.println("\t * internal method: called each time when a user starts a loop.");
		writer.println("\t * controls the thread and displays the (thread-)log if one loop has been completed.");
		writer.println("\t */");
		writer.println("\tpublic void run()");
		writer.println("\t{");
		writer.println("\t\tthreadStep = ThreadStepInterface.THREAD_NO_STEP;");
		writer.println("\t\tclearLog();");
		writer.println("\t\tboolean loopPassed = false;");
		writer.println("\t\t");
		writer.println("\t\t// execute loop");
		writer.println("\t\tboolean applyErrorDelay = false;");
		writer.println("\t\tlog(\"--- loop started --- \" + ZoneTime.dateToShortString() + \" ---\");");
		writer.println("\t\ttry");
		writer.println("\t\t{");
		// Counters are incremented only after execute() returns, for both passed and failed loops.
		// If it throws, the catch block exits the process instead.
		writer.println("\t\t\tloopPassed = this.execute();");
		
		ProxySnifferVar[] global_vars;
		
		// scope 3: global variables, initial value type 3: loop counter
		global_vars = p_var_handler.getVars(3);
		// Only loop counter variables (initial value type 3) get an increment; other global
		// variables emit nothing here.
		for (int i = 0; i < global_vars.length; i++)
		{
			if (global_vars[i].getInitialValueType() == 3)
			{
				writer.println("\t\t\tsynchronized (dumpLock)");
				writer.println("\t\t\t{");
				// Global loop counters are shared by all user threads, so the emitted
				// read-increment-write is wrapped in dumpLock to keep concurrent loops from losing
				// an increment. The value is kept as a String, for example "4" becomes "5".
				writer.println("\t\t\t\t" + global_vars[i].getName() + " = \"\" + (Integer.valueOf(" + global_vars[i].getName() + ").intValue() + 1);\t\t// increment global loop counter");
				writer.println("\t\t\t}");
			}
		}
		
		// scope 2: per user variables
		ProxySnifferVar[] user_vars = p_var_handler.getVars(2);
		for (int i = 0; i < user_vars.length; i++)
		{
			// Per-user loop counters are emitted without a lock, unlike the global ones above.
			if (user_vars[i].getInitialValueType() == 3)
				writer.println("\t\t\t" + user_vars[i].getName() + " = \"\" + (Integer.valueOf(" + user_vars[i].getName() + ").intValue() + 1);\t\t// increment user loop counter");
		}
		
		writer.println("\t\t\tperformanceData.addSocktPoolStatistic(socketPool);");
		// Pool statistics are recorded before the pool is closed.
		writer.println("\t\t\tsocketPool.closePool();");
		writer.println("\t\t\t");
		writer.println("\t\t\t// eof of input file ?");
		writer.println("\t\t\tif (abortedByEofInputFile())");
		// The emitted early return skips endOfRun(), the threadDone flag and the restart, so this
		// user simply stops.
		writer.println("\t\t\t\treturn;\t\t// endOfRun() not called in such a case");
		writer.println("\t\t\t");
		writer.println("\t\t\t// check loop result");
		writer.println("\t\t\tString remainingLoopInfo = \"\";");
		writer.println("\t\t\tif (checkLoopCount)");
		// Shows remainingLoops - 1 because the decrement happens only after the log is written,
		// further down. For example, with 3 remaining the log says 2.
		writer.println("\t\t\t\tremainingLoopInfo = \" [remaining loops = \" + (remainingLoops - 1) + \"]\";");
		writer.println("\t\t\tif (loopPassed)");
		writer.println("\t\t\t{");
		writer.println("\t\t\t\tperformanceData.addPassedLoop();");
		writer.println("\t\t\t\tlog(\"--- loop passed ---  \" + ZoneTime.dateToShortString() + \" ---\" + remainingLoopInfo);");
		writer.println("\t\t\t}");
		writer.println("\t\t\telse");
		writer.println("\t\t\t{");
		writer.println("\t\t\t\tperformanceData.addFailedLoop();");
		writer.println("\t\t\t\tlog(\"--- loop failed ---  \" + ZoneTime.dateToShortString() + \" ---\" + remainingLoopInfo);");
		writer.println("\t\t\t\tapplyErrorDelay = true;");
		writer.println("\t\t\t}");
		writer.println("\t\t}");
		writer.println("\t\tcatch (Exception e)");
		writer.println("\t\t{");
		writer.println("\t\t\tlog(e);");
		writer.println("\t\t\tlog(\"*** INTERNAL ERROR ***\");");
		writer.println("\t\t\tlog(\"--- test aborted --- \" + ZoneTime.dateToShortString() + \" ---\");");
		writer.println("\t\t\t");
		// The full log is dumped and the process exits while holding dumpLock, so other threads'
		// output cannot interleave.
		writer.println("\t\t\tsynchronized (dumpLock)");
		writer.println("\t\t\t{");
		writer.println("\t\t\t\tdumpLog(System.out);\t\t\t\t// full log");
		writer.println("\t\t\t\tSystem.out.println(\"*** INTERNAL ERROR ***\");");
		writer.println("\t\t\t\te.printStackTrace();");
		writer.println("\t\t\t\tSystem.exit(-2);");
		writer.println("\t\t\t}");
		writer.println("\t\t}");
		writer.println("\t\tthreadStep = ThreadStepInterface.THREAD_NO_STEP;");
		writer.println("\t\t");
		writer.println("\t\t// display thread log to standard output");
		// Failed loops and debug mode dump the full log, others only the first and last line.
		// dumpLock keeps output of different threads from mixing.
		writer.println("\t\tif (debugLoops || (!loopPassed))");
		writer.println("\t\t{");
		writer.println("\t\t\tsynchronized (dumpLock)");
		writer.println("\t\t\t{");
		writer.println("\t\t\t\tdumpLog(System.out);\t\t\t\t// full log");
		writer.println("\t\t\t}");
		writer.println("\t\t}");
		writer.println("\t\telse");
		writer.println("\t\t{");
		writer.println("\t\t\tsynchronized (dumpLock)");
		writer.println("\t\t\t{");
		writer.println("\t\t\t\tdumpFirstAndLastLine(System.out);\t// very short log");
		writer.println("\t\t\t}");
		writer.println("\t\t}");
		writer.println("\t\t");
		writer.println("\t\t// write failed thread log to logfile");
		// A failed loop's log goes to the logfile only when one is set.
		writer.println("\t\tif ((!loopPassed) && (logFile != null))");
		writer.println("\t\t{");
		writer.println("\t\t\tsynchronized (dumpLock)");
		writer.println("\t\t\t{");
		writer.println("\t\t\t\tLogVectorToLogFile(getLog());");
		writer.println("\t\t\t}");
		writer.println("\t\t}");
		writer.println("\t\t");
		writer.println("\t\t// check if test duration reached");
		// Elapsed time is compared in whole seconds. For example, 59999 ms counts as 59 s. This
		// check runs before the loop count check, so the duration limit ends the user first.
		writer.println("\t\tif ((maxTestDuration > 0) && (((System.currentTimeMillis() - testDurationStart) / 1000) >= maxTestDuration))");
		writer.println("\t\t{");
		writer.println("\t\t\tendOfRun();");
		writer.println("\t\t\tthreadDone[threadNumber] = true;");
		writer.println("\t\t\treturn;");
		writer.println("\t\t}");
		writer.println("\t\t");
		writer.println("\t\t// check if max loops reached");
		writer.println("\t\tif (checkLoopCount)");
		writer.println("\t\t{");
		writer.println("\t\t\t// all done ?");
		writer.println("\t\t\tremainingLoops--;");
		writer.println("\t\t\tif (remainingLoops <= 0)");
		writer.println("\t\t\t{");
		writer.println("\t\t\t\tendOfRun();");
		writer.println("\t\t\t\tthreadDone[threadNumber] = true;");
		writer.println("\t\t\t\treturn;");
		writer.println("\t\t\t}");
		writer.println("\t\t}");
		writer.println("\t\t");
		writer.println("\t\t// re-start thread again");
		writer.println("\t\tif (applyErrorDelay)");
		// Emitted only after a failed loop. loopErrorDelay is in seconds, for example 2 gives a
		// 2000 ms sleep.
		writer.println("\t\t\ttry { Thread.currentThread().sleep(loopErrorDelay * 1000); } catch (InterruptedException ie) {}");
		writer.println("\t\t");
		// The emitted run() starts a fresh thread with the same name for the next loop instead of
		// looping in place. The current thread then ends.
		writer.println("\t\tThread t = new Thread(this);");
		writer.println("\t\tt.setName(Thread.currentThread().getName());");
		writer.println("\t\tt.start();");
		writer.println("\t}");
	}
	
	
	
	
	
	
	/**
	 * write program method: endOfRun()
	 */
	private void writeEndOfRun(ProxySnifferVarSourceHandler p_source_handler, ProxySnifferVarHandler p_var_handler, PrintWriter writer)
	{
		writer.println("");
		writer.println("");
		writer.println("");
		writer.println("\t/**");
		writer.println("\t * internal method: called when a user has completed the test-run.");
		writer.println("\t */");
		writer.println("\tpublic void endOfRun()");
		writer.println("\t{");
		// Statistics are reset right after being added, so the same SSL counts are not added again
		// by a later user.
		writer.println("\t\tsynchronized (sslStatistic)");
		writer.println("\t\t{");
		writer.println("\t\t\tperformanceData.addSSLCacheStatistic(sslStatistic);");
		writer.println("\t\t\tsslStatistic.reset();");
		writer.println("\t\t}");
		
		ProxySnifferVarSourceLoadtestPlugin[] plugins;
		// execution scope 2: at end of user
		plugins = p_source_handler.getPluginsByExecutionScope(2, false);
		
		for (int i = 0; i < plugins.length; i++)
		{
			writer.println("\t\t");
			writer.println("\t\t// execute plug-in #" + plugins[i].getPluginNr() + " at end of user");
			writer.println("\t\tlog(\">>> execute plug-in #" + plugins[i].getPluginNr() + ": " + plugins[i].getPluginClassName() + "\");");
			String spacer = "";
			
			// construct scope 1: shared plug-in instance, access must be synchronized
			if (plugins[i].getConstructScope() == 1)
			{
				writer.println("\t\tsynchronized (" + getLoadTestPluginObjectName(plugins[i]) + ")");
				writer.println("\t\t{");
				spacer = "\t";
			}
			
			// set input parameter
			ProxySnifferVarAssignerLoadtestPlugin[] var_assigner;
			
			var_assigner = p_var_handler.getLoadtestPluginVarAssigners(plugins[i].getUniqueKey());
			for (int j = 0; j < var_assigner.length; j++)
				writer.println("\t\t" + spacer + "((GenericPluginInterface) " + getLoadTestPluginObjectName(plugins[i]) + ").setInputParameter(" + var_assigner[j].getInputParamNr() + ", " + var_assigner[j].getVarName() + ");\t\t// set plug-in input parameter");
			
			// execute plug-in
			writer.println("\t\t" + spacer + "((GenericPluginInterface) " + getLoadTestPluginObjectName(plugins[i]) + ").execute(userPluginContext);\t\t\t// execute plug-in");
			
			// dump plug-in log
			writer.println("\t\t" + spacer + "if (((GenericPluginInterface) " + getLoadTestPluginObjectName(plugins[i]) + ").getLogVector() != null)\t\t\t// dump plug-in log");
			writer.println("\t\t\t" + spacer + "log(((GenericPluginInterface) " + getLoadTestPluginObjectName(plugins[i]) + ").getLogVector().getLog());");
			
			// get output parameter
			
			ProxySnifferVarExtractorLoadtestPlugin[] var_extractor;
			
			var_extractor = p_var_handler.getLoadtestPluginVarExtractors(plugins[i].getUniqueKey());
			for (int j = 0; j < var_extractor.length; j++)
			{
				// Plug-in output is cast to String because the variables it is assigned to hold
				// strings.
				writer.println("\t\t" + spacer + var_extractor[j].getVarName() + " = (String) ((GenericPluginInterface) " + getLoadTestPluginObjectName(plugins[i]) + ").getOutputParameter(" + var_extractor[j].getOutputParameterNr() + ");\t\t// get plug-in output parameter");
				writer.println("\t\t" + spacer + "log(\"<<< " + var_extractor[j].getVarName() + " = \" + " + var_extractor[j].getVarName() + ");");
			}
			
			// The closing brace must be emitted under the same condition that opened the
			// synchronized block.
			if (plugins[i].getConstructScope() == 1)
				writer.println("\t\t}");
		}
		
		// deconstruct per user instances of plug-ins (construct scope 2)
		plugins = p_source_handler.getPluginsByConstructScope(2);
		if (plugins.length > 0)
		{
			writer.println("\t\t");
			writer.println("\t\t// deconstruct all per user constructed plug-ins");
			for (int i = 0; i < plugins.length; i++)
				writer.println("\t\t((GenericPluginInterface) " + getLoadTestPluginObjectName(plugins[i]) + ").deconstruct(userPluginContext);");
		}
		
		// close method
		writer.println("\t}");
	}
	
	
}
