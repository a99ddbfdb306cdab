/*
 * Wraps one aggregated call-tree node as a table-tree row, reading times, counts and peaks from
 * the AggregateNode it holds. Children are built lazily, one wrapper per child of the aggregate,
 * and are kept until a range selection discards them. selectPeakRange finds a node by ID in the
 * built subtree, narrows that aggregate's range, and clears the child lists along the path so they
 * are rebuilt from the narrowed data.
 */
package com.obnefen.p4.presentation.tree;

import com.obnefen.p4.calltree.AggregateNode;
import com.obnefen.p4.calltree.CallTreeNode;
import com.obnefen.p4.client.P4Operation;
import com.obnefen.p4.client.P4Peak;
import com.obnefen.p4.client.P4Snapshot;
import com.obnefen.ttl.tabletree.TreeNode;

import java.util.ArrayList;
import java.util.Collection;

public class AggregatePeakNode extends ProfileNode {
	AggregateNode aggregate;

	String label;
	ArrayList children;

	private String nodeId;
	private ProfileTree parent;
	private P4Peak[] cachedPeaks;
	private String cachedText;

	public AggregatePeakNode(ProfileTree parent, CallTreeNode aggregate) {
		this.aggregate = (AggregateNode) aggregate;
		// The node ID is taken from the aggregate rather than from a counter, so selectPeakRange
		// can match it against an ID string.
		nodeId = Integer.toString(this.aggregate.getID());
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
		return aggregate.toString();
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
			CallTreeNode ctc[] = aggregate.getChildren();
			for (int i = 0; i < ctc.length; i++)
				children.add(new AggregatePeakNode(parent, ctc[i]));
		}
		return children;
	}

	public boolean isSelectable() {
		return false;
	}

	public boolean isLeaf() {
		return aggregate.isLeaf();
	}

	public void setExpanded(boolean on) {
	}

	public int getOperationID() {
		return aggregate.getOperationID();
	}

	public P4Peak[] getPeaks() {
		return aggregate.getPeaks();
	}

	P4Operation getOperation() {
		// Requires at least one peak, because the operation is read from the first one.
		return getPeaks()[0].getOperation();
	}

	private P4Snapshot getSnapshot() {
		return getOperation().getSnapshot();
	}

	@Override
	long getAccumulatedShare() {
		// Percent of the snapshot's total time, rounded: 250 accumulated of 1000 total gives 25.
		long share = Math.round(((float) aggregate.getAccumulatedTime())
				/ getSnapshot().getTotalTime() * 100);
		return share;
	}

	public boolean hasStartTime() {
		return aggregate.hasStartTime();
	}

	@Override
	float getLocalShare() {
		AggregateNode parent = aggregate.getParent();
		// Unlike getAccumulatedShare, this is a fraction of the parent's time, not a percent: 30
		// local of 120 gives 0.25, and a parent with no time gives 0.
		if (parent.getAccumulatedTime() == 0) {
			return 0;
		}
		return getLocalTime() / (float) parent.getAccumulatedTime();
	}

	@Override
	String getLoaderID() {
		return "";
	}

	public long getAccumulatedTime() {
		return aggregate.getAccumulatedTime();
	}

	public int getInvocationCount() {
		return aggregate.getInvocationCount();
	}

	public long getLocalTime() {
		return aggregate.getLocalTime();
	}

	public boolean selectPeakRange(String id, long start, long end) {
		// Only children that are already built are searched. A match clears children here and at
		// each ancestor on the way back up, so the next getChildren call rebuilds them.
		if (id.equals(nodeId)) {
			aggregate.selectRange(start, end);
			children = null;
			return true;
		} else if (children != null) {
			for (int i = 0; i < children.size(); i++) {
				AggregatePeakNode child = (AggregatePeakNode) children.get(i);
				if (child.selectPeakRange(id, start, end)) {
					children = null;
					return true;
				}
			}
		}
		return false;
	}

	public P4Peak[] getCurrentPeaks() {
		return aggregate.getCurrentPeaks();
	}

	/** Cached text, valid only while the current peaks are unchanged **/

	public String getCachedText() {
		// Compared by reference: the cache holds only while getCurrentPeaks returns the same array
		// instance it returned when setCachedText ran.
		if (cachedPeaks == getCurrentPeaks())
			return cachedText;
		else
			return null;
	}

	public void setCachedText(String text) {
		this.cachedPeaks = getCurrentPeaks();
		this.cachedText = text;

	}

}
