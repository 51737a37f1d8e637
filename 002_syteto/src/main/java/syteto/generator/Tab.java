/*
 * Wraps a PrintWriter for code generation and, when the structure model equals
 * CODE_STRUCTURE_MODEL_SMALL, puts the current indentation from an InnerLoopStack at the start of
 * each output line; for other models text passes through unchanged. Two flags track whether the
 * writer is at a line start.
 */
package syteto.generator;

import java.io.PrintWriter;

// ----------------------------
// Category:  Helper
// Effect:    print to a PrintWriter, indenting lines when the code structure model is 1
// ----------------------------
public class Tab {
  PrintWriter out = null;
  int codeStructureModel = -1;
  InnerLoopStack innerLoopStack = null;
  /**
   * True until the first print or println, so the very first line is indented too.
   */
  boolean istFirstCall = true;
  /**
   * Set by println and cleared by print, so a run of print calls on one line gets only one indent.
   */
  boolean lastWasPrintln = false;

  public Tab(PrintWriter out, int codeStructureModel, InnerLoopStack innerLoopStack) {
    this.out = out;
    this.codeStructureModel = codeStructureModel;
    this.innerLoopStack = innerLoopStack;
  }
  
  
  
  // ------------------------------------------------------
  // 
  // a simple println without any string parameter
  // ------------------------------------------------------
  public void println() {
    println("");	  
  }  
  
  public void println(String s)	{
    if (istFirstCall && codeStructureModel==CreateLoadtestProgram.CODE_STRUCTURE_MODEL_SMALL) {
      // The tabs are read when a line starts, so stack changes made mid-line apply from the next
      // line; the stack is only touched in the small model.
      out.print(innerLoopStack.getTabs());
    }
    if (lastWasPrintln && codeStructureModel==CreateLoadtestProgram.CODE_STRUCTURE_MODEL_SMALL) {
      out.print(innerLoopStack.getTabs());
    }
    out.println(s);
    lastWasPrintln = true;
    istFirstCall = false;
  }
  
  public void print(String s)	{
    if (istFirstCall && codeStructureModel==CreateLoadtestProgram.CODE_STRUCTURE_MODEL_SMALL) {
      out.print(innerLoopStack.getTabs());
    }
    if (lastWasPrintln && codeStructureModel==CreateLoadtestProgram.CODE_STRUCTURE_MODEL_SMALL) {
      out.print(innerLoopStack.getTabs());
    }
    out.print(s);
    lastWasPrintln = false;
    istFirstCall = false;
  }
}
