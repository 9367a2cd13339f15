package org.solmerio.engine.service.shared;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.solmerio.lib.commons.js_export.ExportToTypeScript;

/**
 * Enumeration of known MIME types.
 */
@ExportToTypeScript
public enum EMimeType {

	/** The "text/plain" MIME type. */
	PLAIN("text/plain"),

	/** The "text/html" MIME type. */
	HTML("text/html", "application/xhtml+xml"),

	/** The "text/xml" MIME type. */
	XML("text/xml", "application/xml"),

	/** The "text/javascript" MIME type. */
	JAVASCRIPT("text/javascript", "application/x-javascript"),

	/** The "text/css" MIME type. */
	CSS("text/css"),

	/** The "text/csv" MIME type. */
	CSV("text/csv", "application/vnd.ms-excel"),

	/** The "application/json" MIME type. */
	JSON("application/json"),

	/** The multi-part form MIME type (used for HTTP file uploads). */
	MULTIPART_FORM_DATA("multipart/form-data"),

	/** The default form MIME type (used for HTML forms). */
	URL_ENCODED_FORM_DATA("application/x-www-form-urlencoded"),

	/** The "image/x-icon" MIME type. */
	ICON("image/x-icon"),

	/** The "image/gif" MIME type. */
	GIF("image/gif"),

	/** The "image/jpeg" MIME type. */
	JPEG("image/jpeg"),

	/** The "image/png" MIME type. */
	PNG("image/png", "image/x-png"),

	/** The "image/svg+xml" MIME type. */
	SVG("image/svg+xml"),

	/** The "application/x-font" MIME type. */
	FONT("application/x-font"),

	/** The "font/ttf" MIME type. */
	FONT_TTF("font/ttf"),

	/** The "font/woff" MIME type. */
	FONT_WOFF("font/woff"),

	/** The "font/woff2" MIME type. */
	FONT_WOFF_2("font/woff2"),
	
	/** The "audio/mpeg3" MIME type. */
	MP3("audio/mpeg3"),

	/** The "application/zip" MIME type. */
	ZIP("application/zip"),

	/** The "application/octet-stream" MIME type for binary data. */
	OCTET_STREAM("application/octet-stream"),

	/** The "application/soap+xml" MIME type. */
	SOAP("application/soap+xml"),

	/** The "application/pdf" MIME type. */
	PDF("application/pdf"),

	/** The "text/markdown" MIME type. */
	MD("text/markdown");

	/**
	 * Mapping from MIME type to {@link EMimeType}. This is a cached value. See {@link #fromType(String)}.
	 */
	private static final Map<String, EMimeType> TYPE_MAP = new HashMap<>();

	/**
	 * The MIME type. This is the MIME type used when sending data to the browser.
	 */
	private final String type;

	/** Additional MIME types that map to this enum. */
	private final String[] additionalTypes;

	static {
		// The enum constants exist before this block runs, and TYPE_MAP is declared above it, so
		// the map is ready here. If a type string were listed under two constants, the later put
		// would win.
		for (EMimeType value : values()) {
			TYPE_MAP.put(value.type, value);
			for (String additionalType : value.additionalTypes) {
				TYPE_MAP.put(additionalType, value);
			}
		}
	}

	/** Constructor. */
	private EMimeType(String type, String... additionalTypes) {
		this.type = type;
		this.additionalTypes = additionalTypes;
	}

	/** Returns the MIME type. */
	public String getType() {
		return type;
	}

	/**
	 * Maps the given type to a {@link EMimeType}. For null, we return
	 * {@link #XML}. For unknown MIME types, we return null.
	 */
	public static EMimeType fromType(String type) {
		if (type == null) {
			// A missing content type is deliberately treated as XML, not as unknown.
			return XML;
		}

		// The lookup is exact and case-sensitive. "text/html; charset=UTF-8" maps to HTML, but
		// "Text/HTML" and "text/html ;charset=UTF-8" return null.
		return TYPE_MAP.get(removeCharsetFromMimeType(type));
	}

	/** Returns all supported mime types. */
	public static Set<String> getAllSupportedMimeTypes() {
		// Includes the additional types, so both "text/xml" and "application/xml" appear. This is
		// the live key set of the lookup map.
		return TYPE_MAP.keySet();
	}

	/**
	 * Removes the charset suffix (everything from the first ';') of the given mime type.
	 */
	private static String removeCharsetFromMimeType(String type) {
		// For example, "application/json;charset=UTF-8" becomes "application/json". Input without
		// a ';' is returned unchanged.
		return type.replaceFirst(";.*$", "");
	}

}
