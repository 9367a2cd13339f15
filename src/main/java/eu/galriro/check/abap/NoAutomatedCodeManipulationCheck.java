/*
 * Reports ABAP statements that create, delete or regenerate program code. The XPath query hands
 * every insert, generate and delete statement to processEntity. processEntity compares the
 * statement's leading token types with four fixed keyword prefixes and creates a finding that
 * names the matched prefix.
 */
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
 * Checks for the syntactic occurrence of code manipulating statements, which are used to create, delete or change program code automatically.
 * Note that this is not a comprehensive list and further statement (sequences) might exist.
 */
@Check(
		name = "No automated code manipulation",
		description = "Programs should not create, delete, or change coding.",
		groupName = "Bad practice",
		languages = {ELanguage.ABAP},
		parameters = {ECheckParameter.ABSTRACT_SYNTAX_TREE})
public class NoAutomatedCodeManipulationCheck extends EntityCheckBase {

	/** Format string of the finding message. */
	private static final String FINDING_MESSAGE = "Found automated manipulation of ABAP code by statement '%s'";

	/** {@inheritDoc} */
	@Override
	protected String getXPathSelectionString() {
		// The subtypes only narrow the candidates, so ordinary INSERT or DELETE statements arrive
		// here as well. Only the token prefixes in processEntity decide whether a finding is
		// created.
		return "//STATEMENT[subtype('insert') or subtype('generate') or subtype('delete')]";
	}

	/** {@inheritDoc} */
	@Override
	protected void processEntity(ShallowEntity entity) throws CheckException {
		// Only the entity's own start tokens are inspected, not those of any child entities.
		List<IToken> tokens = entity.ownStartTokens();
		
		// The four checks are independent ifs. Each prefix differs from the others within its
		// first two tokens, so at most one of them can match a given statement.
		if (TokenStreamUtils.startsWith(tokens, new ETokenType[] { ETokenType.INSERT, ETokenType.REPORT })) {
			createFinding(String.format(FINDING_MESSAGE, "INSERT REPORT"), entity);
		}

		// This prefix is three tokens long, so GENERATE SUBROUTINE without a following POOL token
		// does not match it.
		if (TokenStreamUtils.startsWith(tokens, new ETokenType[] { ETokenType.GENERATE, ETokenType.SUBROUTINE, ETokenType.POOL })) {
			createFinding(String.format(FINDING_MESSAGE, "GENERATE SUBROUTINE POOL"), entity);
		}

		if (TokenStreamUtils.startsWith(tokens, new ETokenType[] { ETokenType.GENERATE, ETokenType.REPORT })) {
			createFinding(String.format(FINDING_MESSAGE, "GENERATE REPORT"), entity);
		}

		if (TokenStreamUtils.startsWith(tokens, new ETokenType[] { ETokenType.DELETE, ETokenType.REPORT })) {
			createFinding(String.format(FINDING_MESSAGE, "DELETE REPORT"), entity);
		}
	}

}
