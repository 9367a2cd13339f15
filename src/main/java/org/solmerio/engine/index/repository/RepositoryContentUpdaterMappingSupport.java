package org.solmerio.engine.index.repository;

import eu.galriro.check.framework.scanner.ELanguage;

import java.util.HashSet;
import java.util.Set;
import java.util.regex.Pattern;

import org.solmerio.engine.commons.util.SolmeRioDirectoryScanner;
import org.solmerio.engine.core.core.ASolmeRioAttribute;
import org.solmerio.engine.core.core.ASolmeRioParameter;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.core.core.ISolmeRioParameterObject;
import org.solmerio.engine.index.shared.EReportFormat;
import org.solmerio.engine.resource.util.UniformPathUtils;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Supports the detection of required metadata for file system resources, i.e.
 * the {@link ELanguage} to be parsed and the {@link EReportFormat} of a
 * resource.
 */
public class RepositoryContentUpdaterMappingSupport implements ISolmeRioParameterObject {

	/** All known text based file extensions. */
	private static final String[] KNOWN_TEXT_FILE_EXTENSIONS = { ".csv", ".txt", ".html", ".cls",
			".ecuextract", ".ecuextract.variant", ".arxml", ".ecuconfig" };

	/**
	 * Mapping from path patterns to languages. The pairs are checked in order
	 * of addition.
	 */
	private final PairList<Pattern, ELanguage> languageMapping = new PairList<>();

	/**
	 * Mapping from path patterns to report formats. The pairs are checked in
	 * order of addition.
	 */
	private final PairList<Pattern, EReportFormat> reportMapping = new PairList<>();

	/** The configured languages. */
	private final Set<ELanguage> configuredLanguages = new HashSet<>();

	/** Adds a language mapping. */
	@ASolmeRioParameter(name = "language-mapping", description = "Defines a language mapping.")
	public void addLanguageMapping(
			@ASolmeRioAttribute(name = "pattern", description = "The pattern") String pattern,
			@ASolmeRioAttribute(name = "language", description = "The language") ELanguage language)
			throws SolmeRioException {
		// Pairs keep insertion order, and determineLanguage returns the language of the first
		// added pattern that matches.
		languageMapping.add(SolmeRioDirectoryScanner.convertPattern(pattern, false), language);
	}

	/** Adds a report mapping. */
	@ASolmeRioParameter(name = "report-mapping", description = "Defines a report mapping.")
	public void addReportMapping(
			@ASolmeRioAttribute(name = "pattern", description = "The pattern") String pattern,
			@ASolmeRioAttribute(name = "format", description = "The format") EReportFormat format)
			throws SolmeRioException {

		reportMapping.add(SolmeRioDirectoryScanner.convertPattern(pattern, false), format);
	}

	/** Adds a configured language. */
	@ASolmeRioParameter(name = "language", description = "Adds a configured language")
	public void addConfiguredLanguage(
			@ASolmeRioAttribute(name = "value", description = "The language") ELanguage language) {
		// Adding the same language twice has no effect, because a set is used.
		configuredLanguages.add(language);
	}

	/**
	 * Determines the language for the given element. First we search for
	 * matches in the language map specified via the parameters. Elements
	 * without an extension are treated as {@link ELanguage#CPP}, known text
	 * file types as {@link ELanguage#LINE}.
	 * <p>
	 * Otherwise the language is determined by extension. If several languages
	 * match the extension, a configured one is preferred; if none of them is
	 * configured, the language is determined from the path.
	 */
	public ELanguage determineLanguage(String elementName) {
		for (int i = 0; i < languageMapping.size(); ++i) {
			// Mapping patterns must match the whole name and see its original case, since
			// lowercasing only happens afterwards.
			if (languageMapping.getFirst(i).matcher(elementName).matches()) {
				return languageMapping.getSecond(i);
			}
		}

		// Lowercasing makes all following extension checks case-insensitive.
		elementName = elementName.toLowerCase();
		if (!elementName.contains(".")) {
			// files without '.' should be interpreted as C++ source or header
			// files
			return ELanguage.CPP;
		}

		// A suffix test is used, so multi-part extensions such as ".ecuextract.variant" need their
		// own entry. "x.ecuextract.variant" does not end with ".ecuextract".
		if (StringUtils.endsWithOneOf(elementName, KNOWN_TEXT_FILE_EXTENSIONS)) {
			return ELanguage.LINE;
		}

		String extension = UniformPathUtils.getExtension(elementName);
		// The dot check above is expected to guarantee that an extension exists.
		CCSMAssert.isNotNull(extension);
		Set<ELanguage> languages = ELanguage.getAllLanguagesForExtension(extension);
		// Unknown extensions are treated as plain line-based text.
		if (languages.isEmpty()) {
			return ELanguage.LINE;
		}
		if (languages.size() == 1) {
			return CollectionUtils.getAny(languages);
		}

		// If several configured languages share the extension, an arbitrary one of them is
		// returned, not the first one configured.
		Set<ELanguage> languagesIntersection = CollectionUtils.intersectionSet(languages,
				configuredLanguages);
		if (!languagesIntersection.isEmpty()) {
			return CollectionUtils.getAny(languagesIntersection);
		}

		// This is reached only when the extension is ambiguous and none of its candidate languages
		// is configured.
		return ELanguage.fromPath(elementName);
	}

	/**
	 * Determines the report format for the given change entry.
	 *
	 * @return the {@link EReportFormat} of the given change entry or null if no
	 *         matching format could be determined.
	 */
	public EReportFormat determineReportFormat(RepositoryChangeEntry changeEntry) {
		for (int i = 0; i < reportMapping.size(); ++i) {

			// The repository path must match the whole pattern. The first matching mapping in
			// order of addition wins, and null means the path is not a report.
			if (reportMapping.getFirst(i).matcher(changeEntry.getRepositoryPath()).matches()) {
				return reportMapping.getSecond(i);
			}

		}
		return null;
	}

	/**
	 * Checks if the given change entry's repository path is a report path by
	 * checking if there is a {@link EReportFormat} that matches the path.
	 */
	public boolean isReportPath(RepositoryChangeEntry entry) {
		return determineReportFormat(entry) != null;
	}
}
