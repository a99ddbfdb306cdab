/*
 * Wraps one FlatData record as a tree node for a ForwardOperationTree, with children built lazily
 * and cached, and shares measured against the total time of the operation's snapshot.
 */
package com.obnefen.p4.presentation.tree;

import com.obnefen.p4.data.CallTreeNode;
import com.obnefen.p4.data.FlatData;
import com.obnefen.p4.client.P4Operation;

import java.util.ArrayList;
import java.util.Collection;

public class FlatNode extends ProfileNode {
	private ForwardOperationTree tree;
	private String nodeId;
	private FlatData data;
	private Collection children;
		
	public FlatNode(ForwardOperationTree tree, CallTreeNode flatData) {
		this.tree = tree;
		nodeId = Integer.toString(tree.nextCounter());
		this.data = (FlatData) flatData;
	}

	/**
	 * Reads the data's child array directly, so testing for a leaf does not build child nodes.
	 */
	public boolean isLeaf() {
        return data.getChildren().length == 0;
    }

	public String getNodeID() {
		return nodeId;
	}

	/**
	 * The local list shadows the field and is stored in the field only once fully built.
	 */
	public Collection getChildren() {
		if (children == null) {
			Collection children = new ArrayList();
			CallTreeNode[] grandChildren = data.getChildren();
			for (int i=0; i<grandChildren.length; i++) {
				children.add(new FlatNode(tree, grandChildren[i]));
			}
			this.children = children;
		}
		return children;
	}

	public String getText() {
		return data.toString();
	}

	P4Operation getOperation() {
		return data.getOperation();
	}

	float getLocalShare() {
		float totalTime = getOperation().getSnapshot().getTotalTime();
		// A long local time divided by a float total gives a fraction: 20ms of 400ms is 0.05.
		return getLocalTime() / totalTime;
	}

	private long getLocalTime() {
		return data.getLocalTime();
	}
	
	long getAccumulatedShare() {
		float totalTime = getOperation().getSnapshot().getTotalTime();
		return Math.round((float) data.getAccumulatedTime() / totalTime * 100);
	}

	String getLoaderID() {
		return data.getLoaderID();
	}
}
