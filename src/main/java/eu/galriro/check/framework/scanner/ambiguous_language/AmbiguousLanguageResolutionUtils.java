package eu.galriro.check.framework.scanner.ambiguous_language;

import com.google.common.annotations.VisibleForTesting;

import eu.galriro.check.framework.scanner.ELanguage;

import java.util.Arrays;
import java.util.Collection;
import java.util.EnumSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.logging.log4j.LogManager;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.solmerio.engine.resource.util.UniformPathUtils;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Utilities class for determining the correct language to use for files that
 * can be parsed using more than one language.
 *
 * <p>
 * Current languages that can be confused are:
 * <ul>
 * <li>C - C++
 * <li>Matlab - Objective-C
 * <li>Objective-C - Objective-C++
 * </ul>
 */
public class AmbiguousLanguageResolutionUtils {

	/**
	 * Languages whose file extensions are ambiguous and may be used when multiple
	 * languages are given as option. Ordered by priority.
	 */
	private static final List<ELanguage> AMBIGUOUS_LANGUAGES_PRIORITY_LIST = Arrays.asList(ELanguage.C, ELanguage.CPP,
			ELanguage.MATLAB, ELanguage.OBJECTIVE_C, ELanguage.OBJECTIVE_CPP);

	/** Pattern indicating Visual Basic code in ".cls" files. */
	private static final Pattern VISUAL_BASIC_CONTENT_PATTERN = Pattern
			.compile("\\W(End Module|End Sub|imports|Dim|BEGIN)\\W");

	/** File extensions that are treated as plain text files. */
	private static final String[] KNOWN_TEXT_FILE_EXTENSIONS = { ".csv", ".txt", ".html", ".ecuextract",
			".ecuextract.variant", ".arxml", ".ecuconfig" };

	/** Pattern for ASCII characters used to determine non-text files. */
	private static final Pattern ASCII_CHARACTER_PATTERN = Pattern.compile("\\p{ASCII}");

	/** This pattern matches preprocessor includes of Objective-C */
	private static final Pattern OBJECTIVE_C_INCLUDE_MATCHER = Pattern.compile("(^|\\n)\\s*#(include|import)\\s");

	/**
	 * Determines the correct language to use for the given file.
	 *
	 * @param configuredLanguages The languages that should be scanned for.
	 * @param uniformPath         The uniform path of the file in question.
	 * @param fileContent         Contents of the file in question.
	 * @return Determined language or {@code null} if the file is binary.
	 */
	public static ELanguage getLanguageFromUniformPath(Set<ELanguage> configuredLanguages, String uniformPath,
			String fileContent) {
		String elementName = UniformPathUtils.getElementName(uniformPath);
		// Lowercasing makes the extension checks below case-insensitive.
		elementName = elementName.toLowerCase();
		if (!elementName.contains(".")) {
			// Files without an extension are only checked for binary content; any text file among
			// them defaults to C++.
			if (isLikelyBinaryContent(fileContent)) {
				logErrorAboutBinaryContent(uniformPath);
				return null;
			}

			// If there is no file extension, we assume that the file is a C++
			// file
			return ELanguage.CPP;
		}

		// This check runs before extension lookup so that multi-part suffixes such as
		// ".ecuextract.variant" are matched on the whole name.
		if (StringUtils.endsWithOneOf(elementName, KNOWN_TEXT_FILE_EXTENSIONS)) {
			return ELanguage.LINE;
		}

		String extension = UniformPathUtils.getExtension(elementName);
		CCSMAssert.isNotNull(extension);

		// ".cls" is resolved by content alone: Visual Basic if a VB keyword is found, otherwise
		// plain text.
		if (extension.equals("cls")) {
			// The pattern requires a non-word character on both sides, so a keyword at the very
			// start or end of the file is not matched.
			if (VISUAL_BASIC_CONTENT_PATTERN.matcher(fileContent).find()) {
				return ELanguage.VB;
			}
			return ELanguage.LINE;
		}

		Set<ELanguage> languagesForFileExtension = ELanguage.getAllLanguagesForExtension(extension);
		if (languagesForFileExtension.isEmpty()) {
			// Scan the file for binary content
			return determineLanguageForUnknownFileExtension(uniformPath, fileContent);
		}

		if (languagesForFileExtension.size() == 1) {
			return CollectionUtils.getAny(languagesForFileExtension);
		}

		// Reached only when the extension maps to two or more languages.
		return decideForLanguage(configuredLanguages, fileContent, languagesForFileExtension);
	}

	/**
	 * Checks if the {@code configuredLanguages} can be used to decide on the
	 * {@code languagesForFileExtension}
	 */
	private static ELanguage decideForLanguage(Set<ELanguage> configuredLanguages, String fileContent,
			Set<ELanguage> languagesForFileExtension) {
		Set<ELanguage> languageCandidates = CollectionUtils.intersectionSet(languagesForFileExtension,
				configuredLanguages);

		// No configured language matches the extension, so the lowest one in enum order is used
		// whatever the configuration says.
		if (languageCandidates.isEmpty()) {
			// Fall back to the first language in enum order
			return languagesForFileExtension.stream().sorted().findFirst().get();
		}

		return decideForAmbiguousLanguage(languageCandidates, fileContent);
	}

	/**
	 * Determines the correct language for a file with an unknown/not defining file
	 * extension.
	 */
	private static ELanguage determineLanguageForUnknownFileExtension(String uniformPath, String fileContent) {
		if (isLikelyBinaryContent(fileContent)) {
			logErrorAboutBinaryContent(uniformPath);
			return null;
		}
		return ELanguage.LINE;
	}

