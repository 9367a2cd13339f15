/*
 * Supplies the issues perspective type to MelnevoPerspectiveBase, which provides all the other
 * behaviour of this page.
 */
package com.melnevo.ui.issues;

import com.melnevo.ui.EMelnevoPerspective;
import com.melnevo.ui.base.MelnevoPerspectiveBase;

import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;

/** Services for the issues perspective. */
@ASolmeRioServiceDoc(description = "Displays the issues perspective.")
public class MelnevoIssuesPerspective extends MelnevoPerspectiveBase {

	/** {@inheritDoc} */
	@Override
	protected EMelnevoPerspective getPerspectiveType() {
		// This is the only value specific to the issues page.
		return EMelnevoPerspective.ISSUES;
	}

}
