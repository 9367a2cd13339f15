/*
 * Produces a LaTeX fragment describing the registered checks for an administrator's GET request.
 * process picks the namespace prefixes from at most one of two parameters, falling back to a
 * single default prefix. It then filters the registry's checks by class-name prefix and collects
 * their distinct languages, sorted by readable name. exportCustomChecks writes a header comment, a
 * macro redefinition holding the joined group names, and a second redefinition that nests
 * language, group and check blocks. Names and descriptions pass through the TeX escape table, and
 * descriptions additionally pass through the HTML-to-LaTeX table. The text is returned as plain
 * text.
 */
package com.melnevo.service.project;

import eu.galriro.check.framework.core.CheckInfo;
import eu.galriro.check.framework.core.registry.CheckRegistry;
import eu.galriro.check.framework.scanner.ELanguage;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.solmerio.engine.service.base.SolmeRioServiceBase;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.core.HttpResult;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceMethodDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceParameterDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceParameterDocs;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;
import org.solmerio.engine.service.doc.ESolmeRioServiceType;
import org.solmerio.engine.service.error.BadRequestException;
import org.solmerio.engine.service.error.InternalServiceException;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.shared.EHttpMethod;
import org.solmerio.engine.service.shared.EMimeType;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.filesystem.FileSystemUtils;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Custom checks export to LaTex format.
 */
@ASolmeRioService(id = "customChecks.tex", scopes = ESolmeRioServiceScope.GLOBAL, type = ESolmeRioServiceType.DEBUG)
@ASolmeRioServiceDoc(description = "Exports the custom check descriptions in Latex format.")
@ASolmeRioServiceMethodDoc(method = EHttpMethod.GET, returnValue = "The exported custom check descriptions.", description = "Generates a list of the custom checks registered in this Melnevo instance in LaTex format. " +
		"If none of the parameters is given, we only export custom checks in our default namespace eu.galriro.check.")
@ASolmeRioServiceParameterDocs({
		@ASolmeRioServiceParameterDoc(name = CustomChecksLatexExportService.NAMESPACES_FILE_PARAMETER, description = "Path to a file containing the namespaces to be exported." +
				" File format: one namespace per line; same format as the \".dist\" files." +
				" An empty list will export all available checks.", required = false),
		@ASolmeRioServiceParameterDoc(name = CustomChecksLatexExportService.NAMESPACES_LIST_PARAMETER, description = "Comma-separated list of namespaces to be exported." +
				" An empty list will export all available checks.", required = false)
})
public class CustomChecksLatexExportService extends SolmeRioServiceBase {

	/**
	 * Warning about automatically created file for the LaTex customchecks.tex file.
	 */
	private static final String WARNINGS = "%% This file has been automatically created by a Melnevo service. "
			+ "Don't change it here. That will cause pain when somebody updates the file.\n"
			+ "%% To change descriptions, modify the corresponding custom-check annotation directly.\n"
			+ "%% If you change a custom-check name, additionally write a migrator (in EAnalysisProfileVersion)\n"
			+ "%% To recreate with the checks in eu.galriro.check, call this URL <melnevo URL>/customChecks.tex\n"
			+ "%% To recreate with the checks in eu.galriro.check and com.xy, call this URL <melnevo URL>/customChecks.tex?"
			+ CustomChecksLatexExportService.NAMESPACES_LIST_PARAMETER + "=eu.galriro.check,com.xy\n"
			+ "%% To recreate with all checks known to the instance, call this URL <melnevo URL>/customChecks.tex?"
			+ CustomChecksLatexExportService.NAMESPACES_LIST_PARAMETER + "=\n";

	/**
	 * Name of the "namespacesFile" parameter, as referenced by the service
	 * annotations.
	 */
	protected static final String NAMESPACES_FILE_PARAMETER = "namespacesFile";

