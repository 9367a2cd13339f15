package com.melnevo.ide.intellij.util.components;

import com.intellij.openapi.components.ProjectComponent;

import org.jetbrains.annotations.NotNull;

/**
 * This interface is used to reduce repeating code by providing default implementation for
 * components which don't need anything more than a name.
 */
public interface DefaultProjectComponent extends ProjectComponent {

	@Override
	default @NotNull String getComponentName() {
		// The fully qualified class name is unique per implementation, so it serves as the
		// component name.
		return getClass().getName();
	}

	@Override
	default void initComponent() {
		// nothing to do here
	}

	@Override
	default void projectOpened() {
		// nothing to do here
	}

	@Override
	default void projectClosed() {
		// nothing to do here
	}

	@Override
	default void disposeComponent() {
		// nothing to do here
	}
}
