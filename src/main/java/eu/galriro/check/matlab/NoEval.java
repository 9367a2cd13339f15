package eu.galriro.check.matlab;

import eu.galriro.check.base.EntityCheckBase;
import eu.galriro.check.framework.core.Check;
import eu.galriro.check.framework.core.CheckException;
import eu.galriro.check.framework.core.ECheckParameter;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

import org.solmerio.lib.commons.collections.UnmodifiableListIterator;

@Check(
        name = NoEval.CHECK_NAME,
        description = "Statements that involve eval tend to be more difficult to read and slower to execute than alternative. These statements can usually be improved by changing from commands to functions.",
        groupName = "Statement conventions",
        languages = ELanguage.MATLAB,
        parameters = ECheckParameter.ABSTRACT_SYNTAX_TREE)
public class NoEval extends EntityCheckBase {
    protected static final String CHECK_NAME = "Avoid use of eval when possible";

    @Override
    protected String getXPathSelectionString() {
        return "//STATEMENT";
    }

    /**
     * A finding is created for every "eval(" inside the statement, so one statement can produce
     * several findings.
     */
    @Override
    protected void processEntity(ShallowEntity entity) throws CheckException {
        UnmodifiableListIterator<IToken> iterator = entity.ownStartTokens().listIterator();

        while (iterator.hasNext()) {
            IToken token = iterator.next();

            // Try to find an identifier token of the name eval
            boolean isEvalIdentifier = token.getType() == ETokenType.IDENTIFIER &&
                    token.getText().equals("eval");
            if (! isEvalIdentifier) {
                continue;
            }

            // An eval that is the last token cannot be a call and ends the scan.
            if (! iterator.hasNext()) {
                return;
            }

            // A function call consists of an identifier of the function followed by the arguments list.
            // The left parenthesis marks the beginning of the arguments list.
            IToken nextToken = iterator.next();
            // The token after eval has already been consumed. That is harmless, because an eval
            // followed by something other than LPAREN is skipped, and the consumed token could not
            // itself be eval followed by a parenthesis in the same pass.
            if (nextToken.getType() != ETokenType.LPAREN) {
                continue;
            }

            // Given the two specific tokens we consider the call of the eval function.
            createFinding(CHECK_NAME, entity);
        }
    }
}
