/*
 * Registers the metrics perspective as a documented service whose only behaviour of its own is
 * naming METRICS as its perspective type.
 */
package com.melnevo.ui.metrics;

import com.melnevo.ui.EMelnevoPerspective;
import com.melnevo.ui.base.MelnevoPerspectiveBase;

import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;

@ASolmeRioServiceDoc(description = "Displays the metrics perspective.")
public class MelnevoMetricsPerspective extends MelnevoPerspectiveBase {

	/** {@inheritDoc} */
	@Override
	protected EMelnevoPerspective getPerspectiveType() {
		// The inherited perspective logic receives METRICS through this override.
		return EMelnevoPerspective.METRICS;
	}
}
