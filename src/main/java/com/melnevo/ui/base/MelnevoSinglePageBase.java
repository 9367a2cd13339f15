package com.melnevo.ui.base;

import com.melnevo.jsbuild.module.JavaScriptCompilation;

import java.util.Optional;

import org.solmerio.lib.commons.html.HTMLWriter;

/** Base class for Melnevo pages that only operate through a JavaScript API. */
public abstract class MelnevoSinglePageBase extends MelnevoPageWithJavascriptBase {

	/** {@inheritDoc} */
	@Override
	protected void addBody(HTMLWriter writer) {
		// Emits a call to "<entryPoint>.start" with the arguments from createArguments spread as
		// the call's parameters.
		writer.insertJavaScript(javaScriptCall(getJavaScriptEntryPoint() + ".start", createArguments()));
	}

	/**
	 * Creates the arguments for the {@link #getJavaScriptEntryPoint JavaScript entry point} start method. Default
	 * implementation returns empty list.
	 */
	protected Object[] createArguments() {
		// Subclasses override this to pass data to the start method; here it takes no arguments.
		return new Object[0];
	}

	/** {@inheritDoc} */
	@Override
	public Optional<JavaScriptCompilation> getJavaScriptCompilation() {
		// The compilation has the same entry point that addBody starts; the empty array adds no
		// further dependencies.
		return Optional.of(new JavaScriptCompilation(getResourceName(), getJavaScriptEntryPoint(), new String[0]));
	}
}
