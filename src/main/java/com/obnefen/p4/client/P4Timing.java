package com.obnefen.p4.client;

/**
 * What a call and a peak share: an operation of one class loader, how often it was invoked, and
 * its self (local) and inclusive (accumulated) time in ms.
 */
abstract class P4Timing {
  private final P4Operation operation;
  private final int loaderID;
  private final int invocationCount;
  private final long localTime;
  private final long accumulatedTime;

  P4Timing(P4Operation operation, int loaderID, int invocationCount, long localTime,
      long accumulatedTime) {
    this.operation = operation;
    this.loaderID = loaderID;
    this.invocationCount = invocationCount;
    this.localTime = localTime;
    this.accumulatedTime = accumulatedTime;
  }

  public P4Operation getOperation() {
    return operation;
  }

  /** The class loader of the operation's class, as an ID that is unique within the snapshot. */
  public int getLoaderID() {
    return loaderID;
  }

  public int getInvocationCount() {
    return invocationCount;
  }

  public long getLocalTime() {
    return localTime;
  }

  public long getAccumulatedTime() {
    return accumulatedTime;
  }
}
