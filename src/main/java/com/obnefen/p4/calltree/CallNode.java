package com.obnefen.p4.calltree;

import com.obnefen.p4.client.P4Peak;

import java.util.Map;

/** One spike, or an invocation inside one; its children are the invocations inside it. */
public class CallNode implements com.obnefen.p4.analysis.CallTreeNode {
  private final P4Peak peak;

  public CallNode(P4Peak peak) {
    this.peak = peak;
  }

  public P4Peak getPeak() {
    return peak;
  }

  public int getOperationID() {
    return peak.getOperation().getID();
  }

  public String getLoaderID() {
    return Integer.toString(peak.getLoaderID());
  }

  /** The peak's extra info, or null when there is none. */
  public Map getExtraInfo() {
    return peak.getExtraInfo();
  }

  /** Only a single invocation has a start time of its own. */
  public boolean hasStartTime() {
    return peak.getInvocationCount() == 1;
  }

  public com.obnefen.p4.analysis.CallTreeNode[] getChildren() {
    P4Peak[] inner = peak.getChildren();
    CallNode[] children = new CallNode[inner.length];
    for (int i = 0; i < inner.length; i++) {
      children[i] = new CallNode(inner[i]);
    }
    return children;
  }

  @Override
  public String toString() {
    return peak.getOperation().toString();
  }
}
