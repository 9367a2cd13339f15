package org.solmerio.engine.sourcecode.coverage;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.UnmodifiableList;
import org.solmerio.lib.commons.js_export.ExportAsType;
import org.solmerio.lib.commons.js_export.ExportToJavaScript;

/**
 * Probe based coverage, which is more precise than line based coverage as it groups
 * coverage for one language element (like a simple statement, or a decision). Each
 * probe represents an instrumentation point in the code during coverage tracing.
 */
@ExportToJavaScript
public class ProbeCoverageInfo implements Serializable {

	/** Serializable. */
	private static final long serialVersionUID = 1L;

	/** Needed to preserve names of fields in json string */
	private static final String PROBES_PROPERTY = "probes";

	/** Needed to preserve names of fields in json string */
	private static final String UPLOADED_PROPERTY = "uploaded";

	/** The probes */
	@ExportAsType("!Array<!ts.data.DecisionProbe|!ts.data.SimpleStatementCoverageProbe>")
	@JsonProperty(PROBES_PROPERTY)
	private final ArrayList<CoverageProbeBase> probes;

	/** Whether the original coverage has been uploaded with the main source code. */
	@JsonProperty(UPLOADED_PROPERTY)
	private final boolean uploaded;

	/** Constructor. */
	public ProbeCoverageInfo(boolean uploaded) {
		this.probes = new ArrayList<>();
		this.uploaded = uploaded;
	}

	/** Constructor. */
	@JsonCreator
	public ProbeCoverageInfo(
			@JsonProperty(UPLOADED_PROPERTY) boolean uploaded,
			@JsonProperty(PROBES_PROPERTY) Collection<CoverageProbeBase> probes
	) {
		this(uploaded);
		// Reuses the first constructor so the list is created before copying; a null probes
		// collection throws here.
		this.probes.addAll(probes);
	}

	/** Copy constructor. */
	public ProbeCoverageInfo(ProbeCoverageInfo coverageProbeInfo) {
		// The copy owns a new list, but the probe objects themselves are shared with the source.
		probes = new ArrayList<>(coverageProbeInfo.probes);
		uploaded = coverageProbeInfo.uploaded;
	}

	/** Adds a probe. */
	public void addProbe(CoverageProbeBase probe) {
		probes.add(probe);
	}

	/** Returns an unmodifiable list of all probes. */
	public UnmodifiableList<CoverageProbeBase> getProbes() {
		// Callers cannot change the list, but the probe objects are still mutable, as
		// TestCoverageUtils does with setLine.
		return CollectionUtils.asUnmodifiable(probes);
	}

	/**
	 * Replaces the probes of this coverage info. Used when adjusting the regions of
	 * existing probes.
	 */
	public void setProbes(List<CoverageProbeBase> probes) {
		// The probes field is final, so its contents are replaced instead
		this.probes.clear();
		// Passing this object's own probe list would clear it first and leave it empty.
		this.probes.addAll(probes);
	}

	/** Returns {@link #uploaded}. */
	public boolean isUploaded() {
		return uploaded;
	}

	/** Overall coverable amount of probes */
	public int getCoverableCount() {
		int coverableCount = 0;
		for (CoverageProbeBase probe : probes) {
			// The sum of every probe's own count; with no probes the result is 0.
			coverableCount += probe.getCoverableCount();
		}

		return coverableCount;
	}

	/** Overall covered amount of probes */
	public int getCoveredCount() {
		int coveredCount = 0;
		for (CoverageProbeBase probe : probes) {
			coveredCount += probe.getCoveredCount();
		}
		return coveredCount;
	}
}
