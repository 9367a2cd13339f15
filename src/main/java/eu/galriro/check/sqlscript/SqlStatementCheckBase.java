/*
 * Provides the shared flow for checks on SQLScript statements. It selects statement entities of
 * subtype "SQL", drops those whose name is in the exclusion list, and wraps each remaining entity
 * in an SqlStatement passed to the subclass's checkSqlStatement. initialize must run before
 * filtering, because it fills the lowercased exclusion set from the excludeStatements hook.
 */
package eu.galriro.check.sqlscript;

import eu.galriro.check.base.EntityCheckBase;
import eu.galriro.check.framework.core.CheckException;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.sqlscript.sqlstatement.SqlQuery;
import eu.galriro.check.sqlscript.sqlstatement.SqlStatement;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import org.solmerio.lib.commons.collections.CollectionUtils;

public abstract class SqlStatementCheckBase extends EntityCheckBase {

	/**
	 * Holds the lowercased exclusion names; it stays empty unless initialize has copied the hook's
	 * entries into it.
	 */
	private final HashSet<String> excludeStatements = new HashSet<>();

	@Override
	protected String getXPathSelectionString() {
		return "//STATEMENT[subtype('SQL')]";
	}

	@Override
	public void initialize() {
		// Entries are lowercased but entity names are compared unchanged in isExcluded, so only
		// entities whose names are already lowercase can match.
		for (String exclude : excludeStatements()) {
			excludeStatements.add(exclude.toLowerCase());
		}
	}

	@Override
	protected List<ShallowEntity> filterEntities(List<ShallowEntity> entities) {
		return CollectionUtils.filter(entities, entity -> !isExcluded(entity));
	}

	private boolean isExcluded(ShallowEntity entity) {
		return excludeStatements.contains(entity.getName());
	}

	/**
	 * Subclasses override this to exclude statements by name; the default list is empty, so
	 * nothing is filtered.
	 */
	protected List<String> excludeStatements() {
		return Collections.emptyList();
	}

	@Override
	protected void processEntity(ShallowEntity entity) throws CheckException {
		checkSqlStatement(new SqlStatement(entity));
	}

	protected abstract void checkSqlStatement(SqlStatement statement) throws CheckException;

	/**
	 * Marks a finding from the query's begin token to its end token, so it covers the whole query,
	 * subqueries included.
	 */
	protected void createFinding(String message, SqlQuery query) throws CheckException {
		createFinding(message, query.getBeginToken(), query.getEndToken());
	}
}
