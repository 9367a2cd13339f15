/*
 * Provides an AssertJ assertion on RelativeUniformPath. Its hasPath checks actual for null, then
 * compares the expected string with actual.toString() through Objects.equals and fails with both
 * strings in the message.
 */
package org.solmerio.lib.commons.uniformpath;

import java.util.Objects;

import org.assertj.core.api.AbstractAssert;

/** Assertions for relative uniform paths. */
public class RelativeUniformPathAssert
		extends AbstractAssert<RelativeUniformPathAssert, RelativeUniformPath> {

	private RelativeUniformPathAssert(RelativeUniformPath actual) {
		super(actual, RelativeUniformPathAssert.class);
	}

	public static RelativeUniformPathAssert assertThat(RelativeUniformPath actual) {
		return new RelativeUniformPathAssert(actual);
	}

	public RelativeUniformPathAssert hasPath(String path) {
		isNotNull();
		if (!Objects.equals(path, actual.toString())) {
			failWithMessage("Expected path to be <%s> but was <%s>", path, actual.toString());
		}
		return this;
	}
}
