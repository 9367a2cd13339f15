/*
 * Regenerates the bundled ESLint, typescript-eslint and React-plugin rule descriptions, and
 * extends the check-mapping table, from the upstream repositories at the versions pinned in the
 * tools package.json. run reads the three dependency versions first. For each plugin it clones the
 * repository at tag "v" plus that version, walks the Markdown rule files, and writes each one to
 * the descriptions directory after a plugin-specific patcher that ends in the shared ESLint
 * cleanup. The mapping TSV is read, appended to and rewritten once per plugin, so each pass sees
 * the rows added by the one before.
 */
package com.melnevo.index.findings.eslint;

import com.fasterxml.jackson.databind.JsonNode;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.regex.MatchResult;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.solmerio.engine.commons.util.JsonUtils;
import org.solmerio.lib.commons.filesystem.FileSystemUtils;
import org.solmerio.lib.commons.options.CommandLineBase;
import org.solmerio.lib.commons.string.StringUtils;
import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.api.errors.GitAPIException;

/**
 * Extracts the rules from
 * https://github.com/eslint/eslint/tree/main/docs/src/rules, from
 * https://github.com/typescript-eslint/typescript-eslint/tree/main/packages/eslint-plugin/docs/rules,
 * or
 * https://github.com/yannickcr/eslint-plugin-react/tree/master/docs/rules,
 * depending on the version of ESLint defined in /tools/eslint/package.json
 */
public class EsLintRulesExtractor extends CommandLineBase<Exception> {

	private static final String MD_FILE_ENDING = ".md";

	/**
	 * MULTILINE lets ^ match at every line start, so this finds any level-two heading; "### x"
	 * does not match because a '#' follows "##" instead of a space.
	 */
	private static final Pattern HEADING_PATTERN = Pattern.compile("^## ", Pattern.MULTILINE);

	/**
	 * Relative paths resolve against the working directory, so the tool must be started from the
	 * directory that contains "engine".
	 */
	private static final File ES_LINT_ROOT_DIRECTORY = new File(
			"engine/com.melnevo.index/class-resources/com/melnevo/index/configuration/tools/eslint/");

	private static final File ES_LINT_CHECK_MAPPINGS_FILE = new File(ES_LINT_ROOT_DIRECTORY, "check-mappings.tsv");

	private static final File ES_LINT_DESCRIPTIONS_DIRECTORY = new File(ES_LINT_ROOT_DIRECTORY, "descriptions");

	private static final File ES_LINT_TOOLS_DIRECTORY = new File("engine/com.melnevo.index/tools/eslint");

	private static final File ES_LINT_PACKAGE_JSON = new File(ES_LINT_TOOLS_DIRECTORY, "package.json");

