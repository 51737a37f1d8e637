/*
 * Describes one inner loop between a start and an end page break id. It runs either a fixed number
 * of iterations or a count taken from a named variable, records what to do when test time is
 * exceeded, and has optional pacing that is fixed or variable. Its unique key is built from the
 * action type and the two ids, which only the constructors and readObject set, so the handler
 * holds at most one loop per id pair. writeObject and readObject stream the superclass data first
 * and then these fields in the same fixed order.
 */
package syteto.proxysniffer;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class PageBreakActionInnerLoop extends PageBreakActionDataInstance
{
	/**
	 * Use fixedIterationsCount for the fixed type and varIterationsVarName for the variable type.
	 */
	public static final int LOOP_TYPE_FIXED=1;
	public static final int LOOP_TYPE_USE_VAR=2;

	/**
	 * Allowed values for onTestTimeExceededAction.
	 */
	public static final int ON_TEST_TIME_EXC_BREAK_LOOP=1;
	public static final int ON_TEST_TIME_EXC_CONTINUE=2;

	public static final int PACING_TYPE_FIXED=1;
	public static final int PACING_TYPE_USE_VAR=2;

	/**
	 * The -1 and null defaults stand for unset values until a constructor, update or readObject
	 * fills them.
	 */
	private String loopDescription="";
	private long startPageBreakId=-1;
	private long endPageBreakId=-1;
	private int loopType=-1;
	private int fixedIterationsCount=-1;
	private String varIterationsVarName=null;
	private int onTestTimeExceededAction=-1;
	
	private boolean enablePacing=false;
	/**
	 * Pacing starts as the fixed type but disabled.
	 */
	private int pacingType=PACING_TYPE_FIXED;
	private int fixedPacingTime=-1;
	private String varPacingTimeVarName=null;
	
	/**
	 * Used by the handler's readObject before this object's readObject fills the fields from the
	 * stream.
	 */
	public PageBreakActionInnerLoop()
	{}

	/**
	 * Creates a fixed-count loop; varIterationsVarName stays null.
	 */
	public PageBreakActionInnerLoop(String loopDescription,long startPageBreakId,long endPageBreakId,int fixedIterationsCount,int onTestTimeExceededAction)
	{
		if(loopDescription!=null)
			this.loopDescription=new String(loopDescription);
		this.startPageBreakId=startPageBreakId;
		this.endPageBreakId=endPageBreakId;
		loopType=LOOP_TYPE_FIXED;
		this.fixedIterationsCount=fixedIterationsCount;
		this.onTestTimeExceededAction=onTestTimeExceededAction;
	}
	/**
	 * Creates a variable-count loop; varIterationsVarName must not be null, since new String
	 * throws a NullPointerException on null.
	 */
	public PageBreakActionInnerLoop(String loopDescription,long startPageBreakId,long endPageBreakId,String varIterationsVarName,int onTestTimeExceededAction)
	{
		if(loopDescription!=null)
			this.loopDescription=new String(loopDescription);
		this.startPageBreakId=startPageBreakId;
		this.endPageBreakId=endPageBreakId;
		loopType=LOOP_TYPE_USE_VAR;
		this.varIterationsVarName=new String(varIterationsVarName);
		this.onTestTimeExceededAction=onTestTimeExceededAction;
	}

	/**
	 * Never changes the ids, so the unique key and the table slot stay the same. A null
	 * description or variable name keeps the old value, so switching to the fixed type leaves any
	 * earlier variable name stored.
	 */
	public void update(String loopDescription,int loopType,int fixedIterationsCount,String varIterationsVarName,int onTestTimeExceededAction)
	{
		if(loopDescription!=null)
			this.loopDescription=new String(loopDescription);
		this.loopType=loopType;
		this.fixedIterationsCount=fixedIterationsCount;
		if(varIterationsVarName!=null)
			this.varIterationsVarName=new String(varIterationsVarName);
		this.onTestTimeExceededAction=onTestTimeExceededAction;
	}
	/**
	 * Unlike update, a null variable name clears the stored pacing name.
	 */
	public void setPacing(boolean enablePacing,int pacingType,int fixedPacingTime,String varPacingTimeVarName)
	{
		this.enablePacing=enablePacing;
		this.pacingType=pacingType;
		this.fixedPacingTime=fixedPacingTime;
		if(varPacingTimeVarName==null)
			this.varPacingTimeVarName=null;
		else
			this.varPacingTimeVarName=new String(varPacingTimeVarName);
	}
	
	public int getActionType()
	{
		return ACTION_INNER_LOOP;
	}
	/**
	 * For start 5 and end 7 this gives the action type followed by ":5:7", so two loops over the
	 * same ids share one key.
	 */
	public String getUniqueKey()
	{
		return ""+getActionType()+":"+startPageBreakId+":"+endPageBreakId;
	}

	public String getLoopDescription()
	{
		return loopDescription;
	}
	public long getStartPageBreakId()
	{
		return startPageBreakId;
	}
	public long getEndPageBreakId()
	{
		return endPageBreakId;
	}
	public int getLoopType()
	{
		return loopType;
	}
	public int getFixedIterationsCount()
	{
		return fixedIterationsCount;
	}
	public String getVarIterationsVarName()
	{
		return varIterationsVarName;
	}
	public int getOnTestTimeExceededAction()
	{
		return onTestTimeExceededAction;
	}
	public boolean isEnablePacing()
	{
		return enablePacing;
	}
	public int getPacingType()
	{
		return pacingType;
	}
	public int getFixedPacingTime()
	{
		return fixedPacingTime;
	}
	public String getVarPacingTimeVarName()
	{
		return varPacingTimeVarName;
	}

	/**
	 * The field order here must match readObject exactly, or every later value in the stream is
	 * read wrongly.
	 */
	public void writeObject(DataOutputStream dos) throws IOException
	{
		super.writeObject(dos);
		
		ObjectTransfer.writeObjectString(dos,loopDescription);
		dos.writeLong(startPageBreakId);
		dos.writeLong(endPageBreakId);
		dos.writeInt(loopType);
		dos.writeInt(fixedIterationsCount);
		ObjectTransfer.writeObjectString(dos,varIterationsVarName);
		
		dos.writeInt(onTestTimeExceededAction);

		dos.writeBoolean(enablePacing);
		dos.writeInt(pacingType);
		dos.writeInt(fixedPacingTime);
		ObjectTransfer.writeObjectString(dos,varPacingTimeVarName);
		
	}
	
	/**
	 * Reads the fields back in the same order writeObject wrote them, starting with the superclass
	 * data.
	 */
	public void readObject(DataInputStream dis) throws IOException
	{
		super.readObject(dis);
		
		loopDescription=ObjectTransfer.readObjectString(dis);
		startPageBreakId=dis.readLong();
		endPageBreakId=dis.readLong();
		loopType=dis.readInt();
		fixedIterationsCount=dis.readInt();
		varIterationsVarName=ObjectTransfer.readObjectString(dis);		
		
		onTestTimeExceededAction=dis.readInt();

		enablePacing=dis.readBoolean();
		pacingType=dis.readInt();
		fixedPacingTime=dis.readInt();
		varPacingTimeVarName=ObjectTransfer.readObjectString(dis);		
	}    

	
}
