/*
 * Adds AssertJ assertions for UniformPath values: path text, path type, root status, and ancestor,
 * descendant and parent relations. Every check except hasPath first runs isNotNull, so a null path
 * fails as an assertion. Each check then fails with a message naming the values involved and
 * returns this, so checks can be chained.
 */
package org.solmerio.lib.commons.uniformpath;

import org.assertj.core.api.AbstractAssert;

/** Assertions for uniform paths. */
public class UniformPathAssert extends AbstractAssert<UniformPathAssert, UniformPath> {
	private UniformPathAssert(UniformPath actual) {
		super(actual, UniformPathAssert.class);
	}

	public static UniformPathAssert assertThat(UniformPath actual) {
		return new UniformPathAssert(actual);
	}

	public UniformPathAssert hasPath(String path) {
		// The unqualified assertThat resolves to this class's own factory. This compares
		// actual.toString() with path through AbstractAssert.hasToString and reports failures on a
		// new assert object.
		assertThat(actual).hasToString(path);
		return this;
	}

	public UniformPathAssert isCodePath() {
		return assertPathType(UniformPath.EType.CODE);
	}

	public UniformPathAssert isArchitecturePath() {
		return assertPathType(UniformPath.EType.ARCHITECTURE);
	}

	public UniformPathAssert isNonCodePath() {
		return assertPathType(UniformPath.EType.NON_CODE);
	}

	public UniformPathAssert isIssueQueryPath() {
		return assertPathType(UniformPath.EType.ISSUE_QUERY);
	}

	public UniformPathAssert isTestImplementationPath() {
		return assertPathType(UniformPath.EType.TEST_IMPLEMENTATION);
	}
	
	public UniformPathAssert isTestExecutionPath() {
		return assertPathType(UniformPath.EType.TEST_EXECUTION);
	}

	
    public UniformPathAssert isTestQueryPath() {
        return assertPathType(UniformPath.EType.TEST_QUERY);
    }

	/**
	 * Shared by the seven is...Path methods; compares the type field by identity, which is how
	 * enum constants are matched.
	 */
	private UniformPathAssert assertPathType(UniformPath.EType pathType) {
		isNotNull();
		if (actual.type != pathType) {
			failWithMessage("Expected path to have type <%s> but was <%s>", pathType, actual.type);
		}
		return this;
	}

	/**
	 * Relies on UniformPath.isRoot; isNotRootPath below is its exact negation.
	 */
	public UniformPathAssert isRootPath() {
		isNotNull();
		if (!actual.isRoot()) {
			failWithMessage("Expected path to be a root path");
		}
		return this;
	}

	public UniformPathAssert isNotRootPath() {
		isNotNull();
		if (actual.isRoot()) {
			failWithMessage("Expected path not to be a root path");
		}
		return this;
	}

	public UniformPathAssert hasAncestor(UniformPath potentialAncestor) {
		isNotNull();
		if (!actual.hasAncestor(potentialAncestor)) {
			failWithMessage("Expected <%s> to have ancestor <%s>", actual.toString(),
					potentialAncestor.toString());
		}
		return this;
	}

	public UniformPathAssert notHasAncestor(UniformPath potentialAncestor) {
		isNotNull();
		if (actual.hasAncestor(potentialAncestor)) {
			failWithMessage("Expected <%s> not to have ancestor <%s>", actual.toString(),
					potentialAncestor.toString());
		}
		return this;
	}

	public UniformPathAssert hasDescendant(UniformPath potentialDescendant) {
		isNotNull();
		if (!actual.hasDescendant(potentialDescendant)) {
			failWithMessage("Expected <%s> to have descendant <%s>", actual.toString(),
					potentialDescendant.toString());
		}
		return this;
	}

	public UniformPathAssert notHasDescendant(UniformPath potentialDescendant) {
		isNotNull();
		if (actual.hasDescendant(potentialDescendant)) {
			failWithMessage("Expected <%s> not to have descendant <%s>", actual.toString(),
					potentialDescendant.toString());
		}
		return this;
	}

	/**
	 * Checks exact equality with getParent, so a grandparent does not match; hasAncestor covers
	 * that case.
	 */
	public UniformPathAssert hasParent(UniformPath potentialParent) {
		isNotNull();
		if (!actual.getParent().equals(potentialParent)) {
			// The message puts the expected parent first and the actual path second, the reverse
			// of the ancestor and descendant messages.
			failWithMessage("Expected <%s> to be a parent of <%s>", potentialParent.toString(),
					actual.toString());
		}
		return this;
	}

	public UniformPathAssert notHasParent(UniformPath potentialParent) {
		isNotNull();
		if (actual.getParent().equals(potentialParent)) {
			failWithMessage("Expected <%s> not to be a parent of <%s>", potentialParent.toString(),
					actual.toString());
		}
		return this;
	}
}
