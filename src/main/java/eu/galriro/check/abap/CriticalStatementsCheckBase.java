package eu.galriro.check.abap;

import eu.galriro.check.base.EntityCheckBase;
import eu.galriro.check.framework.core.CheckException;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.shallowparser.TokenStreamUtils;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.util.abap.AbapLanguageFeatureParser;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.solmerio.lib.commons.string.StringUtils;

/**
 * A check for searching critical statements like GENERATE, EDITOR-CALL etc. For
 * every critical statement found a finding is created.
 * 
 */
public abstract class CriticalStatementsCheckBase extends EntityCheckBase {

	/** The XPath string for the entity selection. */
	private String xPathSelectonString;

	/**
	 * Map which contains the subtype (statement keyword) as a key, and the value
	 * contains an array with tokens which build the 'full' statement. The
	 * description is important why this is needed - and how the subTypeToTokensMap
	 * does work together with the XPath selection.
	 * <p>
	 * The XPath selection only selects STATEMENT entities by their subtype, which
	 * is the first keyword of the statement. This would find all CALL statements
	 * even if only CALL TRANSACTION (or CALL TRANSFORMATION) is configured. So a
	 * mapping is needed which 'maps' for example subtype CALL to the tokens
	 * CALL TRANSACTION. So for subtype CALL it is checked whether the entity
	 * starts with these tokens. Entities which do not start with these tokens
	 * (e.g. CALL METHOD or CALL FUNCTION), will not be found.
	 */
	private final Map<String, ETokenType[]> subTypeToTokensMap = new HashMap<>();

	/** {@inheritDoc} */
	@Override
	protected String getXPathSelectionString() {
		// The option is re-parsed on every call, so the subtype map is filled here and has to be
		// ready before processEntity runs.
		parseStatementsOption();
		return xPathSelectonString;
	}

	/** Parses the passed options and creates the XPath selection string. */
	private void parseStatementsOption() {
		StringBuilder xPathSelection = new StringBuilder("//STATEMENT[subtype('");
		Iterator<String> iterator = getStatements().iterator();
		while (iterator.hasNext()) {
			String[] keywords = iterator.next().trim().split("\\s+");

			// Blank entries are skipped.
			if (StringUtils.isEmpty(keywords[0])) {
				continue;
			}

			// special handling for 'EXEC SQL'
			// with 'EXEC SQL' the subtype will be native SQL
			String subType = AbapLanguageFeatureParser.normalizeVariable(keywords[0]);
			// The parser uses "native SQL" as the subtype for EXEC SQL statements.
			if (subType.equals("exec")) {
				subType = "native SQL";
			}
			xPathSelection.append(subType);
			// A separator is added only when a further entry follows, so a blank last entry leaves
			// a trailing "') or subtype('" before the closing text, which yields an empty subtype
			// clause.
			if (iterator.hasNext()) {
				xPathSelection.append("') or subtype('");
			}

			// Single-keyword entries stay out of the map, so any statement of that subtype is
			// reported.
			if (keywords.length > 1) {
				addToSubTypesToTokensMap(subType, keywords);
			}
		}

		xPathSelection.append("')]");
		xPathSelectonString = xPathSelection.toString();
	}

	/**
	 * In this method mappings of the statement are created. See more information in
	 * the comment of {@link #subTypeToTokensMap}.
	 */
	private void addToSubTypesToTokensMap(String subType, String[] keywords) {
		ETokenType[] tokenTypes = new ETokenType[keywords.length];

		for (int i = 0; i < keywords.length; i++) {
			// Each keyword must name an ETokenType constant, with a hyphen mapped to an underscore,
			// or valueOf throws IllegalArgumentException.
			tokenTypes[i] = ETokenType.valueOf(keywords[i].toUpperCase().replace('-', '_'));
		}

		// Two entries that share a first keyword, such as CALL TRANSACTION and CALL DIALOG,
		// overwrite each other, and only the last one survives.
		subTypeToTokensMap.put(subType, tokenTypes);
	}

	/** {@inheritDoc} */
	@Override
	protected void processEntity(ShallowEntity entity) throws CheckException {
		String subtype = entity.getSubtype();
		String statement;
		if (subTypeToTokensMap.containsKey(subtype)) {
			ETokenType[] startTokens = subTypeToTokensMap.get(subtype);
			// Statements of a mapped subtype that do not start with the configured token sequence
			// are ignored.
			if (TokenStreamUtils.startsWith(entity.ownStartTokens(), startTokens) == false) {
				return;
			}
			// The reported text is the configured token sequence, for example "GENERATE SUBROUTINE
			// POOL".
			statement = StringUtils.concat(startTokens, " ");
		} else {
			statement = subtype.toUpperCase();
		}

		createFinding(getFindingsMessage() + "`" + statement + "`", entity);
	}

	/** The statements which should tried to find. */
	protected abstract Set<String> getStatements();

	/** the findings message. */
	protected abstract String getFindingsMessage();

}