	/**
	 * Name of the "namespacesList" parameter, as referenced by the service
	 * annotations.
	 */
	protected static final String NAMESPACES_LIST_PARAMETER = "namespacesList";

	// Order matters: the backslash must be escaped first, or the backslashes added by later
	// entries would be escaped again. The HTML dash entities are turned into TeX dashes before "&"
	// is escaped; otherwise "&ndash;" would become "\&ndash;" and never match.
	private static final List<Pair<CharSequence, CharSequence>> LATEX_ESCAPE_REPLACEMENTS = Arrays.asList(
			new Pair<CharSequence, CharSequence>("\\", "\\textbackslash"), new Pair<>("&ndash;", "--"),
			new Pair<>("&mdash;", "---"), new Pair<>("&", "\\&"), new Pair<>("%", "\\%"), new Pair<>("$", "\\$"),
			new Pair<>("#", "\\#"), new Pair<>("_", "\\_"), new Pair<>("{", "\\{"), new Pair<>("}", "\\}"),
			new Pair<>("~", "\\textasciitilde"), new Pair<>("^", "\\textasciicircum"));

	// Applied only after escaping, so the backslashes and braces inserted here are not escaped
	// again. The tags still match after escaping because "<", ">", "/" and letters are absent from
	// the escape table.
	private static final List<Pair<CharSequence, CharSequence>> HTML_TO_LATEX_COMMAND_REPLACEMENTS = Arrays.asList(
			new Pair<>("<i>", "\\emph{"), new Pair<>("</i>", "}"), new Pair<>("<p>", "\n\n"),
			new Pair<>("</p>", "\n\n"), new Pair<>("...", "\\ldots"), new Pair<>("<ul>", "\\begin{compactitem}"),
			new Pair<>("</ul>", "\\end{compactitem}"), new Pair<>("<li>", "\\item "), new Pair<>("</li>", ""));

	@Override
	public HttpResult process(HttpQuery query) throws ServiceException {
		// The method and permission checks both throw before any parameter is read or any output
		// is built.
		query.checkMethod(EHttpMethod.GET);
		getPermissions().checkAccessAdministrativeServices();

		// Throws a bad request when both namespace parameters are given or the file cannot be
		// read.
		List<String> includedNamespaces = parseIncludedNamespaces(query);

		Collection<CheckInfo> includedChecks = CheckRegistry.getInstance().getChecksInfos();

		// An empty list means no filter. Matching is a plain prefix test on the class name, so
		// "eu.galriro.check" also matches class names in packages that merely start with that text.
		if (!includedNamespaces.isEmpty()) {
			// Collected into a new list, so later code iterates the filtered copy rather than the
			// registry's collection.
			includedChecks = includedChecks.stream()
					.filter(check -> StringUtils.startsWithOneOf(check.getCheckClassName(), includedNamespaces))
					.collect(Collectors.toList());
		}

		// A check supporting several languages contributes each of them. The sort fixes the order
		// of the language blocks, and distinct then drops repeats.
		List<ELanguage> includedCheckLanguages = includedChecks.stream()
				.flatMap(check -> check.getSupportedLanguages().stream()).sorted((languageA, languageB) -> {
					return languageA.getReadableName().compareTo(languageB.getReadableName());
				}).distinct().collect(Collectors.toList());

		// Every check that remains is written once per supported language in the list output.
		return exportCustomChecks(includedChecks, includedCheckLanguages);
	}

	private static HttpResult exportCustomChecks(Collection<CheckInfo> includedChecks,
			List<ELanguage> includedCheckLanguages) throws InternalServiceException {
		// The catch clause is there because StringWriter.close declares IOException.
		try (StringWriter stringWriter = new StringWriter(); PrintWriter writer = new PrintWriter(stringWriter)) {
			writer.println(WARNINGS);
			printAnalysisGroupNamesCommand(includedChecks, writer);
			printCustomCheckList(includedChecks, includedCheckLanguages, writer);
			// The PrintWriter writes straight through to the StringWriter, so its text is complete
			// when read here, before the writers close.
			return new HttpResult(EMimeType.PLAIN, stringWriter.toString());
		} catch (IOException e) {
			throw new InternalServiceException("Exception while appending custom check info to latex output", e);
		}
	}

