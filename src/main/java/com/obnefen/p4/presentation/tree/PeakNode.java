/*
 * Wraps one CallNode as a row of the summary table tree, taking times, loader ID and extra info
 * from the node and its peak. Children are created lazily and only once, and each new wrapper
 * draws its ID from the counter of the shared SummaryProfileTree.
 */
package com.obnefen.p4.presentation.tree;

import com.obnefen.p4.calltree.CallNode;
import com.obnefen.p4.calltree.CallTreeNode;
import com.obnefen.p4.client.P4Operation;
import com.obnefen.p4.client.P4Peak;
import com.obnefen.p4.client.P4Snapshot;
import com.obnefen.ttl.tabletree.TreeNode;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;

public class PeakNode extends ProfileNode {

	CallNode call;
	String label;
	ArrayList children;

	private String nodeId;
	private SummaryProfileTree parent;

	public PeakNode(SummaryProfileTree parent, CallTreeNode treeNode) {
		this.call = (CallNode) treeNode;
		// IDs come from the tree's counter, so they depend on the order in which nodes are first
		// built.
		nodeId = Integer.toString(parent.nextCounter());
		this.parent = parent;
	}

	@Override
	public String getTooltipText() {
		return "";
	}

	@Override
	public void setNote(String n) {
	}

	@Override
	public String getText() {
		return call.toString();
	}

	@Override
	public String getNodeID() {
		return nodeId;
	}

	@Override
	public void setLabel(String l) {
		label = l;
	}

	@Override
	public void attachNode(TreeNode n) {
	}

	@Override
	public void attachNodes(Collection c) {
	}

	@Override
	public Collection getChildren() {
		if (children == null) {
			children = new ArrayList();
			CallTreeNode ctc[] = call.getChildren();
			for (int i = 0; i < ctc.length; i++)
				children.add(new PeakNode(parent, ctc[i]));
		}
		return children;
	}

	public boolean isSelectable() {
		return false;
	}

	public boolean isLeaf() {
		// Calling this builds the child list if it has not been built yet.
		return getChildren().isEmpty();
	}

	public void setExpanded(boolean on) {
	}

	public int getOperationID() {
		return call.getOperationID();
	}

	public P4Peak getPeak() {
		return call.getPeak();
	}

	P4Operation getOperation() {
		return getPeak().getOperation();
	}

	float getLocalShare() {
		// A fraction of the snapshot total, not a percent: 50 local of 200 total gives 0.25.
		return (float) getPeak().getLocalTime() / getSnapshot().getTotalTime();
	}

	private P4Snapshot getSnapshot() {
		return getOperation().getSnapshot();
	}

	long getAccumulatedShare() {
		// Percent of the snapshot total, rounded: 333 of 1000 gives 33.
		long lshare = Math.round(((float) getPeak().getAccumulatedTime()) / getSnapshot().getTotalTime() * 100);
		return lshare;
	}

	String getLoaderID() {
		return call.getLoaderID();
	}

	public String getExtraInfo() {
		// A missing map is shown as an empty string rather than as "null".
		Map map = call.getExtraInfo();
		if (map == null)
			return "";
		else
			return map.toString();
	}

	public Map getExtraInfoMap() {
		return call.getExtraInfo();
	}

	public boolean hasStartTime() {
		return call.hasStartTime();
	}
}
