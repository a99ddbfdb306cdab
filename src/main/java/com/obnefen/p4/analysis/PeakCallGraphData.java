package com.obnefen.p4.analysis;

import com.obnefen.p4.calltree.AggregateNode;
import com.obnefen.p4.client.P4Peak;
import com.obnefen.p4.client.P4Snapshot;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

/**
 * The spikes' call graph: a root for each operation (and loader) over the snapshot's spikes,
 * less those of hidden loaders. The roots' parent aggregates all of these spikes.
 */
public class PeakCallGraphData extends LoaderGroupedData<AggregateNode> {

  public PeakCallGraphData(P4Snapshot snapshot, Set hiddenLoaderIDs) {
    super(snapshot);
    List<P4Peak> spikes = new ArrayList<P4Peak>();
    for (P4Peak peak : snapshot.getPeaks()) {
      if (!hiddenLoaderIDs.contains(peak.getLoaderID())) {
        spikes.add(peak);
      }
    }
    AggregateNode all = new AggregateNode(spikes.toArray(new P4Peak[spikes.size()]));
    setRoots(new ArrayList<AggregateNode>(Arrays.asList(all.getChildren())));
  }

  /** The time of all of the snapshot's spikes: the base of each loader's share. */
  @Override
  public long getTotalTime() {
    return Arrays.stream(getSnapshot().getPeaks()).mapToLong(P4Peak::getAccumulatedTime).sum();
  }

  int loaderOf(AggregateNode root) {
    return root.getPeaks()[0].getLoaderID();
  }

  long timeOf(AggregateNode root) {
    return root.getAccumulatedTime();
  }
}
