package eu.galriro.check.clike;

import eu.galriro.check.framework.core.Check;
import eu.galriro.check.framework.core.CheckException;
import eu.galriro.check.framework.core.CheckImplementationBase;
import eu.galriro.check.framework.core.EFindingEnablement;
import eu.galriro.check.framework.core.option.CheckOption;
import eu.galriro.check.framework.core.phase.ECodeViewOption;
import eu.galriro.check.framework.scanner.ELanguage;

import java.util.List;

import org.solmerio.lib.commons.string.StringUtils;

/**
 * Check for problems with whitespace. The following problems can be detected:
 * <ul>
 * <li>Tab characters instead of spaces</li>
 * <li>Additional spaces at the end of a line</li>
 * <li>No linebreak at the end of a file</li>
 * </ul>
 */
@Check(name = "Consistent whitespace usage", languages = { ELanguage.JAVA, ELanguage.CPP, ELanguage.JAVASCRIPT, ELanguage.CS, ELanguage.OBJECTIVE_C }, groupName = "Formatting", defaultEnablement = EFindingEnablement.OFF, parameters = {}, description = "Checks that usage of whitespace conforms to formatting guidelines  \n" + //
        "Depending on the set options this check marks:  \n" + //
        "* the usage of tabulator characters  \n" + //
        "* spaces behind the last visible character of a line  \n" + //
        "* files that do not end with a linebreak")
public class WhitespaceFormattingCheck extends CheckImplementationBase {

    /**
     * If TRUE, then check whether a tab character (\t) occurs in a line and
     * create a finding.
     */
    @CheckOption(name = "Do not use tabs", description = "Mark use of tabulator characters")
    private boolean checkTabs = true;

    /**
     * If TRUE, then check whether a space character occurs at the line end
     * of a line and create a finding.
     */
    @CheckOption(name = "Do not use trailing spaces", description = "Mark spaces behind the last visible character of a line. These spaces are not visible in editors.")
    private boolean checkSpaces = true;

    /**
     * If TRUE, check whether the last line of the file ends with a line break.
     */
    @CheckOption(name = "File must end with a linebreak", description = "Files that do not end with a linebreak can confuse programs")
    private boolean checkEndLineBreak = true;

    // Line findings use the one-based line number, i.e. the index in the split list plus one.
    @Override
    public void execute() throws CheckException {
        // Splitting is skipped when neither per-line option is set; the end-of-file test below
        // runs regardless.
        if (checkTabs || checkSpaces) {
            // Works on filtered content, so text removed by filtering is neither split nor
            // reported.
            List<String> lines = StringUtils
                    .splitLinesAsList(context.getTextContent(ECodeViewOption.ETextViewOption.FILTERED_CONTENT));

            for (int i = 0; i < lines.size(); i++) {

                if (checkTabs && lines.get(i).contains("\t")) {
                    createFinding("Tab Character violates Coding Guideline", i + 1);
                }
                // Only a trailing space character is reported; a trailing tab is caught only by
                // the tab test.
                if (checkSpaces && lines.get(i).endsWith(" ")) {
                    createFinding("Trailing Whitespace in Line", i + 1);
                }
            }
        }

        // This runs only when checkEndLineBreak is set.
        // A file ending with a lone "\r" is reported, and empty content is reported too.
        if (checkEndLineBreak && !context.getTextContent(ECodeViewOption.ETextViewOption.FILTERED_CONTENT).endsWith("\n")) {
            createFinding("No Linebreak at End of File");
        }
    }
}
