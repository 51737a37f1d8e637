/*
 * Snapshot of a running load test's counters and plans, built on the agent from a PerformanceData
 * object plus the current per-thread steps, then carried across the connection. writeObject and
 * readObject move the fields as primitives in one fixed order, so both ends must use the same
 * field list and order. A timestamp of -1 marks a snapshot as invalid; a snapshot made with the
 * no-argument constructor carries -1 until readObject fills it.
 */
package syteto.execagent;

import syteto.utils.PerformanceData;
import syteto.utils.ThreadStepInterface;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class ExecAgentPerformanceData {
  /**
   * Passed in by the creator of the snapshot, not derived from the counters.
   */
  private boolean nearEndOfTest = false;
  /**
   * Milliseconds since the epoch when the snapshot was built; -1 means invalid.
   */
  private long timeStamp = -1;
  private long testDurationMillis = -1;
  private long testStartDate = -1;
  private int plannedParallelUsers = 0;
  private int plannedTestDuration = 0;
  private int plannedLoopsPerUser = 0;
  private int requestTimeout = 0;
  private long passedUrlCalls = 0;
  private long failedUrlCalls = 0;
  private long passedLoops = 0;
  private long failedLoops = 0;
  /**
   * Planned total loop count, derived from the planned users and loops per user.
   */
  private long finalLoops = 0;
  /**
   * Counted from the thread steps, not taken from PerformanceData.
   */
  private int activeThreads = 0;
  private float averageWebTransactionRate = 0;
  private long sessionTime = -1;
  private long userThinkTime = 0;
  private long totalSize = 0;
  private float recycledNetworkConnectionRate = 0;
  private long averageNetworkEstablishTime = -1;
  private float totalNetworkThroughput = 0;

  
  /**
   * For the receiving side: create an empty snapshot, then call readObject.
   */
  public ExecAgentPerformanceData() {
    super();
  }
  
  /**
   * perfData must be non-null. threadSteps may be null or contain nulls; its non-null entries must
   * implement ThreadStepInterface, or the cast below throws.
   */
  public ExecAgentPerformanceData(PerformanceData perfData, Object[] threadSteps, boolean nearEndOfTest) {
    super();
    
    this.nearEndOfTest = nearEndOfTest;
    
    timeStamp = System.currentTimeMillis();
    testDurationMillis = perfData.getTestDurationMillis();
    testStartDate = perfData.getStartDate();
    plannedParallelUsers = perfData.getParallelUsers();
    plannedTestDuration = perfData.getMaxTestDuration();
    plannedLoopsPerUser = perfData.getLoopsPerUser();
    requestTimeout = perfData.getRequestTimeout();
    passedUrlCalls = perfData.getTotalPassed();
    failedUrlCalls = perfData.getTotalFailed();
    passedLoops = perfData.getPassedLoops();
    failedLoops = perfData.getFailedLoops();
    // The product is formed from the two planned values, for example 10 users times 5 loops per
    // user gives 50.
    finalLoops = perfData.getParallelUsers() * perfData.getLoopsPerUser();
    
    // A thread counts as active when its entry is non-null and its execution step is not -1.
    // Example: steps 3, null and -1 give activeThreads = 1.
    if (threadSteps != null) {
      for (int i = 0; i < threadSteps.length; i++) {
        if (threadSteps[i] != null) {
          if (((ThreadStepInterface)threadSteps[i]).getExecutionStep() != -1) {
            activeThreads++;
          }
        }
      }
    }
    
    averageWebTransactionRate = perfData.getWebTransactionRate();
    sessionTime = perfData.getSessionTime();
    // The think time is taken from the page break delay sum.
    userThinkTime = perfData.getPageBreakDelaySum();
    totalSize = perfData.getTotalSize();
    recycledNetworkConnectionRate = perfData.getRecycledNetworkConnectionRate();
    averageNetworkEstablishTime = perfData.getAverageNetworkEstablishTime();
    totalNetworkThroughput = perfData.getTotalNetworkThroughput();
  }
  
  /**
   * Lets a holder mark a snapshot as unusable without clearing its other values.
   */
  public void setInvalidTimeStamp() {
    timeStamp = -1;
  }
  
  public boolean hasInvalidTimeStamp() {
    return timeStamp == -1;
  }
  
  public boolean isNearEndOfTest() {
    return nearEndOfTest;
  }
  
  public long getTimeStamp() {
    return timeStamp;
  }
  
  public long getTestDurationMillis() {
    return testDurationMillis;
  }
  
  public long getTestStartDate() {
    return testStartDate;
  }
  
  public int getPlannedParallelUsers() {
    return plannedParallelUsers;
  }
  
  public int getPlannedTestDuration() {
    return plannedTestDuration;
  }
  
  public int getPlannedLoopsPerUser() {
    return plannedLoopsPerUser;
  }
  
  public int getRequestTimout() {
    return requestTimeout;
  }
  
  public long getPassedUrlCalls() {
    return passedUrlCalls;
  }
  
  public long getFailedUrlCalls() {
    return failedUrlCalls;
  }
  
  public long getPassedLoops() {
    return passedLoops;
  }
  
  public long getFailedLoops() {
    return failedLoops;
  }
  
  public long getFinalLoops() {
    return finalLoops;
  }
  
  public int getActiveThreads() {
    return activeThreads;
  }
  
  public float getAverageWebTransactionRate() {
    return averageWebTransactionRate;
  }
  
  public long getSessionTime() {
    return sessionTime;
  }

  public long getUserThinkTime() {
    return userThinkTime;
  }

  public long getTotalSize() {
    return totalSize;
  }
  
  public float getRecycledNetworkConnectionRate() {
    return recycledNetworkConnectionRate;
  }
  
  public long getAverageNetworkEstablishTime() {
    return averageNetworkEstablishTime;
  }
  
  public float getTotalNetworkThroughput() {
    return totalNetworkThroughput;
  }
  
  /**
   * Writes 1 boolean, 12 longs, 5 ints and 3 floats, 129 bytes in total before any buffering.
   * Adding, removing or reordering a field changes the layout, and readObject must be changed the
   * same way.
   */
  public void writeObject(DataOutputStream dout) throws IOException {
    dout.writeBoolean(nearEndOfTest);
    dout.writeLong(timeStamp);
    dout.writeLong(testDurationMillis);
    dout.writeLong(testStartDate);
    dout.writeInt(plannedParallelUsers);
    dout.writeInt(plannedTestDuration);
    dout.writeInt(plannedLoopsPerUser);
    dout.writeInt(requestTimeout);
    dout.writeLong(passedUrlCalls);
    dout.writeLong(failedUrlCalls);
    dout.writeLong(passedLoops);
    dout.writeLong(failedLoops);
    dout.writeLong(finalLoops);
    dout.writeInt(activeThreads);
    dout.writeFloat(averageWebTransactionRate);
    dout.writeLong(sessionTime);
    dout.writeLong(userThinkTime);
    dout.writeLong(totalSize);
    dout.writeFloat(recycledNetworkConnectionRate);
    dout.writeLong(averageNetworkEstablishTime);
    dout.writeFloat(totalNetworkThroughput);
  }

  /**
   * Reads in exactly the order writeObject writes. A stream that ends early throws an IOException
   * and leaves the fields before that point already overwritten.
   */
  public void readObject(DataInputStream din) throws IOException {
    nearEndOfTest = din.readBoolean();
    timeStamp = din.readLong();
    testDurationMillis = din.readLong();
    testStartDate = din.readLong();
    plannedParallelUsers = din.readInt();
    plannedTestDuration = din.readInt();
    plannedLoopsPerUser = din.readInt();
    requestTimeout = din.readInt();
    passedUrlCalls = din.readLong();
    failedUrlCalls = din.readLong();
    passedLoops = din.readLong();
    failedLoops = din.readLong();
    finalLoops = din.readLong();
    activeThreads = din.readInt();
    averageWebTransactionRate = din.readFloat();
    sessionTime = din.readLong();
    userThinkTime = din.readLong();
    totalSize = din.readLong();
    recycledNetworkConnectionRate = din.readFloat();
    averageNetworkEstablishTime = din.readLong();
    totalNetworkThroughput = din.readFloat();
  }
  
  /**
   * Prints every field, one per line, to standard output, in serialization order.
   */
  public void dump() {
    System.out.println("nearEndOfTest = " + nearEndOfTest);
    System.out.println("timeStamp = " + timeStamp);
    System.out.println("testDurationMillis = " + testDurationMillis);
    System.out.println("testStartDate = " + testStartDate);
    System.out.println("plannedParallelUsers = " + plannedParallelUsers);
    System.out.println("plannedTestDuration = " + plannedTestDuration);
    System.out.println("plannedLoopsPerUser = " + plannedLoopsPerUser);
    System.out.println("requestTimeout = " + requestTimeout);
    System.out.println("passedUrlCalls = " + passedUrlCalls);
    System.out.println("failedUrlCalls = " + failedUrlCalls);
    System.out.println("passedLoops = " + passedLoops);
    System.out.println("failedLoops = " + failedLoops);
    System.out.println("finalLoops = " + finalLoops);
    System.out.println("activeThreads = " + activeThreads);
    System.out.println("averageWebTransactionRate = " + averageWebTransactionRate);
    System.out.println("sessionTime = " + sessionTime);
    System.out.println("userThinkTime = " + userThinkTime);
    System.out.println("totalSize = " + totalSize);
    System.out.println("recycledNetworkConnectionRate = " + recycledNetworkConnectionRate);
    System.out.println("averageNetworkEstablishTime = " + averageNetworkEstablishTime);
    System.out.println("totalNetworkThroughput = " + totalNetworkThroughput);
  }
}
