package com.melnevo.ui.base;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.permissions.ServicePermissions;

/**
 * Specifies the properties of a perspective that are shared between the server
 * java side and the client javascript side.
 */
public final class MelnevoPerspectiveDescriptor {

	/** Name of the corresponding enum literal. */
	private final String enumLiteral;

	/** Display name, e.g., as shown in navbar. */
	private String displayName;

	/** Simple name, for internal use and for titles. */
	private final String simpleName;

	/** Name of the page. */
	private final String page;

	/** Entry point in JavaScript code. */
	private final String entryPoint;

	/** Whether the perspective is visible in the navbar. */
	private final boolean visible;

	/** Whether the perspective is a project-specific perspective. */
	private final boolean projectSpecific;

    /** Java class of perspective service */
    private final Class<? extends MelnevoPerspectiveBase> perspectiveClass;

    /** Perspective visibility check function */
    private final IPerspectiveVisibilityCheck visibilityCheck;

	/** CSS class of the icon. */
	private final String iconClass;

	/** Creates a property tuple. */
	public MelnevoPerspectiveDescriptor(String enumLiteral, String name, String simpleName,
            String entryPoint, boolean visible, boolean projectSpecific,
            Class<? extends MelnevoPerspectiveBase> perspectiveClass,
            IPerspectiveVisibilityCheck visibilityCheck, String iconClass) {
        this.enumLiteral = enumLiteral;
		// displayName is the only field that is not final, because setDisplayName may change it
		// later.
		displayName = name;
		this.simpleName = simpleName;
		// The page name is always derived, for example "activity" gives "activity.html".
		this.page = simpleName + ".html";
		this.entryPoint = entryPoint;
		this.visible = visible;
        this.projectSpecific = projectSpecific;
        this.perspectiveClass = perspectiveClass;
        this.visibilityCheck = visibilityCheck;
		this.iconClass = iconClass;
	}

	/** Returns name of the enum literal. */
	public String getEnumLiteral() {
		return enumLiteral;
	}

    /** Returns display name, e.g., as shown in navbar. */
	public String getDisplayName() {
		return displayName;
	}

    /** Returns {@link #simpleName}. */
	public String getSimpleName() {
		return simpleName;
	}

    /** Sets the display name for this perspective. */
    public void setDisplayName(String name) {
        displayName = name;
    }

	/** Returns name of the page. */
	public String getPage() {
		return page;
	}

	/** Returns name of entry point in JavaScript code. */
	public String getEntryPoint() {
		return entryPoint;
	}

	/**
	 * Returns the name of this Melnevo perspective that can be used in JavaScript.
	 */
	public String getJavaScriptName() {
		// The same value as simpleName, used as the compiled script resource name.
		return simpleName;
	}

	/** Return whether the perspective is visible in the navbar. */
	public boolean isVisible() {
		return visible;
	}

    /** Returns actual perspective class (extending {@link MelnevoPerspectiveBase}) */
    public Class<? extends MelnevoPerspectiveBase> getPerspectiveClass() {
        return perspectiveClass;
    }

    /**
     * Checks whether the perspective is visible based on user permissions.
     * The definition of this visibility is specific to each perspective.
     */
	public boolean isUserVisible(ServicePermissions permissions) throws StorageException {
		// The answer comes from the visibility check passed to the constructor; the visible flag
		// plays no part here.
		return visibilityCheck.isUserVisible(permissions);
	}

    /**
     * Functional interface for {@link MelnevoPerspectiveDescriptor#isUserVisible(ServicePermissions)}.
     */
	@FunctionalInterface
    public interface IPerspectiveVisibilityCheck {
        /**
         * This may read storage, so the StorageException is passed up to the caller.
         */
        boolean isUserVisible(ServicePermissions permissions) throws StorageException;
    }

}
