package org.solmerio.engine.sourcecode.coverage;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.Objects;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.lib.commons.uniformpath.UniformPath;

/**
 * The details of a test known from a (testwise coverage) report: its uniform path, the source
 * file it is defined in and its content, which tells whether the test changed.
 */
public class TestDetails implements Serializable {

	/** Version for serialization. */
	private static final long serialVersionUID = 1L;

	/** JSON property of {@link #uniformPath}. */
	private static final String UNIFORM_PATH_PROPERTY = "uniformPath";

	/** JSON property of {@link #sourcePath}. */
	private static final String SOURCE_PATH_PROPERTY = "sourcePath";

	/** JSON property of {@link #content}. */
	private static final String CONTENT_PROPERTY = "content";

	/** The uniform path of the test (a test execution path). */
	@JsonProperty(UNIFORM_PATH_PROPERTY)
	private final String uniformPath;

	/** The path of the source file the test is defined in, if known. */
	@JsonProperty(SOURCE_PATH_PROPERTY)
	private final @Nullable String sourcePath;

	/** The content (code or a hash of it) of the test, if known. */
	@JsonProperty(CONTENT_PROPERTY)
	private final @Nullable String content;

	/**
	 * The time the details were last changed (ms since the epoch), or 0 if unknown. Not part of {@link #equals(Object)},
	 * so details that only differ in it are the same.
	 */
	private long lastChangedTimestamp;

	/** Constructor. */
	@JsonCreator
	public TestDetails(@JsonProperty(UNIFORM_PATH_PROPERTY) String uniformPath,
			@JsonProperty(SOURCE_PATH_PROPERTY) @Nullable String sourcePath,
			@JsonProperty(CONTENT_PROPERTY) @Nullable String content) {
		this.uniformPath = uniformPath;
		this.sourcePath = sourcePath;
		this.content = content;
	}

	/** Returns the uniform path of the test. */
	public String getUniformPath() {
		return uniformPath;
	}

	/** Returns the uniform path of the test as {@link UniformPath}. */
	public UniformPath toUniformPath() {
		return TestUniformPathUtils.convertToUniformPath(uniformPath);
	}

	/** Returns the source path or <code>null</code>. */
	public @Nullable String getSourcePath() {
		return sourcePath;
	}

	/** Returns the content or <code>null</code>. */
	public @Nullable String getContent() {
		return content;
	}

	/** Returns the time the details were last changed, or 0 if unknown. */
	public long getLastChangedTimestamp() {
		return lastChangedTimestamp;
	}

	/** Sets the time the details were last changed. */
	public void setLastChangedTimestamp(long lastChangedTimestamp) {
		this.lastChangedTimestamp = lastChangedTimestamp;
	}

	@Override
	public boolean equals(Object other) {
		if (!(other instanceof TestDetails)) {
			return false;
		}
		TestDetails details = (TestDetails) other;
		return uniformPath.equals(details.uniformPath) && Objects.equals(sourcePath, details.sourcePath)
				&& Objects.equals(content, details.content);
	}

	@Override
	public int hashCode() {
		return Objects.hash(uniformPath, sourcePath, content);
	}

	@Override
	public String toString() {
		return uniformPath;
	}
}
