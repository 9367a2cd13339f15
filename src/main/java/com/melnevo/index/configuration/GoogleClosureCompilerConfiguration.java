package com.melnevo.index.configuration;

import com.google.javascript.jscomp.DiagnosticType;
import com.melnevo.jsbuild.compiler.SimpleClosureCompilerConfiguration;

import eu.galriro.check.framework.core.EFindingEnablement;
import eu.galriro.check.framework.scanner.ELanguage;

import java.util.Comparator;
import java.util.EnumSet;
import java.util.List;
import java.util.stream.Collectors;

import org.solmerio.engine.index.configuration.model.AnalysisGroupDescriptor;
import org.solmerio.engine.index.configuration.model.EAnalysisTool;
import org.solmerio.engine.index.configuration.model.FindingDescriptor;
import org.solmerio.lib.commons.assertion.CCSMAssert;

/** Configures Melnevo to incorporate the Google Closure Compiler warnings to Melnevo */
public class GoogleClosureCompilerConfiguration extends ToolConfigurationBase {

	/** The name of the category containing the linter entries. */
	public static final String CATEGORY_NAME = "Closure Compiler";

	/** Registers a finding for each known diagnostic type. */
	public GoogleClosureCompilerConfiguration() {
		// The third argument is passed as null; the group with this category name is then fetched
		// from the base class.
		super(EAnalysisTool.CLOSURE_COMPILER, CATEGORY_NAME, null);

		AnalysisGroupDescriptor analysisGroup = getGroup(CATEGORY_NAME);
		EnumSet<ELanguage> javascriptLanguage = EnumSet.of(ELanguage.JAVASCRIPT);

		// Iterating in key order keeps finding registration stable between runs.
		for (DiagnosticType diagnosticType : getUniqueDiagnosticTypesSorted()) {
			// The diagnostic key serves both as the finding name and as the identifier used to map
			// reported warnings.
			String diagnosticTypeName = diagnosticType.key;
			FindingDescriptor finding = new FindingDescriptor(diagnosticTypeName, EAnalysisTool.CLOSURE_COMPILER,
					javascriptLanguage, getFindingEnablement(diagnosticType), getDescription(diagnosticType));
			registerFinding(finding, analysisGroup, diagnosticTypeName);
		}
	}

	/** Returns the description of the given diagnostic type. */
	private static String getDescription(DiagnosticType diagnosticType) {
		return diagnosticType.format;
	}

	/**
	 * Returns a list of all {@link DiagnosticType}s available as defaults in the Closure Compiler. We also use this
	 * list to register the list of known {@link FindingDescriptor}s in Melnevo. The list is sorted by key to ensure
	 * a stable order.
	 */
	private static List<DiagnosticType> getUniqueDiagnosticTypesSorted() {
		// A diagnostic type can belong to several groups, so distinct() removes the duplicates
		// before sorting.
		return SimpleClosureCompilerConfiguration.getDefaultClosureCompilerDiagnosticGroups().stream()
				.flatMap(diagnosticGroup -> diagnosticGroup.getTypes().stream()).distinct()
				.sorted(Comparator.comparing(x -> x.key)).collect(Collectors.toList());
	}

	/**
	 * Finding enablement from {@link DiagnosticType#level}.
	 */
	private static EFindingEnablement getFindingEnablement(DiagnosticType diagnosticType) {
		switch (diagnosticType.level) {
			case ERROR:
				return EFindingEnablement.RED;
			case WARNING:
				return EFindingEnablement.YELLOW;
			case OFF:
				return EFindingEnablement.OFF;
		}

		// Only reached if a new level is added to the enum; the null after the assertion keeps the
		// compiler satisfied.
		CCSMAssert.fail("Unknown diagnostic type: " + diagnosticType.level);
		return null;
	}

}
