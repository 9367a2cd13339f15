/*
 * Starts one compiled script by calling its start function, with no arguments unless a subclass
 * overrides createArguments.
 */
package com.melnevo.ui.base;

import com.melnevo.jsbuild.module.JavaScriptCompilation;

import java.util.Optional;

import org.solmerio.lib.commons.html.HTMLWriter;

public abstract class MelnevoSinglePageBase extends MelnevoPageWithJavascriptBase {

	@Override
	protected void addBody(HTMLWriter writer) {

		// The whole dotted name is used as one bracket key, so entry point "ts.Foo" calls
		// window['ts.Foo.start'].
		writer.insertJavaScript(
				javaScriptCall("window['" + getJavaScriptEntryPoint() + ".start" + "']", createArguments()));
	}

	protected Object[] createArguments() {
		return new Object[0];
	}

	@Override
	public Optional<JavaScriptCompilation> getJavaScriptCompilation() {
		return Optional.of(new JavaScriptCompilation(getResourceName(), getJavaScriptEntryPoint()));
	}

}
