package com.obnefen.p4.client;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * A spike: one invocation that took long, with the invocations made inside it, which are peaks
 * too, and extra info such as the thread it ran in.
 */
public class P4Peak extends P4Timing {
  private final long startTime;
  private final Map<String, String> extraInfo;
  final List<P4Peak> children = new ArrayList<P4Peak>();

  P4Peak(P4Operation operation, int loaderID, long startTime, int invocationCount, long localTime,
      long accumulatedTime, Map<String, String> extraInfo) {
    super(operation, loaderID, invocationCount, localTime, accumulatedTime);
    this.startTime = startTime;
    this.extraInfo = extraInfo;
  }

  /** When the invocation started, in ms since the epoch. */
  public long getStartTime() {
    return startTime;
  }

  /** The invocations made inside this one. */
  public P4Peak[] getChildren() {
    return children.toArray(new P4Peak[children.size()]);
  }

  /** Extra info, or null when there is none. */
  public Map<String, String> getExtraInfo() {
    return extraInfo;
  }

  /** Names the spike across snapshots. */
  String key() {
    return getOperation().key() + "@" + getLoaderID() + "@" + startTime + "@"
        + getAccumulatedTime() + "@" + getInvocationCount();
  }
}
