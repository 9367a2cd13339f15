/*
 * Selects simple optimizations for the Closure compiler and raises a fixed list of diagnostic
 * groups to warning level. The fast distribution configuration extends this class, switches the
 * level to advanced and calls super.configure first, so it keeps these warnings and then adds its
 * own setting.
 */
package com.melnevo.jsbuild.compiler;

import com.google.javascript.jscomp.CheckLevel;
import com.google.javascript.jscomp.CompilationLevel;
import com.google.javascript.jscomp.CompilerOptions;
import com.google.javascript.jscomp.DiagnosticGroup;
import com.google.javascript.jscomp.DiagnosticGroups;
import com.melnevo.jsbuild.CompilationPathParameters;

import java.util.List;

/**
 * Configuration with simple optimizations. The {@link #getDefaultClosureCompilerDiagnosticGroups()
 * default checks} are reported as warnings.
 */
public class SimpleClosureCompilerConfiguration extends ClosureCompilerConfigurationBase {

	/** The checks the compiler reports by default. */
	private static final List<DiagnosticGroup> DEFAULT_DIAGNOSTIC_GROUPS = List.of(DiagnosticGroups.ACCESS_CONTROLS,
			DiagnosticGroups.CHECK_REGEXP, DiagnosticGroups.CHECK_TYPES, DiagnosticGroups.CHECK_USELESS_CODE,
			DiagnosticGroups.CHECK_VARIABLES, DiagnosticGroups.CONST, DiagnosticGroups.CONSTANT_PROPERTY,
			DiagnosticGroups.DEPRECATED, DiagnosticGroups.DUPLICATE_VARS, DiagnosticGroups.EXTERNS_VALIDATION,
			DiagnosticGroups.GLOBAL_THIS, DiagnosticGroups.MISPLACED_TYPE_ANNOTATION, DiagnosticGroups.MISSING_PROPERTIES,
			DiagnosticGroups.MISSING_PROVIDE, DiagnosticGroups.MISSING_RETURN, DiagnosticGroups.NON_STANDARD_JSDOC,
			DiagnosticGroups.SUSPICIOUS_CODE, DiagnosticGroups.UNDEFINED_VARIABLES, DiagnosticGroups.UNKNOWN_DEFINES,
			DiagnosticGroups.VISIBILITY);

	/** Constructor. */
	public SimpleClosureCompilerConfiguration(CompilationPathParameters params, boolean instrumentForCoverage) {
		super(params, instrumentForCoverage);
	}

	/** Returns the checks (diagnostic groups) the compiler reports by default. */
	public static List<DiagnosticGroup> getDefaultClosureCompilerDiagnosticGroups() {
		// The same list is returned on every call; it comes from List.of, so callers cannot modify
		// it.
		return DEFAULT_DIAGNOSTIC_GROUPS;
	}

	/** {@inheritDoc} */
	@Override
	protected CompilationLevel getCompilationLevel() {
		// Subclasses may override this, as the fast distribution configuration does to select
		// advanced optimizations.
		return CompilationLevel.SIMPLE_OPTIMIZATIONS;
	}

	/** {@inheritDoc} */
	@Override
	protected void configure(CompilerOptions options) {
		for (DiagnosticGroup group : DEFAULT_DIAGNOSTIC_GROUPS) {
			// At warning level these findings are logged and written to the report by the compile
			// task, but only errors make it throw.
			options.setWarningLevel(group, CheckLevel.WARNING);
		}
	}
}
