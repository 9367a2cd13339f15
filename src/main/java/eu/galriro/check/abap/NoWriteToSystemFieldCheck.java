/*
 * Reports ABAP statements that write to a system field, meaning an identifier of the form sy-...
 * or syst-..., optionally prefixed with an exclamation mark. Every statement is selected, and
 * processEntity picks one handler by the first of these token types it finds: =, MOVE, CLEAR,
 * WRITE, INTO. Each handler finds the single position where its statement form puts the write
 * target and passes that token to checkIdentifier, which applies the pattern and the sy-lsind
 * exemption. Only one target token per statement is examined.
 */
package eu.galriro.check.abap;

import static eu.galriro.check.framework.scanner.ETokenType.ASSERT;
import static eu.galriro.check.framework.scanner.ETokenType.CHECK;
import static eu.galriro.check.framework.scanner.ETokenType.CLEAR;
import static eu.galriro.check.framework.scanner.ETokenType.ELSEIF;
import static eu.galriro.check.framework.scanner.ETokenType.EQ;
import static eu.galriro.check.framework.scanner.ETokenType.IF;
import static eu.galriro.check.framework.scanner.ETokenType.INTO;
import static eu.galriro.check.framework.scanner.ETokenType.MOVE;
import static eu.galriro.check.framework.scanner.ETokenType.TO;
import static eu.galriro.check.framework.scanner.ETokenType.WHILE;
import static eu.galriro.check.framework.scanner.ETokenType.WRITE;
import static eu.galriro.check.framework.shallowparser.TokenStreamUtils.containsAny;
import static eu.galriro.check.framework.shallowparser.TokenStreamUtils.firstTokenOfType;
import static eu.galriro.check.framework.shallowparser.TokenStreamUtils.startsWith;

import eu.galriro.check.base.EntityCheckBase;
import eu.galriro.check.framework.core.Check;
import eu.galriro.check.framework.core.CheckException;
import eu.galriro.check.framework.core.ECheckParameter;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

import java.util.List;
import java.util.regex.Pattern;

/**
 * Checks for forbidden construct.
 */
@Check(name = "No write access to system fields", description = "System fields (`Sy-xxxx`, fields of structure `SYST`) should only be read (as they are set by the runtime environment).", groupName = "Bad practice", languages = {
        ELanguage.ABAP }, parameters = { ECheckParameter.ABSTRACT_SYNTAX_TREE })
public class NoWriteToSystemFieldCheck extends EntityCheckBase {

	private static final String FINDINGS_TEXT = "Write to system field `%s`";

	// The match covers the whole text and ignores case, so sy-subrc, SYST-UNAME and !sy-tabix all
	// match, while lv_sy-x or a bare sy without a hyphen do not.
	private static final Pattern PATTERN_SYSTEM_FIELD = Pattern.compile("!?(sy|syst)-.*", Pattern.CASE_INSENSITIVE);
	
	/**
	 * System field that may be written to and is therefore not reported.
	 */
	private static final String SY_LSIND_SYSTEM_FIELD = "sy-lsind";

	@Override
	protected String getXPathSelectionString() {
		return "//STATEMENT";
	}

	@Override
	protected void processEntity(ShallowEntity entity) throws CheckException {

		List<IToken> tokens = entity.ownStartTokens();
		// The order of these tests decides the handler. A statement containing both = and INTO,
		// for instance, is handled only as an assignment, and its INTO target is not checked.
		if (containsAny(tokens, EQ)) {
			checkAssignmentStatement(entity);
		} else if (containsAny(tokens, MOVE)) {
			checkMoveStatement(entity);
		} else if (containsAny(tokens, CLEAR)) {
			checkClearStatement(entity);
		} else if (containsAny(tokens, WRITE)) {
			checkWriteStatement(entity);
		} else if (containsAny(tokens, INTO)) {
			checkStatementWithIntoToken(entity);
		}

	}

	private void checkMoveStatement(ShallowEntity entity) throws CheckException {
		List<IToken> tokens = entity.ownStartTokens();

		if (tokens.size() < 4) {
			return;
		}
		// moving to a system field is always MOVE X TO sy-x
		checkIdentifier(tokens.get(3));
	}
	
	private void checkIdentifier(IToken currentToken) throws CheckException {
		String identifierText = currentToken.getText();
		if (PATTERN_SYSTEM_FIELD.matcher(identifierText).matches()) {
			// The exemption compares the whole text while ignoring case, so SY-LSIND is exempt as
			// well.
			if (!identifierText.equalsIgnoreCase(SY_LSIND_SYSTEM_FIELD)) {
				createFinding(String.format(FINDINGS_TEXT, identifierText), currentToken);
			}
		}
	}
	
	private void checkAssignmentStatement(ShallowEntity entity) throws CheckException {
		List<IToken> tokens = entity.ownStartTokens();
		if(startsWith(tokens, IF, ELSEIF, CHECK, WHILE, ASSERT)) {
			return;
		}
		// Guards the index access below for a statement with no start tokens.
		if (tokens.size() < 1) {
			return;
		}
		// For an assignment the target is taken to be the first token, e.g. sy-subrc = 4 reports
		// sy-subrc; only the left-hand side is examined.
		checkIdentifier(tokens.get(0));
	}

	private void checkClearStatement(ShallowEntity entity) throws CheckException {
		List<IToken> tokens = entity.ownStartTokens();
		if (tokens.size() >= 2) {
			// Only the first operand after CLEAR is examined, e.g. CLEAR sy-subrc.
			checkIdentifier(tokens.get(1));
		}
	}

	private void checkWriteStatement(ShallowEntity entity) throws CheckException {
		List<IToken> tokens = entity.ownStartTokens();
		int positionOfToToken = firstTokenOfType(tokens, TO);
		if (positionOfToToken == -1) {
			return;
		}
		// Requires a token after TO: with TO at index 2, the list needs at least four tokens.
		if (tokens.size() < positionOfToToken + 2) {
			return;
		}
		// write x to sy-x. Position of identifier is always after TO
		checkIdentifier(tokens.get(positionOfToToken + 1));
	}

	private void checkStatementWithIntoToken(ShallowEntity entity) throws CheckException {
		List<IToken> tokens = entity.ownStartTokens();
		int positionOfIntoToken = firstTokenOfType(tokens, INTO);
		if (positionOfIntoToken == -1) {
			return;
		}
		// Same bound as for TO: the target sits right after INTO, so at least one token must
		// follow it.
		if (tokens.size() < positionOfIntoToken + 2) {
			return;
		}
		// select INTO sy-x. Position of identifier is always after INTO
		checkIdentifier(tokens.get(positionOfIntoToken + 1));
	}
}
