/*
 * A blacklist action preset for tolerated findings. It passes its localized dialog title and the
 * TOLERATION type, and the base class handles the rationale dialog and task submission.
 */
package com.melnevo.ide.intellij.findings.actions;

import com.melnevo.ide.intellij.util.ui.MessageBundles;

import org.solmerio.engine.service.shared.data.EFindingBlacklistType;

/**
 * Flags a {@link Finding} as tolerated.
 */
public class FlagFindingAsToleratedAction
		extends BlacklistFindingActionBase {

	public FlagFindingAsToleratedAction() {
		super(
				MessageBundles.getMessage(FlagFindingAsToleratedAction.class,
						"FlagFindingAsToleratedAction.dialog.title"),
				EFindingBlacklistType.TOLERATION,
				FlagFindingAsToleratedAction.class);
	}

}
