/*
 * Renders a call tree of CallNode entries under a FilteredProfileTree. Each row gets three
 * right-hand columns of count and times and a link to the operation detail page in the bottom
 * frame. A divider bar appears wherever consecutive calls come from different loaders, showing
 * that loader's share of total time plus hide, focus and show-all actions.
 */
package com.obnefen.p4.presentation.tree;

import com.obnefen.p4.client.P4Call;
import com.obnefen.ttl.tabletree.Tree;
import com.obnefen.ttl.tabletree.TreeNode;
import com.obnefen.ttl.tabletree.TreeRenderer;

public class CallTreeRenderer extends AbstractTreeRenderer implements TreeRenderer {

	public CallTreeRenderer() {
		super(true);
	}

	public int getRightColumnCount(Tree tree) {
		return 3;
	}

	public String getRightColumnTitleHTML(int column) {
		if (column == 0) {
			return "invocation<br/>count";
		}
		if (column == 1) {
			return "self<br/>time";
		}
		if (column == 2) {
			return "inclusive<br/>time";
		}
		return null;
	}

	/**
	 * Column values are raw numbers without units, and any index outside 0 to 2 returns null.
	 */
	public String getRightColumnHTML(int column, TreeNode node) {
		P4Call call = ((CallNode) node).call.getCall();
		if (column == 0) return "" + call.getInvocationCount();
		if (column == 1) return "" + call.getLocalTime();
		if (column == 2) return "" + call.getAccumulatedTime();

		return null;
	}

	public String getLink(TreeNode node) {
		CallNode tn = (CallNode) node;
		return "opdetail.jsp?opid=" + tn.getOperationId();
	}

	public String getTarget(TreeNode node) {
		return "bottom";
	}

	/**
	 * Overrides the constructor flag, so non-leaf nodes always use the expanded icon set.
	 */
	boolean isExpandable() {
		return true;
	}

	public String getNodeTitleHTML(Tree tree) {
		return ((FilteredProfileTree) tree).getTitle();
	}

	/**
	 * A divider goes before the first node (a is null) and never after the last (b is null).
	 * Between two nodes, one appears only where their calls' loader IDs differ.
	 */
	public boolean dividerBetween(TreeNode a, TreeNode b) {
		if (a == null)
            return true;
        if (b == null)
            return false;
        
        CallNode tna = (CallNode) a;
        CallNode tnb = (CallNode) b;
        return tna.getCall().getLoaderID() != tnb.getCall().getLoaderID();
	}
	    
	public String getDividerHTML(Tree tree, TreeNode node) {
		CallNode tn = (CallNode) node;
		FilteredProfileTree pt = (FilteredProfileTree) tree;
        int tli = tn.getCall().getLoaderID();
      
        StringBuffer buffer = new StringBuffer();
        
        // Header bar
        buffer.append("<table width=\"100%\" cellpadding=0 cellspacing=0 border=0>");
        buffer.append("<tr><td class=\"divider_body1\"><nobr>");
        
        long total = pt.getTotalTime();
        long myTimeAt = pt.getTimeAt(tli);
        // Whole percent, truncated: 333ms of a 1000ms total gives 33. Multiplying before dividing
        // keeps the precision. A zero total gives 0%.
        buffer.append( total == 0 ? 0 : 100 * myTimeAt / total ); buffer.append("% (");                
		buffer.append( myTimeAt ); buffer.append("ms)");
        
        buffer.append("</nobr></td>");
        buffer.append("<td align=\"right\" width=\"100%\" class=\"divider_body2\"><nobr>"); 
            
        boolean actionsWritten = false;
        // Hide and focus links appear only when the tree has more than one loader.
        if (pt.getLoaderIndices().length > 1) {
        	
        	buffer.append("<a class=\"divider_action\" href=\"main?action=hide_loader&id=");
        	buffer.append(tli); buffer.append("\">");             
        	buffer.append("hide</a>");
        	buffer.append(" | <a class=\"divider_action\" href=\"main?action=focus_loader&id=");
        	buffer.append(tli); buffer.append("\">");
        	buffer.append("focus</a>");
        	actionsWritten = true;
        }
        
        // Show all appears when any loader is hidden, preceded by a separator only if hide and
        // focus were written.
        if (pt.hasHiddenLoaders()) {
        	if (actionsWritten) buffer.append(" | ");
			buffer.append("<a class=\"divider_action\" href=\"main?action=all_loaders\">show all</a>&nbsp;");
        }
        
        buffer.append("</nobr></td>");
        buffer.append("</tr>");
        buffer.append("</table>");
        return buffer.toString();
	}

}
