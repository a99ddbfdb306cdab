package com.obnefen.ttl.tabletree;

import java.util.HashSet;
import java.util.Set;

/**
 * Base of every tree. Keeps the IDs of the open nodes for as long as the tree object lives, so a
 * tree held by the session keeps its open nodes across requests.
 */
public abstract class AbstractTree implements Tree {
  private final Set openIDs = new HashSet();

  public synchronized boolean isOpen(String id) {
    return openIDs.contains(id);
  }

  /**
   * Opens the node with the given ID if it is closed, and closes it if it is open.
   */
  public synchronized void toggle(String id) {
    if (!openIDs.remove(id)) {
      openIDs.add(id);
    }
  }
}
