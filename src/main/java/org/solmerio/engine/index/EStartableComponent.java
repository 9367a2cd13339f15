package org.solmerio.engine.index;

import java.util.EnumSet;
import java.util.Set;

import org.solmerio.lib.commons.enums.EnumUtils;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Allows starting only a subset of services.
 * 
 * This allows starting almost any combination of the scheduler, aka the server
 * (responsible for enqueuing jobs etc.), the workers (responsible for actually
 * executing analysis and upload jobs) and the serviceServer (which provides
 * general services e.g. for admin users).
 */
public enum EStartableComponent {

	SCHEDULER,
	WORKER,
	SERVICE_SERVER;

	/**
	 * The name of the selector system property.
	 */
	private static final String PROPERTY_NAME = "com.melnevo.started-components";

	/** The components that are started. */
	private static final Set<EStartableComponent> STARTED_COMPONENTS;

	static {
		// The property is read once, at class initialization. Changing it afterwards has no
		// effect, and an unknown name fails class initialization.
		STARTED_COMPONENTS = fromSystemProperty();
	}

	/** Reads the system property and returns the selected components. */
	private static Set<EStartableComponent> fromSystemProperty() {
		String components = System.getProperty(PROPERTY_NAME);
		// If the property is unset or empty, all components are started.
		if (StringUtils.isEmpty(components)) {
			return EnumSet.allOf(EStartableComponent.class);
		}
		Set<EStartableComponent> componentsToStart = EnumSet
				.noneOf(EStartableComponent.class);
		// Names are comma-separated, trimmed and matched ignoring case. For example, "worker,
		// Scheduler" starts WORKER and SCHEDULER.
		for (String part : components.split(",")) {
			EStartableComponent value = EnumUtils.valueOfIgnoreCase(
					EStartableComponent.class, part.trim());

			if (value != null) {
				componentsToStart.add(value);
			} else {
				throw new RuntimeException("Unknown startable component: "
						+ part);
			}
		}
		return componentsToStart;
	}

	/** Indicates whether this component should be started. */
	public boolean isEnabled() {
		return STARTED_COMPONENTS.contains(this);
	}

	/** Indicates whether the cloud mode is used (not all components started). */
	public static boolean isCloudMode() {
		// Cloud mode is on whenever at least one component is disabled.
		return !SCHEDULER.isEnabled() || !SERVICE_SERVER.isEnabled()
				|| !WORKER.isEnabled();
	}
}
