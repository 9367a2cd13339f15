package eu.galriro.check.abap;

import eu.galriro.check.base.CommentCheckBase;
import eu.galriro.check.framework.core.Check;
import eu.galriro.check.framework.core.CheckException;
import eu.galriro.check.framework.core.ECheckParameter;
import eu.galriro.check.framework.core.EFindingEnablement;
import eu.galriro.check.framework.core.option.CheckOption;
import eu.galriro.check.framework.core.util.CheckUtils;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.IToken;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Checks for usage of pseudo comments (comments with \"#EC ...) in the ABAP code.
 */
@Check(name = PseudoCommentCheck.CHECK_NAME,
        description = "Pseudo comments ``\"#EC ...`` to suppress messages from the Extended Program Check or "
                + "from SAP Code Inspector should not be used. "
                + "Instead, invalid findings may be blacklisted in Melnevo.",
        groupName = "Findings Suppression",
        defaultEnablement = EFindingEnablement.YELLOW,
        languages = ELanguage.ABAP,
        parameters = ECheckParameter.ABSTRACT_SYNTAX_TREE)
public class PseudoCommentCheck extends CommentCheckBase {

	/** Regular expression for selecting pseudo comments. */
	@CheckOption(
			name = CHECK_NAME + " - Pseudo comment selection",
			description = "Regular expression for selecting pseudo comments, for example 'CI_.*' "
					+ "to match all Code Inspector pseudo comments. "
					+ "Matches only against the pseudo comment name without '\"EC'. "
					+ "If it is specified, the check option 'Use pseudo comment selection as whitelist' "
					+ "specifies whether it is treated as a white list or a black list."
					+ "If it is not specified, all pseudo comments are reported as finding.")
	private String selectedPseudoCommentsRegex = "";

	/**
	 * If {@code false}, the field {@link PseudoCommentCheck#selectedPseudoCommentsRegex} is treated as black list, i.e. all pseudo comments
	 * matching it are reported as a finding. If {@code true}, the field {@link PseudoCommentCheck#selectedPseudoCommentsRegex} is treated as white list, i.e.
	 * all pseudo comments not matching it are reported as a finding.
	 */
	@CheckOption(
			name = CHECK_NAME + " - Use pseudo comment selection as whitelist",
			description = "If enabled, 'Pseudo comment selection' is treated as white list "
					+ "(all pseudo comments not matching 'Pseudo comment selection' are reported as finding). "
					+ "If not enabled, 'Pseudo comment selection' is treated as black list "
					+ "(all pseudo comments matching 'Pseudo comment selection' are reported as finding).")
	private boolean isWhitelist = false;

	/** Check name. */
	public static final String CHECK_NAME = "Pseudo comments should not be used";

	/** Pattern used for detecting pseudo comments */
	private static final Pattern PSEUDO_COMMENT_PATTERN = Pattern.compile("^\"#EC\\s+(\\S*)");

	/** The pattern for selecting pseudo comments. */
	private Pattern selectedPseudoCommentsPattern;

	/** {@inheritDoc} */
	@Override
	public void initialize() throws CheckException {
		// isAllowedPseudoComment treats a null pattern as an empty selection and then reports
		// every pseudo comment.
		selectedPseudoCommentsPattern = CheckUtils.compilePatternFromCheckOptionRegex(selectedPseudoCommentsRegex,
				CHECK_NAME, "pseudo comment selection");
	}

	/** {@inheritDoc} */
	@Override
	protected void processComment(IToken token, int startLine, int endLine) throws CheckException {
		String comment = token.getText();
		Matcher commentMatcher = PSEUDO_COMMENT_PATTERN.matcher(comment);

		// Only a comment whose text begins with "#EC and whitespace counts. Group 1 is the name
		// after the whitespace, e.g. "#EC NEEDED gives NEEDED, and it is empty when nothing
		// follows.
		if (commentMatcher.find() && commentMatcher.start() == 0) {
			if (!isAllowedPseudoComment(commentMatcher.group(1))) {
				// The message quotes the whole comment text, and the finding is placed on the
				// comment's start line.
				createFinding("Pseudo comment ``" + comment + "`` should not be used", startLine);
			}
		}
	}

	/**
	 * Returns whether the given pseudo comment (without '\"EC') should be ignored according to the given regex option.
	 */
	private boolean isAllowedPseudoComment(String comment) {
		// Without a selection nothing is allowed, so the whitelist flag has no effect here.
		if (selectedPseudoCommentsPattern == null) {
			// The option was empty, so all comments should be reported
			return false;
		}

		// matches() needs the whole name to match, so CI_ alone does not select CI_FOO. A selected
		// name is allowed only in whitelist mode, and an unselected one only in blacklist mode.
		if (selectedPseudoCommentsPattern.matcher(comment).matches()) {
			return isWhitelist;
		} else {
			return !isWhitelist;
		}
	}
}
