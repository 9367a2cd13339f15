/*
 * Supplies the delta perspective type to MelnevoPerspectiveBase; unlike the other perspective
 * classes, this one has no service documentation annotation.
 */
package com.melnevo.ui.delta;

import com.melnevo.ui.EMelnevoPerspective;
import com.melnevo.ui.base.MelnevoPerspectiveBase;

/** Services for the delta perspective. */
public class MelnevoDeltaPerspective extends MelnevoPerspectiveBase {

	/** {@inheritDoc} */
	@Override
	protected EMelnevoPerspective getPerspectiveType() {
		return EMelnevoPerspective.DELTA;
	}

}
