/*
 * Flags C++ sources whose include directives name setjmp.h. It only supplies that header name to
 * the shared include-scanning base class, which does all the token matching and reporting.
 */
package eu.galriro.check.cpp.misra.libraries;

import eu.galriro.check.framework.core.Check;
import eu.galriro.check.framework.core.ECheckParameter;
import eu.galriro.check.framework.core.EFindingEnablement;
import eu.galriro.check.framework.core.ruleset.CheckRuleset;
import eu.galriro.check.framework.core.ruleset.ERuleset;
import eu.galriro.check.framework.scanner.ELanguage;

/**
 * <p>
 * The standard header file <setjmp.h> shall not be used.
 * </p>
 */
@Check(name = "The standard header file `setjmp.h` should not be used", description = "The standard header file `setjmp.h` should not be included because of undefined behaviour.", defaultEnablement = EFindingEnablement.YELLOW, languages = { ELanguage.CPP }, groupName = "Bad practice", parameters = {ECheckParameter.ABSTRACT_SYNTAX_TREE})
@CheckRuleset(ruleId = "21.4", ruleset = ERuleset.MISRA)
public class DoNotIncludeSetJmpCheck extends DoNotUseIncludeCheckBase {

	@Override
	protected String getIllegalHeaderFileName() {
		// Give the bare name without brackets or quotes, because the base wraps it in both forms
		// itself. For example, both #include <setjmp.h> and #include "setjmp.h" are reported.
		return "setjmp.h";
	}

}