	private static void printCustomCheckList(Collection<CheckInfo> includedChecks,
			List<ELanguage> includedCheckLanguages, PrintWriter writer) {
		// The whole nested listing forms the body of a single macro, closed by the final brace
		// written after the loop.
		writer.println("\\renewcommand{\\CustomCheckList}{");
		for (ELanguage language : includedCheckLanguages) {
			writer.println("\\CustomCheckLanguageGroup{" + escapeToLatexText(language.getReadableName()) + "}");
			List<CheckInfo> checksForCurrentLanguage = includedChecks.stream()
					.filter(check -> check.getSupportedLanguages().contains(language))
					.collect(Collectors.toList());

			// Group names are collected per language and sorted alphabetically, so a group appears
			// only under the languages its checks support.
			List<String> analysisGroups = checksForCurrentLanguage.stream()
					.map(check -> check.getGroupName())
					.distinct()
					.sorted()
					.collect(Collectors.toList());

			for (String analysisGroup : analysisGroups) {
				writer.println("\t\\CustomCheckAnalysisGroup{" + analysisGroup + "}");
				// Within a group, checks are ordered by class name, so the output order is stable
				// across runs.
				List<CheckInfo> checksInGroup = checksForCurrentLanguage.stream()
						.filter(check -> check.getGroupName().equals(analysisGroup))
						.sorted((checkA, checkB) -> checkA.getCheckClassName().compareTo(checkB.getCheckClassName()))
						.collect(Collectors.toList());
				for (CheckInfo check : checksInGroup) {
					writeCustomCheckLatexDescription(check, writer);
				}
			}
		}
		writer.println("}");
	}

	private static void printAnalysisGroupNamesCommand(Collection<CheckInfo> includedChecks, PrintWriter writer) {
		writer.print("\\renewcommand{\\CustomCheckAnalysisGroupNames}{");
		// Sorting happens before escaping, so order follows the raw names. The LinkedHashSet keeps
		// that order while dropping any duplicates.
		Set<String> formattedAnalysisGroupNames = includedChecks.stream()
				.map(check -> check.getGroupName())
				.sorted()
				.distinct()
				.map(groupName -> escapeToLatexText(groupName))
				.collect(Collectors.toCollection(LinkedHashSet::new));

		String analysisGroupNamesList = String.join(", ", formattedAnalysisGroupNames);
		// Example: groups A, B, C join to "A, B, C"; the last comma follows B, giving "A, B, and
		// C". With two groups the result is "A, and B". A single group or an empty set has no
		// comma and is printed unchanged.
		int lastCommaIndex = analysisGroupNamesList.lastIndexOf(",");
		if (lastCommaIndex > -1) {
			analysisGroupNamesList = analysisGroupNamesList.substring(0, lastCommaIndex + 1) + " and"
					+ analysisGroupNamesList.substring(lastCommaIndex + 1);
		}
		writer.print(analysisGroupNamesList);
		writer.println("}");
	}

