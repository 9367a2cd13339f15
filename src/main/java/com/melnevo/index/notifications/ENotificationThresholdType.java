package com.melnevo.index.notifications;

import org.solmerio.lib.commons.assessment.ETrafficLightColor;
import org.solmerio.lib.commons.js_export.ExportToJavaScript;

/** Describes the threshold set in the notification settings. */
@ExportToJavaScript
public enum ENotificationThresholdType {

	/** The red threshold of the metric. */
	RED(ETrafficLightColor.RED),

	/** The yellow threshold of the metric. */
	YELLOW(ETrafficLightColor.YELLOW),

	/** Fixed value. */
	VALUE(ETrafficLightColor.UNKNOWN),

	;

	/** The color. */
	private final ETrafficLightColor color;

	/** Creates a {@link ENotificationThresholdType}. */
	private ENotificationThresholdType(ETrafficLightColor color) {
		this.color = color;
	}

	/** Returns the color. */
	public ETrafficLightColor getColor() {
		// VALUE carries UNKNOWN because a fixed value has no traffic-light level. The checker
		// passes this color when reading a metric value for rating.
		return color;
	}

}
