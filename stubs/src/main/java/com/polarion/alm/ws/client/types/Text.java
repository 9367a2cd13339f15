// Stand-in for com.polarion.alm.ws.client.types.Text of the Polarion web-service client (not on Maven Central).
package com.polarion.alm.ws.client.types;

/** A rich text value of Polarion: its content and the content's MIME type. */
public class Text {

	private String type;
	private String content;

	/** Creates an empty text. */
	public Text() {
	}

	/** Creates a text with the given MIME type (e.g. "text/html") and content. */
	public Text(String type, String content) {
		this.type = type;
		this.content = content;
	}

	/** Returns the MIME type of the content. */
	public String getType() {
		return type;
	}

	/** Returns the content. */
	public String getContent() {
		return content;
	}
}
