/*
 * Supplies the findings perspective type to MelnevoPerspectiveBase, which provides all the other
 * behaviour of this page.
 */
package com.melnevo.ui.findings;

import com.melnevo.ui.EMelnevoPerspective;
import com.melnevo.ui.base.MelnevoPerspectiveBase;

import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;

/** Services for the findings perspective. */
@ASolmeRioServiceDoc(description = "Displays the findings perspective.")
public class MelnevoFindingsPerspective extends MelnevoPerspectiveBase {

	/** {@inheritDoc} */
	@Override
	protected EMelnevoPerspective getPerspectiveType() {
		// This is the only value specific to the findings page.
		return EMelnevoPerspective.FINDINGS;
	}

}
