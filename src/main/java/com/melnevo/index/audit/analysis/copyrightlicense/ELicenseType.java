package com.melnevo.index.audit.analysis.copyrightlicense;

import java.awt.Color;
import java.util.Locale;
import java.util.regex.Pattern;

/**
 * The licenses recognized in license comments, each with the color it is shown in and the pattern by which its text
 * is recognized. {@link #UNDEFINED} stands for a license comment that names none of them.
 */
public enum ELicenseType {

	/** GNU Affero General Public License. */
	AGPL("GNU AGPL", new Color(0x8B, 0x00, 0x00), "gnu affero general public license|\\bagpl"),

	/** GNU Lesser (or Library) General Public License. */
	LGPL("GNU LGPL", new Color(0xFF, 0x8C, 0x00), "gnu (lesser|library) general public license|\\blgpl"),

	/** GNU General Public License. */
	GPL("GNU GPL", new Color(0xDC, 0x14, 0x3C), "gnu general public license|\\bgpl\\b"),

	/** Apache License. */
	APACHE("Apache License", new Color(0x22, 0x8B, 0x22), "apache license"),

	/** Eclipse Public License. */
	EPL("Eclipse Public License", new Color(0x6A, 0x5A, 0xCD), "eclipse public license"),

	/** Mozilla Public License. */
	MPL("Mozilla Public License", new Color(0xDA, 0xA5, 0x20), "mozilla public license"),

	/** MIT License. */
	MIT("MIT License", new Color(0x1E, 0x90, 0xFF),
			"\\bmit license|permission is hereby granted, free of charge"),

	/** BSD License. */
	BSD("BSD License", new Color(0x00, 0xCE, 0xD1),
			"\\bbsd license|redistribution and use in source and binary forms"),

	/** A license comment naming none of the known licenses. */
	UNDEFINED("Undefined", Color.GRAY, null);

	/** The name shown for the license. */
	private final String displayName;

	/** The color the license is shown in. */
	private final Color color;

	/** The pattern recognizing the license in the lower-case comment text; null for {@link #UNDEFINED}. */
	private final Pattern pattern;

	/** Constructor. */
	ELicenseType(String displayName, Color color, String regex) {
		this.displayName = displayName;
		this.color = color;
		if (regex == null) {
			this.pattern = null;
		} else {
			this.pattern = Pattern.compile(regex);
		}
	}

	/** Returns the color the license is shown in. */
	public Color getColor() {
		return color;
	}

	/**
	 * Returns the license named by the comment: the first type (in declaration order, so the more specific GNU
	 * licenses come before the GPL) whose pattern occurs in it, or {@link #UNDEFINED}.
	 */
	public static ELicenseType determineLicenseType(String comment) {
		String normalized = comment.toLowerCase(Locale.ROOT).replaceAll("\\s+", " ");
		for (ELicenseType type : values()) {
			if (type.pattern != null && type.pattern.matcher(normalized).find()) {
				return type;
			}
		}
		return UNDEFINED;
	}

	/** Returns the name shown for the license. */
	@Override
	public String toString() {
		return displayName;
	}
}
