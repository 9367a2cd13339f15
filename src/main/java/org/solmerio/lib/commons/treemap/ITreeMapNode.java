package org.solmerio.lib.commons.treemap;

import java.awt.Color;
import java.awt.geom.Rectangle2D;
import java.util.List;

/**
 * A node of a treemap: a rectangle whose area is proportional to its size and which is divided
 * among its children. Layout algorithms (see {@link MixedTreeMapAlgorithm}) set the rectangle of
 * each node.
 *
 * @param <T>
 *            the type of the entries associated with the nodes
 */
public interface ITreeMapNode<T> {

	/** Returns the children of this node (empty for leaves, never <code>null</code>). */
	List<ITreeMapNode<T>> getChildren();

	/** Returns the area (size) of this node. */
	double getArea();

	/**
	 * Sets the area of each inner node to the sum of the areas of its children (recursively) and
	 * returns the area of this node.
	 */
	double recalculateAreaAggregates();

	/** Returns the color of this node. */
	Color getColor();

	/** Returns the rectangle this node was laid out to. */
	Rectangle2D getLayoutRectangle();

	/** Sets the rectangle this node is laid out to. */
	void setLayoutRectangle(Rectangle2D rectangle);
}
