package org.solmerio.engine.service.shared;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * {@link Enum} for available mime types.
 */
public enum EMimeType {
	/** Plain text. */
	PLAIN("text/plain"),

	/** HTML. */
	HTML("text/html", "application/xhtml+xml"),

	/** XML. */
	XML("text/xml", "application/xml"),

	/** Java Script. */
	JAVASCRIPT("text/javascript", "application/x-javascript"),

	/** CSS. */
	CSS("text/css"),

	/** CSV (comma-separated-values). */
	CSV("text/csv", "application/vnd.ms-excel"),

	/** JSON (Java Script Object Notation). */
	JSON("application/json"),

	/** multipart/form-data */
	MULTIPART_FORM_DATA("multipart/form-data"),

	/** Icon. */
	ICON("image/x-icon"),

	/** GIF. */
	GIF("image/gif"),

	/** JPEG. */
	JPEG("image/jpeg"),

	/** PNG. */
	PNG("image/png", "image/x-png"),

	/** SVG. */
	SVG("image/svg+xml"),

	/** Font Resource type. */
	FONT("application/x-font"),

	/** Font Resource type. custom type ttf */
	FONT_TTF("font/ttf"),

	/** Font Resource type. custom type woff */
	FONT_WOFF("font/woff"),

	/** Font Resource type. custom type woff2 */
	FONT_WOFF_2("font/woff2"),

	/** MP3 audio stream. */
	MP3("audio/mpeg3"),

	/** ZIP file. */
	ZIP("application/zip"),

	/** Application specific binary stream. */
	OCTET_STREAM("application/octet-stream"),

	/** SOAP message. */
	SOAP("application/soap+xml"),

	/** PDF file. */
	PDF("application/pdf"),

	/** Markdown. */
	MD("text/markdown");

	/** Map mapping from mime type identifier to {@link EMimeType}. */
	private static final Map<String, EMimeType> TYPE_MAP = new HashMap<>();
	static {
		// Primary and additional identifiers share one key space. If an identifier appeared twice,
		// the constant declared later would win.
		for (EMimeType value : EMimeType.values()) {
			TYPE_MAP.put(value.type, value);
			for (String additionalType : value.additionalTypes) {
				TYPE_MAP.put(additionalType, value);
			}
		}
	}

	/** Type identifier. */
	private final String type;

	/** Additional types used for this mime type. */
	private final String[] additionalTypes;

	/** Enum constructor. */
	private EMimeType(String type, String... additionalTypes) {
		this.type = type;
		this.additionalTypes = additionalTypes;
	}

	/** Returns mime type identifier. */
	public String getType() {
		return type;
	}

	/**
	 * Returns enum instance given a mime type identifier. The default is
	 * {@link #XML} if no {@code type} is given and <code>null</code> if the type
	 * could not be found.
	 */
	public static EMimeType fromType(String type) {
		// A missing type defaults to XML, while an unknown type yields null.
		if (type == null) {
			return XML;
		}

		// The lookup is exact and case-sensitive after parameters are stripped. "text/html;
		// charset=UTF-8" finds HTML, but "Text/HTML" or an unknown type yields null.
		return TYPE_MAP.get(removeCharsetFromMimeType(type));
	}

	/**
	 * Returns all supported mime type identifiers.
	 */
	public static Set<String> getAllSupportedMimeTypes() {
		// This is the live key set of the static lookup map, so removing from it also removes
		// lookups.
		return TYPE_MAP.keySet();
	}

	/** Removes character set specification. */
	private static String removeCharsetFromMimeType(String type) {
		// Drops everything from the first ';' to the end.
		return type.replaceFirst(";.*$", "");
	}
}
