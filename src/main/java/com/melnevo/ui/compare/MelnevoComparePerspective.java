package com.melnevo.ui.compare;

import com.melnevo.ui.EMelnevoPerspective;
import com.melnevo.ui.base.MelnevoPerspectiveBase;

import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;

/**
 * Services for the compare perspective.
 */
@ASolmeRioServiceDoc(description = "Displays the compare perspective.")
public class MelnevoComparePerspective extends MelnevoPerspectiveBase {

	/** {@inheritDoc} */
	@Override
	protected EMelnevoPerspective getPerspectiveType() {
		// Selects which perspective this page renders; every other behaviour comes from
		// MelnevoPerspectiveBase.
		return EMelnevoPerspective.COMPARE;
	}

}
