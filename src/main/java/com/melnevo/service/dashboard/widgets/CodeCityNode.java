package com.melnevo.service.dashboard.widgets;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.service.metrics.treemap.TreeMapNode;

import java.awt.Color;

import org.solmerio.engine.index.shared.MetricDirectoryEntry;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.js_export.ExportToJavaScript;
import org.solmerio.lib.commons.treemap.ITreeMapNode;

/**
 * Node for the code city. Every node can have child nodes and may have
 * non-negative area and height.
 */
@ExportToJavaScript
public class CodeCityNode extends TreeMapNode {

	/** The height of the building. */
	@JsonProperty("buildingHeight")
	private final double buildingHeight;

	/** A string representation of the height metric value. */
	@JsonProperty("heightValue")
	private final String heightValue;

	/** Creates a new node with the given data. */
	public CodeCityNode(String id, double area, double height, String colorMetricValue, String heightMetricValue,
			Color color) {
		super(id, area, colorMetricValue, color);
		buildingHeight = height;
		this.heightValue = heightMetricValue;
	}

	/**
	 * Shrink the entire treemap by the given factor.
	 *
	 * @param shrinkFactor
	 *            the factor to shrink the treemap by. It shrinks according to
	 *            the center of the parent node.
	 */
	public void shrink(double shrinkFactor) {
		// Both bounds are exclusive, so 0 and 1 are rejected.
		CCSMAssert.isTrue(shrinkFactor > 0 && shrinkFactor < 1, "Shink factor must be between 0 and 1!");
		// Offset 0 and adjustment 1 leave the root's layout unchanged until its own shrink step.
		shrink(shrinkFactor, 0, 0, 1, 1);
	}

	/**
	 * Shrink the node and its children by the given factor.
	 *
	 * @param shrinkFactor
	 *            the factor to shrink the treemap by. It shrinks according to
	 *            the center of the parent node.
	 * @param xOffset
	 *            the accumulated shift along the x axis from the parent nodes
	 * @param yOffset
	 *            the same for the y axis
	 * @param widthAdjustment
	 *            the accumulated factor to multiply the x coordinates and the
	 *            width with
	 * @param heightAdjustment
	 *            the same for the y coordinates and the height
	 */
	private void shrink(double shrinkFactor, double xOffset, double yOffset, double widthAdjustment,
			double heightAdjustment) {
		// modify x
		double centerX = getLayoutRectangle().getCenterX();
		// Scaling by f around center c maps x to f*x + c*(1-f). The offset is scaled by the factor
		// already accumulated from the parents. For example, for a root with center 0.5 and f =
		// 0.95, the offset is 0.025.
		xOffset += (centerX - (shrinkFactor * centerX)) * widthAdjustment;
		widthAdjustment *= shrinkFactor;

		// modify y
		double centerY = getLayoutRectangle().getCenterY();
		yOffset += (centerY - (shrinkFactor * centerY)) * heightAdjustment;
		heightAdjustment *= shrinkFactor;

		// shrink current node
		x = x * widthAdjustment + xOffset;
		width *= widthAdjustment;
		y = y * heightAdjustment + yOffset;
		height *= heightAdjustment;

		// shrink children
		for (ITreeMapNode<MetricDirectoryEntry> child : getChildren()) {
			// Children inherit the accumulated offset and factor and then shrink again around
			// their own center. A node at depth d therefore ends up scaled by f^(d+1). All children
			// of a code city node are code city nodes.
			((CodeCityNode) child).shrink(shrinkFactor, xOffset, yOffset, widthAdjustment, heightAdjustment);
		}
	}
}
