/*
 * Shows the forward profile of one operation, built from the operation's own snapshot and the
 * given filter. Only the first root of that profile is wrapped as a FlatNode. Its children become
 * the visible roots, and a FlatTreeRenderer draws them.
 */
package com.obnefen.p4.presentation.tree;

import com.obnefen.p4.analysis.ReverseProfile;
import com.obnefen.p4.client.P4Operation;
import com.obnefen.ttl.tabletree.AbstractTree;
import com.obnefen.ttl.tabletree.TreeRenderer;

import java.util.Collection;
import java.util.Set;

import javax.servlet.jsp.PageContext;

public class ForwardOperationTree extends AbstractTree {
  private int counter;

  private ReverseProfile profile;
  FlatNode rootNode;

  private final Set filter;

  public ForwardOperationTree(P4Operation operation, Set filter) {
    super();
    this.filter = filter;
    profile = new ReverseProfile(operation.getSnapshot(), operation, filter);
    this.rootNode = new FlatNode(this, this.profile.getRoots()[0]);
  }

  public TreeRenderer getRenderer() {
    return new FlatTreeRenderer();
  }

  /**
   * Returns the children of the operation's node rather than the node itself, so the operation is
   * not repeated as its own root.
   */
  public Collection getRoots(PageContext context) {
    return this.rootNode.getChildren();
  }

  public int nextCounter() {
    return ++counter;
  }

  @Override
  public String toString() {
    return this.rootNode.getOperation().getShortName() + " Forward ";
  }

  public P4Operation getOperation() {
    return rootNode.getOperation();
  }
}
