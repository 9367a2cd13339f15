package com.melnevo.ide.intellij.util.ide;

import com.intellij.ide.TreeExpander;

/**
 * Implementation of {@link TreeExpander} that provides a default implementation for the {@link #canExpand()}
 * and {@link #canCollapse()} methods. Simply make your implementation implement this interface in order
 * to enable expanding and collapsing the tree.
 */
public interface DefaultTreeExpander extends TreeExpander {

	/**
	 * Always returns <code>true</code> and can be overwritten if different behaviour is needed.
	 */
	@Override
	default boolean canExpand() {
		// Expanding is offered regardless of the tree's current state.
		return true;
	}

	/**
	 * Always returns <code>true</code> and can be overwritten if different behaviour is needed.
	 */
	@Override
	default boolean canCollapse() {
		// Collapsing is offered regardless of the tree's current state.
		return true;
	}

}
