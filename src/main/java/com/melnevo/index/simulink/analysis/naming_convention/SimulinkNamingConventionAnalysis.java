package com.melnevo.index.simulink.analysis.naming_convention;

import com.melnevo.index.simulink.analysis.SimulinkFindingAnalysis;
import com.melnevo.index.simulink.analysis.SimulinkFindingAnalysisBase;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bouncycastle.util.Strings;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.simulink.model.SimulinkBlock;
import org.solmerio.lib.simulink.model.SimulinkModel;
import org.solmerio.lib.simulink.util.SimulinkUtils;

/**
 * Checks the names of Simulink blocks against configurable naming convention patterns.
 */
@SimulinkFindingAnalysis(name = "Simulink naming", description = "Marks names that violate the naming conventions.", group = "Simulink Naming Conventions", qualityIndicator = "Code Anomalies")
public class SimulinkNamingConventionAnalysis extends SimulinkFindingAnalysisBase {

	/** Markdown syntax for highlighting text. */
	private static final String MARKDOWN_HIGHLIGHT = "==";

	private BlockNamePattern standardPortNamePattern;
	private BlockNamePattern rootPortNamePattern;
	private BlockNamePattern subsystemInstancePattern;
	private BlockNamePattern signalNamePattern;
	private BlockNamePattern librarySubsystemNamePattern;
	private BlockNamePattern globalLibrarySubsystemNamePattern;
	private Pattern globalLibraryPathPattern;
	private Set<String> ignoredBlockTypes;
	private Pattern systemIdentifierPattern;
	private boolean enableReferenceCheck;

	public void initialize(Map<String, String> parameters) throws SolmeRioException {
		Map<String, String> subExpressionMap = parseSubExpressions(parameters.get("Sub Expressions"));
		standardPortNamePattern = buildPattern("Port-Name Pattern (standard)",
				parameters, subExpressionMap);
		rootPortNamePattern = buildPattern("Port-Name Pattern (Root Ports)",
				parameters, subExpressionMap);
		subsystemInstancePattern = buildPattern(
				"Subsystem Instance Pattern", parameters, subExpressionMap);
		signalNamePattern = buildPattern("Signal-Name Pattern", parameters,
				subExpressionMap);
		librarySubsystemNamePattern = buildPattern(
				"Library Subsystem Pattern", parameters, subExpressionMap);
		globalLibrarySubsystemNamePattern = buildPattern(
				"Global Library Subsystem Pattern", parameters,
				subExpressionMap);
		// The "$SYS" sub expression doubles as the system identifier pattern; without it the
		// reference check never reports findings.
		if (subExpressionMap.containsKey("$SYS")) {
			systemIdentifierPattern = Pattern.compile(subExpressionMap.get("$SYS"));
		}
		enableReferenceCheck = Boolean
				.valueOf(parameters.get("Enable checking of reference blocks"));
		String globalLibraryPathPattern = parameters
				.get("Global Library Path Pattern");
		// An empty value leaves the field null, which makes every path count as outside the global
		// library.
		if (!globalLibraryPathPattern.isEmpty()) {
			this.globalLibraryPathPattern = Pattern.compile(globalLibraryPathPattern);
		}
		// Block types are split at commas and trimmed, so "A, B" ignores "A" and "B".
		ignoredBlockTypes = new HashSet<>(CollectionUtils.map(
				Arrays.asList(Strings.split(parameters.get("Ignored Block Types"), ',')),
				String::trim));
	}

