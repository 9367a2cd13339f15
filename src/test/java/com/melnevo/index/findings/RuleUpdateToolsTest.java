package com.melnevo.index.findings;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.melnevo.index.findings.clangtidy.ClangTidyUpdater;
import com.melnevo.index.findings.eslint.EsLintRulesExtractor;
import com.melnevo.index.findings.pylint.PylintChecksExtractor;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.lib.PersonIdent;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Runs the tools that regenerate the rule descriptions and check mappings of Pylint, clang-tidy and ESLint through
 * their {@code main}, each in its own JVM whose working directory stands for the repository root the tools expect
 * ({@code engine/com.melnevo.index/...}). The tools' rule sources (the pylint and clang-tidy executables, the ESLint
 * Git repositories) are small stand-ins made by the test.
 */
class RuleUpdateToolsTest {

	/** The directory of the tools' class resources below the working directory. */
	private static final String CLASS_RESOURCES = "engine/com.melnevo.index/class-resources";

	/** The directory of the tool configurations below the class resources. */
	private static final String TOOLS = CLASS_RESOURCES + "/com/melnevo/index/configuration/tools/";

	/** The header row of the check mapping files. */
	private static final String MAPPINGS_HEADER = "Check ID\tReadable Name\tCategory\tGroup\tDefault Enablement";

	/** The working directory of the tool. */
	@TempDir
	Path root;

	/**
	 * Reads the checks that pylint lists, writes one Markdown description per check and appends the checks that have
	 * no mapping yet to the mappings.
	 */
	@Test
	void pylintChecksExtractorWritesDescriptionsAndAppendsMissingMappings() throws Exception {
		// W0611 already has a mapping row and W3201 has none, so only W3201 is appended.
		Path mappings = write(TOOLS + "pylint/check-mappings.tsv",
				MAPPINGS_HEADER + "\nUnused Import (W0611)\tUnused import\tCode Style\tImports\tYELLOW\n");
		// The script prints pylint's message listing, including a description that runs over two
		// lines.
		Path pylint = write("bin/pylint", """
				#!/bin/sh
				cat <<'EOF'
				Emittable messages with current interpreter:
				:unused-import (W0611): *Unused %s*
				  Used when an imported module or variable is not used.
				:bad-dunder-name (W3201): *Bad or misspelled dunder method name %s.*
				  Used when a dunder method like __init__ or foo.bar() is misspelled,
				  see https://docs.python.org/3/reference/datamodel.html
				EOF
				""");
		// Without the execute bit the tool could not start the script.
		pylint.toFile().setExecutable(true);

		// The script's directory comes first on PATH, so it is found before any other pylint.
		runMain(PylintChecksExtractor.class, null, List.of(), Map.of("PATH", pylint.getParent() + File.pathSeparator
				+ System.getenv("PATH")));

		assertEquals(List.of(MAPPINGS_HEADER, "Unused Import (W0611)\tUnused import\tCode Style\tImports\tYELLOW",
				"Bad Dunder Name (W3201)\t\tTODO\tTODO\tIGNORED"), Files.readAllLines(mappings));
		// In the description, code-like words are wrapped in backticks and the bare link in angle
		// brackets.
		assertEquals("""
				Used when a dunder method like `__init__` or `foo.bar()` is misspelled,
				see <https://docs.python.org/3/reference/datamodel.html>""",
				read(TOOLS + "pylint/descriptions/Bad Dunder Name (W3201).md"));
		assertEquals("Used when an imported module or variable is not used.",
				read(TOOLS + "pylint/descriptions/Unused Import (W0611).md"));
	}

