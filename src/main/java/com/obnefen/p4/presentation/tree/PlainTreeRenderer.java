/*
 * Renders PlainNode trees and passes false to the base renderer, so non-leaf nodes use the
 * collapsed icon set.
 */
package com.obnefen.p4.presentation.tree;

import com.obnefen.ttl.tabletree.Tree;
import com.obnefen.ttl.tabletree.TreeNode;

public class PlainTreeRenderer extends AbstractTreeRenderer {

	public PlainTreeRenderer() {
		super(false);
	}

	public String getNodeTitleHTML(Tree tree) {
		ReverseOperationTree pt = (ReverseOperationTree) tree;
		// The root node forms the title row, without a link.
		return getNodeHTML(pt.rootNode, null,null);
    }

    public String getLink(TreeNode node) {
    	PlainNode tn = (PlainNode) node;
        return "opdetail.jsp?opid=" + tn.getOperation().getID();		
	}
}
