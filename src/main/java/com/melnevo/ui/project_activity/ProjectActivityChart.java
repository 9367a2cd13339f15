/*
 * Registers the project activity chart as a documented perspective service; its only own behaviour
 * is returning PROJECT_ACTIVITY_CHART as its perspective type.
 */
package com.melnevo.ui.project_activity;

import com.melnevo.ui.EMelnevoPerspective;
import com.melnevo.ui.base.MelnevoPerspectiveBase;

import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;

/** Please see the API documentation of {@link MelnevoPerspectiveBase} */
@ASolmeRioServiceDoc(description = "Displays the project activity chart perspective.")
public class ProjectActivityChart extends MelnevoPerspectiveBase {

	/** {@inheritDoc} */
	@Override
	protected EMelnevoPerspective getPerspectiveType() {
		// This constant is what ties the class to its entry in EMelnevoPerspective.
		return EMelnevoPerspective.PROJECT_ACTIVITY_CHART;
	}
}