	/**
	 * Writes the check options (from clang-tidy's configuration dump and the options named in the checks' reStructured
	 * text descriptions), the clang-tidy version and the mappings: existing checks that clang-tidy still lists are kept,
	 * removed ones dropped and new ones added.
	 */
	@Test
	void clangTidyUpdaterRegeneratesOptionsVersionAndMappings() throws Exception {
		String dir = TOOLS + "clang-tidy/";
		// The text block's empty first line supplies the newline after the header.
		write(dir + "check-mappings.tsv", MAPPINGS_HEADER + """

				bugprone-use-after-move\tUse after move\tCorrectness\tBad practice\tRED
				old-removed-check\tRemoved\tCorrectness\tBad practice\tIGNORED
				""");
		// Of the two options, only StrictMode produces a row; "<placeholder>" produces none.
		write(dir + "descriptions/bugprone-use-after-move.rst", """
				.. title:: clang-tidy - bugprone-use-after-move

				.. option:: StrictMode

				   Also warns on moves in loops.

				.. option:: <placeholder>
				""");
		// The script answers according to its arguments, and any other call exits with 2. "\\n"
		// and a "\\" at the end of a line reach the shell as "\n" and as a line continuation.
		Path clangTidy = write("bin/clang-tidy", """
				#!/bin/sh
				case "$*" in
				--version) echo "Debian LLVM version 14.0.6"; echo "  Optimized build." ;;
				*--dump-config*) printf '%s\\n' '---' 'CheckOptions:' \\
				  '  - key:             readability-braces-around-statements.ShortStatementLines' \\
				  "    value:           '0'" \\
				  '  - key:             misc-foo.Bar' '    value:           null' ;;
				*--list-checks*) printf '%s\\n' 'Enabled checks:' '    bugprone-use-after-move' \\
				  '    readability-braces-around-statements' '' ;;
				*) exit 2 ;;
				esac
				""");
		clangTidy.toFile().setExecutable(true);

		// The class resources come first on the class path, so the files written above are found
		// ahead of the build's own resources.
		runMain(ClangTidyUpdater.class, root.resolve(CLASS_RESOURCES),
				List.of("-Dcom.melnevo.clang-tidy-exe=" + clangTidy), Map.of());

		// Rows are sorted by option. misc-foo comes from the dump alone and gets an empty default
		// because its value is null. The quoted '0' becomes 0.
		assertEquals(List.of("Check ID\tOption ID\tReadable Name\tDescription\tType\tDefault Value",
				"bugprone-use-after-move\tbugprone-use-after-move.StrictMode\tbugprone-use-after-move.StrictMode\t\tSTRING\t",
				"misc-foo\tmisc-foo.Bar\tmisc-foo.Bar\t\tSTRING\t",
				"readability-braces-around-statements\treadability-braces-around-statements.ShortStatementLines\t"
						+ "readability-braces-around-statements.ShortStatementLines\t\tSTRING\t0"),
				Files.readAllLines(root.resolve(dir + "check-options.tsv")));
		// Only the first version line is kept, from "LLVM" onward.
		assertEquals("// Generated by ClangTidyUpdater\nLLVM version 14.0.6", read(dir + "version.txt"));
		// old-removed-check is no longer listed and is dropped. The new check uses its id as
		// readable name.
		assertEquals(List.of(MAPPINGS_HEADER, "bugprone-use-after-move\tUse after move\tCorrectness\tBad practice\tRED",
				"readability-braces-around-statements\treadability-braces-around-statements\tTODO\tTODO\tIGNORED"),
				Files.readAllLines(root.resolve(dir + "check-mappings.tsv")));
	}

	/**
	 * Clones the rule documentation of ESLint, typescript-eslint and eslint-plugin-react at the versions that the
	 * package.json names, writes the trimmed rule descriptions and adds the new rules to the sorted mappings. The
	 * GitHub URLs are redirected to local repositories through the user's Git configuration.
	 */
	@Test
	void esLintRulesExtractorWritesDescriptionsAndSortedMappings() throws Exception {
		// The tags cloned below are the versions prefixed with "v", with the caret removed:
		// "^8.57.0" gives v8.57.0 and "7.34.0" gives v7.34.0.
		write("engine/com.melnevo.index/tools/eslint/package.json", """
				{"dependencies": {"eslint": "^8.57.0", "@typescript-eslint/eslint-plugin": "^7.1.0",
				 "eslint-plugin-react": "7.34.0"}}
				""");
		Path mappings = write(TOOLS + "eslint/check-mappings.tsv",
				MAPPINGS_HEADER + "\nno-var\tNo var\tCode Style\tES6\tYELLOW\n");
		StringBuilder gitConfig = new StringBuilder();
		// The README gets no description file.
		gitConfig.append(repository("eslint/eslint", "v8.57.0", Map.of("docs/src/rules/README.md", "# Rules\n",
				"docs/src/rules/no-var.md", """
						---
						title: no-var
						---

						Requires `let` or `const`, see [no-undef](no-undef.md) and [docs](https://example.org/x).

						## Rule Details

						This rule flags `var`.

						## Options

						None.
						""")));
		gitConfig.append(repository("typescript-eslint/typescript-eslint", "v7.1.0", Map.of(
				"packages/eslint-plugin/docs/rules/no-explicit-any.md", """
						# `no-explicit-any`

						Disallows the `any` type.

						## Options

						None.
						""")));
		gitConfig.append(repository("yannickcr/eslint-plugin-react", "v7.34.0", Map.of("docs/rules/jsx-key.md", """
				# Disallow missing `key` props (react/jsx-key)

				Warn if an element lacks a `key`.
				""")));
		// The directory of this .gitconfig is passed as user.home, so the tool's Git clones read
		// the URL redirects from it.
		Path home = write("home/.gitconfig", gitConfig.toString()).getParent();

		runMain(EsLintRulesExtractor.class, null, List.of("-Duser.home=" + home), Map.of());

		// Plugin rules carry a "@typescript-eslint/" or "react/" prefix, and all rows are sorted
		// by that id.
		assertEquals(List.of(MAPPINGS_HEADER, "@typescript-eslint/no-explicit-any\t\tTODO\tTODO\tIGNORED",
				"no-var\tNo var\tCode Style\tES6\tYELLOW", "react/jsx-key\t\tTODO\tTODO\tIGNORED"),
				Files.readAllLines(mappings));
		String descriptions = TOOLS + "eslint/descriptions/";
		// The front matter and the Options section are removed, and the relative link points to
		// the ESLint site. The trailing "\" joins the two text lines.
		assertEquals("""
				Requires `let` or `const`, see [no-undef](https://eslint.org/docs/rules/no-undef) and \
				[docs](https://example.org/x).

				## Rule Details

				This rule flags `var`.
				""", read(descriptions + "no-var.md"));
		// The file name takes the plugin as a prefix. The first sentence becomes the heading and
		// the code title is dropped.
		assertEquals("# Disallows the `any` type.\n", read(descriptions + "typescript-eslint-no-explicit-any.md"));
		// The "(react/jsx-key)" suffix is removed from the title.
		assertEquals("# Disallow missing `key` props\n\nWarn if an element lacks a `key`.\n",
				read(descriptions + "react-jsx-key.md"));
		assertFalse(Files.exists(root.resolve(descriptions + "README.md")));
	}

