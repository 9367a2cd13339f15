/*
 * Base for actions whose text and description are read from the caller's message bundle under the
 * keys SimpleName.text and SimpleName.description.
 */
package com.melnevo.ide.intellij.util.ui;

import com.intellij.openapi.actionSystem.AnAction;

import javax.swing.Icon;

public abstract class MessageBundleAction extends AnAction {
	private static final String ACTION_TEXT_SUFFIX = ".text";

	private static final String ACTION_DESCRIPTION_SUFFIX = ".description";

	/**
	 * For caller Foo the keys are Foo.text and Foo.description; the caller must be a top-level
	 * class, or the key check in getMessage throws IllegalArgumentException.
	 */
	protected MessageBundleAction(Class<?> caller) {
		super(MessageBundles.getMessage(caller, caller.getSimpleName() + ACTION_TEXT_SUFFIX),
				MessageBundles.getMessage(caller, caller.getSimpleName() + ACTION_DESCRIPTION_SUFFIX), null);
	}

	protected MessageBundleAction(Class<?> caller, Icon icon) {
		super(MessageBundles.getMessage(caller, caller.getSimpleName() + ACTION_TEXT_SUFFIX),
				MessageBundles.getMessage(caller, caller.getSimpleName() + ACTION_DESCRIPTION_SUFFIX), icon);
	}
}
