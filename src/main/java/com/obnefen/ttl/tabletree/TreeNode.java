package com.obnefen.ttl.tabletree;

import java.util.Collection;

/**
 * A node of a Tree. The ID must stay the same for the life of the tree, since the open nodes are
 * kept by ID.
 */
public interface TreeNode {

  String getNodeID();

  String getText();

  /**
   * The child TreeNodes, in display order.
   */
  Collection getChildren();

  boolean isLeaf();

  /**
   * Not used by the tag; the methods below do nothing unless a node overrides them.
   */
  default String getTooltipText() {
    return "";
  }

  default void setNote(String note) {
  }

  default void setLabel(String label) {
  }

  default void attachNode(TreeNode node) {
  }

  default void attachNodes(Collection nodes) {
  }
}
