/*
 * A blacklist action preset for false positives. It passes its localized dialog title and the
 * FALSE_POSITIVE type to the base class, which runs the rationale dialog and submits the task.
 */
package com.melnevo.ide.intellij.findings.actions;

import com.melnevo.ide.intellij.util.ui.MessageBundles;

import org.solmerio.engine.service.shared.data.EFindingBlacklistType;

/**
 * Flags a {@link Finding} as a false positive.
 */
public class FlagFindingAsFalsePositiveAction
		extends BlacklistFindingActionBase {

	public FlagFindingAsFalsePositiveAction() {
		super(MessageBundles.getMessage(FlagFindingAsFalsePositiveAction.class,
				"FlagFindingAsFalsePositiveAction.dialog.title"),
				EFindingBlacklistType.FALSE_POSITIVE,
				FlagFindingAsFalsePositiveAction.class);
	}

}
