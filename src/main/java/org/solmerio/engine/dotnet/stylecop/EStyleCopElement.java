package org.solmerio.engine.dotnet.stylecop;

/**
 * Known elements in StyleCop XML files
 */
public enum EStyleCopElement {

	/** Violation */
	Violation;
}
