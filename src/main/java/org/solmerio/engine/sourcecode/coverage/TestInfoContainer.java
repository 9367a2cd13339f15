package org.solmerio.engine.sourcecode.coverage;

import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.index.shared.tests.ETestExecutionResult;
import org.solmerio.engine.index.shared.tests.TestExecution;

/**
 * Temporary container for test info required while parsing a report.
 * 
 * Don't misuse this as a complex HashMap!
 */
public class TestInfoContainer {

	private final String uniformPath;

	/** Locations of the test, passed on to the {@link TestExecution}. */
	private @Nullable List<String> testLocations;
	private @Nullable String executionUnit;
	private @Nullable String hash;
	/**
	 * Boxed so that null means no duration was reported; hasTestExecution and getTestExecution
	 * depend on that.
	 */
	private Double durationSeconds;
	/**
	 * Null means no result was reported; getTestExecution then falls back to PASSED.
	 */
	private ETestExecutionResult result;
	private @Nullable String message;
	/**
	 * Not passed on by getTestExecution; it can only be read through its getter.
	 */
	private @Nullable String readableName;
	/**
	 * Not passed on by getTestExecution; it can only be read through its getter.
	 */
	private @Nullable Map<String, String> properties;
	private @Nullable String externalLink;
	private @Nullable List<String> associatedSpecItems;
	private boolean partOfPartialReport = false;
	/** Path of the source file that defines the test, passed on to the {@link TestDetails}. */
	private @Nullable String sourcePath;
	/** Content of the test, passed on to the {@link TestDetails}. */
	private @Nullable String content;

	/** The lines covered by the test per file. */
	public final MultiFileRangeCoverageInfo coverageInfo = new MultiFileRangeCoverageInfo();

	/** Constructs a new {@link TestInfoContainer}. */
	public TestInfoContainer(String uniformPath) {
		// Throws IllegalArgumentException for null or for a path without the test execution
		// prefix, so every container holds such a path.
		TestUniformPathUtils.assertIsTestExecutionPath(uniformPath);
		this.uniformPath = uniformPath;
	}

	/** Returns the uniform path. */
	public String getUniformPath() {
		return uniformPath;
	}

	/** @see TestInfoContainer#testLocations */
	public void setTestLocations(@Nullable List<String> testLocations) {
		this.testLocations = testLocations;
	}

	/**
	 * @see TestExecution#isPartOfPartialReport()
	 */
	public boolean isPartOfPartialReport() {
		return partOfPartialReport;
	}

	/**
	 * @see #isPartOfPartialReport()
	 */
	public void setPartOfPartialReport(boolean partOfPartialReport) {
		this.partOfPartialReport = partOfPartialReport;
	}

	/**
	 * Returns whether this test has any execution data.
	 * 
	 * For this to be true, either the result or the duration must be set.
	 * 
	 * {@link TestInfoContainer#isPartOfPartialReport()} is ignored.
	 */
	public boolean hasTestExecution() {
		// A container with only a message, hash, locations or links set counts as having no
		// execution.
		return result != null || durationSeconds != null;
	}

	/**
	 * Constructs a {@link TestExecution} object from the test info.
	 * 
	 * A missing result defaults to {@link ETestExecutionResult#PASSED}, a missing
	 * duration to 0.
	 * 
	 * {@link #isPartOfPartialReport()} is ignored.
	 */
	public TestExecution getTestExecution() {
		// Defaults apply only to the built object and the fields stay null, so hasTestExecution is
		// unaffected. If only a duration of 1.5 is set, the result is a PASSED execution of 1.5
		// seconds.
		ETestExecutionResult result = Optional.ofNullable(this.result)
				.orElse(ETestExecutionResult.PASSED);

		double durationSeconds = Optional.ofNullable(this.durationSeconds)
				.orElse(0.0);

		// Nullable fields are handed to the builder as they are.
		return TestExecution.Builder.fromUniformPath(uniformPath)
				.setDurationInSeconds(durationSeconds).setResult(result)
				.setFailureMessage(message).setHash(hash)
				.setExternalLink(externalLink).setExecutionUnit(executionUnit)
				.setAssociatedSpecItems(associatedSpecItems)
				.setTestLocations(testLocations).build();
	}

	/** @see TestExecution#getHash() */
	public void setHash(@Nullable String hash) {
		this.hash = hash;
	}

	/** @see TestExecution#getDurationSeconds() */
	public void setDurationSeconds(Double durationSeconds) {
		this.durationSeconds = durationSeconds;
	}

	/** @see TestExecution#getResult() */
	public void setResult(ETestExecutionResult result) {
		this.result = result;
	}

	/** Sets the execution unit of the test. */
	public void setExecutionUnit(@Nullable String executionUnit) {
		this.executionUnit = executionUnit;
	}

	/** Sets the failure message of the test. */
	public void setMessage(@Nullable String message) {
		this.message = message;
	}

	/** Sets the readable name of the test. */
	public void setReadableName(@Nullable String readableName) {
		this.readableName = readableName;
	}

	/** Sets the properties of the test. */
	public void setProperties(@Nullable Map<String, String> properties) {
		this.properties = properties;
	}

	/** @see TestExecution#getExternalLink() */
	public void setExternalLink(@Nullable String externalLink) {
		this.externalLink = externalLink;
	}

	/** @see TestExecution#getAssociatedSpecItems() */
	public void setAssociatedSpecItems(@Nullable List<String> associatedSpecItems) {
		this.associatedSpecItems = associatedSpecItems;
	}

	/** Returns the test duration if any */
	public Double getDurationSeconds() {
		return durationSeconds;
	}

	/** Returns the test result if any */
	public ETestExecutionResult getResult() {
		return result;
	}

	/** Returns the test properties if any */
	public @Nullable Map<String, String> getProperties() {
		return properties;
	}

	/** Returns the readable name if any */
	public @Nullable String getReadableName() {
		return readableName;
	}

	/** Returns the external link if any */
	public @Nullable String getExternalLink() {
		return externalLink;
	}

	/** Returns the associated spec items if any */
	public @Nullable List<String> getAssociatedSpecItems() {
		return associatedSpecItems;
	}

	/** Sets the path of the source file that defines the test. */
	public void setSourcePath(@Nullable String sourcePath) {
		this.sourcePath = sourcePath;
	}

	/** Sets the content of the test. */
	public void setContent(@Nullable String content) {
		this.content = content;
	}

	/** Returns whether coverage was recorded for the test. */
	public boolean hasCoverage() {
		return !coverageInfo.getCoverage().isEmpty();
	}

	/** Returns the details (path, source path, content) of the test. */
	public TestDetails getTestDetails() {
		return new TestDetails(uniformPath, sourcePath, content);
	}
}
