/*
 * Registers the model compare perspective as a documented service; everything beyond naming its
 * perspective type comes from MelnevoPerspectiveBase.
 */
package com.melnevo.ui.model_compare;

import com.melnevo.ui.EMelnevoPerspective;
import com.melnevo.ui.base.MelnevoPerspectiveBase;

import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;

/** Please see the API documentation of {@link MelnevoPerspectiveBase} */
@ASolmeRioServiceDoc(description = "Displays the model compare perspective.")
public class MelnevoModelComparePerspective extends MelnevoPerspectiveBase {

	/** {@inheritDoc} */
	@Override
	protected EMelnevoPerspective getPerspectiveType() {
		// MODEL_COMPARE is the single value that marks this class apart from other
		// MelnevoPerspectiveBase subclasses.
		return EMelnevoPerspective.MODEL_COMPARE;
	}
}
