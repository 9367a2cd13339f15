package eu.galriro.check.framework.typetracker.java;

import eu.galriro.check.framework.typetracker.clike.CLikeTypeInfoExtractor;

/** Extracts declared variables from Java entities (see {@link CLikeTypeInfoExtractor}). */
public class JavaTypeInfoExtractor extends CLikeTypeInfoExtractor {
	// Java declarations follow the C-like rules
}
