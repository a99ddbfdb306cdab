/*
 * Contract read by the renderers: local share as a fraction, accumulated share as a whole percent,
 * plus the operation and the loader.
 */
package com.obnefen.p4.presentation.tree;

import com.obnefen.p4.client.P4Operation;
import com.obnefen.ttl.tabletree.TreeNode;

abstract public class ProfileNode implements TreeNode {

	abstract P4Operation getOperation();

	abstract float getLocalShare();

	abstract long getAccumulatedShare();

	abstract String getLoaderID();
	
}
