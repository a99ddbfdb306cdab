package com.obnefen.p4.analysis;

import com.obnefen.p4.client.P4Snapshot;

import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Roots of a snapshot's analysis, those of one class loader together (heaviest first within a
 * loader), with the time of each loader's roots.
 */
abstract class LoaderGroupedData<N extends CallTreeNode> {
  private final P4Snapshot snapshot;
  private CallTreeNode[] roots;
  private final Map<Integer, Long> timeAt = new TreeMap<Integer, Long>();

  LoaderGroupedData(P4Snapshot snapshot) {
    this.snapshot = snapshot;
  }

  abstract int loaderOf(N root);

  abstract long timeOf(N root);

  void setRoots(List<N> list) {
    list.sort(Comparator.comparingInt(this::loaderOf)
        .thenComparing(Comparator.comparingLong(this::timeOf).reversed()));
    for (N root : list) {
      timeAt.merge(loaderOf(root), timeOf(root), Long::sum);
    }
    roots = list.toArray(new CallTreeNode[list.size()]);
  }

  public CallTreeNode[] getRoots() {
    return roots;
  }

  public P4Snapshot getSnapshot() {
    return snapshot;
  }

  public long getTotalTime() {
    return snapshot.getTotalTime();
  }

  /** The time of the roots of this loader. */
  public long getTimeAt(int loaderID) {
    Long time = timeAt.get(loaderID);
    return time == null ? 0 : time;
  }

  /** The IDs of the loaders that have roots. */
  public int[] getLoaderIndices() {
    return timeAt.keySet().stream().mapToInt(Integer::intValue).toArray();
  }
}
