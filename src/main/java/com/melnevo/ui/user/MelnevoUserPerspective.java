/*
 * Provides the user information perspective by overriding only the perspective type hook, so page
 * handling is inherited from the shared base.
 */
package com.melnevo.ui.user;

import com.melnevo.ui.EMelnevoPerspective;
import com.melnevo.ui.base.MelnevoPerspectiveBase;

import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;

/** Melnevo view for user information. */
@ASolmeRioServiceDoc(description = "Displays the user perspective.")
public class MelnevoUserPerspective extends MelnevoPerspectiveBase {

	/** {@inheritDoc} */
	@Override
	protected EMelnevoPerspective getPerspectiveType() {
		// Selects the user entry of the perspective enum.
		return EMelnevoPerspective.USER;
	}
}
