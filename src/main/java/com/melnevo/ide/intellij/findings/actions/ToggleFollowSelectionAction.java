/*
 * A toggle action bound to the follow-selected-resource UI preference. It reads and writes that
 * flag through the two hooks the toggle base class calls, and it carries a localized text, a
 * description and an icon.
 */
package com.melnevo.ide.intellij.findings.actions;

import com.melnevo.ide.intellij.UiPreferences;
import com.melnevo.ide.intellij.actions.UiPreferencesToggleActionBase;
import com.melnevo.ide.intellij.util.ui.MessageBundles;

import icons.MelnevoIcons;

/**
 * Toggles the {@link UiPreferences#isFollowSelectedResource() follow selected
 * resource preference}.
 */
public class ToggleFollowSelectionAction
		extends UiPreferencesToggleActionBase {

	public ToggleFollowSelectionAction() {
		super(MessageBundles.getMessage(
				ToggleFollowSelectionAction.class,
				"ToggleFollowSelectionAction.text"),
				MessageBundles.getMessage(
						ToggleFollowSelectionAction.class,
						"ToggleFollowSelectionAction.description"),
				MelnevoIcons.Actions.FOLLOW_SELECTION);
	}

	@Override
	protected boolean isSelected(UiPreferences preferences) {
		return preferences.isFollowSelectedResource();
	}

	@Override
	protected void setSelected(UiPreferences preferences,
			boolean followSelectedResource) {
		// Writes the new toggle state straight into the preferences object. Nothing else is
		// refreshed here.
		preferences.setFollowSelectedResource(followSelectedResource);
	}

}
