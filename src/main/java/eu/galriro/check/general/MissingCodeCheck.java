/*
 * Reports a source file as having no code when no token in its filtered view counts as code and
 * filtering removed nothing from its text. The execute method first skips file names exempt for
 * the file's language, then scans tokens and returns at the first one that counts as code. Only
 * when no token counts as code does it compare filtered and unfiltered text lengths to decide
 * whether to create the single finding. The two static sets are filled once in the static block
 * and are only read afterwards.
 */
package eu.galriro.check.general;

import eu.galriro.check.framework.core.Check;
import eu.galriro.check.framework.core.CheckException;
import eu.galriro.check.framework.core.CheckImplementationBase;
import eu.galriro.check.framework.core.EFindingEnablement;
import eu.galriro.check.framework.core.phase.ECodeViewOption;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;

import java.util.EnumSet;

import org.solmerio.engine.resource.util.UniformPathUtils;
import org.solmerio.lib.commons.collections.SetMap;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * This check ensures that a source file contains some code.
 * <p>
 * The tokens are taken from the filtered code view, so language-specific
 * filters apply. Files from which content has been filtered are not reported.
 */
@Check(name = "File without code", description = "Source files should contain at least one line of source code to be useful. If the file only contains documentation it should be moved to a more appropriate place.", groupName = "Bad practice", defaultEnablement = EFindingEnablement.YELLOW, languages = {
		ELanguage.ABAP, ELanguage.ADA, ELanguage.COBOL, ELanguage.CPP, ELanguage.CS, ELanguage.DELPHI,
		ELanguage.HANA_VIEW, ELanguage.FORTRAN, ELanguage.GROOVY, ELanguage.IEC61131, ELanguage.JAVA,
		ELanguage.JAVASCRIPT, ELanguage.LINE, ELanguage.MATLAB, ELanguage.NL_REQUIREMENTS,
		ELanguage.NL_TESTS, ELanguage.OPEN_CL, ELanguage.OSCRIPT, ELanguage.PHP, ELanguage.PLSQL,
		ELanguage.PYTHON, ELanguage.RUST, ELanguage.SIMULINK, ELanguage.SQLSCRIPT, ELanguage.VB, ELanguage.XML,
		ELanguage.XTEND, ELanguage.SWIFT, ELanguage.GOSU, ELanguage.KOTLIN,
		ELanguage.OBJECTIVE_C })
public class MissingCodeCheck extends CheckImplementationBase {

	// Lookup uses only the last path element, so a matching file name is exempt in any directory.
	private static final SetMap<ELanguage, String> IGNORED_FILENAMES_BY_LANGUAGE;

	private static final EnumSet<ETokenType.ETokenClass> COMMENT_TOKEN_CLASSES;

	static {
		IGNORED_FILENAMES_BY_LANGUAGE = new SetMap<>();
		IGNORED_FILENAMES_BY_LANGUAGE.add(ELanguage.PYTHON, "__init__.py");

		// Synthetic tokens are grouped with comments and whitespace, so tokens the scanner inserts
		// never make a file count as containing code.
		COMMENT_TOKEN_CLASSES = EnumSet.of(ETokenType.ETokenClass.COMMENT, ETokenType.ETokenClass.SYNTHETIC,
				ETokenType.ETokenClass.WHITESPACE);

	}

	/** {@inheritDoc} */
	@Override
	public void execute() throws CheckException {

		// The element name must match exactly, e.g. "src/pkg/__init__.py" yields "__init__.py",
		// which is exempt for PYTHON but not for JAVA.
		if (IGNORED_FILENAMES_BY_LANGUAGE.contains(context.getLanguage(),
				UniformPathUtils.getElementName(context.getUniformPath()))) {
			return;
		}

		for (IToken token : context.getTokens(ECodeViewOption.FILTERED)) {
			// A token counts as code only if its class is outside the set and its text is
			// non-empty; one such token ends the check with no finding.
			if (!COMMENT_TOKEN_CLASSES.contains(token.getType().getTokenClass()) && !StringUtils.isEmpty(token.getText())) {
				return;
			}
		}

		String filteredText = context.getTextContent(ECodeViewOption.ETextViewOption.FILTERED_CONTENT);
		int filteredLength = filteredText.length();
		
		String unfilteredText = context.getTextContent(ECodeViewOption.ETextViewOption.UNFILTERED_CONTENT);
		int unfilteredLength = unfilteredText.length();
		// A longer unfiltered text means the filter removed content that may have held code, e.g.
		// 120 unfiltered against 80 filtered characters, so such files are never reported.
		if (unfilteredLength > filteredLength) {
			return;
		}

		// Reached only when no filtered token counted as code and the filter removed nothing.
		createFinding("File does not contain any code");

	}

}
