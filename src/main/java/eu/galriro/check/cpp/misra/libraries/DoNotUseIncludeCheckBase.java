/*
 * Reports each include directive that names one forbidden header, whose name a subclass supplies
 * through getIllegalHeaderFileName. execute collects the include tokens from the filtered token
 * view, tests each token's text against that name, and creates one finding per matching directive.
 */
package eu.galriro.check.cpp.misra.libraries;

import eu.galriro.check.framework.core.CheckException;
import eu.galriro.check.framework.core.CheckImplementationBase;
import eu.galriro.check.framework.core.phase.ECodeViewOption;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.TokenStreamUtils;

import java.util.EnumSet;
import java.util.List;

/** Checks if a header file is included. */
public abstract class DoNotUseIncludeCheckBase extends CheckImplementationBase {

	@Override
	public void execute() throws CheckException {

		// Only PREPROCESSOR_INCLUDE tokens are kept, so a header name that appears anywhere else
		// in the code is never examined.
		List<IToken> allIncludes = TokenStreamUtils.findAllTokens(context.getTokens(ECodeViewOption.FILTERED),
				EnumSet.of(ETokenType.PREPROCESSOR_INCLUDE));

		for (IToken include : allIncludes) {
			String tokenText = include.getText();

			// The quote or bracket must directly precede the name, so "sys/setjmp.h" does not
			// match "setjmp.h".
			if (tokenText.contains("\"" + getIllegalHeaderFileName() + "\"")
					|| tokenText.contains("<" + getIllegalHeaderFileName() + ">")) {
				// The finding is attached to the include token, so two directives for the same
				// header give two findings.
				createFinding("The standard header file `" + getIllegalHeaderFileName() + "` should not be used",
						include);
			}
		}
	}

	/** The name of the illegal header file, including the file ending. */
	protected abstract String getIllegalHeaderFileName();
}