	/**
	 * Sub expressions reduce redundancy in the patterns defined in the analysis configuration. All occurrences of a sub
	 * expression's identifier in a pattern are replaced with the sub expression's value. This replacement is repeatedly
	 * applied to each term encountered, until there are no more identifiers.
	 *
	 * @return Sub expressions map from identifier to value.
	 */
	private static Map<String, String> parseSubExpressions(String subExpressionsParameter) throws SolmeRioException {
		Map<String, String> subExpressions = new HashMap<>();
		for (String line : StringUtils.splitLines(subExpressionsParameter)) {
			// Blank lines and lines starting with "//" are skipped; a "//" after leading spaces is
			// not treated as a comment.
			if (line.trim().isEmpty() || line.startsWith("//")) {
				continue;
			}
			// Limit 2 splits only at the first '=', so the value may itself contain '='. Example:
			// "$A=x=y" maps "$A" to "x=y".
			String[] lineComponents = line.split("=", 2);
			// A line with no '=' gives one part and is rejected; a key or value may still be
			// empty, as in "=x".
			if (lineComponents.length != 2) {
				throw new SolmeRioException("Syntax error in sub expression " + line
						+ ". Must have chars before and after a '='.");
			}
			// A later line with the same key replaces the earlier one.
			subExpressions.put(lineComponents[0], lineComponents[1]);
		}
		return subExpressions;
	}

	/** Check naming of blocks */
	@Override
	protected void analyzeModel(SimulinkModel model) {
		boolean modelHasBuildInfoBlock = hasBuildInfoBlock(model);

		// skip ignored blocks
		for (SimulinkBlock block : SimulinkUtils.listBlocksDepthFirst(model)) {
			if (!ignoredBlockTypes.contains(block.getType())) {
				analyzeBlock(block, model, modelHasBuildInfoBlock);
			}
		}
	}

	/** Analyze a specific block to determine if its name meets the standards. */
	private void analyzeBlock(SimulinkBlock block, SimulinkModel model, boolean modelHasBuildInfoBlock) {
		// Only blocks whose direct parent is the model count as top level.
		boolean isTopLevelBlock = block.getParent() == model;

		switch (block.getType()) {
		case "SubSystem":
			// Top-level subsystems of a library are library definitions; all other subsystems are
			// treated as instances.
			if (isTopLevelBlock && model.isLibrary()) {
				if (isInGlobalLibraryPath(uniformPath)) {
					checkBlockName(block, globalLibrarySubsystemNamePattern);
				} else {
					checkBlockName(block, librarySubsystemNamePattern);
				}
			} else {
				checkBlockName(block, subsystemInstancePattern);
			}
			break;
		case "Inport":
		case "Outport":
			// Root port names use their own pattern only in models with a BuildInfo reference
			// block at the root.
			if (isTopLevelBlock && modelHasBuildInfoBlock) {
				checkBlockName(block, rootPortNamePattern);
			} else {
				checkBlockName(block, standardPortNamePattern);
			}
			break;
		case "Reference":
			checkReferenceName(block);
			break;
		case "SignalSpecification":
			checkBlockName(block, signalNamePattern);
			break;
			default:
				break;
		}
	}

	/**
	 * Checks that the name of a reference block begins with the system identifier of the referenced subsystem, if that
	 * identifier matches the system identifier pattern.
	 */
	private void checkReferenceName(SimulinkBlock block) {
		if (!enableReferenceCheck) {
			return;
		}
		String referencedBlockName = block.getReferencedBlockInfo().getBlockName();
		String[] referenceParts = referencedBlockName.split("/");
		// The subsystem is taken from the second path segment. Example: "lib/ABC_Sub/x" gives
		// "ABC_Sub", whose part before the first '_' is "ABC".
		if (referenceParts.length >= 2) {
			String referencedSubsystemName = referenceParts[1];
			String subsystemName = StringUtils.getFirstPart(referencedSubsystemName, '_');

			// Only identifiers matching the whole "$SYS" pattern are enforced; the block name must
			// then start with the identifier followed by '_'.
			if (systemIdentifierPattern != null && systemIdentifierPattern.matcher(subsystemName).matches()
					&& !block.getName().startsWith(subsystemName + "_")) {
				createFindingForBlock(block,
						block.getName() + " must begin with \"" + subsystemName + "_\" because it references "
								+ referencedBlockName);
			}
		}
	}

	/** Returns whether the uniform path points to a subsystem in the global library folder. */
	private boolean isInGlobalLibraryPath(String uniformPath) {
		// find() rather than matches(), so the pattern may match any part of the path.
		return globalLibraryPathPattern != null && globalLibraryPathPattern.matcher(uniformPath).find();
	}

