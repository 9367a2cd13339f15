/*
 * Supplies the dashboard perspective type to MelnevoPerspectiveBase, which provides all the other
 * behaviour of this page.
 */
package com.melnevo.ui.dashboard;

import com.melnevo.ui.EMelnevoPerspective;
import com.melnevo.ui.base.MelnevoPerspectiveBase;

import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;

/** Services for the dashboard perspective. */
@ASolmeRioServiceDoc(description = "Displays the dashboard perspective.")
public class MelnevoDashboardPerspective extends MelnevoPerspectiveBase {

	/** {@inheritDoc} */
	@Override
	protected EMelnevoPerspective getPerspectiveType() {
		// This is the only value specific to the dashboard page.
		return EMelnevoPerspective.DASHBOARD;
	}

}
