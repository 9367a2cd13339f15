// Stand-in for com.polarion.alm.ws.client.types.tracker.Custom of the Polarion web-service client (not on Maven Central).
package com.polarion.alm.ws.client.types.tracker;

/**
 * The value of a custom field of a Polarion work item. The value's class depends on the field's type, e.g.
 * {@link String}, {@link EnumOptionId}, {@link EnumOptionId}[], {@link com.polarion.alm.ws.client.types.Text},
 * {@link java.util.GregorianCalendar} or {@link java.util.Date}.
 */
public class Custom {

	private String key;
	private Object value;

	/** Creates an empty custom field value. */
	public Custom() {
	}

	/** Creates the custom field value. */
	public Custom(String key, Object value) {
		this.key = key;
		this.value = value;
	}

	/** Returns the ID of the custom field. */
	public String getKey() {
		return key;
	}

	/** Returns the value. */
	public Object getValue() {
		return value;
	}
}
