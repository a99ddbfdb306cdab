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
 * One caller path of an operation: the operation's calls that go through it, and the callers at
 * this step of each path. Its children are the callers one step further up, merged by operation.
 * Callers from the loaders in the filter are left out.
 */
public class PeakData implements com.obnefen.p4.analysis.CallTreeNode {
  private final P4Operation operation;
  private final List<P4Call> calls;
  private final List<P4Call> callers;
  private final long operationTime;
  private final Set filter;

  /** The node of the operation itself, over the given calls of it. */
  public PeakData(P4Operation operation, List<P4Call> calls, Set filter) {
    this(operation, calls, calls, calls.stream().mapToLong(P4Call::getAccumulatedTime).sum(), filter);
  }

  private PeakData(P4Operation operation, List<P4Call> calls, List<P4Call> callers,
      long operationTime, Set filter) {
    this.operation = operation;
    this.calls = calls;
    this.callers = callers;
    this.operationTime = operationTime;
    this.filter = filter;
  }

  public P4Operation getOperation() {
    return operation;
  }

  /** The self time of the operation's calls that go through this path. */
  public long getLocalTime() {
    return calls.stream().mapToLong(P4Call::getLocalTime).sum();
  }

  /** The whole percent of the operation's time that goes through this path. */
  public long getAccumulatedShare() {
    long time = calls.stream().mapToLong(P4Call::getAccumulatedTime).sum();
    return operationTime == 0 ? 0 : Math.round(100.0 * time / operationTime);
  }

  public String getLoaderID() {
    return callers.isEmpty() ? "" : Integer.toString(callers.get(0).getLoaderID());
  }

  public com.obnefen.p4.analysis.CallTreeNode[] getChildren() {
    Map<P4Operation, List<Integer>> byOperation = new LinkedHashMap<P4Operation, List<Integer>>();
    for (int i = 0; i < callers.size(); i++) {
      P4Call up = callers.get(i).getParent();
      if (up != null && !filter.contains(up.getLoaderID())) {
        byOperation.computeIfAbsent(up.getOperation(), k -> new ArrayList<Integer>()).add(i);
      }
    }
    List<PeakData> children = new ArrayList<PeakData>();
    byOperation.forEach((op, paths) -> {
      List<P4Call> upCalls = new ArrayList<P4Call>();
      List<P4Call> upCallers = new ArrayList<P4Call>();
      for (int i : paths) {
        upCalls.add(calls.get(i));
        upCallers.add(callers.get(i).getParent());
      }
      children.add(new PeakData(op, upCalls, upCallers, operationTime, filter));
    });
    children.sort(Comparator.comparingLong(PeakData::getAccumulatedShare).reversed());
    return children.toArray(new PeakData[children.size()]);
  }

  @Override
  public String toString() {
    return operation.toString();
  }
}
