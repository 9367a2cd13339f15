package com.melnevo.service.documentation;

import com.melnevo.service.documentation.layout.Layouter;

import java.util.List;

import org.solmerio.engine.service.error.BadRequestException;
import org.solmerio.lib.commons.collections.CollectionUtils;

/** Base class for the documentation tree. */
public abstract class DocumentationNodeBase<C extends DocumentationNodeBase<?>> {

	/** The node name. */
	protected final String name;

	/** The node description. */
	protected final String description;

	/** Constructor. */
	public DocumentationNodeBase(String name, String description) {
		this.name = name;
		this.description = description;
	}

	/** Returns the sub nodes. */
	protected abstract List<C> getChildren();

	/**
	 * Layouts the documentation tree by calling at first the prefix method. After
	 * having layouted the prefix the start method and children method is called.
	 * The end method is involved at the end, after the children where layouted, to
	 * close the layouted texts.
	 */
	public String layout(Layouter layouter) throws BadRequestException {
		// The order is fixed: prefix, then the node's own opening, then all children, then the
		// closing, so an element opened in layoutStart (a list or table) encloses every child's
		// output before layoutEnd closes it.
		layoutPrefix(layouter);
		layoutStart(layouter);
		layoutChildren(layouter);
		layoutEnd(layouter);
		// The same layouter is shared by the whole tree, so this returns all text accumulated so
		// far, not only this node's part; callers normally use the result of the root call.
		return layouter.getLayoutedText();
	}

	/**
	 * Method which can be overwritten by subclasses to add prefix layouted
	 * documentation content, before itself and furthers their children are
	 * layouted.
	 */
	@SuppressWarnings("unused")
	protected void layoutPrefix(Layouter layouter) {
		// Implement in subclass to add prefix layouted documentation content
	}

	/**
	 * Method which can be overwritten by subclasses to layout the actual node,
	 * before their children get layouted.
	 */
	@SuppressWarnings("unused")
	protected void layoutStart(Layouter layouter) {
		// Implement in subclass to layout node content, before their children
		// get layouted.
	}

	/**
	 * Calls in a sorted order recursive the {@link #layout(Layouter)} method for
	 * the sub nodes.
	 */
	protected void layoutChildren(Layouter layouter) throws BadRequestException {
		// A null or empty child list produces no output and is never sorted.
		if (!hasChildren()) {
			return;
		}
		// Children are laid out in the order given by the child's own compareTo, which subclasses
		// override (for example enablement first), not plain name order.
		List<C> sortedChildren = CollectionUtils.sort(getChildren(), (o1, o2) -> o1.compareTo(o2));
		for (C child : sortedChildren) {
			child.layout(layouter);
		}
	}

	/**
	 * Method which can be overwritten by subclasses to close the layouted
	 * documentation content.
	 */
	@SuppressWarnings("unused")
	protected void layoutEnd(Layouter layouter) {
		// Implement in subclass to close layouted documentation content
	}

	/** Checks if the node has sub nodes. */
	protected boolean hasChildren() {
		// Treats a null child list the same as an empty one.
		return !CollectionUtils.isNullOrEmpty(getChildren());
	}

	/**
	 * Compares the names of the nodes with each other to give them a sorted order.
	 */
	protected <T extends DocumentationNodeBase<?>> int compareTo(T o) {
		// Plain case-sensitive String order on the names; a null name throws a
		// NullPointerException during sorting.
		return name.compareTo(o.name);
	}

}
