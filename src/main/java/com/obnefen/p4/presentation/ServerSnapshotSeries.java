package com.obnefen.p4.presentation;

import com.obnefen.p4.client.P4Snapshot;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.TreeMap;

/**
 * Series of one server's snapshots keyed by snap time, which is epoch milliseconds as idToString
 * formats it.
 */
public class ServerSnapshotSeries extends AbstractSnapshotSeries {
  private ServerConnection server;

  protected P4Snapshot baseSnapshot = null;

  private static final String DATE_FORMAT_PATTERN = "HH:mm:ss yyyy-MMM-dd";
  private static SimpleDateFormat dateFormat = new SimpleDateFormat(DATE_FORMAT_PATTERN);

  @Override
  public String idToString(long id) {
    // 0 is both the key of the no-server placeholder and the "no end time" value.
    if (id == 0) {
      return "-none-";
    }
    synchronized (dateFormat) {
      return dateFormat.format(new Date(id));
    }
  }

  public ServerSnapshotSeries(ServerConnection server) {
    this.server = server;
    refresh();
    // Starts at the earliest key (TreeMap order). An empty map makes next() throw, so the server
    // must have at least one snapshot.
    startTime = ((Long) this.snapshots.keySet().iterator().next());
    endTime = 0;
  }

  @Override
  protected void refresh() {
    if (server == null) {
      snapshots = new TreeMap();
      // A single null value under key 0 keeps keySet non-empty; getSnapshotTimes reports this case
      // as an empty array.
      snapshots.put(new Long(0), null);
    } else {
      P4Snapshot[] serverSnapshots = server.getSnapshots();
      // The map is rebuilt only when the server's snapshot count differs from the map size.
      if (snapshots == null || (serverSnapshots.length != snapshots.size())) {
        snapshots = new TreeMap();
        for (int i = 0; i < serverSnapshots.length; i++) {
          snapshots.put(new Long(serverSnapshots[i].getSnapTime()), serverSnapshots[i]);
          // Runs in array order, so snapshot i-1 has already received its own predecessor's peaks
          // before they are passed on.
          if (i != 0) {
            // each snapshot gets the peaks of its predecessor
            serverSnapshots[i].addPeaks(serverSnapshots[i - 1].getPeaks());
          }
        }
        if (serverSnapshots.length != 0) {
          // The first server snapshot is treated as having nothing before it to subtract.
          baseSnapshot = serverSnapshots[0];
        }
      }
    }
  }

  public ServerConnection getServer() {
    return server;
  }

  /**
   * Returns the difference between the snapshot at the end time and the snapshot at the start
   * time. Without an end time it returns the snapshot at the start time, or null if that is the
   * first snapshot.
   */
  public P4Snapshot getDiffSnapshot() {
    if (endTime == 0l) {
      P4Snapshot start = (P4Snapshot) snapshots.get(new Long(startTime));
      if (start == baseSnapshot) {
        return null;
      }
      return start;
    }
    // Cached until setStartTime or setEndTime clears it.
    if (diffSnapshot == null) {
      P4Snapshot end = (P4Snapshot) snapshots.get(new Long(endTime));
      P4Snapshot start = (P4Snapshot) snapshots.get(new Long(startTime));
      if (start == baseSnapshot) {
        diffSnapshot = end;
      } else {
        diffSnapshot = end.subtract(start, true);
        // The origin is kept only when both ends share it; otherwise it is marked as computed.
        if (end.getOrigin().equals(start.getOrigin())) {
          diffSnapshot.setOrigin(start.getOrigin());
        } else {
          diffSnapshot.setOrigin("<computed>");
        }
      }
    }
    return diffSnapshot;
  }

  /**
   * @return The times of all snapshots in this snapshot series, or an empty array if there are
   *         none.
   */
  public long[] getSnapshotTimes() {
    refresh();
    if (snapshots.size() == 1 && snapshots.values().iterator().next() == null) {
      // Make exception for empty list...
      return new long[0];
    }
    long[] result = new long[snapshots.size()];
    int next = 0;
    for (Iterator i = snapshots.keySet().iterator(); i.hasNext();) {
      Long time = (Long) i.next();
      result[next++] = time.longValue();
    }
    return result;
  }

  /**
   * @return The times of the snapshots after the one at startTime, or a single zero if no snapshot
   *         is at startTime.
   */
  public long[] getTimesFromStart() {
    refresh();
    ArrayList result = new ArrayList();
    for (Iterator iter = snapshots.keySet().iterator(); iter.hasNext();) {
      // With keys 10, 20 and 30, startTime 20 gives [30] and startTime 15 gives [0].
      if (((Long) iter.next()).longValue() == startTime) {
        while (iter.hasNext()) {
          result.add(iter.next());
        }
        long[] times = new long[result.size()];
        for (int i = 0; i < result.size(); i++) {
          times[i] = ((Long) result.get(i)).longValue();
        }
        return times;
      }
    }
    long[] times = new long[1];
    times[0] = 0;
    return times;
  }
}