	// The default prefix list is returned when neither parameter is present. A file or list that
	// is given replaces the default entirely.
	private static List<String> parseIncludedNamespaces(HttpQuery query) throws BadRequestException {
		String namespacesFilePath = query.getStringParameter(NAMESPACES_FILE_PARAMETER);
		String namespacesList = query.getStringParameter(NAMESPACES_LIST_PARAMETER);

		// Wrapped in an ArrayList so the default list is mutable like the alternatives.
		List<String> includedNamespaces = new ArrayList<>(Collections.singletonList("eu.galriro.check"));

		if (namespacesFilePath != null && namespacesList != null) {
			throw new BadRequestException(
					"Must not provide both namespace parameters (" + NAMESPACES_FILE_PARAMETER + " and "
							+ NAMESPACES_LIST_PARAMETER + ").");
		}

		if (namespacesFilePath != null) {
			File namespacesFile = new File(namespacesFilePath);
			// A relative path is resolved against the process working directory; the error message
			// shows the resulting absolute path.
			if (!FileSystemUtils.isReadableFile(namespacesFile)) {
				throw new BadRequestException("Could not find a readable file at this absolute path: "
						+ namespacesFile.getAbsolutePath() + ".");
			}
			try {
				// Each line of the file becomes one prefix; an empty file yields an empty list,
				// which process treats as no filter.
				includedNamespaces = FileSystemUtils.readLinesUTF8(namespacesFile);
			} catch (IOException e) {
				throw new BadRequestException("Could not read the file at the provided path.", e);
			}
		} else if (namespacesList != null) {
			// Splits on commas, honouring the escape character that
			// StringUtils.splitWithEscapeCharacter supports.
			includedNamespaces = StringUtils.splitWithEscapeCharacter(namespacesList, ",");
		}

		return includedNamespaces;
	}

	// Writes the description macro followed by four brace-delimited arguments: the name, the
	// group, the language macros and the description.
	private static void writeCustomCheckLatexDescription(CheckInfo check, PrintWriter writer) {
		List<String> languages = check.getSupportedLanguages().stream().map(
				language -> formatLanguageName(language)).collect(Collectors.toList());
		writer.println("\t\t\\CustomCheckDescription");
		// A trailing " (language)" suffix is stripped, since the language already appears in the
		// enclosing block.
		String checkName = removeLanguageNameIfPresent(check.getName());
		writer.println("\t\t\t{" + escapeToLatexText(checkName) + "}");
		writer.println("\t\t\t{" + check.getGroupName() + "}");
		writer.println("\t\t\t{" + String.join(", ", languages) + "}");
		// Escaping runs first, then HTML conversion, then trim, which removes the blank lines a
		// leading or trailing paragraph tag turns into.
		writer.println("\t\t\t{" + replaceHtmlWithLatex(escapeToLatexText(check.getDescription())).trim() + "}");
	}

	private static String removeLanguageNameIfPresent(String name) {
		// Names without a closing parenthesis skip the scan over all languages.
		if (!name.endsWith(")")) {
			return name;
		}

		// Only the first language, in enum order, whose " (readable name)" suffix matches is
		// removed. Example: "Check X (L)" becomes "Check X" when L is some language's readable
		// name.
		for (ELanguage language : ELanguage.values()) {
			String languagePrefix = " (" + language.getReadableName() + ")";
			if (name.endsWith(languagePrefix)) {
				return name.substring(0, name.length() - languagePrefix.length());
			}
		}

		return name;
	}

	private static String replaceHtmlWithLatex(String string) {
		for (Pair<CharSequence, CharSequence> replacement : HTML_TO_LATEX_COMMAND_REPLACEMENTS) {
			string = string.replace(replacement.getFirst(), replacement.getSecond());
		}
		// Captures the quoted href and the link text into \href{url}{text}; the four backslashes
		// in the Java literal give one literal backslash in the replacement. The URL has already
		// been escaped, so an underscore in it arrives as "\_".
		return string.replaceAll("<a\\s+href=\\s*\"([^\"]*)\"/?>(.*)</a>", "\\\\href{$1}{$2}");
	}

	private static String formatLanguageName(ELanguage language) {
		return "\\CustomCheckSupportedLanguage{" + escapeToLatexText(language.getReadableName()) + "}";
	}

	// Example: "50% of a_b" becomes "50\% of a\_b".
	private static String escapeToLatexText(String string) {
		for (Pair<CharSequence, CharSequence> replacement : LATEX_ESCAPE_REPLACEMENTS) {
			string = string.replace(replacement.getFirst(), replacement.getSecond());
		}

		return string;
	}

}