	/**
	 * Determine if the model has a root BuildInfo block or not
	 */
	private static boolean hasBuildInfoBlock(SimulinkModel model) {
		// The BuildInfo block is looked up directly under the model root.
		SimulinkBlock buildInfo = model.getBlock(model.getName() + "/BuildInfo");
		return buildInfo != null && "Reference".equals(buildInfo.getType());
	}

	/** Checks for a given block that its name matches its pattern. */
	private void checkBlockName(SimulinkBlock block, BlockNamePattern blockNamePattern) {
		String name = block.getName();
		Optional<String> message = checkName(name, blockNamePattern);
		if (message.isPresent()) {
			createFindingForBlock(block, message.get());
		}
	}

	/**
	 * Checks whether a block name matches the given pattern. If the complete pattern does not match, the regex
	 * components are matched one after another to find the first part of the name that does not match.
	 *
	 * @return Returns an empty optional if the name matches the name pattern, otherwise an optional with the message to
	 *         be used in a finding.
	 */
	static Optional<String> checkName(String blockName, BlockNamePattern blockNamePattern) {
		// check if whole pattern matches at once
		if (blockNamePattern.compiledCompleteRegex.matcher(blockName).matches()) {
			return Optional.empty();
		}
		// check regex component wise with greedy behaviour
		PairList<String, Pattern> patternComponents = blockNamePattern.compiledRegexComponents;
		int startIndex = 0;
		// Stays -1 only if there are no components; then the leftover check passes index 0 and the
		// whole regex counts as unmatched.
		int lastMatchedComponentIndex = -1;
		boolean success = true;
		for (int i = 0; i < patternComponents.size(); i++) {
			Pattern pattern = patternComponents.getSecond(i);
			// Each component is matched against the rest of the name after the previous match, and
			// its pattern is anchored with "^", so components must match one after another without
			// gaps.
			Matcher matcher = pattern.matcher(blockName.substring(startIndex));
			success = matcher.find();
			if (!success) {
				return Optional.of(createFindingMessage(blockName, startIndex, i, patternComponents,
						blockNamePattern.patternName));
			}
			// The matcher ran on a substring, so its end offset is relative to startIndex and must
			// be added to it rather than assigned.
			startIndex += matcher.end();
			lastMatchedComponentIndex = i;
		}
		// All components matched but characters are left over; the first unmatched component index
		// is then one past the last, which equals the component count, so no regex part gets
		// highlighted.
		if (startIndex < blockName.length()) {
			return Optional.of(createFindingMessage(blockName, startIndex, lastMatchedComponentIndex + 1,
					patternComponents, blockNamePattern.patternName));
		}
		return Optional.empty();
	}

	/**
	 * Marks the unmatched characters and the following regex components that could have matched in the finding message
	 * with Markdown so that the mismatch is apparent.
	 */
	private static String createFindingMessage(String name, int firstUnmatchedCharacterIndex,
			int firstUnmatchedRegexComponentIndex, PairList<String, Pattern> patternComponents,
			String patternName) {
		// highlight whitespace
		name = name.replaceAll(" ", "␣");

		// Spaces were already replaced by a visible marker, so the message shows them while
		// highlighting.
		StringBuilder messageBuilder = new StringBuilder(escapeMarkdown(name));

		appendToStringBuilder(messageBuilder, " violates naming conventions for '", patternName,
				"'. Marked parts don't match: ");

		// find what was matched
		messageBuilder.append(escapeMarkdown(name.substring(0, firstUnmatchedCharacterIndex)));
		// mark unmatched chars to the end
		if (firstUnmatchedCharacterIndex < name.length()) {
			messageBuilder.append(MARKDOWN_HIGHLIGHT);
			messageBuilder.append(escapeMarkdown(name.substring(firstUnmatchedCharacterIndex)));
			messageBuilder.append(MARKDOWN_HIGHLIGHT);
		}
		messageBuilder.append(" Regular Expression: ");

		// mark following regex components
		patternComponents.extractFirstList().subList(0, firstUnmatchedRegexComponentIndex)
				.forEach(regexComponent -> messageBuilder.append(escapeMarkdown(regexComponent)));
		if (firstUnmatchedRegexComponentIndex < patternComponents.size()) {
			messageBuilder.append(MARKDOWN_HIGHLIGHT);
			patternComponents.extractFirstList()
					.subList(firstUnmatchedRegexComponentIndex, patternComponents.size())
					.forEach(regexComponent -> messageBuilder.append(escapeMarkdown(regexComponent)));
			messageBuilder.append(MARKDOWN_HIGHLIGHT);
		}
		return messageBuilder.toString();
	}

