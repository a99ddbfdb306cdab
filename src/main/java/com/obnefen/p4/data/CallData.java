/*
 * Wraps one call so the analysis tree can walk it. Each getChildren call builds new wrappers over
 * the call's children, sorted by accumulated time, largest first; the loader ID and the label come
 * straight from the wrapped call.
 */
package com.obnefen.p4.data;

import com.obnefen.p4.client.P4Call;

import java.util.Arrays;
import java.util.Comparator;

/** One call of the call graph; its children are the calls it made, heaviest first. */
public class CallData implements com.obnefen.p4.analysis.CallTreeNode {
  private final P4Call call;

  public CallData(P4Call call) {
    this.call = call;
  }

  public P4Call getCall() {
    return call;
  }

  public com.obnefen.p4.analysis.CallTreeNode[] getChildren() {
    P4Call[] calls = call.getChildren();
    // Arrays.sort sorts the returned array in place, and the sort is stable, so children with
    // equal accumulated time keep the order the call gave.
    Arrays.sort(calls, Comparator.comparingLong(P4Call::getAccumulatedTime).reversed());
    CallData[] children = new CallData[calls.length];
    for (int i = 0; i < calls.length; i++) {
      children[i] = new CallData(calls[i]);
    }
    return children;
  }

  public String getLoaderID() {
    return Integer.toString(call.getLoaderID());
  }

  @Override
  public String toString() {
    return call.getOperation().toString();
  }
}
