/*
 * Runs four formatting analyses over the added or changed token elements whose language the
 * shallow parser supports, and passes their findings to the inherited synchronizeFindings under
 * the "formatting" partition. process loads and filters the elements once, then calls the checks
 * in order: multiple statements per line, line length, identifier characters and single
 * declarations. Each check builds a fresh analyzer, runs it over the elements and appends its
 * findings to the shared map. The line-length settings come from the required line-length
 * parameter and must be set before process runs.
 */
package com.melnevo.index.findings;

import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.shallowparser.ShallowParserFactory;

import java.util.EnumSet;
import java.util.List;

import org.solmerio.engine.commons.pattern.PatternList;
import org.solmerio.engine.core.core.ASolmeRioAttribute;
import org.solmerio.engine.core.core.ASolmeRioParameter;
import org.solmerio.engine.core.core.ASolmeRioProcessor;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.analysis.ClikeSingleDeclarationAnalyzer;
import org.solmerio.engine.index.analysis.LineLengthAnalyzer;
import org.solmerio.engine.index.analysis.ShallowParsedMultipleStatementsPerLineAnalyzer;
import org.solmerio.engine.index.analysis.SourceCodeSearchFindingAnalyzer;
import org.solmerio.engine.index.shared.IndexFinding;
import org.solmerio.engine.index.shared.TokenElementInfo;
import org.solmerio.lib.commons.assessment.ETrafficLightColor;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.ListMap;

/** Performs misc formatting checks. */
@ASolmeRioProcessor(description = "Performs misc formatting checks")
public class FormattingFindingsSynchronizer extends FindingsSynchronizerBase {

	/**
	 * Partition passed to synchronizeFindings; it groups this processor's findings in the index.
	 */
	private static final String FINDINGS_INDEX_PARTITION = "formatting";

	/** Name of group findings of the invalid characters analysis are assigned to. */
	public static final String FINDING_GROUP_NAME = "Invalid characters";

	/** param */
	private int maxLength = -1;

	/** param */
	private boolean ignoreTrailingWhitespace = false;

	/** Single findings during traversal. */
	private final ListMap<String, IndexFinding> findings = new ListMap<>();

	/** Setter */
	@ASolmeRioParameter(name = "line-length", minOccurrences = 1, maxOccurrences = 1)
	public void setLineLengthSettings(@ASolmeRioAttribute(name = "max-length") int maxLength,
			@ASolmeRioAttribute(name = "ignore-trailing-space") boolean ignoreTrailingWhitespace) {
		// Read by checkLineLength, which gives it to LineLengthAnalyzer as the threshold for red
		// findings.
		this.maxLength = maxLength;
		this.ignoreTrailingWhitespace = ignoreTrailingWhitespace;
	}

	/** {@inheritDoc} */
	@Override
	public Object process() throws SolmeRioException {
		List<TokenElementInfo> elements = contentIndex.getValues(contentDelta.getAddedOrChangedKeysAsStrings());
		// Only elements whose language the shallow parser supports reach any check, so an element
		// in an unsupported language gets no finding from any of the four.
		elements = CollectionUtils.filter(elements,
				element -> ShallowParserFactory.supportsLanguage(element.getLanguage()));

		checkForMultipleStatementsPerLine(elements);
		checkLineLength(elements);
		checkForInvalidCharacters(elements);
		checkForSingleDeclarations(elements);

		// Runs once, after every check has appended to the map, so the findings of all four checks
		// are synchronized together.
		synchronizeFindings(findings, FINDINGS_INDEX_PARTITION);
		return null;
	}

	private void checkForSingleDeclarations(List<TokenElementInfo> elements) throws SolmeRioException {
		EnumSet<ELanguage> languages = EnumSet.of(ELanguage.JAVA, ELanguage.CPP, ELanguage.CS, ELanguage.JAVASCRIPT);
		// Narrows the list further to four C-like languages; reassigning the parameter leaves the
		// list that process passes to the other checks untouched.
		elements = CollectionUtils.filter(elements, element -> languages.contains(element.getLanguage()));

		ClikeSingleDeclarationAnalyzer singleDeclarationAnalyzer = new ClikeSingleDeclarationAnalyzer();
		singleDeclarationAnalyzer.performAnalysis(elements);

		findings.addAll(singleDeclarationAnalyzer.getFindings());
	}

	private void checkForInvalidCharacters(List<TokenElementInfo> elements) throws SolmeRioException {
		// The pattern matches any identifier that contains at least one character outside the
		// range space to tilde, which is printable ASCII; an identifier with an accented letter,
		// for example, gives a finding in the Invalid characters group.
		SourceCodeSearchFindingAnalyzer sourceCodeSearchFindingAnalyzer = new SourceCodeSearchFindingAnalyzer(
				new PatternList("(?i).*[^ -~].*"), "Naming", FINDING_GROUP_NAME,
				"Identifier contains invalid characters:");
		sourceCodeSearchFindingAnalyzer.addTokenType(ETokenType.IDENTIFIER);

		sourceCodeSearchFindingAnalyzer.process(elements);

		findings.addAll(sourceCodeSearchFindingAnalyzer.getFindings());
	}

	private void checkLineLength(List<TokenElementInfo> elements) throws SolmeRioException {
		LineLengthAnalyzer lineLengthAnalyzer = new LineLengthAnalyzer(ignoreTrailingWhitespace, getLogger());
		// maxLength becomes the analyzer's threshold for red findings, and
		// ignoreTrailingWhitespace has already been passed to the constructor.
		lineLengthAnalyzer.setFindingThreshold(maxLength, ETrafficLightColor.RED);

		lineLengthAnalyzer.analyze(elements);

		findings.addAll(lineLengthAnalyzer.getFindings());
	}

	private void checkForMultipleStatementsPerLine(List<TokenElementInfo> elements) throws SolmeRioException {
		ShallowParsedMultipleStatementsPerLineAnalyzer multipleStatementsPerLineAnalyzer = new ShallowParsedMultipleStatementsPerLineAnalyzer(
				getLogger());
		multipleStatementsPerLineAnalyzer.performAnalysis(elements);
		findings.addAll(multipleStatementsPerLineAnalyzer.getFindings());
	}

}