	/**
	 * Creates a local Git repository with the files committed and tagged, and returns the Git configuration that
	 * redirects the repository's GitHub URL to it.
	 */
	private String repository(String gitHubName, String tag, Map<String, String> files) throws Exception {
		Path directory = root.resolve("repos/" + gitHubName);
		try (Git git = Git.init().setDirectory(directory.toFile()).call()) {
			for (Map.Entry<String, String> file : files.entrySet()) {
				write(directory.resolve(file.getKey()), file.getValue());
			}
			git.add().addFilepattern(".").call();
			PersonIdent author = new PersonIdent("Test", "test@example.org");
			// Signing is turned off so that a signing setting in a Git configuration cannot stop
			// the commit.
			git.commit().setMessage("Rules").setAuthor(author).setCommitter(author).setSign(false).call();
			// A lightweight tag named after the version that the tool checks out.
			git.tag().setName(tag).setAnnotated(false).call();
		}
		// Git rewrites any URL that starts with the insteadOf value to the local file URI.
		return "[url \"" + directory.toUri() + "\"]\n\tinsteadOf = https://github.com/" + gitHubName + ".git\n";
	}

	/**
	 * Runs the tool's main without arguments in a new JVM in {@link #root}, with the test's class path preceded by the
	 * given directory (if not null), and fails unless the tool ends normally.
	 */
	private void runMain(Class<?> tool, Path classPathPrefix, List<String> jvmArguments,
			Map<String, String> environment) throws IOException, InterruptedException {
		List<String> command = new ArrayList<>();
		// Uses the same Java installation as the running JVM.
		command.add(Path.of(System.getProperty("java.home"), "bin", "java").toString());
		command.addAll(jvmArguments);
		String classPath = System.getProperty("java.class.path");
		if (classPathPrefix != null) {
			classPath = classPathPrefix + File.pathSeparator + classPath;
		}
		command.addAll(List.of("-cp", classPath, tool.getName()));
		// Stderr is merged into stdout so that both appear in failure messages.
		ProcessBuilder builder = new ProcessBuilder(command).directory(root.toFile()).redirectErrorStream(true);
		// These entries are added to the inherited environment or override it.
		builder.environment().putAll(environment);
		Process process = builder.start();
		// Reading to the end keeps the child from blocking on a full pipe, and only returns once
		// it closes its output.
		String output = new String(process.getInputStream().readAllBytes());
		// Waits at most 60 seconds for the process to end.
		assertEquals(true, process.waitFor(60, TimeUnit.SECONDS), output);
		assertEquals(0, process.exitValue(), output);
	}

	/** Writes the file below {@link #root}, creating its directories, and returns its path. */
	private Path write(String relativePath, String content) throws IOException {
		return write(root.resolve(relativePath), content);
	}

	/** Writes the file, creating its directories, and returns its path. */
	private static Path write(Path path, String content) throws IOException {
		Files.createDirectories(path.getParent());
		return Files.writeString(path, content);
	}

	/** Reads the file below {@link #root}. */
	private String read(String relativePath) throws IOException {
		return Files.readString(root.resolve(relativePath));
	}
}
