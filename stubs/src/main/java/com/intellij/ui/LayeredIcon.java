// Stand-in for the IntelliJ Platform API (not served by Maven Central): only the members the plug-in uses.
package com.intellij.ui;

import java.awt.Component;
import java.awt.Graphics;

import javax.swing.Icon;

/** Icons painted over each other, the first at the bottom. */
public class LayeredIcon implements Icon {

	private final Icon[] layers;

	/** Creates the icon from the layers. */
	public LayeredIcon(Icon... layers) {
		this.layers = layers.clone();
	}

	@Override
	public void paintIcon(Component c, Graphics g, int x, int y) {
		for (Icon layer : layers) {
			layer.paintIcon(c, g, x, y);
		}
	}

	@Override
	public int getIconWidth() {
		int width = 0;
		for (Icon layer : layers) {
			width = Math.max(width, layer.getIconWidth());
		}
		return width;
	}

	@Override
	public int getIconHeight() {
		int height = 0;
		for (Icon layer : layers) {
			height = Math.max(height, layer.getIconHeight());
		}
		return height;
	}
}
