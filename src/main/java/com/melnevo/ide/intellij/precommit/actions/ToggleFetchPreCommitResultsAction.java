package com.melnevo.ide.intellij.precommit.actions;

import com.melnevo.ide.intellij.UiPreferences;
import com.melnevo.ide.intellij.actions.UiPreferencesToggleActionBase;
import com.melnevo.ide.intellij.util.ui.MessageBundles;

import icons.MelnevoIcons;

/**
 * Toggle action for enabling/disabling fetching of pre-commit results from Melnevo. This is a UI preference and
 * thus instantly requires the UI to update, so {@link UiPreferencesToggleActionBase} is used.
 */
public class ToggleFetchPreCommitResultsAction extends UiPreferencesToggleActionBase {

	public ToggleFetchPreCommitResultsAction() {
		// No description is passed; the icon shows in toolbars next to the toggled preference.
		super(MessageBundles.getMessage(ToggleFetchPreCommitResultsAction.class, "ToggleFetchPreCommitResultsAction" +
						".text"), null,
				MelnevoIcons.Actions.FETCH_PRECOMMIT_RESULTS);
	}

	@Override
	protected boolean isSelected(UiPreferences preferences) {
		// The toggle state is read from the preferences on each query rather than cached in the
		// action.
		return preferences.isFetchPreCommitResults();
	}

	@Override
	protected void setSelected(UiPreferences preferences, boolean fetchPreCommitResults) {
		// Only the stored preference changes here; the base class is what makes the UI react at
		// once.
		preferences.setFetchPreCommitResults(fetchPreCommitResults);
	}
}
