package com.melnevo.index.findings.pylint;

import com.melnevo.index.configuration.tools.Rule;

import java.io.File;
import java.io.IOException;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.solmerio.engine.index.configuration.ProjectConfigurationException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.filesystem.FileSystemUtils;
import org.solmerio.lib.commons.io.ProcessUtils;
import org.solmerio.lib.commons.string.StringUtils;

public class PylintChecksExtractor {

	/**
	 * Applied in this order by addMarkdownMarkings: dunder names and name() calls are wrapped in
	 * backticks, and bare http tokens in angle brackets.
	 */
	private static final String UNESCAPED_INIT_LIKE_METHOD_PATTERN = "(?<!`)(__[a-zA-Z]+__)(?<!`)";
	private static final String UNESCAPED_METHOD_WITH_PARENTHESIS_PATTERN = "(?<!`)([a-zA-Z._]+\\(\\))(?<!`)";
	private static final String UNFORMATTED_URL_PATTERN = "(?<!<)(http[^ ]+)(?<!>)";
	private static final String PYLINT_MD_DESCRIPTION_FOLDER = "engine/com.melnevo.index/class-resources/com/melnevo/index/configuration/tools/pylint/descriptions";
	private static final File PYLINT_CHECK_MAPPINGS =
			new File("engine/com.melnevo.index/class-resources/com/melnevo/index/configuration/tools/pylint/check-mappings.tsv");

	public static void main(String... arguments) throws IOException, ProjectConfigurationException {
		List<Rule> allChecksFromPylint = getAvailablePylintChecks();
		Set<String> allChecksFromMelnevo = getMappedPylintChecks();
		updateMarkdowns(allChecksFromPylint);
		updateCheckMappings(allChecksFromPylint, allChecksFromMelnevo);
	}

	private static void updateMarkdowns(List<Rule> allChecksFromPylint) throws IOException {
		for (Rule rule : allChecksFromPylint) {
			// The file name is the derived display name, e.g. "Unused Import (W0611).md", so it
			// contains spaces and parentheses.
			File descriptionFile = Paths.get(PYLINT_MD_DESCRIPTION_FOLDER, rule.id + ".md").toFile();
			FileSystemUtils.writeFile(descriptionFile, rule.description);
		}
	}

	private static void updateCheckMappings(List<Rule> allChecksFromPylint, Set<String> allChecksFromMelnevo)
			throws IOException {
		// Only exact matches of the derived display name against the first TSV column count as
		// mapped.
		List<String> missingCheckMappings = CollectionUtils.filterAndMap(allChecksFromPylint,
				pylintCheck -> !allChecksFromMelnevo.contains(pylintCheck.id),
				pylintCheck -> pylintCheck.id);
		// New rows are appended after all existing lines, unsorted.
		List<String> checkMappings = FileSystemUtils.readLinesUTF8(PYLINT_CHECK_MAPPINGS);
		checkMappings.addAll(CollectionUtils.map(missingCheckMappings, name -> name + "\t\tTODO\tTODO\tIGNORED"));
		FileSystemUtils.writeLines(PYLINT_CHECK_MAPPINGS, checkMappings);
	}

	private static @NonNull
	List<Rule> getAvailablePylintChecks() throws IOException {
		List<Rule> checks = new ArrayList<>();
		List<String> command = List.of("pylint", "--list-msgs",
				// also returns extension checks
				"--enable-all-extensions",
				// =all is used to also return checks that are usually disabled
				"--enable=all");
		ProcessBuilder builder = new ProcessBuilder(command);
		ProcessUtils.ExecutionResult result = ProcessUtils.execute(builder);
		String stdOut = result.getStdout();
		// Splits at a newline followed by ':' or another newline, consuming that character; each
		// ":name (id): ..." entry becomes its own block without its leading colon.
		String[] potentialChecks = stdOut.split("\\n[:\n]");
		for (String potentialCheck : potentialChecks) {
			String[] lines = potentialCheck.split("\n");
			Optional<String> checkName = extractCheckName(lines);
			if(!checkName.isEmpty()) {
				String checkDescription = extractCheckDescription(lines);
				Rule rule = new Rule();
				rule.id = checkName.get();
				rule.description = checkDescription;
				checks.add(rule);
			}
		}
		return checks;
	}

	private static Set<String> getMappedPylintChecks() throws IOException {
		Set<String> mappedPylintChecks = new HashSet<>();
		List<String> checkMappings = FileSystemUtils.readLinesUTF8(PYLINT_CHECK_MAPPINGS);
		for (String line : checkMappings) {
			// A line without a tab contributes its whole text; the header row's first column is
			// added too.
			String[] checkData = line.split("\t");
			mappedPylintChecks.add(checkData[0]);
		}
		return mappedPylintChecks;
	}

	private static Optional<String> extractCheckName(String[] lines) {
		// Blocks whose first line has no '(' (no message id) are section text, not checks, and are
		// skipped.
		if(lines[0].indexOf('(') < 0) {
			return Optional.empty();
		}

		// For "unused-import (W0611): *Unused import %s*" the part before ": " splits on '-' into
		// "unused" and "import (W0611)", which are cleaned, capitalized and joined to "Unused
		// Import (W0611)".
		String[] firstLineParts = lines[0].split(": ");
		List<String> checkNameParts = new ArrayList<>();
		for (String part : firstLineParts[0].split("-")) {
			checkNameParts.add(StringUtils.capitalize(part.replaceAll("[^A-Za-z0-9() -]", "")));
		}
		return Optional.of(String.join(" ", checkNameParts));
	}

	/**
	 * The first line holds the name and message template, so the description is only the following
	 * lines, each trimmed, marked up and joined with \n.
	 */
	private static String extractCheckDescription(String[] lines) {
		List<String> descriptionParts = new ArrayList<>();
		for (int i = 1; i < lines.length; i++) {
			descriptionParts.add(addMarkdownMarkings(lines[i].trim()));
		}
		return String.join("\n", descriptionParts);
	}

	/**
	 * For example "call __init__ or foo.bar()" becomes "call `__init__` or `foo.bar()`", and a
	 * bare http token up to the next space gets angle brackets.
	 */
	private static String addMarkdownMarkings(String line) {
		// Some of the check descriptions contain bare functions or urls.
		return line
					   .replaceAll(UNESCAPED_INIT_LIKE_METHOD_PATTERN, "`$1`")
					   .replaceAll(UNESCAPED_METHOD_WITH_PARENTHESIS_PATTERN, "`$1`")
					   .replaceAll(UNFORMATTED_URL_PATTERN, "<$1>");
	}
}
