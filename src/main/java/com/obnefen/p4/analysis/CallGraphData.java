/*
 * Wraps each of a snapshot's root calls whose loader ID is not in the hidden set as CallData;
 * setRoots then groups and weighs these roots through loaderOf and timeOf.
 */
package com.obnefen.p4.analysis;

import com.obnefen.p4.client.P4Call;
import com.obnefen.p4.client.P4Snapshot;
import com.obnefen.p4.data.CallData;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/** The call graph of a snapshot: its root calls, less those of hidden loaders. */
public class CallGraphData extends LoaderGroupedData<CallData> {

  public CallGraphData(P4Snapshot snapshot, Set hiddenLoaderIDs) {
    super(snapshot);
    List<CallData> roots = new ArrayList<CallData>();
    for (P4Call call : snapshot.getRoots()) {
      if (!hiddenLoaderIDs.contains(call.getLoaderID())) {
        roots.add(new CallData(call));
      }
    }
    // setRoots sorts this list in place and adds up each loader's time, so it runs after
    // filtering.
    setRoots(roots);
  }

  int loaderOf(CallData root) {
    return root.getCall().getLoaderID();
  }

  long timeOf(CallData root) {
    return root.getCall().getAccumulatedTime();
  }
}
