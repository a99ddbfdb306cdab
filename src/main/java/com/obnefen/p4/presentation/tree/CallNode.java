/*
 * Wraps one CallData record as a displayable tree node, builds its child nodes lazily and computes
 * its shares against the enclosing tree's total time.
 */
package com.obnefen.p4.presentation.tree;

import com.obnefen.p4.data.CallData;
import com.obnefen.p4.data.CallTreeNode;
import com.obnefen.p4.client.P4Call;
import com.obnefen.p4.client.P4Operation;
import com.obnefen.ttl.tabletree.TreeNode;

import java.util.ArrayList;
import java.util.Collection;

public class CallNode extends ProfileNode {

	/**
	 * Each node takes the tree's next counter value as its ID.
	 */
	public CallNode(FilteredProfileTree tree, CallTreeNode call) {
		this.call = (CallData) call;
		this.nodeId = Integer.toString(tree.nextCounter());
		this.tree = tree;
	}
	
	CallData call;
	String title;
	
	public String getDetail() {
		return "";
	}

	public void setExtra(String extra) {
		// We don't support/use this.
	}

	public String getText() {
		return call.toString();
	}

	ArrayList children;

	private String nodeId;

	private FilteredProfileTree tree;
	
	public String getNodeID() {
		return nodeId;
	}

	public void setTitle(String text) {
		this.title = text;
	}

	public void addChild(TreeNode child) {
		// We don't support/use this.
	}

	public void setChildren(Collection children) {
		// We don't support/use this.		
	}

	/**
	 * Children are built on the first call and then cached. isLeaf also calls this, so checking
	 * whether a node is a leaf creates its child nodes.
	 */
	public Collection getChildren() {
		if (children == null) {
			children = new ArrayList();
			CallTreeNode[] childCalls = call.getChildren();
			for (int i = 0; i < childCalls.length; i++) {
				children.add(new CallNode(tree, childCalls[i]));
			}
		}
		return children;
	}

	public boolean isExpanded() {
		return false;
	}

	public boolean isLeaf() {
		return getChildren().isEmpty();
	}

	public void setLeaf(boolean leaf) {
		// We don't support/use this.
	}

	public int getOperationId() {		
		return call.getCall().getOperation().getID();
	}

	public P4Call getCall() {
		return call.getCall();
	}

	P4Operation getOperation() {
		return getCall().getOperation();
	}

	/**
	 * Returns a fraction, not a percent: 50ms local of a 1000ms total gives 0.05.
	 */
	float getLocalShare() {
		float totalTime = tree.getTotalTime();
		return (float) getCall().getLocalTime() / totalTime;
	}

	long getAccumulatedShare() {
		float totalTime = tree.getTotalTime();
		// Casting to float before dividing avoids integer division: 333ms of 1000ms gives
		// round(33.3) = 33.
		return Math.round( (float) getCall().getAccumulatedTime() / totalTime * 100);
	}
	
	String getLoaderID() {
		return call.getLoaderID();
	}
	
}
