package com.melnevo.service.metrics.treemap;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.awt.Color;

import org.solmerio.engine.index.shared.MetricDirectoryEntry;
import org.solmerio.lib.commons.js_export.ExportToJavaScript;

/** A node in a tree map. */
@ExportToJavaScript
public class TreeMapNode extends TreeMapNodeBase<MetricDirectoryEntry> {

	/** Metric value as that is encoded by the color of this node. */
	@JsonProperty("metricValue")
	private final String metricValue;

	/** Creates a new node. */
	public TreeMapNode(String uniformPath, double area, String colorMetricValue, Color color) {
		this.area = area;
		this.metricValue = colorMetricValue;
		this.uniformPath = uniformPath;

		// A null color falls back to gray, so every node has a color to draw.
		if (color != null) {
			this.color = color;
		} else {
			this.color = Color.GRAY;
		}
	}
}
