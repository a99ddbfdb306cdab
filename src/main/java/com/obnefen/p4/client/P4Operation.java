package com.obnefen.p4.client;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

/**
 * A method (or other operation) that a snapshot measured. Its ID is unique within its snapshot.
 */
public class P4Operation {
  private final P4Snapshot snapshot;
  private final int id;
  private final String className;
  private final String operationName;
  private final String moduleName;

  P4Operation(P4Snapshot snapshot, int id, String className, String operationName, String moduleName) {
    this.snapshot = snapshot;
    this.id = id;
    this.className = className;
    this.operationName = operationName;
    this.moduleName = moduleName;
  }

  public int getID() {
    return id;
  }

  public String getClassName() {
    return className;
  }

  public String getOperationName() {
    return operationName;
  }

  /** The module of the class, or null when it has none. */
  public String getModuleName() {
    return moduleName;
  }

  /** The class name without its package, then the operation unless its name starts with '#'. */
  public String getShortName() {
    String shortClass = className.substring(className.lastIndexOf('.') + 1);
    return operationName.startsWith("#") ? shortClass : shortClass + "." + operationName;
  }

  public P4Snapshot getSnapshot() {
    return snapshot;
  }

  /** The snapshot's spikes of this operation, ascending by accumulated time. */
  public P4Peak[] getSpikes() {
    List<P4Peak> spikes = new ArrayList<P4Peak>();
    for (P4Peak peak : snapshot.getPeaks()) {
      if (peak.getOperation() == this) {
        spikes.add(peak);
      }
    }
    P4Peak[] result = spikes.toArray(new P4Peak[spikes.size()]);
    Arrays.sort(result, Comparator.comparingLong(P4Peak::getAccumulatedTime));
    return result;
  }

  /** Names the operation across snapshots: class, operation and module. */
  String key() {
    return className + "." + operationName + "/" + moduleName;
  }

  @Override
  public String toString() {
    return className + "." + operationName;
  }
}
