/*
 * Shows the reverse profile tree of one operation, built from the operation's snapshot and the
 * given filter. Only the first root is wrapped as a PlainNode. Its children are handed out as the
 * visible roots, and a PlainTreeRenderer draws them.
 */
package com.obnefen.p4.presentation.tree;

import com.obnefen.p4.analysis.ReverseProfileTree;
import com.obnefen.p4.client.P4Operation;
import com.obnefen.ttl.tabletree.AbstractTree;
import com.obnefen.ttl.tabletree.TreeRenderer;

import java.util.Collection;
import java.util.Set;

import javax.servlet.jsp.PageContext;

public class ReverseOperationTree extends AbstractTree {
  private ReverseProfileTree profileTree;

  private int counter;

  PlainNode rootNode;

  public ReverseOperationTree(P4Operation operation, Set filter) {
    super();
    profileTree = new ReverseProfileTree(operation.getSnapshot(), operation, filter);
    this.rootNode = new PlainNode(this, this.profileTree.getRoots()[0]);
  }

  public TreeRenderer getRenderer() {
    return new PlainTreeRenderer();
  }

  /**
   * Returns the root's children, not the root, so the operation itself never appears as a row.
   */
  public Collection getRoots(PageContext context) {
    return this.rootNode.getChildren();
  }

  public int nextCounter() {
    return ++counter;
  }

  @Override
  public String toString() {
    return this.rootNode.getOperation().getShortName() + " Reverse";
  }

  public P4Operation getOperation() {
    return rootNode.getOperation();
  }
}
