/*
 * Provides the tasks perspective by overriding only the perspective type hook, so page handling is
 * inherited from the shared base.
 */
package com.melnevo.ui.tasks;

import com.melnevo.ui.EMelnevoPerspective;
import com.melnevo.ui.base.MelnevoPerspectiveBase;

import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;

/** Melnevo tasks perspective. */
@ASolmeRioServiceDoc(description = "Displays the tasks perspective.")
public class MelnevoTasksPerspective extends MelnevoPerspectiveBase {

	/** {@inheritDoc} */
	@Override
	protected EMelnevoPerspective getPerspectiveType() {
		// Selects the tasks entry of the perspective enum.
		return EMelnevoPerspective.TASKS;
	}

}
