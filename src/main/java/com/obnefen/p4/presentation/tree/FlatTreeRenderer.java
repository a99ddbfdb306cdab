/*
 * Renders FlatNode trees with expanded icons and links each node to its operation's detail page.
 */
package com.obnefen.p4.presentation.tree;

import com.obnefen.ttl.tabletree.Tree;
import com.obnefen.ttl.tabletree.TreeNode;

public class FlatTreeRenderer extends AbstractTreeRenderer {

	public FlatTreeRenderer() {
		super(true);
	}

	public String getNodeTitleHTML(Tree tree) {
		ForwardOperationTree pt = (ForwardOperationTree) tree;
		// The title row is the tree's root node drawn with no link or target.
		return getNodeHTML(pt.rootNode, null, null);
	}

	public String getLink(TreeNode node) {
    	FlatNode tn = (FlatNode) node;
        return "opdetail.jsp?opid=" + tn.getOperation().getID();		
	}

}
