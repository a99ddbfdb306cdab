package com.obnefen.p4.calltree;

/** A node of an analysed tree, as the spike views walk it. */
public interface CallTreeNode {
  CallTreeNode[] getChildren();
}
