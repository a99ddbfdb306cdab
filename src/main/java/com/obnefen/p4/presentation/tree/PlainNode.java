/*
 * Wraps one call tree record, read as PeakData, as a tree node for a ReverseOperationTree, with
 * children built lazily and cached.
 */
package com.obnefen.p4.presentation.tree;

import com.obnefen.p4.data.CallTreeNode;
import com.obnefen.p4.data.PeakData;
import com.obnefen.p4.client.P4Operation;

import java.util.ArrayList;
import java.util.Collection;

public class PlainNode extends ProfileNode {

	private final ReverseOperationTree tree;
	private final CallTreeNode data;
	private String nodeId;
	private Collection children;
	
	public PlainNode(ReverseOperationTree tree, CallTreeNode data) {
		this.tree = tree;
		this.data = data;
		nodeId = Integer.toString(tree.nextCounter());
	}

	/**
	 * A null or empty child array both count as a leaf, and the check does not build child nodes.
	 */
	public boolean isLeaf() {
        return data.getChildren() == null || data.getChildren().length == 0;
    }

	public String getNodeID() {
		return nodeId;
	}

	public Collection getChildren() {
		if (children == null) {
			Collection children = new ArrayList();
			CallTreeNode[] grandChildren = data.getChildren();
			for (int i=0; i<grandChildren.length; i++) {
				children.add(new PlainNode(tree, grandChildren[i]));
			}
			this.children = children;
		}
		return children;
	}

	public String getText() {
		return data.toString();
	}

	P4Operation getOperation() {
		return ((PeakData) data).getOperation();
	}

	/**
	 * Local share is a fraction of the operation snapshot's total time: 30ms of 600ms gives 0.05.
	 */
	float getLocalShare() {
		float totalTime = getOperation().getSnapshot().getTotalTime();
		return getLocalTime() / totalTime;
	}

	private long getLocalTime() {
		return ((PeakData) data).getLocalTime();		
	}
	
	/**
	 * Unlike the other node types, this whole percent comes ready-made from the data instead of
	 * being computed here.
	 */
	long getAccumulatedShare() {
		return ((PeakData) data).getAccumulatedShare();
	}

	String getLoaderID() {
		return ((PeakData) data).getLoaderID();
	}
}