	public static void main(String[] args) throws Exception {
		CommandLineBase.execute(EsLintRulesExtractor::new, args);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void run() throws Exception {
		// All three versions are read before anything is cloned; a missing dependency key makes
		// get return null and stops the run here.
		ParsedPackageJson parsedVersions = parseVersions();

		extractEsLintRules(parsedVersions.esLintVersion);
		extractEsLintTypescriptRules(parsedVersions.esLintTypescriptVersion);
		extractEsLintReactRules(parsedVersions.esLintReactVersion);
	}

	private record ParsedPackageJson(String esLintVersion, String esLintTypescriptVersion, String esLintReactVersion) {
	}

	private static ParsedPackageJson parseVersions() throws IOException {
		JsonNode packageJson = JsonUtils.getObjectMapper().readTree(ES_LINT_PACKAGE_JSON);
		JsonNode dependencies = packageJson.get("dependencies");
		// A caret range such as ^x.y.z becomes x.y.z, which cloneRepo turns into the tag vx.y.z.
		String esLintVersion = patchDependencyVersion(dependencies.get("eslint").asText());
		String esLintTypescriptVersion =
				patchDependencyVersion(dependencies.get("@typescript-eslint/eslint-plugin").asText());
		String esLintReactVersion = patchDependencyVersion(dependencies.get("eslint-plugin-react").asText());
		return new ParsedPackageJson(esLintVersion, esLintTypescriptVersion, esLintReactVersion);
	}

	/**
	 * Removes a leading '^' character that comes from the package.json version
	 */
	private static String patchDependencyVersion(String version) {
		return StringUtils.stripPrefix(version, "^");
	}

	private void extractEsLintRules(String version) throws IOException {
		printInfo("Extracting ESLint rules for: " + version);

		// The empty prefixes keep core rule names and description file names unprefixed, e.g.
		// no-var.md yields rule "no-var" and file "no-var.md".
		extractEsLintLikeRules(version, "https://github.com/eslint/eslint.git", "docs/src/rules/", "", "",
				this::patchEsLintRuleDescription);
	}

	private void extractEsLintTypescriptRules(String esLintTypescriptVersion) throws IOException {
		printInfo("Extracting ESLint Typescript rules for: " + esLintTypescriptVersion);

		// Here foo.md yields rule "@typescript-eslint/foo" and description file
		// "typescript-eslint-foo.md".
		extractEsLintLikeRules(esLintTypescriptVersion, "https://github.com/typescript-eslint/typescript-eslint.git",
				"packages/eslint-plugin/docs/rules", "@typescript-eslint/", "typescript-eslint-",
				this::patchEsLintTypescriptRuleDescription);
	}

	private void extractEsLintReactRules(String esLintReactVersion) throws IOException {
		printInfo("Extracting ESLint React rules for: " + esLintReactVersion);

		extractEsLintLikeRules(esLintReactVersion, "https://github.com/yannickcr/eslint-plugin-react.git",
				"docs/rules", "react/", "react-", this::patchEsLintReactRuleDescription);
	}

	private void extractEsLintLikeRules(String version, String repoUrl, String rulesDir, String ruleNamePrefix,
										String ruleFilePrefix, RuleDescriptionPatcher patchEsLintRuleDescription)
			throws IOException {
		// Read anew on each call because the previous plugin pass has already rewritten the file.
		List<String> checkMappings = FileSystemUtils.readLinesUTF8(ES_LINT_CHECK_MAPPINGS_FILE);

		File esLintGitDirectory = cloneRepo(repoUrl, version);

		File rulesDirectory = new File(esLintGitDirectory, rulesDir);
		// listFiles returns null when the rules directory does not exist at that tag, which
		// requireNonNull turns into an immediate failure; README files are skipped in any letter
		// case.
		for (File ruleFile : Objects.requireNonNull(rulesDirectory.listFiles(
				(dir, name) -> name.endsWith(MD_FILE_ENDING) && !name.equalsIgnoreCase("readme.md")))) {
			processEsLintLikeRule(ruleFile, checkMappings, ruleNamePrefix, ruleFilePrefix,
					patchEsLintRuleDescription);
		}

		// The sub-list view from index 1 sorts the backing list in place while leaving the first
		// line (the header row) on top; subList(1, size) throws if the file was empty and no rule
		// was added.
		checkMappings.subList(1, checkMappings.size()).sort(Comparator.naturalOrder());
		FileSystemUtils.writeLines(ES_LINT_CHECK_MAPPINGS_FILE, checkMappings);
	}

	private static void processEsLintLikeRule(File ruleFile, List<String> checkMappings, String ruleNamePrefix,
											  String ruleFilePrefix, RuleDescriptionPatcher patcher)
			throws IOException {
		// The rule name is the prefix plus the file name without ".md"; it is used both for the
		// mapping key and by the patchers.
		String ruleName = ruleNamePrefix + StringUtils.stripSuffix(ruleFile.getName(), MD_FILE_ENDING);
		printInfo("Processing rule: " + ruleName);

		String patchedRule = patcher.patchDescription(ruleName,
				FileSystemUtils.readFile(ruleFile, StandardCharsets.UTF_8));//NON-NLS

		// Any existing description file with the same name is overwritten.
		FileSystemUtils.writeFile(new File(ES_LINT_DESCRIPTIONS_DIRECTORY, ruleFilePrefix + ruleFile.getName()),
				patchedRule);

		// Matching on name plus tab compares the whole first column, so "no-var" is not taken as
		// mapped by a row for "no-var-requires"; only unmapped rules get a new five-column
		// placeholder row.
		if (checkMappings.stream().noneMatch(mapping -> mapping.startsWith(ruleName + "\t"))) {
			checkMappings.add(ruleName + "\t\tTODO\tTODO\tIGNORED");
		}
	}

	/**
	 * Clones the given repository at the given tag and into a temporary directory.
	 *
	 * @param repoUrl ESLint like Git URL
	 * @param version version tag number
	 * @return temporary directory
	 */
	private File cloneRepo(String repoUrl, String version) throws IOException {
		printInfo("Cloning: " + repoUrl);
		// Each clone gets a fresh temporary directory named after this class.
		Path targetDir = Files.createTempDirectory(getClass().getSimpleName());

		try {
			// The version tags start with 'v' for these tools.
			String tagName = "v" + version;

			// Only the tag ref is fetched and checked out; closing releases the repository handle,
			// and Git errors are rethrown unchecked with the URL.
			Git.cloneRepository().setURI(repoUrl).setDirectory(targetDir.toFile())
					.setBranchesToClone(Set.of("refs/tags/" + tagName))
					.setBranch(tagName).call().close();
		} catch (GitAPIException e) {
			throw new RuntimeException("Failed to clone: %s".formatted(repoUrl), e);
		}

		return targetDir.toFile();
	}

	/**
	 * Strips the leading front matter, everything after the rule details and the option sections from the ESLint
	 * rule description and rewrites its links.
	 */
	private String patchEsLintRuleDescription(String ruleName, String rule) {
		// Front matter is dropped only when the first line contains "---": everything up to and
		// including the next "---" is cut, so "---\ntitle: x\n---\n# H" leaves "\n# H".
		String tableMarker = "---";
		int tableBeginIndex = rule.lines().findFirst().orElse("").indexOf(tableMarker);
		if (tableBeginIndex >= 0) {
			int tableEndIndex = rule.indexOf(tableMarker, tableBeginIndex + tableMarker.length());
			if (tableEndIndex >= 0) {
				rule = rule.substring(tableEndIndex + tableMarker.length());
			}
		}

		// The text is kept up to the first level-two heading after "## Rule Details"; the search
		// starts past the marker so its own heading does not match, and nothing is cut if the
		// marker is absent.
		String ruleDetailsMarker = "## Rule Details";
		int ruleDetailsBeginIndex = rule.indexOf(ruleDetailsMarker);
		if (ruleDetailsBeginIndex >= 0) {
			Matcher matcher = HEADING_PATTERN.matcher(rule);
			if (matcher.find(ruleDetailsBeginIndex + ruleDetailsMarker.length())) {
				int nextHeadingIndex = matcher.start();
				rule = rule.substring(0, nextHeadingIndex);
			}
		}

		// Each marker cuts at its first occurrence; "### `" removes option sub-sections whose
		// headings start with a code span.
		for (String marker : List.of("## Rule Options", "### Options", "## Options", "### `", "## How to Use")) {
			rule = removeAnythingStartingAt(rule, marker);
		}

		rule = rule.replace(", such as", "");

		// CRLF and lone CR become LF so the admonition pattern below, which expects \n, matches on
		// any input.
		rule = rule.replaceAll("\\r\\n?", "\n");

		// Remove ":::" admonition lines.
		rule = rule.replaceAll("(:::.*\\n\\n?)", "");

		rule = replaceLinksToFiles(rule);
		// The result always ends with exactly one newline.
		return rule.trim() + '\n';
	}

	/**
	 * Group 1 is link text without ']' or backslash, group 2 a target without ',' or ')'; a link
	 * directly followed by ';' is not matched.
	 */
	private static final Pattern MD_LINK_PATTERN = Pattern.compile("\\[([^\\\\\\]]+)]\\(([^,)]+)\\)(?!;)");

	/**
	 * The trailing slash matters for URI.resolve: "no-var" is appended under the rules path
	 * instead of replacing its last segment.
	 */
	private static final URI ESLINT_RULE_DOC_URI = URI.create("https://eslint.org/docs/rules/");
	private static final URI TYPESCRIPT_RULE_DOC_URI = URI.create("https://typescript-eslint.io/rules/");

	/** Replaces links in markdown with {@link #ESLINT_RULE_DOC_URI}-relative links, rule name replacement and a link to the rule. */
	private static String replaceLinksToFiles(String rule) {
		Matcher matcher = MD_LINK_PATTERN.matcher(rule);
		return matcher.replaceAll(x -> replaceMatchingMarkdownLinks(x));
	}

	/**
	 * Replaces a matched markdown link.
	 * Regex capturing groups are 1-based, so:
	 * - [0]: the whole match
	 * - [1]: the title/name of the link
	 * - [2]: the link
	 */
	private static String replaceMatchingMarkdownLinks(MatchResult match) {
		// A target containing "http" anywhere is returned unchanged.
		if(match.group(2).contains("http")) {
			// Links already with http are not ESLint-relative, so we can keep them.
			return match.group();
		}

		String ruleName = match.group(1);
		String fileName = match.group(2);
		// The pattern is a regex, so the dot matches any character; "./no-var.md" becomes
		// "./no-var".
		fileName = fileName.replaceAll(".md", "");
		// Anchor links and README links have no rule page, so they become the quoted link text.
		if(fileName.startsWith("#") ||
				// Can contain markdown links with anchors for other internal pages
				// -> replace these with "rule_name" expressions
				fileName.startsWith("/README")) {
			return "\"" + ruleName + "\"";
		}

		// Link text mentioning "@typescript" resolves under the typescript-eslint base, so
		// [@typescript-eslint/foo](./foo.md) points to its rules path plus "foo".
		if(ruleName.contains("@typescript")) {
			return "[" + ruleName + "](" + TYPESCRIPT_RULE_DOC_URI.resolve(fileName).toString() + ")";
		}
		return "[" + ruleName + "](" + ESLINT_RULE_DOC_URI.resolve(fileName).toString() + ")";

	}

	/** Turns the first non-heading line into a title. */
	private String patchEsLintTypescriptRuleDescription(String ruleName, String rule) {
		// The first non-empty line not starting with '#' becomes a level-one heading, and
		// everything before it is dropped.
		Optional<String> title = rule.lines().filter(line -> !line.startsWith("#") && !line.isEmpty()).findFirst();
		if (title.isPresent()) {
			int titleIndex = rule.indexOf(title.get());
			rule = "# " + title.get() + rule.substring(titleIndex + title.get().length());
		}

		// This rule's page keeps its later style sections outside the generic markers, so it is
		// cut at this heading.
		if ("@typescript-eslint/class-literal-property-style".equals(ruleName)) {
			rule = removeAnythingStartingAt(rule, "### The `fields` style");
		}

		return patchEsLintRuleDescription(ruleName, rule);
	}

	/** Removes the rule name in parentheses from the description. */
	private String patchEsLintReactRuleDescription(String ruleName, String rule) {
		// Removes the " (react/foo)" suffix wherever the full rule name appears in parentheses.
		rule = rule.replace(" (" + ruleName + ")", "");

		if ("react/static-property-placement".equals(ruleName)) {
			rule = removeAnythingStartingAt(rule, "### When `static public field` is enabled (default):");
		}

		return patchEsLintRuleDescription(ruleName, rule);
	}

	/**
	 * Removes anything after some specific marker.
	 *
	 * @param rule   rule description
	 * @param marker where the starting point is to be removed
	 */
	private static String removeAnythingStartingAt(String rule, String marker) {
		// Cuts at the first occurrence of the marker; without one the text is returned unchanged.
		int index = rule.indexOf(marker);
		if (index >= 0) {
			rule = rule.substring(0, index);
		}
		return rule;
	}

	/**
	 * Lets the three patch methods be passed as method references to the shared extraction loop.
	 */
	@FunctionalInterface
	private interface RuleDescriptionPatcher {

		String patchDescription(String ruleName, String rule);
	}
}
