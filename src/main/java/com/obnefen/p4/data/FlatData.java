/*
 * Merges the calls of one operation into one tree node and builds its children on demand by
 * grouping all the child calls of those calls by operation. Times are summed over the merged calls
 * each time they are asked for. Children are sorted by those sums, largest first. The same filter
 * set is handed down to every level.
 */
package com.obnefen.p4.data;

import com.obnefen.p4.client.P4Call;
import com.obnefen.p4.client.P4Operation;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Calls of one operation merged into one node; its children merge what these calls called, by
 * operation, heaviest first. Calls from the loaders in the filter are left out.
 */
public class FlatData implements com.obnefen.p4.analysis.CallTreeNode {
  private final P4Operation operation;
  private final List<P4Call> calls;
  /**
   * Holds loader IDs. The int ID is boxed for contains, so entries must be Integers to match.
   */
  private final Set filter;

  public FlatData(P4Operation operation, List<P4Call> calls, Set filter) {
    this.operation = operation;
    this.calls = calls;
    this.filter = filter;
  }

  public P4Operation getOperation() {
    return operation;
  }

  public long getLocalTime() {
    return calls.stream().mapToLong(P4Call::getLocalTime).sum();
  }

  public long getAccumulatedTime() {
    return calls.stream().mapToLong(P4Call::getAccumulatedTime).sum();
  }

  public String getLoaderID() {
    // Takes the loader of the first merged call only; an empty list gives an empty string.
    return calls.isEmpty() ? "" : Integer.toString(calls.get(0).getLoaderID());
  }

  public com.obnefen.p4.analysis.CallTreeNode[] getChildren() {
    // A LinkedHashMap keeps operations in first-seen order, and the sort below is stable, so ties
    // stay in that order. For example, calls with children X 30 ms and Y 10 ms, and with X 5 ms,
    // give X at 35 ms, then Y at 10 ms.
    Map<P4Operation, List<P4Call>> byOperation = new LinkedHashMap<P4Operation, List<P4Call>>();
    for (P4Call call : calls) {
      for (P4Call child : call.getChildren()) {
        if (!filter.contains(child.getLoaderID())) {
          byOperation.computeIfAbsent(child.getOperation(), k -> new ArrayList<P4Call>()).add(child);
        }
      }
    }
    List<FlatData> children = new ArrayList<FlatData>();
    byOperation.forEach((op, merged) -> children.add(new FlatData(op, merged, filter)));
    children.sort(Comparator.comparingLong(FlatData::getAccumulatedTime).reversed());
    return children.toArray(new FlatData[children.size()]);
  }

  @Override
  public String toString() {
    return operation.toString();
  }
}
