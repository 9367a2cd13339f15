/*
 * Provides the tests perspective by overriding only the perspective type hook, so page handling is
 * inherited from the shared base.
 */
package com.melnevo.ui.tests;

import com.melnevo.ui.EMelnevoPerspective;
import com.melnevo.ui.base.MelnevoPerspectiveBase;

import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;

/** Melnevo Tests perspective. */
@ASolmeRioServiceDoc(description = "Displays the Tests perspective.")
public class MelnevoTestsPerspective extends MelnevoPerspectiveBase {

	/** {@inheritDoc} */
	@Override
	protected EMelnevoPerspective getPerspectiveType() {
		// Selects the tests entry of the perspective enum.
		return EMelnevoPerspective.TESTS;
	}

}
