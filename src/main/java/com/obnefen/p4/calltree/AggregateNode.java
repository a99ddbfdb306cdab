package com.obnefen.p4.calltree;

import com.obnefen.p4.client.P4Operation;
import com.obnefen.p4.client.P4Peak;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The spikes of one operation (and loader) at one place of the spikes' call graph. Its children
 * aggregate, by operation, the invocations inside its current peaks, which are all of its peaks
 * until a range is selected.
 */
public class AggregateNode implements com.obnefen.p4.analysis.CallTreeNode {
  private static final AtomicInteger nextID = new AtomicInteger();

  private final int id = nextID.incrementAndGet();
  private final AggregateNode parent;
  private final P4Operation operation;
  private final P4Peak[] peaks;
  private P4Peak[] currentPeaks;
  private AggregateNode[] children;

  /** The node above the roots: its children aggregate the given spikes themselves. */
  public AggregateNode(P4Peak[] spikes) {
    this(null, null, spikes);
  }

  private AggregateNode(AggregateNode parent, P4Operation operation, P4Peak[] peaks) {
    this.parent = parent;
    this.operation = operation;
    this.peaks = peaks;
    Arrays.sort(peaks, Comparator.comparingLong(P4Peak::getAccumulatedTime));
    this.currentPeaks = peaks;
  }

  /** Unique among the nodes, and kept while the node lives. */
  public int getID() {
    return id;
  }

  public AggregateNode getParent() {
    return parent;
  }

  public AggregateNode[] getChildren() {
    if (children == null) {
      Map<String, List<P4Peak>> byOperation = new LinkedHashMap<String, List<P4Peak>>();
      for (P4Peak peak : currentPeaks) {
        for (P4Peak inner : operation == null ? new P4Peak[] {peak} : peak.getChildren()) {
          byOperation.computeIfAbsent(inner.getOperation().getID() + "@" + inner.getLoaderID(),
              k -> new ArrayList<P4Peak>()).add(inner);
        }
      }
      List<AggregateNode> list = new ArrayList<AggregateNode>();
      for (List<P4Peak> group : byOperation.values()) {
        list.add(new AggregateNode(this, group.get(0).getOperation(),
            group.toArray(new P4Peak[group.size()])));
      }
      list.sort(Comparator.comparingLong(AggregateNode::getAccumulatedTime).reversed());
      children = list.toArray(new AggregateNode[list.size()]);
    }
    return children;
  }

  public boolean isLeaf() {
    return getChildren().length == 0;
  }

  public int getOperationID() {
    return operation.getID();
  }

  /** All of its peaks, ascending by accumulated time. */
  public P4Peak[] getPeaks() {
    return peaks;
  }

  /** The selected peaks, ascending by accumulated time. */
  public P4Peak[] getCurrentPeaks() {
    return currentPeaks;
  }

  /** Selects the peaks whose accumulated time lies in [from, to). */
  public void selectRange(long from, long to) {
    currentPeaks = Arrays.stream(peaks)
        .filter(p -> p.getAccumulatedTime() >= from && p.getAccumulatedTime() < to)
        .toArray(P4Peak[]::new);
    children = null;
  }

  public long getAccumulatedTime() {
    return Arrays.stream(currentPeaks).mapToLong(P4Peak::getAccumulatedTime).sum();
  }

  public long getLocalTime() {
    return Arrays.stream(currentPeaks).mapToLong(P4Peak::getLocalTime).sum();
  }

  public int getInvocationCount() {
    return Arrays.stream(currentPeaks).mapToInt(P4Peak::getInvocationCount).sum();
  }

  /** True when the current peaks are single invocations, which have a start time of their own. */
  public boolean hasStartTime() {
    return Arrays.stream(currentPeaks).allMatch(p -> p.getInvocationCount() == 1);
  }

  @Override
  public String toString() {
    return operation + " (" + peaks.length + ")";
  }
}
