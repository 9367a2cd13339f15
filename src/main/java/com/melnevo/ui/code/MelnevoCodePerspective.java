package com.melnevo.ui.code;

import com.melnevo.ui.EMelnevoPerspective;
import com.melnevo.ui.base.MelnevoPerspectiveBase;

import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;

/**
 * Web component that represents the code perspective. This can be thought of as a container, it simply corresponds to
 * the general notion of the corresponding mode in Melnevo.
 */
@ASolmeRioServiceDoc(description = "Displays the code perspective.")
public class MelnevoCodePerspective extends MelnevoPerspectiveBase {

	/** {@inheritDoc} */
	@Override
	protected EMelnevoPerspective getPerspectiveType() {
		// Fixes the perspective type that this component stands for.
		return EMelnevoPerspective.CODE;
	}

}
