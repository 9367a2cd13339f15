package eu.galriro.check.abap;

import eu.galriro.check.base.EntityCheckBase;
import eu.galriro.check.framework.core.Check;
import eu.galriro.check.framework.core.CheckException;
import eu.galriro.check.framework.core.ECheckParameter;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.TokenStreamUtils;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

import java.util.List;

/**
 * This Check searches for the weak shallow entity subtype (perform) followed by two tokens
 * PERFORM followed by an id, the name of the subroutine,  that should be called, and then followed by (in program <program_name>) */
@Check(name = "No call to external form routines",
	   description = "External form routines should not be called.",
	   groupName = "Bad practice",
	   languages = { ELanguage.ABAP },
	   parameters ={ ECheckParameter.ABSTRACT_SYNTAX_TREE })
public class NoCallToExternalFormRoutinesCheck extends EntityCheckBase {


	/** {@inheritDoc} */
	@Override
	protected String getXPathSelectionString() {
		// The subtype selects every PERFORM. External calls are told apart from local ones only by
		// the token sequence tested below.
		return "//STATEMENT[subtype('perform')]";
	}

	/** {@inheritDoc} */
	@Override
	protected void processEntity(ShallowEntity entity) throws CheckException {
		List<IToken> entityTokens = entity.ownStartTokens();
		// The tokens must be contiguous: PERFORM, exactly one identifier, then IN PROGRAM. Any
		// other token between the routine name and IN PROGRAM prevents a match.
		if(TokenStreamUtils.containsSequence(entityTokens, 0, entityTokens.size()-1, new ETokenType[] {ETokenType.PERFORM, ETokenType.IDENTIFIER, ETokenType.IN, ETokenType.PROGRAM})) {
			createFinding("External form subroutines should not be called.", entity); 
		}
	}
}
