package com.obnefen.p4.presentation;

import com.obnefen.p4.client.P4Snapshot;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Snapshots added in this process, keyed by an increasing ID rather than a time; refresh does
 * nothing.
 */
public class LocalSnapshotSeries extends AbstractSnapshotSeries {
  private static SimpleDateFormat dateFormat = new SimpleDateFormat("HH.mm:ss yyyy-MMM-dd");
  /**
   * Static, so IDs are unique across all local series in the class loader.
   */
  private static final AtomicLong nextSnapshotID = new AtomicLong();
  private Hashtable descriptionCache;

  {
    descriptionCache = new Hashtable();
  }

  @Override
  public String idToString(long id) {
    if (descriptionCache.containsKey(new Long(id))) {
      return (String) descriptionCache.get(new Long(id));
    }
    String description = describeSnapshot((P4Snapshot) snapshots.get(new Long(id)));
    cacheDescription(id, description);
    return description;
  }

  public LocalSnapshotSeries() {
    snapshots = new TreeMap();
  }

  /**
   * Shows the start of the interval (snapTime minus span) plus the span. For example, a span of
   * 3,723,004 ms gives "1h 2m 3.004s"; ms is zero-padded, and a span of a day or more counts
   * on in hours (25h).
   */
  public String describeSnapshot(P4Snapshot s) {
    long span = s.getTimeSpan();
    long start = s.getSnapTime() - span;
    long totalSeconds = span / 1000;
    long totalMinutes = totalSeconds / 60;
    long ms = span % 1000;
    long sec = totalSeconds % 60;
    long min = totalMinutes % 60;
    long hrs = totalMinutes / 60;
    String datstr;
    synchronized (dateFormat) {
      datstr = dateFormat.format(new Date(start));
    }
    return s.getOrigin() + " at " + datstr + " + " + hrs + "h " + min + "m " + sec + "." + String.format("%03d", ms) + "s";
  }

  protected void refresh() {
    // Local snapshots cannot be refreshed.
  }

  /**
   * Unlike the base class, a new start also clears the end time.
   */
  public void setStartTime(long time) {
    this.startTime = time;
    this.endTime = 0;
    this.diffSnapshot = null;
  }

  public void cacheDescription(long id, String str) {
    descriptionCache.put(new Long(id), str);
  }

  public P4Snapshot getDiffSnapshot() {
    if (endTime == 0) {
      return (P4Snapshot) snapshots.get(new Long(startTime));
    }
    // Cached until a setter, resetToLatest or setTopMode clears it.
    if (diffSnapshot != null) {
      return diffSnapshot;
    }
    P4Snapshot end = (P4Snapshot) snapshots.get(new Long(endTime));
    P4Snapshot start = (P4Snapshot) snapshots.get(new Long(startTime));
    diffSnapshot = end.subtract(start, true);
    if (end.getOrigin().equals(start.getOrigin())) {
      diffSnapshot.setOrigin(start.getOrigin());
    } else {
      diffSnapshot.setOrigin("<computed>");
    }
    return diffSnapshot;
  }

  /**
   * @return The keys of all snapshots in this snapshot series.
   */
  public long[] getSnapshotTimes() {
    refresh();
    ArrayList list = new ArrayList(snapshots.keySet());
    long[] result = new long[list.size()];
    int next = 0;
    for (Iterator i = list.iterator(); i.hasNext();) {
      Long time = (Long) i.next();
      result[next++] = time.longValue();
    }
    return result;
  }

  public long[] getTimesFromStart() {
    refresh();
    ArrayList result = new ArrayList();
    result.addAll(snapshots.keySet());
    // Removes the start key by value; if startTime is not a key, every key is returned.
    result.remove(new Long(startTime));
    long[] times = new long[result.size()];
    for (int i = 0; i < result.size(); i++) {
      times[i] = ((Long) result.get(i)).longValue();
    }
    return times;
  }

  public void addSnapshot(P4Snapshot s) {
    // A snapshot is skipped if its description is already cached. Descriptions enter the cache
    // only through idToString or cacheDescription.
    if (descriptionCache.containsValue(describeSnapshot(s))) {
      return;
    }
    // Incrementing first makes the first ID 1, leaving 0 free as "no end".
    snapshots.put(new Long(nextSnapshotID.incrementAndGet()), s);
    resetToLatest();
  }

  public void resetToLatest() {
    // Selects this series' newest key, the one addSnapshot just used.
    this.startTime = ((Long) snapshots.lastKey()).longValue();
    this.endTime = 0;
    this.diffSnapshot = null;
  }
}
