package com.melnevo.service.metrics.treemap;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.thoughtworks.xstream.annotations.XStreamOmitField;

import java.awt.Color;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.solmerio.engine.resource.util.UniformPathUtils;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.js_export.ExportAsType;
import org.solmerio.lib.commons.js_export.ExportToJavaScript;
import org.solmerio.lib.commons.treemap.IDrawingPattern;
import org.solmerio.lib.commons.treemap.ITreeMapNode;

/**
 * A base tree map node. Contains logic to manage children and the path the node represents.
 *
 * @param <T>
 *            The type of the entries associated with the node.
 */
@ExportToJavaScript
public abstract class TreeMapNodeBase<T> implements ITreeMapNode<T> {

	/** The uniform path this tree map node represents within the entire tree map. */
	@JsonProperty("uniformPath")
	protected String uniformPath;

	/** Current x position of this treemap node. */
	@JsonProperty("x")
	protected double x;

	/** Current y position of this treemap node. */
	@JsonProperty("y")
	protected double y;

	/** Current width of this treemap node. */
	@JsonProperty("width")
	protected double width;

	/** Current height of this treemap node. */
	@JsonProperty("height")
	protected double height;

	/** Area that this node should occupy according to the algorithm. */
	@JsonProperty("area")
	protected double area;

	/** Color of this node. */
	@JsonProperty("color")
	protected Color color;

	/** Children of this node. Is <code>null</code> until the first child is added. */
	@JsonProperty("children")
	@ExportAsType("?Array<Object>")
	// ITreeMapNode<T> type is needed because children of different types
	// can exist for this node
	private List<ITreeMapNode<T>> children;

	/** Children of this node (in the form of a map). */
	@XStreamOmitField
	@JsonIgnore
	private Map<String, TreeMapNodeBase<T>> namedChildrenMap;

	/** Returns the last element of the uniform path of this node. */
	protected String getElementName() {
		return UniformPathUtils.getElementName(this.uniformPath);
	}

	/** Returns a short text for visualization. By default this returns the uniform path of this node. */
	public String getText() {
		return uniformPath;
	}

	/** {@inheritDoc} */
	@Override
	public List<ITreeMapNode<T>> getChildren() {
		// The list is created lazily, so an empty one is returned for leaves instead of null, and
		// callers may iterate without checks.
		if (children == null) {
			return CollectionUtils.emptyList();
		}
		return children;
	}

	/** Removes all children of this node. */
	public void clearChildren() {
		// Both collections are created together in addChild, so a non-null list means the map is
		// non-null too.
		if (children == null) {
			return;
		}
		children.clear();
		namedChildrenMap.clear();
	}

	/** Adds the given child to this node. */
	public <S extends TreeMapNodeBase<T>> void addChild(S child) {
		if (children == null) {
			children = new ArrayList<>();
			namedChildrenMap = new HashMap<>();
		}
		children.add(child);
		// Children are keyed by the last path element. A second child with the same name replaces
		// the first in the map but is still added to the list, so getChild returns the one added
		// last.
		namedChildrenMap.put(child.getElementName(), child);
	}

	/** Returns the child with the given element name or <code>null</code> if there is none. */
	@SuppressWarnings("unchecked")
	public <S extends TreeMapNodeBase<T>> S getChild(String elementName) {
		if (namedChildrenMap != null) {
			return (S) namedChildrenMap.get(elementName);
		}

		return null;
	}

	/** {@inheritDoc} */
	@Override
	public double getArea() {
		return area;
	}

	/** {@inheritDoc} */
	@Override
	public double recalculateAreaAggregates() {
		// Leaves keep their own area. Inner nodes overwrite theirs with the recursive sum of their
		// children, so an inner node with no children keeps whatever area it had.
		if (children != null && !children.isEmpty()) {
			area = 0;
			for (ITreeMapNode<T> child : children) {
				area += child.recalculateAreaAggregates();
			}
		}

		return area;
	}

	/** {@inheritDoc} */
	@Override
	public Color getColor() {
		return color;
	}

	/** Returns the pattern color of this node. */
	public Color getPatternColor() {
		// no pattern by default
		return null;
	}

	/** Returns the drawing pattern of this node. */
	public IDrawingPattern getDrawingPattern() {
		// no pattern by default
		return null;
	}

	/** Returns the rectangle this node was laid out to. */
	public Rectangle2D getLayoutRectangle() {
		return new Rectangle2D.Double(x, y, width, height);
	}

	/** Sets the rectangle this node is laid out to. */
	public void setLayoutRectangle(Rectangle2D rect) {
		x = rect.getX();
		y = rect.getY();
		width = rect.getWidth();
		height = rect.getHeight();
	}

	/** Returns the keys of the tooltip entries. */
	public List<String> getTooltipKeys() {
		// no tooltips by default
		return null;
	}

	/** Returns the id of the tooltip of this node. */
	public String getTooltipId() {
		return uniformPath;
	}

	/** Returns the tooltip value for the given key. */
	public Object getTooltipValue(String key) {
		// no tooltips by default
		return null;
	}

	/** {@inheritDoc} */
	@Override
	public String toString() {
		return uniformPath;
	}
}