	private static void logErrorAboutBinaryContent(String uniformPath) {
		LogManager.getLogger().error("Ignoring file with unsupported extension and likely binary content: "
				+ uniformPath + ". If this file is a valid code file that should be analyzed, please "
				+ "use an explicit language mapping in the connector configuration.");
	}

	private static boolean isLikelyBinaryContent(String fileContent) {
		// Only the first 200 characters are inspected, so binary data appearing later in the file
		// goes unnoticed.
		String contentStart = StringUtils.getFirstCharacters(fileContent, 200);
		if (contentStart.length() < 200) {
			// For small files, we can't make a robust decision, so we always
			// assume that they are not binary content
			return false;
		}
		long numAsciiCharacters = 0;
		Matcher matcher = ASCII_CHARACTER_PATTERN.matcher(contentStart);
		while (matcher.find()) {
			numAsciiCharacters++;
		}
		// Binary when fewer than 75% of the sampled characters are ASCII; for example, 140 ASCII
		// characters out of 200 gives 0.70, so the content is treated as binary.
		return numAsciiCharacters / (double) contentStart.length() < 0.75;
	}

	/**
	 * Decides for a non-empty set of possible ambiguous languages (that can be
	 * confused) what the most likely actual language is.
	 */
	@VisibleForTesting
	public static ELanguage decideForAmbiguousLanguage(Set<ELanguage> languageCandidates, String fileContent) {
		CCSMAssert.isNotEmpty(languageCandidates, "languageCandidates was empty");

		// If any Objective-C file uses an include statement, we know that
		// it is not MATLAB, which overrules any other detection below
		if (languageCandidates.contains(ELanguage.MATLAB)
				&& (languageCandidates.contains(ELanguage.OBJECTIVE_C)
						|| languageCandidates.contains(ELanguage.OBJECTIVE_CPP))
				&& OBJECTIVE_C_INCLUDE_MATCHER.matcher(fileContent).find()) {
			// This mutates the caller's set, which must therefore be modifiable.
			languageCandidates.remove(ELanguage.MATLAB);
		}

		EnumSet<ELanguage> patternsToScanFor = determinePatternsToScanFor(languageCandidates);
		EnumSet<ELanguage> foundLanguagePatterns = scanCodeForLanguageSpecificPatterns(fileContent, patternsToScanFor);

		// If we have both "Objective-C" and "C++" patterns, then the file is
		// likely Objective-C++
		if (foundLanguagePatterns.containsAll(EnumSet.of(ELanguage.OBJECTIVE_C, ELanguage.CPP))) {
			foundLanguagePatterns.add(ELanguage.OBJECTIVE_CPP);
		}

		Set<ELanguage> foundLanguageCandidates = CollectionUtils.intersectionSet(languageCandidates,
				foundLanguagePatterns);

		// If any language pattern was found, just take the most likely found
		// language type based on the priority list
		if (foundLanguageCandidates.contains(ELanguage.OBJECTIVE_CPP)) {
			return ELanguage.OBJECTIVE_CPP;
		}
		if (foundLanguageCandidates.contains(ELanguage.OBJECTIVE_C)) {
			return ELanguage.OBJECTIVE_C;
		}
		Optional<ELanguage> foundLanguage = AMBIGUOUS_LANGUAGES_PRIORITY_LIST.stream()
				.filter(foundLanguageCandidates::contains).findFirst();
		if (foundLanguage.isPresent()) {
			return foundLanguage.get();
		}

		// Otherwise, just return the first language based on the priority list
		foundLanguage = AMBIGUOUS_LANGUAGES_PRIORITY_LIST.stream().filter(languageCandidates::contains).findFirst();
		if (foundLanguage.isPresent()) {
			return foundLanguage.get();
		}
		// As a last resort return anything
		return languageCandidates.stream().findFirst().get();
	}

	private static @NonNull EnumSet<ELanguage> determinePatternsToScanFor(Set<ELanguage> languageCandidates) {
		EnumSet<ELanguage> patternsToScanFor = EnumSet.noneOf(ELanguage.class);

		if (languageCandidates.contains(ELanguage.CPP) || languageCandidates.contains(ELanguage.OBJECTIVE_CPP)) {
			patternsToScanFor.add(ELanguage.CPP);
		}
		if (languageCandidates.contains(ELanguage.OBJECTIVE_C) || languageCandidates.contains(ELanguage.OBJECTIVE_CPP)) {
			// Objective-C++ candidates are also scanned for Objective-C
			// patterns
			patternsToScanFor.add(ELanguage.OBJECTIVE_C);
		}
		if (languageCandidates.contains(ELanguage.MATLAB)) {
			patternsToScanFor.add(ELanguage.MATLAB);
		}
		return patternsToScanFor;
	}

	private static EnumSet<ELanguage> scanCodeForLanguageSpecificPatterns(String fileContent,
			EnumSet<ELanguage> patternsToSearchFor) {
		if (patternsToSearchFor.isEmpty()) {
			return EnumSet.noneOf(ELanguage.class);
		}

		EnumSet<ELanguage> foundLanguagePatterns = EnumSet.noneOf(ELanguage.class);

		if (patternsToSearchFor.contains(ELanguage.MATLAB)
				&& MatlabLanguageDetector.containsLikelyMatlabCode(fileContent)) {
			foundLanguagePatterns.add(ELanguage.MATLAB);
		}

		if (patternsToSearchFor.contains(ELanguage.CPP) || patternsToSearchFor.contains(ELanguage.OBJECTIVE_C)) {
			foundLanguagePatterns.addAll(CLikeLanguageDetector.scanForClikeLanguagePatterns(fileContent,
					patternsToSearchFor));
		}

		return foundLanguagePatterns;
	}
}
