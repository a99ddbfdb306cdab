package com.obnefen.p4.analysis;

import com.obnefen.p4.client.P4Operation;
import com.obnefen.p4.client.P4Snapshot;
import com.obnefen.p4.data.PeakData;

import java.util.Set;

/**
 * Who calls one operation: its calls in the snapshot as one node, whose children are their
 * callers, merged by operation, and so on up. Calls from hidden loaders are left out.
 */
public class ReverseProfileTree {
  private final PeakData root;

  public ReverseProfileTree(P4Snapshot snapshot, P4Operation operation, Set filter) {
    root = new PeakData(operation, ReverseProfile.findCalls(snapshot, operation, filter), filter);
  }

  public CallTreeNode[] getRoots() {
    return new CallTreeNode[] {root};
  }
}
