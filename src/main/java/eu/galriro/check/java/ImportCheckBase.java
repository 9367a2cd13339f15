package eu.galriro.check.java;

import eu.galriro.check.base.EntityCheckBase;

/**
 * Base class for import checks reporting imports by file
 */
public abstract class ImportCheckBase extends EntityCheckBase {

	@Override
	protected String getXPathSelectionString() {
		// A single slash selects top-level imports only.
		return "/META[subtype('import')]";
	}

}
