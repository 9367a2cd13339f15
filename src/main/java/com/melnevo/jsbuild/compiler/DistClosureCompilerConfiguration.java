/*
 * Configures the Closure compiler for the distribution build, replacing the compilation level with
 * advanced optimizations and then turning on type checking and the type-based optimizations after
 * the inherited adjustments to the options.
 */
package com.melnevo.jsbuild.compiler;

import com.google.javascript.jscomp.CompilationLevel;
import com.google.javascript.jscomp.CompilerOptions;
import com.melnevo.jsbuild.CompilationPathParameters;

/**
 * Configuration for the distribution: advanced optimizations including the type-based ones, with
 * type checking.
 */
public class DistClosureCompilerConfiguration extends SimpleClosureCompilerConfiguration {

	/** Constructor. */
	public DistClosureCompilerConfiguration(CompilationPathParameters params, boolean instrumentForCoverage) {
		super(params, instrumentForCoverage);
	}

	/** {@inheritDoc} */
	@Override
	protected CompilationLevel getCompilationLevel() {
		return CompilationLevel.ADVANCED_OPTIMIZATIONS;
	}

	/** {@inheritDoc} */
	@Override
	protected void configure(CompilerOptions options) {
		// The inherited adjustments run first, so the type settings below are applied on top of
		// them and are not overwritten.
		super.configure(options);
		options.setCheckTypes(true);
		CompilationLevel.ADVANCED_OPTIMIZATIONS.setTypeBasedOptimizationOptions(options);
	}
}
