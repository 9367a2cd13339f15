package eu.galriro.check.cpp.misra.libraries;

import eu.galriro.check.base.UnwantedMethodCallsCheckBase;

/** Base class for checks that find calls to unwanted methods in statements. */
public abstract class UnwantedStatementsCheckBase extends UnwantedMethodCallsCheckBase {

	@Override
	protected String getXPathSelectionString() {
		// Only STATEMENT entities, at any depth in the file, are searched for calls.
		return "//STATEMENT";
	}
}
