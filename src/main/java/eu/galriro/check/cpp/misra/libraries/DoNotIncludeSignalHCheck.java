/*
 * Flags C++ sources whose include directives name signal.h, by handing that name to the shared
 * include-scanning base. Unlike the setjmp.h check, its finding is enabled as RED by default.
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
 * The standard header file <signal.h> shall not be used.
 * </p>
 */
@Check(name = "The standard header file `signal.h` should not be used", description = "The standard header file `signal.h` should not be included because of undefined behaviour.", defaultEnablement = EFindingEnablement.RED, languages = { ELanguage.CPP }, groupName = "Bad practice", parameters = {ECheckParameter.ABSTRACT_SYNTAX_TREE})
@CheckRuleset(ruleId = "21.5", ruleset = ERuleset.MISRA)
public class DoNotIncludeSignalHCheck extends DoNotUseIncludeCheckBase {

	@Override
	protected String getIllegalHeaderFileName() {
		// Give the bare header name only, since the base adds the surrounding quote or
		// angle-bracket characters. A directive such as #include <signal.h> therefore matches.
		return "signal.h";
	}

}
