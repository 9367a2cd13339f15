/*
 * Reports MATLAB if statements whose condition is just the integer literal 0. The framework hands
 * each entity matched by the XPath string to processEntity, which looks only at the entity's own
 * start tokens. The second token must be the literal 0, and the third token must be a newline,
 * semicolon or comma.
 */
package eu.galriro.check.matlab;

import eu.galriro.check.base.EntityCheckBase;
import eu.galriro.check.framework.core.Check;
import eu.galriro.check.framework.core.CheckException;
import eu.galriro.check.framework.core.ECheckParameter;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

import java.util.EnumSet;
import java.util.List;

@Check(
        name = "The conditional expression if 0 should be avoided",
        description = "The conditional expression if 0 should be avoided. " +
                "Using the block comment feature of the editor is preferred.",
        groupName = "Statement conventions",
        languages = ELanguage.MATLAB,
        parameters = ECheckParameter.ABSTRACT_SYNTAX_TREE)
public class NoIfZeroCheck extends EntityCheckBase {
    /**
     * With any other third token, for example an operator as in "if 0 + x", no finding is made.
     */
    private static final EnumSet<ETokenType> STATEMENT_SEPARATORS = EnumSet.of(ETokenType.EOL, ETokenType.SEMICOLON, ETokenType.COMMA);

    @Override
    protected String getXPathSelectionString() {
        return "//STATEMENT[subtype('if')]";
    }

    /**
     * Matches only the literal "if 0" followed directly by a separator. Forms such as "if 0.0",
     * "if (0)" or "if 0 % note" are not reported.
     */
    @Override
    protected void processEntity(ShallowEntity entity) throws CheckException {
        List<IToken> entityTokens = entity.ownStartTokens();

        // An if 0 statement consists of:
        // if + {INTEGER_LITERAL, '0'} + {EOL, SEMICOLON, COMMA}
        if ( entityTokens.size() < 3 ) {
            // Fewer than three tokens cannot hold keyword, literal and separator; this guard also
            // keeps the get(2) below in range.
            return;
        }

        IToken token = entityTokens.get(1);
        // The text is compared exactly, so only the spelling "0" counts.
        if ( token.getType() != ETokenType.INTEGER_LITERAL || ! token.getText().equals("0") ) {
            return;
        }

        token = entityTokens.get(2);
        if ( STATEMENT_SEPARATORS.contains(token.getType()) ) {
            // The finding is attached to the whole if entity, not to the literal token.
            createFinding("The conditional expression if 0 should be avoided.", entity);
        }
    }
}
