package com.melnevo.service.metrics.treemap;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.index.testgap.ETestGapState;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.solmerio.engine.commons.util.JsonUtils;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.lib.commons.collections.CounterSet;
import org.solmerio.lib.commons.js_export.ExportAsType;
import org.solmerio.lib.commons.js_export.ExportToJavaScript;

/**
 * Wrapper around a treemap containing method-nodes (usually the test-gap treemap).
 */
@ExportToJavaScript
public class TestGapTreeMapWrapper {
	/**
	 * A tree map region that is displayed by the Test Gap Service.
	 */
	@JsonProperty("treemap")
	private final MethodBasedTreeMapNode treemap;

	/**
	 * An occurrence counter of all states of the test gap that occur within the
	 * treemap.
	 */
	@JsonProperty("stateCounter")
	@ExportAsType("!Object<string, number>")
	private final CounterSet<ETestGapState> stateCounter;

	/**
	 * The ratio of covered code / total code.
	 */
	@JsonProperty("ratio")
	private final double ratio;

	/**
	 * The commit, up to which the treemap has information.
	 */
	@JsonProperty("endCommit")
	private CommitDescriptor endCommit;

	@JsonProperty("usedPartitions")
	private final List<String> usedPartitions;

	@JsonProperty("usedCrossAnnotationProjects")
	private final Collection<String> usedCrossAnnotationProjects;

	public TestGapTreeMapWrapper(MethodBasedTreeMapNode treemap, CounterSet<ETestGapState> stateCounter, double ratio,
								 CommitDescriptor endCommit, List<String> usedPartitions, Collection<String> crossAnnotationProjects) {
		this.treemap = treemap;
		this.stateCounter = stateCounter;
		this.ratio = ratio;
		this.endCommit = endCommit;
		this.usedPartitions = usedPartitions;
		this.usedCrossAnnotationProjects = crossAnnotationProjects;
	}

	/**
	 * Serializes all TestGapTreeMapWrapper data into a JSON string.
	 */
	public String serializeToJson() {
		// Field order here sets the key order of the JSON output.
		StringBuilder result = new StringBuilder("{");
		appendCounters(result, "stateCounter", stateCounter);
		MethodBasedTreeMapSerializationUtils.append(result, "ratio", ratio);
		MethodBasedTreeMapSerializationUtils.append(result, "endCommit", endCommit);
		MethodBasedTreeMapSerializationUtils.append(result, "treemap", treemap);
		MethodBasedTreeMapSerializationUtils.append(result, "usedPartitions", usedPartitions);
		// The collection is copied into a list to match the Collection<String> overload.
		MethodBasedTreeMapSerializationUtils.append(result, "usedCrossAnnotationProjects",
				new ArrayList<>(usedCrossAnnotationProjects));

		// Removes the comma left by the last appended field before closing the object.
		result.deleteCharAt(result.length() - 1);
		return result.append("}").toString();
	}

	/**
	 * Appends an occurence counter to a StringBuilder.
	 */
	private static void appendCounters(StringBuilder builder, String key, CounterSet<ETestGapState> counters) {
		MethodBasedTreeMapSerializationUtils.appendKey(builder, key);
		// Only states present in the counter appear in the map, so a state that never occurred has
		// no entry rather than zero.
		Map<ETestGapState, Integer> map = counters.getKeys().stream()
				.collect(Collectors.toMap(Function.identity(), counters::getValue));
		builder.append(JsonUtils.serializeToJSON(map));
		builder.append(",");
	}

	/** Returns the treemap. */
	public MethodBasedTreeMapNode getTreemap() {
		return this.treemap;
	}

	/** Returns the state counter. */
	public CounterSet<ETestGapState> getStateCounter() {
		return this.stateCounter;
	}

	/** Returns the ratio of covered code / total code. */
	public Double getRatio() {
		// The primitive ratio is boxed on return, so the result is never null.
		return this.ratio;
	}

}
