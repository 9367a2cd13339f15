package eu.galriro.check.abap;

import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.typetracker.ITypeResolution;
import eu.galriro.check.framework.typetracker.ScopedTypeLookup;

import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * An Open SQL statement writing to a database table: {@code INSERT},
 * {@code UPDATE}, {@code MODIFY} or {@code DELETE} whose target is no internal
 * table (no declared variable, no {@code TABLE}/{@code INDEX} addition).
 */
public class OpenSqlWriteStatement {

	/** The keywords of write statements. */
	private static final Set<ETokenType> WRITE_KEYWORDS = Set.of(ETokenType.INSERT, ETokenType.UPDATE,
			ETokenType.MODIFY, ETokenType.DELETE);

	/** The first token of the statement (INSERT, UPDATE, MODIFY, DELETE). */
	private final IToken statementStartToken;

	/** The name of the database table. */
	private final String tableName;

	/** The token naming the database table. */
	private final IToken tableNameToken;

	/** Constructor. */
	private OpenSqlWriteStatement(IToken statementStartToken, IToken tableNameToken) {
		this.statementStartToken = statementStartToken;
		this.tableNameToken = tableNameToken;
		this.tableName = tableNameToken.getText();
	}

	/**
	 * Returns the write statement of the tokens (a statement of the entity), or
	 * null if they are no Open SQL write to a database table.
	 */
	public static OpenSqlWriteStatement create(ShallowEntity entity, List<IToken> tokens,
			ITypeResolution typeResolution) {
		if (tokens.size() < 2 || !WRITE_KEYWORDS.contains(tokens.get(0).getType())) {
			return null;
		}
		for (IToken token : tokens) {
			String text = token.getText().toLowerCase(Locale.ROOT);
			if (text.equals("index") || text.equals("adjacent") || text.equals("assigning")
					|| text.equals("transporting")) {
				return null;
			}
		}
		int targetIndex = 1;
		String next = tokens.get(1).getText().toLowerCase(Locale.ROOT);
		if (next.equals("table")) {
			// INSERT/MODIFY/DELETE TABLE itab: internal table
			return null;
		}
		if (next.equals("from") || next.equals("into")) {
			targetIndex = 2;
		}
		if (tokens.get(0).getType() == ETokenType.INSERT && targetIndex == 1) {
			// INSERT wa INTO [TABLE] itab addresses an internal table, INSERT dbtab FROM wa the database
			for (int i = 2; i < tokens.size(); i++) {
				if (tokens.get(i).getText().equalsIgnoreCase("into")) {
					return null;
				}
			}
		}
		if (targetIndex >= tokens.size() || tokens.get(targetIndex).getType() != ETokenType.IDENTIFIER) {
			return null;
		}
		String target = tokens.get(targetIndex).getText();
		if (target.startsWith("<") || target.contains("-")) {
			// field symbols and components are internal
			return null;
		}
		ScopedTypeLookup lookup = typeResolution.getTypeLookup(entity);
		if (lookup.containsVariable(target) || lookup.containsVariable(target.toLowerCase(Locale.ROOT))
				|| lookup.containsVariable(target.toUpperCase(Locale.ROOT))) {
			return null;
		}
		return new OpenSqlWriteStatement(tokens.get(0), tokens.get(targetIndex));
	}

	/** Returns the first token of the statement. */
	public IToken getStatementStartToken() {
		return statementStartToken;
	}

	/** Returns the token naming the written table. */
	public IToken getTableNameToken() {
		return tableNameToken;
	}

	/**
	 * Returns whether the statement writes to an internal table. This is never
	 * the case for a created statement, as {@link #create} gives no statement for
	 * writes to internal tables.
	 */
	public boolean targetsInternalTable() {
		return false;
	}

	/** Returns the name of the written table. */
	public String getTableName() {
		return tableName;
	}

	/**
	 * Returns whether the table is a standard table of SAP: its name is not in
	 * the customer name ranges (Y, Z) and not in a registered namespace
	 * ({@code /NS/}).
	 */
	public boolean targetsStandardDatabaseTable() {
		String name = tableName.toUpperCase(Locale.ROOT);
		return !name.startsWith("Z") && !name.startsWith("Y") && !name.startsWith("/");
	}
}
