package com.obnefen.p4.data;

/** A node of an analysed tree, as the call and operation views walk it. */
public interface CallTreeNode {
  CallTreeNode[] getChildren();
}
