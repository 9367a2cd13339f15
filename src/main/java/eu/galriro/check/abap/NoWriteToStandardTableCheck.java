/*
 * Reports INSERT, MODIFY, UPDATE and DELETE statements that write to a standard database table,
 * using the filtered syntax tree and type resolution. Statements that the shared ABAP utility
 * marks as ignored for database checks are dropped first. The rest are turned into an
 * OpenSqlWriteStatement, which decides whether the target is a standard table and supplies the
 * keyword token and table name for the message.
 */
package eu.galriro.check.abap;

import eu.galriro.check.base.EntityCheckBase;
import eu.galriro.check.framework.core.Check;
import eu.galriro.check.framework.core.CheckException;
import eu.galriro.check.framework.core.ECheckParameter;
import eu.galriro.check.framework.core.phase.ECodeViewOption;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.util.abap.AbapCheckUtils;

import java.util.List;

/**
 * Checks for forbidden construct.
 */
@Check(name = "No write access to SAP standard tables", description = "Write accesses to SAP standard tables by customized program components should not occur.", groupName = "Bad practice", languages = {
        ELanguage.ABAP }, parameters = { ECheckParameter.ABSTRACT_SYNTAX_TREE, ECheckParameter.TYPE_RESOLUTION })
public class NoWriteToStandardTableCheck extends EntityCheckBase {

	private static final String FINDING_MESSAGE = "%s statement should not write to standard table '%s'.";

	@Override
	protected String getXPathSelectionString() {
		return "//STATEMENT[subtype('insert') or subtype('modify') or subtype('update') or subtype('delete')]";
	}

	@Override
	protected void processEntity(ShallowEntity currentEntity) throws CheckException {

		// This exemption test runs before any token parsing, so an ignored statement never reaches
		// OpenSqlWriteStatement.
		if (AbapCheckUtils.isIgnoredForDatabaseChecks(currentEntity,
				context.getAbstractSyntaxTree(ECodeViewOption.FILTERED), context.getUniformPath())) {
			return;
		}

		List<IToken> tokens = currentEntity.ownStartTokens();
		if (tokens == null || tokens.size() < 1) {
			return;
		}

		OpenSqlWriteStatement statement = OpenSqlWriteStatement.create(currentEntity, tokens,
				context.getTypeResolution(ECodeViewOption.FILTERED));
		// A null result is treated as nothing to report.
		if (statement == null) {
			return;
		}

		if (statement.targetsStandardDatabaseTable()) {
			String message = String.format(FINDING_MESSAGE, statement.getStatementStartToken().getText(),
					statement.getTableName());
			// The finding is anchored on the first start token rather than on the whole statement
			// entity.
			createFinding(message, tokens.get(0));
			return;
		}
	}

}
