/*
 * Reports CALL TRANSACTION statements that lack an authority check. A targeted call is accepted if
 * it carries WITH AUTHORITY-CHECK or its literal transaction code matches a configured
 * non-critical pattern. Otherwise one statement is located where an AUTHORITY_CHECK_TCODE call is
 * expected, looking past an enclosing or preceding SY-SUBRC condition. If that statement is such a
 * call, its tcode argument and its not_ok exception handling are inspected, and any flaws are
 * reported on it. If not, a missing-check finding is placed on the call itself.
 */
package eu.galriro.check.abap;

import eu.galriro.check.framework.core.Check;
import eu.galriro.check.framework.core.CheckException;
import eu.galriro.check.framework.core.ECheckParameter;
import eu.galriro.check.framework.core.EFindingEnablement;
import eu.galriro.check.framework.core.option.CheckOption;
import eu.galriro.check.framework.core.util.CheckUtils;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.TokenStreamUtils;
import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.util.LanguageFeatureParser;
import eu.galriro.check.framework.util.abap.FunctionCallInfo;
import eu.galriro.check.framework.util.tokens.TokenUtils;

import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.Set;

/**
 * Checks if calls to transactions via <code>CALL TRANSACTION</code> are preceded
 * by an authority check.
 * 
 * Until SAP_BASIS release 7.40 no authority check was performed for
 * <code>CALL TRANSACTION</code>, from SAP_BASIS release 7.40 on, a authority
 * check is only performed, if the addition <code>WITH AUTHORITY CHECK</code> is
 * used.
 * <p>
 * To solve this issue, the addition <code>WITH AUTHORITY CHECK</code> should be
 * added (if SAP_BASIS version is 7.40 or higher)or the function module
 * <code>AUTHORITY_CHECK_TCODE</code> should be called before.
 */
@Check(name = MissingAuthorityCheckForCallTransactionCheck.CHECK_NAME, description =
		"`CALL TRANSACTION` executes an transaction with the given transaction code. "
				+ "Until SAP_BASIS release 7.40 no authority check was performed for `CALL TRANSACTION`, "
				+ "from SAP_BASIS release 7.40 on, a authority check is only performed, if the addition `WITH AUTHORITY CHECK` is used.\n\n"
				+ "To solve this issue, the addition `WITH AUTHORITY CHECK` should be added "
				+ "(if SAP_BASIS version is 7.40 or higher)"
				+ "or the function module `AUTHORITY_CHECK_TCODE` should be called before.",
	parameters = ECheckParameter.ABSTRACT_SYNTAX_TREE, groupName = "Security",
	languages = { ELanguage.ABAP }, defaultEnablement = EFindingEnablement.RED)
public class MissingAuthorityCheckForCallTransactionCheck extends CallStatementCheckBase {

	/* package */ static final String AUTHORITY_CHECK_TCODE = "AUTHORITY_CHECK_TCODE";
	
	/**
	 * Logical name to associate the findings with this check in the check dropins
	 * configuration.
	 */
	/* package */ static final String CHECK_NAME = "Missing authority check at CALL TRANSACTION";

	// Patterns are applied with String.matches, so each must cover the whole code and is
	// case-sensitive: "Z.*" accepts ZSALES but not AZ1. The empty default makes every transaction
	// critical.
	@CheckOption(name = CHECK_NAME +  " - Non-critical transactions", description = "Comma separated list "
			+ "of transaction codes(regular expressions) which are non-critical and thus not require an authority-check.")
	private Set<String> nonCriticalTransactions = Collections.emptySet();
	
	@Override
	protected boolean isTargetedCallStatement(ETokenType typeOfsecondToken) {
		// Only CALL TRANSACTION statements are processed; other CALL forms are ignored by this
		// check.
		return typeOfsecondToken == ETokenType.TRANSACTION;
	}
	
	@Override
	protected void processCallStatement() throws CheckException {
		// The addition makes the runtime perform the authority check itself, so nothing before the
		// call needs inspecting.
		if (hasWithAuthorityCheckAddition()) {
			return;
		}

		checkAuthorityCheckBeforeAndCreateFindings();
	}

	private boolean hasWithAuthorityCheckAddition()  {
		// The WITH, AUTHORITY_CHECK pair may appear anywhere in the statement, searched from index
		// 0; -1 means it was not found.
		return TokenStreamUtils.firstTokenOfTypeSequence(getCallStatmentTokens(), 0,
				ETokenType.WITH, ETokenType.AUTHORITY_CHECK) != -1;
	}

	private void checkAuthorityCheckBeforeAndCreateFindings() throws CheckException {
		// Index 2 is the token right after CALL TRANSACTION, i.e. the transaction code, which may
		// be a literal or another token such as a variable.
		IToken calledTransaction = getCallStatmentTokens().get(2);
		if (isNoncriticalTransaction(calledTransaction)) {
			return;
		}

		ShallowEntity expectedAuthorityCheck = findStatementWhichShouldBeAuthorityCheck();
		// When this returns true, any flaws have already been reported on the check itself, so the
		// generic missing-check finding is not added as well.
		if (isAuthorityCheck(expectedAuthorityCheck, calledTransaction)) {
			return;
		}

		createFinding("Missing authority check before CALL TRANSACTION", getCallStatement());
	}

