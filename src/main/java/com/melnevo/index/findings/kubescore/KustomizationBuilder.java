/*
 * Renders one kustomization into a Kubernetes manifest by running "kustomize build" on a temporary
 * copy of the kustomization and of the files it affects. build first resolves each affected path
 * in the content index; if any is missing, it adds a parse log entry and returns an empty string.
 * Otherwise each file is written under its uniform path in a temporary directory. The root
 * kustomization is patched so that its buildMetadata lists originAnnotations, and kustomize's
 * stdout becomes the result. contentIndex, schedulingCommit and parseLogEntries come from the
 * parent builder.
 */
package com.melnevo.index.findings.kubescore;

import org.solmerio.engine.index.resource.TokenElementIndex;
import org.solmerio.engine.index.shared.TokenElementInfo;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.regex.Pattern;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.resource.util.UniformPathUtils;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.filesystem.FileSystemUtils;
import org.solmerio.lib.commons.filesystem.TemporaryDirectory;
import org.solmerio.lib.commons.io.ProcessUtils;
import org.solmerio.lib.commons.string.StringUtils;

public class KustomizationBuilder extends KubernetesManifestBuilder {

	private static final Logger LOGGER = LogManager.getLogger();
	/**
	 * Splits on commas together with their surrounding whitespace, so "a , b" becomes "a" and "b".
	 */
	private static final Pattern COMMA_SPLIT_PATTERN = Pattern.compile("\\s*,\\s*");

	private final String kustomizationPath;
	private final List<String> affectedFiles;

	public KustomizationBuilder(TokenElementIndex contentIndex, CommitDescriptor schedulingCommit,
								String kustomizationPath, Set<String> affectedFiles) {
		super(contentIndex, schedulingCommit);
		this.kustomizationPath = kustomizationPath;
		// Kept as an indexed list so position i of the token element lookup can be paired with
		// path i.
		this.affectedFiles = new ArrayList<>(affectedFiles);
	}

	@Override
	public String build() throws SolmeRioException {
		PairList<String, TokenElementInfo> affectedSourceFilesWithTokenElements = initializeAffectedFilesWithTokenElementsAndValidate();
		// Null means a source was missing; the reason is already in the parse log entries, so
		// nothing is built.
		if (affectedSourceFilesWithTokenElements == null) {
			return "";
		}
		return getManifestFromKustomization(affectedSourceFilesWithTokenElements);
	}

	/**
	 * <p>Builds the affected files with {@link TokenElementInfo} if files exist.</p>
	 * @return Null iff one resource does not exist.
	 */
	private PairList<String, TokenElementInfo> initializeAffectedFilesWithTokenElementsAndValidate()
			throws StorageException {
		PairList<String, TokenElementInfo> affectedSourceFilesWithTokenElements = new PairList<>();
		List<TokenElementInfo> affectedSourceTokenElements =
				this.contentIndex.getTokenElements(this.affectedFiles);
		// Element i of the returned list is paired with path i, so the lookup result must follow
		// the order of affectedFiles.
		for (int i = 0; i < this.affectedFiles.size(); i++) {
			TokenElementInfo tokenElement = affectedSourceTokenElements.get(i);
			if (tokenElement == null) {
				this.parseLogEntries.add(KubernetesUtils.createParseLogEntry(
						"Source '" + this.affectedFiles.get(i) + "' does not exist in the project's analysis scope. " +
								"Skipping analysis for this kustomization.yaml.",
						this.kustomizationPath,
						this.schedulingCommit
				));
				// The first missing source aborts the whole kustomization, and pairs collected so
				// far are discarded.
				return null;
			}
			affectedSourceFilesWithTokenElements.add(this.affectedFiles.get(i), tokenElement);
		}
		return affectedSourceFilesWithTokenElements;
	}

	private String getManifestFromKustomization(PairList<String, TokenElementInfo> affectedFilesWithTokenElements)
			throws SolmeRioException {
		// The temporary directory is closed when the try block ends, and an IOException is
		// rethrown wrapped in SolmeRioException.
		try (TemporaryDirectory tempDirectory = FileSystemUtils.getTemporaryDirectory("kubernetes")) {
			String tempPath = tempDirectory.getPath().toString();
			patchBuildMetadataAndCreateTemporaryFiles(tempPath, affectedFilesWithTokenElements);
			// The kustomization's directory inside the copy, e.g. temp "/tmp/k1" with
			// "apps/base/kustomization.yaml" gives "/tmp/k1/apps/base".
			String tempPathKustomizationDirectory = UniformPathUtils.concatenate(tempPath, UniformPathUtils.getParentPath(this.kustomizationPath));
			List<String> kustomizeCommand = getKustomizeCommand(tempPathKustomizationDirectory);
			ProcessUtils.ExecutionResult result = KubernetesUtils.executeKubernetesProcess(kustomizeCommand);
			String error = result.getStderr();
			String stdout = result.getStdout();
			// Stderr is only logged; stdout is returned even when stderr is non-empty, so warnings
			// do not stop the build.
			if (!error.isEmpty()) {
				logManifestBuildError(LOGGER, stdout, error, this.kustomizationPath);
			}
			return stdout;
		} catch (IOException e) {
			throw new SolmeRioException(e.getMessage(), e);
		}
	}

