package org.solmerio.lib.commons.uniformpath;

import java.util.Objects;

import org.assertj.core.api.AbstractAssert;

/** Custom assertions for uniform paths for a more readable test code. */
public class UniformPathAssert extends AbstractAssert<UniformPathAssert, UniformPath> {

	/** Constructor */
	private UniformPathAssert(UniformPath actual) {
		// The self type lets the inherited AbstractAssert checks chain and return this class.
		super(actual, UniformPathAssert.class);
	}

	/** Creates a new assertion for the given path. */
	public static UniformPathAssert assertThat(UniformPath actual) {
		// Entry point, also used by hasPath to wrap the same value again.
		return new UniformPathAssert(actual);
	}

	/**
	 * Assert that the actual path has the given string representation. This only
	 * checks the string value of the uniform path, not necessarily that the path is
	 * parsed correctly.
	 */
	public UniformPathAssert hasPath(String path) {
		// hasToString compares only toString(), so a path that parses differently but prints the
		// same still passes.
		assertThat(actual).hasToString(path);
		return this;
	}

	/** See {@link UniformPath.EType#CODE} */
	public UniformPathAssert isCodePath() {
		return assertPathType(UniformPath.EType.CODE);
	}

	/** See {@link UniformPath.EType#ARCHITECTURE} */
	public UniformPathAssert isArchitecturePath() {
		return assertPathType(UniformPath.EType.ARCHITECTURE);
	}

	/** See {@link UniformPath.EType#NON_CODE} */
	public UniformPathAssert isNonCodePath() {
		return assertPathType(UniformPath.EType.NON_CODE);
	}

	/** See {@link UniformPath.EType#ISSUES} */
	public UniformPathAssert isIssuePath() {
		return assertPathType(UniformPath.EType.ISSUES);
	}

	/** See {@link UniformPath.EType#TEST} */
	public UniformPathAssert isTestPath() {
		return assertPathType(UniformPath.EType.TEST);
	}

	/** Asserts that the actual path has the given type. */
	private UniformPathAssert assertPathType(UniformPath.EType pathType) {
		// A null actual fails as an assertion here, before actual.type would throw.
		isNotNull();

		// Objects.equals also handles a null type without throwing.
		if (!Objects.equals(actual.type, pathType)) {
			failWithMessage("Expected path to have type <%s> but was <%s>", pathType, actual.type);
		}

		// Every check returns this so several assertions can chain on one path.
		return this;
	}

	/** See {@link UniformPath#isRoot()} */
	public UniformPathAssert isRootPath() {
		// Checked first so that a null path is reported as an assertion failure rather than an
		// exception from isRoot.
		isNotNull();

		if (!actual.isRoot()) {
			failWithMessage("Expected path to be a root path");
		}

		return this;
	}

	/** See {@link UniformPath#isRoot()} */
	public UniformPathAssert isNotRootPath() {
		isNotNull();

		if (actual.isRoot()) {
			failWithMessage("Expected path not to be a root path");
		}

		return this;
	}

	/** See {@link UniformPath#hasAncestor(UniformPath)} */
	public UniformPathAssert hasAncestor(UniformPath potentialAncestor) {
		isNotNull();

		if (!actual.hasAncestor(potentialAncestor)) {
			// The message lists the actual path first and the expected ancestor second.
			failWithMessage("Expected <%s> to have ancestor <%s>", actual.toString(), potentialAncestor.toString());
		}

		return this;
	}

	/** See {@link UniformPath#hasAncestor(UniformPath)} */
	public UniformPathAssert notHasAncestor(UniformPath potentialAncestor) {
		isNotNull();

		if (actual.hasAncestor(potentialAncestor)) {
			failWithMessage("Expected <%s> not to have ancestor <%s>", actual.toString(), potentialAncestor.toString());
		}

		return this;
	}

	/** See {@link UniformPath#hasDescendant(UniformPath)} */
	public UniformPathAssert hasDescendant(UniformPath potentialDescendant) {
		isNotNull();

		if (!actual.hasDescendant(potentialDescendant)) {
			failWithMessage("Expected <%s> to have descendant <%s>", actual.toString(), potentialDescendant.toString());
		}

		return this;
	}

	/** See {@link UniformPath#hasDescendant(UniformPath)} */
	public UniformPathAssert notHasDescendant(UniformPath potentialDescendant) {
		isNotNull();

		if (actual.hasDescendant(potentialDescendant)) {
			failWithMessage("Expected <%s> not to have descendant <%s>", actual.toString(),
					potentialDescendant.toString());
		}

		return this;
	}

	/** See {@link UniformPath#getParent()} */
	public UniformPathAssert hasParent(UniformPath potentialParent) {
		isNotNull();

		// Compared with equals on the computed parent, so the given path must be equal, not the
		// same instance.
		if (!actual.getParent().equals(potentialParent)) {
			failWithMessage("Expected <%s> to be a parent of <%s>", potentialParent.toString(), actual.toString());
		}

		return this;
	}

	/** See {@link UniformPath#getParent()} */
	public UniformPathAssert notHasParent(UniformPath potentialParent) {
		isNotNull();

		if (actual.getParent().equals(potentialParent)) {
			failWithMessage("Expected <%s> not to be a parent of <%s>", potentialParent.toString(), actual.toString());
		}

		return this;
	}

}
