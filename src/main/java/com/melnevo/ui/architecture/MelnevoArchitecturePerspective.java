/*
 * Architecture perspective service. It only names its enum constant, and MelnevoPerspectiveBase
 * builds the page, script link and context from it.
 */
package com.melnevo.ui.architecture;

import com.melnevo.ui.EMelnevoPerspective;
import com.melnevo.ui.base.MelnevoPerspectiveBase;

import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;

@ASolmeRioServiceDoc(description = "Displays the architecture perspective.")
public class MelnevoArchitecturePerspective extends MelnevoPerspectiveBase {

	@Override
	protected EMelnevoPerspective getPerspectiveType() {
		return EMelnevoPerspective.ARCHITECTURE;
	}

}
