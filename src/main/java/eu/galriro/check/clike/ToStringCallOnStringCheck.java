/*
 * Reports `toString()` in Java or `ToString()` in C# when it is called on a value that is already
 * a string. For every statement with tokens, it finds each dot-call with no arguments and looks at
 * the single token before the dot. A string literal always counts, and an identifier counts when
 * the type lookup for that statement knows it as a variable whose type name is `string` in any
 * case.
 */
package eu.galriro.check.clike;

import eu.galriro.check.base.EntityCheckBase;
import eu.galriro.check.framework.core.Check;
import eu.galriro.check.framework.core.CheckException;
import eu.galriro.check.framework.core.ECheckParameter;
import eu.galriro.check.framework.core.EFindingEnablement;
import eu.galriro.check.framework.core.phase.ECodeViewOption;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.TokenStreamTextUtils;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.typetracker.ScopedTypeLookup;
import eu.galriro.check.framework.typetracker.TypedVariable;

import java.util.List;

import org.solmerio.lib.commons.assertion.CCSMAssert;

/** @see #DESCRIPTION */
@Check( name = "Superfluous toString() calls", description = ToStringCallOnStringCheck.DESCRIPTION,
	groupName = "Bad practice", defaultEnablement = EFindingEnablement.YELLOW,
	languages = { ELanguage.JAVA, ELanguage.CS },
	parameters = { ECheckParameter.ABSTRACT_SYNTAX_TREE, ECheckParameter.TYPE_RESOLUTION })
public class ToStringCallOnStringCheck extends EntityCheckBase {
	
	protected static final String DESCRIPTION = "Calls of `toString()` on objects that are already strings are " +
			"redundant and make the code less readable.";

	@Override
	protected String getXPathSelectionString() {
		return "//STATEMENT";
	}

	@Override
	protected void processEntity(ShallowEntity entity) throws CheckException {
		if (entity.ownStartTokens().isEmpty())
			return;
		ScopedTypeLookup lookup = context.getTypeResolution(ECodeViewOption.FILTERED).getTypeLookup(entity);
		String toStringName = getToStringNameForLanguage(entity.ownStartTokens().get(0).getLanguage());

		// Each offset points at the dot, so offset - 1 is the receiver and offset + 1 is the
		// method name; in `s.toString()` the offset is 1.
		List<Integer> toStringCallsOffsets = TokenStreamTextUtils.findAllSequences(
				entity.ownStartTokens(), 0, ETokenType.DOT, ".", toStringName, "(", ")");

		String findingMessage = "Superfluous `" + toStringName + "()` call";
		for (Integer toStringCallOffset : toStringCallsOffsets) {
			// Offset 0 means the statement starts with the dot, leaving no receiver and no index
			// -1 to read.
			if (toStringCallOffset == 0) {
				// Not a superfluous .toString() call if its standalone
				continue;
			}
			IToken tokenBeforeCall = entity.ownStartTokens().get(toStringCallOffset - 1);
			if (tokenBeforeCall.getType() == ETokenType.STRING_LITERAL) {
				// The finding is placed on the method-name token rather than on the dot.
				createFinding(findingMessage, entity.ownStartTokens().get(toStringCallOffset + 1));
			} else if (tokenBeforeCall.getType() == ETokenType.IDENTIFIER &&
					lookup.containsVariable(tokenBeforeCall.getText())) {
				TypedVariable typeInfo = lookup.getTypeInfo(tokenBeforeCall.getText());
				// Comparing while ignoring case accepts both Java `String` and C# `string`;
				// variables with missing type info or a missing type name are skipped.
				if (typeInfo != null && typeInfo.getTypeName() != null && typeInfo.getTypeName().equalsIgnoreCase("string")) {
					createFinding(findingMessage, entity.ownStartTokens().get(toStringCallOffset + 1));
				}
			}
		}
	}

	private static String getToStringNameForLanguage(ELanguage language) {
		CCSMAssert.isTrue(language == ELanguage.CS || language == ELanguage.JAVA, "Expected only Java or C# as input language");
		if (language == ELanguage.CS)
			return "ToString";
		return "toString";
	}
	
}
