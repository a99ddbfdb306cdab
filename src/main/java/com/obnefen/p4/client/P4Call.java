package com.obnefen.p4.client;

import java.util.ArrayList;
import java.util.List;

/**
 * A node of a snapshot's call tree: one call path, with the invocations seen on it and their
 * times.
 */
public class P4Call extends P4Timing {
  private final P4Call parent;
  final List<P4Call> children = new ArrayList<P4Call>();

  P4Call(P4Call parent, P4Operation operation, int loaderID, int invocationCount, long localTime,
      long accumulatedTime) {
    super(operation, loaderID, invocationCount, localTime, accumulatedTime);
    this.parent = parent;
  }

  /** The caller, or null for a root call. */
  public P4Call getParent() {
    return parent;
  }

  public P4Call[] getChildren() {
    return children.toArray(new P4Call[children.size()]);
  }

  /** Names the call's place among its siblings, across snapshots. */
  String key() {
    return getOperation().key() + "@" + getLoaderID();
  }
}