	private void patchBuildMetadataAndCreateTemporaryFiles(String tempDirectory,
														   PairList<String, TokenElementInfo> affectedFilesWithTokenElements)
			throws IOException, StorageException {
		TokenElementInfo rootKustomizationTokenElement = this.contentIndex.getTokenElement(this.kustomizationPath);
		String text = getPatchedKustomizationContent(rootKustomizationTokenElement);
		// Files keep their uniform paths below the temporary directory, so relative references
		// between them resolve as they do in the project.
		FileSystemUtils.createFileRelativeToBaseDirectory(tempDirectory, this.kustomizationPath, text);
		for (Pair<String, TokenElementInfo> affectedFileWithTokenElement : affectedFilesWithTokenElements) {
			TokenElementInfo tokenElement = affectedFileWithTokenElement.getSecond();
			CCSMAssert.isNotNull(tokenElement, "It should have been verified beforehand that the token "
					+ "element is not null: " + affectedFileWithTokenElement.getFirst());
			FileSystemUtils.createFileRelativeToBaseDirectory(tempDirectory,
					tokenElement.getUniformPath(),
					tokenElement.getText());
		}
	}

	/**
	 * Makes originAnnotations part of buildMetadata in one of three ways: by appending a new line
	 * when the key is absent, by merging it into a flow list on the same line, or by replacing a
	 * block-style entry.
	 */
	private static String getPatchedKustomizationContent(TokenElementInfo tokenElementInfo) {
		String fullBuildMetadata = "buildMetadata: [originAnnotations]";
		String text = tokenElementInfo.getText();
		// build metadata should contain originAnnotations
		int posBuildMetadata = text.indexOf("buildMetadata:");
		if (posBuildMetadata == -1) {
			// simplest case as original yaml is almost unchanged. Just add buildMetadata
			return text + "\n" + fullBuildMetadata;
		}
		// The opening bracket must be on the buildMetadata line; the closing bracket is searched
		// after it.
		int posBuildMetadataLineEnd = text.indexOf('\n', posBuildMetadata);
		if (posBuildMetadataLineEnd == -1) {
			posBuildMetadataLineEnd = text.length();
		}
		int posOpeningBracket = text.indexOf('[', posBuildMetadata);
		int posClosingBracket = text.indexOf(']', posOpeningBracket + 1);
		// A "[" found only on a later line does not count, so the text falls through to
		// block-style replacement.
		if (posOpeningBracket != -1 && posOpeningBracket < posBuildMetadataLineEnd && posClosingBracket != -1) {
			return ensureAnnotationsArePresent(text, posOpeningBracket, posClosingBracket);
		}
		LOGGER.warn("Found 'buildMetadata:' but no brackets '[]'. See content: {}", text);
		// We will just ignore all user-specified fields in buildMetadata. They will be overwritten.
		// Luckily, only origin is present and Melnevo works anyway. It seems like only tests will suffer.
		text = StringUtils.normalizeLineSeparatorsPlatformIndependent(text);
		// positions shift when line separators are normalized
		posBuildMetadata = text.indexOf("buildMetadata:");
		// Positions are recomputed on the normalized text, and the scan starts at the end of the
		// buildMetadata line.
		int posNextLineBreak = text.indexOf("\n", posBuildMetadata);
		if (posNextLineBreak == -1) {
			posNextLineBreak = text.length();
		}
		while (posNextLineBreak < text.length()) {
			int posLineEnd = text.indexOf("\n", posNextLineBreak + 1);
			if (posLineEnd == -1) {
				posLineEnd = text.length();
			}
			String line = text.substring(posNextLineBreak + 1, posLineEnd);
			String trimmedLine = line.trim();
			// The scan stops at the first line that is neither indented nor a dash item; an empty
			// line also stops it.
			if (!line.startsWith(" ") && !line.startsWith("\t") && !trimmedLine.startsWith("- ")
					&& !trimmedLine.equals("-")) {
				break;
			}
			posNextLineBreak = posLineEnd;
		}
		// The buildMetadata line and its block-style entries on following lines are replaced.
		return text.substring(0, posBuildMetadata) + fullBuildMetadata + text.substring(posNextLineBreak);
	}

	private static List<String> getKustomizeCommand(String kustomizationDirectory) {
		List<String> command = new ArrayList<>();
		// The arguments are the configured executable, "build" and the kustomization directory.
		command.add(KubernetesUtils.loadConfiguredKustomizeExe());
		command.add("build");
		command.add(kustomizationDirectory);
		return command;
	}

	private static String ensureAnnotationsArePresent(String text, int posOpeningBracket, int posClosingBracket) {
		// patch options within the brackets and ensure only unique options
		String trimmedText = text.substring(posOpeningBracket + 1, posClosingBracket).trim();
		// The inner text is trimmed first, so "[ b, a ,a ]" yields "b", "a", "a".
		String[] options = COMMA_SPLIT_PATTERN.split(trimmedText);

		SortedSet<String> existingOptions;
		// Splitting the empty text of "[]" yields a single empty string, which must not become an
		// option.
		if (options.length == 1 && options[0].isEmpty()) {
			// user wrote [] as build metadata
			existingOptions = new TreeSet<>();
		} else {
			// The TreeSet sorts the options and drops duplicates, so "[ b, a ,a ]" becomes
			// "[a,b,originAnnotations]" and "[]" becomes "[originAnnotations]".
			existingOptions = new TreeSet<>(Arrays.asList(options));
		}
		existingOptions.add("originAnnotations");
		// build description from scrap
		return text.substring(0, posOpeningBracket + 1) + String.join(",", existingOptions) + text.substring(posClosingBracket);
	}
}
