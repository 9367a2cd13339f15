package eu.galriro.check.framework.core;

/**
 * Parameters for checks, allows to decide which parameters are given to the check
 */
public enum ECheckParameter {

	/**
	 * Selects whether the check receives the abstract syntax trees.
	 */
	ABSTRACT_SYNTAX_TREE,

	TYPE_RESOLUTION,

	/**
	 * Selects whether the check receives the clang translation unit (C, C++ and Objective-C).
	 */
	CLANG
	;
}
