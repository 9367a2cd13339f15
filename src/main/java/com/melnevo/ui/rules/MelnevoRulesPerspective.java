/*
 * Identifies itself to MelnevoPerspectiveBase as the RULES perspective and inherits all other
 * behaviour from that base class.
 */
package com.melnevo.ui.rules;

import com.melnevo.ui.EMelnevoPerspective;
import com.melnevo.ui.base.MelnevoPerspectiveBase;

import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;

/** Rules perspective. */
@ASolmeRioServiceDoc(description = "Displays the Melnevo rules perspective.")
public class MelnevoRulesPerspective extends MelnevoPerspectiveBase {

	/** {@inheritDoc} */
	@Override
	protected EMelnevoPerspective getPerspectiveType() {
		return EMelnevoPerspective.RULES;
	}

}
