package com.obnefen.p4.client;

import java.util.ArrayList;
import java.util.List;

/**
 * A node of a snapshot's call tree: one call path, with the invocations seen on it and their
 * self (local) and inclusive (accumulated) time in ms.
 */
public class P4Call {
  private final P4Operation operation;
  private final int loaderID;
  private final int invocationCount;
  private final long localTime;
  private final long accumulatedTime;
  private final P4Call parent;
  final List<P4Call> children = new ArrayList<P4Call>();

  P4Call(P4Call parent, P4Operation operation, int loaderID, int invocationCount, long localTime,
      long accumulatedTime) {
    this.parent = parent;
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

  /** The caller, or null for a root call. */
  public P4Call getParent() {
    return parent;
  }

  public P4Call[] getChildren() {
    return children.toArray(new P4Call[children.size()]);
  }

  /** Names the call's place among its siblings, across snapshots. */
  String key() {
    return operation.key() + "@" + loaderID;
  }
}
