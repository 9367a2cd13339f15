package org.solmerio.engine.service.shared;

import java.util.HashMap;
import java.util.Map;

/**
 * Enumeration of MIME-types used by core services.
 */
public enum EMimeType {

	/** text/plain */
	PLAIN("text/plain"),

	/** The "text/html" MIME type. */
	HTML("text/html", "application/xhtml+xml"),

	/** text/xml */
	XML("text/xml", "application/xml"),

	/** The "text/javascript" MIME type. */
	JAVASCRIPT("text/javascript", "application/x-javascript"),

	/** The "text/css" MIME type. */
	CSS("text/css"),

	/** The "text/csv" MIME type. */
	CSV("text/csv", "application/vnd.ms-excel"),

	/** application/json */
	JSON("application/json"),

	/** The multi-part form MIME type (used for HTTP file uploads). */
	MULTIPART_FORM_DATA("multipart/form-data"),

	/** application/x-www-form-urlencoded */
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

	/** Mapping from MIME type (primary and additional ones) to {@link EMimeType}. See {@link #fromType(String)}. */
	private static final Map<String, EMimeType> TYPE_MAP = new HashMap<>();

	static {
		for (EMimeType value : values()) {
			TYPE_MAP.put(value.type, value);
			for (String additionalType : value.additionalTypes) {
				TYPE_MAP.put(additionalType, value);
			}
		}
	}

	/**
	 * MIME string as sent or compared on the wire, for example "application/json".
	 */
	private final String type;

	/** Additional MIME types that map to this enum. */
	private final String[] additionalTypes;

	private EMimeType(String type, String... additionalTypes) {
		this.type = type;
		this.additionalTypes = additionalTypes;
	}

	public String getType() {
		return type;
	}

	/**
	 * Maps the given type to a {@link EMimeType}. For null, we return {@link #XML}. For unknown MIME types, we return
	 * null. A charset suffix (everything from the first ';') is ignored, e.g. "text/html; charset=UTF-8" maps to
	 * {@link #HTML}; the lookup is case-sensitive.
	 */
	public static EMimeType fromType(String type) {
		if (type == null) {
			// A missing content type is deliberately treated as XML, not as unknown.
			return XML;
		}
		return TYPE_MAP.get(type.replaceFirst(";.*$", ""));
	}
}
