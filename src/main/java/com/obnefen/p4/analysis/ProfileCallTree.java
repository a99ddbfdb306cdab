/*
 * Holds one operation's spikes and offers each as a CallNode root, plus a title that counts them.
 */
package com.obnefen.p4.analysis;

import com.obnefen.p4.calltree.CallNode;
import com.obnefen.p4.client.P4Peak;
import com.obnefen.p4.client.P4Snapshot;

/** The spikes of one operation, each a tree of the invocations inside it. */
public class ProfileCallTree {
  private final P4Snapshot snapshot;
  private final P4Peak[] peaks;

  public ProfileCallTree(P4Snapshot snapshot, P4Peak[] peaks) {
    this.snapshot = snapshot;
    this.peaks = peaks;
  }

  /**
   * Builds fresh CallNode wrappers on each call; with no peaks the array is empty.
   */
  public CallTreeNode[] getRoots() {
    CallTreeNode[] roots = new CallTreeNode[peaks.length];
    for (int i = 0; i < peaks.length; i++) {
      roots[i] = new CallNode(peaks[i]);
    }
    return roots;
  }

  public P4Snapshot getSnapshot() {
    return snapshot;
  }

  public String getTitle() {
    if (peaks.length == 0) {
      return "No spikes";
    }
    // The operation comes from the first peak; one peak, for example, reads "1 spike of " followed
    // by it.
    return peaks.length + (peaks.length == 1 ? " spike of " : " spikes of ")
        + peaks[0].getOperation();
  }
}
