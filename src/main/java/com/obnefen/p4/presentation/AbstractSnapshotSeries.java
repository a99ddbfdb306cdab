package com.obnefen.p4.presentation;

import com.obnefen.p4.client.P4Snapshot;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.SortedMap;

/**
 * Base for a series of snapshots keyed by a Long, with a selected start and end key; subclasses
 * fill the map and decide what refresh does.
 */
public abstract class AbstractSnapshotSeries {
  Set loaderIDs;
  protected SortedMap snapshots;
  protected long startTime;
  protected long endTime;
  protected P4Snapshot diffSnapshot;

  {
    loaderIDs = new HashSet();
  }

  public abstract String idToString(long id);

  /**
   * Add a loader ID to the set of loader IDs used for summary calculations in this snapshot series.
   * The loader ID remains attached to this snapshot series until it is explicitly removed.
   */
  public void addLoaderID(int id) {
    loaderIDs.add(new Integer(id));
  }

  public void clearLoaderIDs() {
    loaderIDs.clear();
  }

  /**
   * Remove a loader ID from the set of loader IDs used for summary calculations in this snapshot
   * series. The loader IDs of each snapshot from the start to the end (inclusive) of the range are
   * collected again before the given loader ID is removed.
   */
  public void removeLoaderID(int id) {
    // Both getters call refresh, so the snapshot map may be rebuilt before the walk starts.
    Long startlong = new Long(getStartTime());
    Long endlong = new Long(getEndTime());
    for (Iterator it = snapshots.tailMap(startlong).values().iterator(); it.hasNext();) {
      P4Snapshot snapshot = (P4Snapshot) it.next();
      collectLoaderIDs(snapshot);
      // Compares by identity with the end snapshot. If no snapshot is stored at the end key, the
      // walk never breaks and runs to the last snapshot.
      if (snapshot == snapshots.get(endlong)) {
        break;
      }
    }
    loaderIDs.remove(new Integer(id));
  }

  private void collectLoaderIDs(P4Snapshot s) {
    Set newLoaderIDs = s.getLoaderIDs();
    loaderIDs.addAll(newLoaderIDs);
  }

  public long getStartTime() {
    refresh();
    return startTime;
  }

  /**
   * Changing either bound drops the cached diff, so the next getDiffSnapshot computes it again.
   */
  public void setStartTime(long startTime) {
    this.startTime = startTime;
    this.diffSnapshot = null;
  }

  public long getEndTime() {
    refresh();
    return endTime;
  }

  public void setEndTime(long endTime) {
    this.endTime = endTime;
    this.diffSnapshot = null;
  }

  public abstract long[] getSnapshotTimes();

  public abstract P4Snapshot getDiffSnapshot();

  public abstract long[] getTimesFromStart();

  protected abstract void refresh();

  public P4Snapshot getSnapshot(long snapTime) {
    return (P4Snapshot) snapshots.get(new Long(snapTime));
  }

}
