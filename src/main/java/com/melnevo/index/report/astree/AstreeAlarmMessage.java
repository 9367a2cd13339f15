/*
 * Holds one alarm or error message read from an Astree XML report: the location id and type from
 * its attributes, plus the text lines collected in document order. The handler creates it at the
 * message's start tag and appends each finished TextLine. The parser later looks up its location
 * id and uses the joined text as the finding message.
 */
package com.melnevo.index.report.astree;

import java.util.ArrayList;
import java.util.List;

import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.string.StringUtils;

public class AstreeAlarmMessage {

	/**
	 * Any duplicate attribute other than exactly "0" marks the message as a duplicate, including a
	 * missing one (null); for example, "1" gives true.
	 */
	private static final String NOT_DUPLICATE = "0";
	private final String locationId;
	private final String type;
	private final boolean duplicate;
	private final List<TextLine> textlines = new ArrayList<>();

	public String getMessage() {
		return StringUtils.concat(CollectionUtils.map(textlines, line -> line.getContent()), " ");
	}

	public AstreeAlarmMessage(String locationId, String type, String duplicate) {
		this.duplicate = !NOT_DUPLICATE.equals(duplicate);
		this.type = type;
		this.locationId = locationId;
	}

	@Override
	public String toString() {
		return "AstreeAlarmMessage [locationId=" + getLocationId() + ", type=" + getType() + ", duplicate=" + duplicate
				+ ", textlines=" + textlines + "]";
	}

	public void addTextline(TextLine currentTextline) {
		textlines.add(currentTextline);
	}

	public String getLocationId() {
		return locationId;
	}

	public String getType() {
		return type;
	}

	public static class TextLine {
		private String content;
		private final String location;

		public TextLine(String location) {
			this.location = location;
		}

		public String getContent() {
			return content;
		}

		public void setContent(String content) {
			this.content = content;
		}

		public String getLocation() {
			return location;
		}

		@Override
		public String toString() {
			return "TextLine [content=" + content + ", location=" + location + "]";
		}

	}

}
