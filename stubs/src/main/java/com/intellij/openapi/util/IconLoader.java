// Stand-in for the IntelliJ Platform API (not served by Maven Central): only the members the plug-in uses.
package com.intellij.openapi.util;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.net.URL;

import javax.swing.Icon;
import javax.swing.ImageIcon;

/** Loads icons from the class path; a missing icon gives a grey placeholder square, as the platform does. */
public final class IconLoader {

	private IconLoader() {
	}

	/** Loads the icon at the absolute class path location. */
	public static Icon getIcon(String path) {
		URL url = IconLoader.class.getResource(path);
		if (url != null) {
			return new ImageIcon(url);
		}
		BufferedImage image = new BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB);
		Graphics2D graphics = image.createGraphics();
		graphics.setColor(Color.GRAY);
		graphics.drawRect(2, 2, 11, 11);
		graphics.dispose();
		return new ImageIcon(image, path);
	}
}
