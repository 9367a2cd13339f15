package eu.galriro.check.abap;

import eu.galriro.check.base.EntityCheckBase;
import eu.galriro.check.framework.core.Check;
import eu.galriro.check.framework.core.CheckException;
import eu.galriro.check.framework.core.ECheckParameter;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

import java.util.List;

/**
 * This {@link NoNonClassBasedExceptionViaRaiseCheck} checks for RAISE statements whose second token is neither
 * EXCEPTION nor EVENT, i.e. statements that raise a non-class-based exception.
 * */
@Check(
		name = "No non-class-based exceptions via RAISE statement",
		description = "Non-class-based exceptions should not be thrown using `RAISE` statement. Use `MESSAGE Ennn with <...> RAISING <exception>` "
				+ "or class based exceptions via `RAISE EXCEPTION <...>` instead.",
		groupName = "Bad practice",
		languages = { ELanguage.ABAP },
		parameters = { ECheckParameter.ABSTRACT_SYNTAX_TREE })
public class NoNonClassBasedExceptionViaRaiseCheck extends EntityCheckBase {

	/** {@inheritDoc} */
	@Override
	protected String getXPathSelectionString() {
		return "//STATEMENT[subtype('raise') ]";
	}

	/** {@inheritDoc} */
	@Override
	protected void processEntity(ShallowEntity entity) throws CheckException {
		List<IToken> tokens = entity.ownStartTokens();
		// RAISE statements with fewer than two start tokens get no finding, and tokens.get(1)
		// below cannot fail.
		if(tokens.size() < 2) {
			return;
		}
		// The first token will always be RAISE because only the Entities for raise statements are given back
		// Because of that the second token tells us which kind of RAISE is used
		ETokenType typeOfSecondToken = tokens.get(1).getType();

		// Only RAISE EXCEPTION, RAISE RESUMABLE EXCEPTION and RAISE EVENT are exempt. Any other second token,
		// such as a plain exception name, is reported.
		if(typeOfSecondToken != ETokenType.EXCEPTION && typeOfSecondToken != ETokenType.EVENT
				&& !"RESUMABLE".equalsIgnoreCase(tokens.get(1).getText())) {
			createFinding("A non-class-based exception should not be thrown using `RAISE`", entity);
		}
	}
}
