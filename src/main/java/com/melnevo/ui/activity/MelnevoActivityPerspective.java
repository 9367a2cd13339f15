/*
 * Activity perspective service: it supplies only the ACTIVITY constant, from which
 * MelnevoPerspectiveBase derives the script resource, entry point and start call of the rendered
 * page.
 */
package com.melnevo.ui.activity;

import com.melnevo.ui.EMelnevoPerspective;
import com.melnevo.ui.base.MelnevoPerspectiveBase;

import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;

/** Service for the "Activity" perspective of Melnevo */
@ASolmeRioServiceDoc(description = "Displays the activity perspective.")
public class MelnevoActivityPerspective extends MelnevoPerspectiveBase {

	@Override
	protected EMelnevoPerspective getPerspectiveType() {
		return EMelnevoPerspective.ACTIVITY;
	}

}