	private boolean isNoncriticalTransaction(IToken calledTransaction) {
		String transactionCode = CheckUtils.getUnquotedTextForCharacterLiteral(calledTransaction);
		// Only literal codes can be filtered; when no unquoted text is returned, the call is
		// treated as critical and checked.
		if (transactionCode == null) {
			return false;
		}
		return nonCriticalTransactions.stream().anyMatch(s -> transactionCode.matches(s));
	}

	private boolean isAuthorityCheck(ShallowEntity entity, IToken calledTransaction) throws CheckException {
		if (entity == null) {
			return false;
		}

		// An entity that is not a function call, or that calls another function, counts as no
		// authority check and leads to the missing-check finding.
		Optional<FunctionCallInfo> functionCallInfo = LanguageFeatureParser.ABAP.getFunctionCallInfo(entity);
		if (!functionCallInfo.isPresent()) {
			return false;
		}
		if (!AUTHORITY_CHECK_TCODE.equals(functionCallInfo.get().getFunctionName())) {
			return false;
		}

		createFindingsInCaseOfIneffectiveAuthorityCheck(entity, calledTransaction, functionCallInfo.get());
		// True even when findings about ineffective arguments were just created, so the caller
		// does not also report the call as unchecked.
		return true;
	}

	private void createFindingsInCaseOfIneffectiveAuthorityCheck(ShallowEntity entity, IToken calledTransaction,
			FunctionCallInfo authortiyCheckCallInfo) throws CheckException {
		// The tcode exporting argument must match the called transaction in token type and text.
		// 'VA01' against CALL TRANSACTION 'VA01' passes, while a variable holding the same value
		// differs in type and is reported.
		Optional<IToken> authorizedTransaction = authortiyCheckCallInfo.getPassedExportingToken("tcode");
		if (!authorizedTransaction.isPresent()) {
			createFinding("No transaction code passed to authority check before CALL TRANSACTION", entity);
		} else if (!TokenUtils.isEqualTypeAndText(authorizedTransaction.get(), calledTransaction)) {
			createFinding("Ineffective authority check before CALL TRANSACTION: Checks for transaction code "
					+ authorizedTransaction.get().getText() + " but called is " + calledTransaction.getText(),
					authorizedTransaction.get());
		}

		// This is checked independently of the tcode result, so one call can yield two findings.
		if (!authortiyCheckCallInfo.isSettingErrorCodeForException("not_ok")) {
			createFinding(
					"Ineffective authority check before CALL TRANSACTION: No error code set for exception 'not_ok'",
					entity);
		}
	}

	// Example: for IF sy-subrc = 0. CALL TRANSACTION ... ENDIF., the result is the statement
	// before the IF rather than before the call. It may return null when nothing precedes.
	private ShallowEntity findStatementWhichShouldBeAuthorityCheck() throws CheckException {
		ShallowEntity parent = getCallStatement().getParent();
		if (MissingCheckOfSySubrcCheckBase.isConditionalOnSySubrc(parent)
				&& isFirstChildStatement(getCallStatement())) {
			return getPrecedingStatement(parent);
		}
		// ELSE is a statement sibling of its IF, so the guarding IF is looked up among the
		// parent's earlier children.
		if (parent.getType() == EShallowEntityType.STATEMENT && "else".equals(parent.getSubtype())
				&& isFirstChildStatement(getCallStatement())) {
			ShallowEntity ifStatement = findSiblingIfForElse(parent);
			if (MissingCheckOfSySubrcCheckBase.isConditionalOnSySubrc(ifStatement)) {
				return getPrecedingStatement(ifStatement);
			}
		}

		ShallowEntity precedingEntity = getPrecedingStatement(getCallStatement());
		// This covers a guard such as IF sy-subrc <> 0. RETURN. ENDIF. placed between the check
		// and the call; only one such guard is stepped over.
		if (MissingCheckOfSySubrcCheckBase.isConditionalOnSySubrc(precedingEntity)) {
			precedingEntity = getPrecedingStatement(precedingEntity);
		}
		return precedingEntity;
	}

	private ShallowEntity findSiblingIfForElse(ShallowEntity entity) throws CheckException {
		// When several IF siblings match, the last one in the result is taken.
		List<ShallowEntity> ifSiblings = select(entity, "preceding-sibling::STATEMENT[subtype('if')]");
		if (ifSiblings.size() > 0) {
			return ifSiblings.get(ifSiblings.size() - 1);
		}
		return null;
	}

	private static boolean isFirstChildStatement(ShallowEntity entity) {
		// Only STATEMENT children count, and an empty list gives false.
		List<ShallowEntity> children = entity.getParent().getChildrenOfType(EShallowEntityType.STATEMENT);

		if (children.size() < 1) {
			return false;
		}

		return entity.equals(children.get(0));
	}

	private static ShallowEntity getPrecedingStatement(ShallowEntity entity) {
		// Siblings of other entity types are not counted. The result is null when the entity is
		// the first statement or is not among them (indexOf gives -1).
		List<ShallowEntity> siblings = entity.getParent().getChildrenOfType(EShallowEntityType.STATEMENT);

		int entityIndex = siblings.indexOf(entity);
		if (entityIndex > 0) {
			return siblings.get(entityIndex - 1);
		}
		return null;
	}

}
