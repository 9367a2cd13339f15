/*
 * Provides the search result page by overriding only the perspective type hook, so everything else
 * comes from the shared perspective base.
 */
package com.melnevo.ui.search;

import com.melnevo.ui.EMelnevoPerspective;
import com.melnevo.ui.base.MelnevoPerspectiveBase;

import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;

/** Melnevo search perspective (search result page). */
@ASolmeRioServiceDoc(description = "Displays the search result page.")
public class MelnevoSearchPerspective extends MelnevoPerspectiveBase {

	/** {@inheritDoc} */
	@Override
	protected EMelnevoPerspective getPerspectiveType() {
		// Selects the search entry of the perspective enum.
		return EMelnevoPerspective.SEARCH;
	}

}
