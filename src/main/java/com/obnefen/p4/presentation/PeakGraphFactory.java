/*
 * Supplies the peak graph tree to table-tree pages from the request's ProfilerState, also handing
 * the request itself to getPeakGraphTree.
 */
package com.obnefen.p4.presentation;

import com.obnefen.ttl.tabletree.Tree;
import com.obnefen.ttl.tabletree.TreeFactory;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.jsp.PageContext;

public class PeakGraphFactory implements TreeFactory {

	public Tree getTree(PageContext pageContext) {
		return ProfilerState.get((HttpServletRequest)pageContext.getRequest()).getPeakGraphTree((HttpServletRequest)pageContext.getRequest());
	}
}
