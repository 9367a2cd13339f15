package eu.galriro.check.framework.util;

import java.util.Set;

/** Reads language features of Objective-C. */
public class ObjectiveCLanguageFeatureParser extends CLikeLanguageFeatureParserBase {

	/** Constructor. */
	/* package */ ObjectiveCLanguageFeatureParser() {
		super(Set.of("NSException", "id"));
	}
}
