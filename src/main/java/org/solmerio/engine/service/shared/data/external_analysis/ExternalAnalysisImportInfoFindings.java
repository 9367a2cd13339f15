package org.solmerio.engine.service.shared.data.external_analysis;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;
import java.util.function.Predicate;

import javax.annotation.Nullable;

import org.solmerio.engine.commons.findings.DetachedFinding;
import org.solmerio.engine.commons.findings.location.ElementLocation;
import org.solmerio.engine.commons.findings.location.LocationAdjuster;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.shared.ExternalDependencyInfo;
import org.solmerio.engine.index.shared.IndexFinding;
import org.solmerio.engine.service.shared.data.ExternalAnalysisImportInfo;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.logging.ILogger;

/**
 * List of findings. <br>
 *
 * @apiviz.has {@link DetachedFinding}
 */
public class ExternalAnalysisImportInfoFindings
		extends ExternalAnalysisImportInfo<List<DetachedFinding>> {

	/** Version used for serialization. */
	private static final long serialVersionUID = 1;

	/** List of findings */
	private final List<DetachedFinding> findings;

	/** The content. Null if not set */
	@Nullable
	private final String content;

	public ExternalAnalysisImportInfoFindings(String uniformPath, List<DetachedFinding> findings) {
		this(uniformPath, findings, null);
	}

	public ExternalAnalysisImportInfoFindings(String uniformPath, List<DetachedFinding> findings, String content) {
		super(uniformPath);
		// Copies the list, so adjust, filter and merge change only this object's list, not the
		// caller's; the finding objects themselves are shared.
		this.findings = new ArrayList<>(findings);
		this.content = content;
	}

	/** Adjusts locations of all findings using the given locationAdjuster. */
	public synchronized void adjustFindings(LocationAdjuster locationAdjuster) {
		// Take a snapshot first, because the final field is refilled in place. Findings whose
		// location the adjuster maps to null are dropped; the rest get their new location set on
		// the finding object itself.
		List<DetachedFinding> allFindings = new ArrayList<>(findings);
		this.findings.clear();
		for (DetachedFinding finding : allFindings) {
			ElementLocation newLocation = locationAdjuster.adjustLocation(finding.getLocation());
			if (newLocation != null) {
				finding.setLocation(newLocation);
				this.findings.add(finding);
			}
		}
	}

	/** Only keep the findings for which the provided predicate tests positive. */
	public void filterFindings(Predicate<? super DetachedFinding> keepFinding) {
		// Filter into a separate list before clearing, because findings is both the source and the
		// target.
		List<DetachedFinding> keptFindings = new ArrayList<>(CollectionUtils.filter(findings, keepFinding));
		findings.clear();
		findings.addAll(keptFindings);
	}

	/** {@inheritDoc} */
	@Override
	public List<DetachedFinding> getData() {
		return CollectionUtils.asUnmodifiable(findings);
	}

	/** Returns the content of the file. If the content has not been set, this returns null. */
	public String getContent() {
		return content;
	}

	/** Merges the finding of the provided info object into this one. */
	public void mergeFindings(ExternalAnalysisImportInfoFindings findingsInfo) {
		// Appends without removing duplicates; the other info is left unchanged.
		this.findings.addAll(findingsInfo.findings);
	}

	@Override
	public ExternalAnalysisResultFindings createAnalysisResult() {
		// Findings must go through createAdjustedAnalysisResult, so this call always throws.
		throw new UnsupportedOperationException("Findings always need to be adjusted before creating an analysis "
				+ "result. Please call createAdjustedAnalysisResult instead.");
	}

	@Override
	public ExternalAnalysisResultFindings createAdjustedAnalysisResult(LocationAdjuster locationAdjuster,
			String uniformPath,
			CollectionUtils.FunctionWithException<List<DetachedFinding>, List<IndexFinding>, SolmeRioException> findingsAdjuster,
			Function<ExternalDependencyInfo, ExternalDependencyInfo> dependencyAdjuster,
			ILogger logger) throws SolmeRioException {
		// The adjuster receives the internal list itself; ExternalAnalysisResultFindings copies
		// and sorts what it returns.
		return new ExternalAnalysisResultFindings(findingsAdjuster.apply(findings));
	}

}
