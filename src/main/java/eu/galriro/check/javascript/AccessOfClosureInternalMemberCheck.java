package eu.galriro.check.javascript;

import eu.galriro.check.framework.core.Check;
import eu.galriro.check.framework.core.CheckException;
import eu.galriro.check.framework.core.ECheckParameter;
import eu.galriro.check.framework.core.EFindingEnablement;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;

import org.solmerio.lib.commons.collections.UnmodifiableList;

/**
 * Report uses of Closure-Library internal class fields (which end with an
 * underscore) from the outside.
 */
@Check(name = "Usage of internal Closure library class member", languages = { ELanguage.JAVASCRIPT }, groupName = "Bad practice", defaultEnablement = EFindingEnablement.OFF, description = "Internal class members of the Closure library should not be accessed from outside.", parameters = { ECheckParameter.ABSTRACT_SYNTAX_TREE })
public class AccessOfClosureInternalMemberCheck extends TokenPatternJavaScriptCheckBase {

	/** Property member access that indicates an internal API */
	private static final String CLOSURE_PRIVATE_MEMBER_SUFFIX_ = "_";

	/**
	 * Search pattern for property access via dot notation.
	 * <p>
	 * Can also capture a property field access of the property field access e.g.
	 * [foo . bar . _baz]
	 */
	private static final ETokenType[] IDENTIFIER_ACCESS_PATTERN = { ETokenType.IDENTIFIER, ETokenType.DOT,
			ETokenType.IDENTIFIER };

	@Override
	protected ETokenType[] getTokenPattern() {
		// Pattern is IDENTIFIER DOT IDENTIFIER, so each match covers three tokens and the accessed
		// member is always at offset 2.
		return IDENTIFIER_ACCESS_PATTERN;
	}

	@Override
	protected void processFoundSequence(UnmodifiableList<IToken> tokens, int indexOfFindingSequence)
			throws CheckException {
		// Offset 2 is the member after the dot; in "foo.bar._baz" both "foo.bar" and "bar._baz"
		// match, so each link of a chain is tested.
		String fieldName = tokens.get(indexOfFindingSequence + 2).getText();
		// Only a trailing underscore counts: "bar_" is reported, "_bar" is not.
		if (fieldName.endsWith(CLOSURE_PRIVATE_MEMBER_SUFFIX_)) {
			createFinding("Usage of internal closure member `" + fieldName + "`",
					tokens.get(indexOfFindingSequence));
		}
	}

}
