package org.solmerio.lib.commons.treemap;

import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * Lays out a treemap: the root gets the given rectangle and each node's rectangle is divided
 * among its children in proportion to their areas. On each level the children, largest first,
 * are put into rows along the shorter side of the remaining free rectangle; a child joins the
 * current row as long as this does not make the row's rectangles less square ("squarified"
 * layout), otherwise a new row starts. Children with an area of zero (or less) get an empty
 * rectangle.
 */
public class MixedTreeMapAlgorithm {

	/** Lays out the tree below the given root into the given rectangle. */
	public void layout(ITreeMapNode<?> root, Rectangle2D target) {
		layoutNode(root, new Rectangle2D.Double(target.getX(), target.getY(), target.getWidth(),
				target.getHeight()));
	}

	/** Sets the rectangle of the node and lays out its children within it. */
	private <T> void layoutNode(ITreeMapNode<T> node, Rectangle2D rectangle) {
		node.setLayoutRectangle(rectangle);

		List<ITreeMapNode<T>> children = new ArrayList<>();
		double totalArea = 0;
		for (ITreeMapNode<T> child : node.getChildren()) {
			if (child.getArea() > 0) {
				children.add(child);
				totalArea += child.getArea();
			} else {
				layoutNode(child, new Rectangle2D.Double(rectangle.getX(), rectangle.getY(), 0, 0));
			}
		}
		if (children.isEmpty()) {
			return;
		}

		children.sort(Comparator.comparingDouble((ITreeMapNode<T> child) -> child.getArea()).reversed());
		double scale = rectangle.getWidth() * rectangle.getHeight() / totalArea;
		squarify(children, rectangle, scale);
	}

	/** Divides the rectangle among the children (sorted by descending area) in rows. */
	private <T> void squarify(List<ITreeMapNode<T>> children, Rectangle2D rectangle, double scale) {
		Rectangle2D free = rectangle;
		int next = 0;
		while (next < children.size()) {
			double shortSide = Math.min(free.getWidth(), free.getHeight());
			List<ITreeMapNode<T>> row = new ArrayList<>();
			double rowArea = 0;
			double worstRatio = Double.MAX_VALUE;
			while (next < children.size()) {
				ITreeMapNode<T> candidate = children.get(next);
				double candidateArea = candidate.getArea() * scale;
				double ratio = worstAspectRatio(row, rowArea + candidateArea, candidateArea, shortSide, scale);
				if (!row.isEmpty() && ratio > worstRatio) {
					break;
				}
				row.add(candidate);
				rowArea += candidateArea;
				worstRatio = ratio;
				next++;
			}
			free = layoutRow(row, rowArea, free, scale);
		}
	}

	/**
	 * Returns the worst (largest) aspect ratio of the rectangles of the row extended by a child of
	 * the given (scaled) area, laid out along a side of the given length.
	 */
	private static <T> double worstAspectRatio(List<ITreeMapNode<T>> row, double rowArea, double addedArea,
			double sideLength, double scale) {
		if (rowArea <= 0 || sideLength <= 0) {
			return Double.MAX_VALUE;
		}
		double rowThickness = rowArea / sideLength;
		double worst = aspectRatio(addedArea / rowThickness, rowThickness);
		for (ITreeMapNode<T> node : row) {
			worst = Math.max(worst, aspectRatio(node.getArea() * scale / rowThickness, rowThickness));
		}
		return worst;
	}

	/** Returns the aspect ratio (at least 1) of a rectangle with the given side lengths. */
	private static double aspectRatio(double side1, double side2) {
		if (side1 <= 0 || side2 <= 0) {
			return Double.MAX_VALUE;
		}
		return Math.max(side1 / side2, side2 / side1);
	}

	/**
	 * Lays out the row along the shorter side of the free rectangle and returns the rectangle that
	 * remains free.
	 */
	private <T> Rectangle2D layoutRow(List<ITreeMapNode<T>> row, double rowArea, Rectangle2D free, double scale) {
		if (free.getWidth() >= free.getHeight()) {
			// the row is a column at the left side
			double columnWidth = free.getHeight() > 0 ? rowArea / free.getHeight() : 0;
			double y = free.getY();
			for (ITreeMapNode<T> node : row) {
				double height = columnWidth > 0 ? node.getArea() * scale / columnWidth : 0;
				layoutNode(node, new Rectangle2D.Double(free.getX(), y, columnWidth, height));
				y += height;
			}
			return new Rectangle2D.Double(free.getX() + columnWidth, free.getY(),
					Math.max(0, free.getWidth() - columnWidth), free.getHeight());
		}

		// the row is a strip at the top
		double stripHeight = free.getWidth() > 0 ? rowArea / free.getWidth() : 0;
		double x = free.getX();
		for (ITreeMapNode<T> node : row) {
			double width = stripHeight > 0 ? node.getArea() * scale / stripHeight : 0;
			layoutNode(node, new Rectangle2D.Double(x, free.getY(), width, stripHeight));
			x += width;
		}
		return new Rectangle2D.Double(free.getX(), free.getY() + stripHeight, free.getWidth(),
				Math.max(0, free.getHeight() - stripHeight));
	}
}
