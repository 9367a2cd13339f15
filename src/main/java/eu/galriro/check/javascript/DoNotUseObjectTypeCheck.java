/*
 * Scans each comment's text for `@param` or `@type` annotations whose braces contain the bare word
 * Object. It reports each match at the comment line where the match begins, which is derived from
 * the comment's start line and the text before the match.
 */
package eu.galriro.check.javascript;

import eu.galriro.check.base.CommentCheckBase;
import eu.galriro.check.framework.core.Check;
import eu.galriro.check.framework.core.CheckException;
import eu.galriro.check.framework.core.ECheckParameter;
import eu.galriro.check.framework.core.EFindingEnablement;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.IToken;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.solmerio.lib.commons.string.StringUtils;

@Check(name = "Avoid using the 'Object' type", languages = ELanguage.JAVASCRIPT, groupName = "Bad practice", defaultEnablement = EFindingEnablement.YELLOW, description = "The `Object` type in annotations is very generic and should be replaced with either a custom `@typedef` definition or the `{name1 : valueType1, name2 : valueType2}` syntax.", parameters = ECheckParameter.ABSTRACT_SYNTAX_TREE)
public class DoNotUseObjectTypeCheck extends CommentCheckBase {

	/**
	 * Object must directly follow the brace or a non-word character, so `{MyObject}` is skipped.
	 * It must not be followed by `.` or `<`, so `{Object<string>}` and `{Object.foo}` are skipped,
	 * while `{?Object}` and `{Object}` match.
	 */
	private static final Pattern OBJECT_TYPE_REGEX = Pattern
			.compile("@\\s*(param|type)\\s*\\{(.*[^\\w])?Object([^\\.<](.*))?\\}");

	@Override
	protected void processComment(IToken token, int startLine, int endLine) throws CheckException {
		String comment = token.getText();
		Matcher commentMatcher = OBJECT_TYPE_REGEX.matcher(comment);

		// Each match yields one finding; find() continues after the previous match.
		while (commentMatcher.find()) {
			int offsetWithinComment = commentMatcher.start();
			createFinding("Avoid the `Object` type in type annotations",
					startLine + StringUtils.countLines(comment.substring(0, offsetWithinComment)) - 1);
		}
	}
}
