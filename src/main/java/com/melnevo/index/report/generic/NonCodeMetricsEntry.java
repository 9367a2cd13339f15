/*
 * Binds one JSON object of the non-code metrics array. Jackson fills path, content and time
 * through the annotated constructor and sets count and assessment directly on their annotated
 * fields. The getters turn absent values into usable defaults, so the parser can build process
 * step infos without its own null checks. getUniformPath places the reported path under the
 * process path prefix, which keeps these entries apart from source file paths.
 */
package com.melnevo.index.report.generic;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Map;

import javax.annotation.Nullable;

import org.solmerio.engine.service.shared.data.ExternalProcessStepInfo;
import org.solmerio.lib.commons.assessment.Assessment;
import org.solmerio.lib.commons.assessment.ETrafficLightColor;
import org.solmerio.lib.commons.filesystem.FileSystemUtils;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * A single entry of non-code metric data in JSON.
 */
public class NonCodeMetricsEntry {

	/**
	 * The key constants are shared by the field annotations and the constructor parameters, so
	 * both bind the same JSON keys.
	 */
	private static final String PATH_PROPERTY = "path";
	private static final String CONTENT_PROPERTY = "content";
	private static final String TIME_PROPERTY = "time";

	@JsonProperty(PATH_PROPERTY)
	private String path;

	@JsonProperty(CONTENT_PROPERTY)
	@Nullable
	private String content;

	@JsonProperty("count")
	@Nullable
	private Integer count;

	@JsonProperty("assessment")
	@Nullable
	private Map<ETrafficLightColor, Integer> assessment;

	@JsonProperty(TIME_PROPERTY)
	@Nullable
	private Double time;

	/**
	 * count and assessment are not constructor parameters; Jackson sets them after construction
	 * through their field annotations.
	 */
	@JsonCreator
	public NonCodeMetricsEntry(@JsonProperty(PATH_PROPERTY) String path,
			@JsonProperty(CONTENT_PROPERTY) String content,
							   @JsonProperty(TIME_PROPERTY) Double time) {
		this.path = path;
		this.content = content;
		this.time = time;
	}

	/** {@see #content} */
	public String getContent() {
		return StringUtils.emptyIfNull(content);
	}

	/** {@see #count} */
	public Integer getCount() {
		return count;
	}

	/** @see #assessment */
	public Assessment getAssessment() {
		// A new Assessment is built on every call, adding each color's count from the map, so
		// changes to the returned object never reach this entry.
		Assessment realAssessment = new Assessment();
		if (assessment == null) {
			// No assessment in the JSON gives an empty Assessment rather than null.
			return realAssessment;
		}

		for (Map.Entry<ETrafficLightColor, Integer> entry : assessment.entrySet()) {
			realAssessment.add(entry.getKey(), entry.getValue());
		}
		return realAssessment;
	}

	/** {@see #time} */
	public Double getTime() {
		if (time == null) {
			return 0.0;
		}
		return time;
	}

	/** Returns the uniform path of the entry below the process path prefix. */
	public String getUniformPath() {
		// For example, a reported path "build/step" becomes that path joined under
		// PROCESS_PATH_PREFIX.
		return FileSystemUtils.concatenatePaths(ExternalProcessStepInfo.PROCESS_PATH_PREFIX, path);
	}
}
