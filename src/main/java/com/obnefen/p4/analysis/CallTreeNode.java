package com.obnefen.p4.analysis;

/** What every analysis hands out: a node that both the call views and the spike views take. */
public interface CallTreeNode
    extends com.obnefen.p4.data.CallTreeNode, com.obnefen.p4.calltree.CallTreeNode {
  CallTreeNode[] getChildren();
}