	/**
	 * Appends all strings using the stringBuilder's default method.
	 */
	private static void appendToStringBuilder(StringBuilder stringBuilder, String... strings) {
		Arrays.stream(strings).forEach(stringBuilder::append);
	}

	/** Escape Markdown special characters in a given code string. */
	private static String escapeMarkdown(String content) {
		return StringUtils.escapeChars(content, StringUtils.MARKDOWN_ESCAPE_CHARACTERS);
	}

	@Override
	protected String getFindingIndexPartition() {
		return "Simulink Checks";
	}

	/**
	 * Builds a {@link BlockNamePattern} for a given regex pattern and its sub expressions.
	 */
	private static BlockNamePattern buildPattern(String patternName,
			Map<String, String> analysisParameters, Map<String, String> subExpressionMap) {
		String regex = analysisParameters.get(patternName);

		// Each configured pattern name must be present in the parameters.
		CCSMAssert.isNotNull(regex, () -> "No regex pattern for " + patternName + " was given.");

		// The complete regex uses matches(), so it must cover the whole name; the components are
		// only used to locate the first mismatch.
		return new BlockNamePattern(patternName, Pattern.compile(injectSubExpressions(regex, subExpressionMap)),
				compileRegexComponents(regex, subExpressionMap));
	}

	private static PairList<String, Pattern> compileRegexComponents(String regex,
			Map<String, String> subExpressions) {
		// Components are split at top-level parentheses of the unexpanded regex, so a sub
		// expression key counts as part of the component it appears in. Example: "(a)(b)" gives
		// the components "(a)" and "(b)".
		List<String> regexComponents = StringUtils.splitTopLevel(regex, '(', '(', ')');
		PairList<String, Pattern> compiledComponents = new PairList<>();
		for (String regexComponent : regexComponents) {
			// Splitting can yield empty pieces, and these would compile to a pattern that matches
			// nothing and still consumes a component slot.
			if (regexComponent.isEmpty()) {
				continue;
			}
			String expandedRegexComponent = injectSubExpressions(regexComponent, subExpressions);
			// The raw component is kept for the message, so the finding shows the regex as the
			// user wrote it, with sub expression keys instead of their values.
			compiledComponents.add(regexComponent, Pattern.compile("^" + expandedRegexComponent));
		}
		return compiledComponents;
	}

	/**
	 * Replaces all occurrences of each sub expression key with its expression.
	 *
	 * @param regex the regex to expand
	 * @return Resulting regex
	 */
	private static String injectSubExpressions(String regex, Map<String, String> subExpressions) {
		// Keys are expanded in the map's iteration order, which a HashMap does not fix; a value
		// that holds a key handled earlier is not expanded again.
		for (Map.Entry<String, String> subExpression : subExpressions.entrySet()) {
			String newRegex = regex;
			do {
				regex = newRegex;
				// Each key is replaced by its value in parentheses, so a value with alternatives
				// stays one group. The loop repeats until nothing changes, so a value that
				// contains its own key keeps growing and never ends.
				newRegex = regex.replace(subExpression.getKey(), "(" + subExpression.getValue() + ")");
			} while (!newRegex.equals(regex));
		}
		return regex;
	}

	/** Stores the name pattern, a prepared regex version and split regex parts. */
	static class BlockNamePattern {

		private final String patternName;
		private final Pattern compiledCompleteRegex;
		private final PairList<String, Pattern> compiledRegexComponents;

		BlockNamePattern(String patternName, Pattern compiledCompleteRegex,
				PairList<String, Pattern> compiledRegexComponents) {
			this.patternName = patternName;
			this.compiledCompleteRegex = compiledCompleteRegex;
			this.compiledRegexComponents = compiledRegexComponents;
		}
	}

}
