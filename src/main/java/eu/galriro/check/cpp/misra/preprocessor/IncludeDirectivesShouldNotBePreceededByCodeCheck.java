/*
 * Reports each include directive that appears after the first token starting with neither `#` nor
 * `/`, found in one ordered pass over the filtered tokens. A single flag records whether such a
 * token has been seen. It is never reset, so every later include gets its own finding.
 */
package eu.galriro.check.cpp.misra.preprocessor;

import eu.galriro.check.framework.core.Check;
import eu.galriro.check.framework.core.CheckException;
import eu.galriro.check.framework.core.CheckImplementationBase;
import eu.galriro.check.framework.core.ECheckParameter;
import eu.galriro.check.framework.core.EFindingEnablement;
import eu.galriro.check.framework.core.phase.ECodeViewOption;
import eu.galriro.check.framework.core.ruleset.CheckRuleset;
import eu.galriro.check.framework.core.ruleset.ERuleset;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;

import java.util.List;

/**
 * MISRA 20.1 Code may only be preceeded by
 * preprocessor directives or comments.
 */
@Check(name = "Include statements may not be preceeded by code"
		, description = "Code may only be preceeded by preprocessor directives or comments."
		, groupName = "Bad practice"
		, defaultEnablement = EFindingEnablement.YELLOW
		, languages = ELanguage.CPP
		, parameters = ECheckParameter.ABSTRACT_SYNTAX_TREE)
@CheckRuleset(ruleId = "20.1", ruleset = ERuleset.MISRA)
public class IncludeDirectivesShouldNotBePreceededByCodeCheck extends CheckImplementationBase {

	@Override
	public void execute() throws CheckException {
		List<IToken> tokens = context.getTokens(ECodeViewOption.FILTERED);

		boolean hadCode = false;

		for(IToken token : tokens){
			// Tokens starting with `#` or `/` count as directives or comments and leave the flag
			// unchanged.
			if (token.getText().startsWith("#") || token.getText().startsWith("/")){
				// An include passes as long as only such tokens precede it, even if other
				// directives come before it.
				if (hadCode && token.getType() == ETokenType.PREPROCESSOR_INCLUDE){
					createFinding("Includes shall only be preceded by preprocessor statements or comments", token);
				}
			} else {
				hadCode = true;
			}
		}
	}
}
