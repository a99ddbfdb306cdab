package com.obnefen.p4.analysis;

import com.obnefen.p4.client.P4Call;
import com.obnefen.p4.client.P4Operation;
import com.obnefen.p4.client.P4Snapshot;
import com.obnefen.p4.data.FlatData;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * What one operation calls: its calls in the snapshot merged into one node, whose children are
 * what it calls, merged by operation, and so on down. Calls from hidden loaders are left out.
 */
public class ReverseProfile {
  private final FlatData root;

  public ReverseProfile(P4Snapshot snapshot, P4Operation operation, Set filter) {
    root = new FlatData(operation, findCalls(snapshot, operation, filter), filter);
  }

  public CallTreeNode[] getRoots() {
    return new CallTreeNode[] {root};
  }

  /**
   * The calls of the operation that are not inside another call of it, so that recursion is not
   * counted twice.
   */
  static List<P4Call> findCalls(P4Snapshot snapshot, P4Operation operation, Set filter) {
    List<P4Call> found = new ArrayList<P4Call>();
    collect(snapshot.getRoots(), operation, filter, found);
    return found;
  }

  private static void collect(P4Call[] calls, P4Operation operation, Set filter, List<P4Call> found) {
    for (P4Call call : calls) {
      if (call.getOperation() != operation) {
        collect(call.getChildren(), operation, filter, found);
      } else if (!filter.contains(call.getLoaderID())) {
        found.add(call);
      }
    }
  }
}
