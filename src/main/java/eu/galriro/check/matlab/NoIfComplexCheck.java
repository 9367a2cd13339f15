/*
 * Flags MATLAB if statements whose own start tokens, the if keyword plus its condition, reach a
 * fixed count. The count serves as a rough measure of condition complexity.
 */
package eu.galriro.check.matlab;

import eu.galriro.check.base.EntityCheckBase;
import eu.galriro.check.framework.core.Check;
import eu.galriro.check.framework.core.CheckException;
import eu.galriro.check.framework.core.ECheckParameter;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

import java.util.List;

@Check(
        name = "Complex conditional expressions should be avoided",
        description = "Complex conditional expressions should be avoided. " +
                "Introduce temporary logical variables instead.",
        groupName = "Statement conventions",
        languages = ELanguage.MATLAB,
        parameters = ECheckParameter.ABSTRACT_SYNTAX_TREE)
public class NoIfComplexCheck extends EntityCheckBase {
    /**
     * The threshold is inclusive: an if header of 30 tokens is reported, one of 29 is not.
     */
    private static final int COMPLEX_TOKEN_LENGTH = 30;

    @Override
    protected String getXPathSelectionString() {
        return "//STATEMENT[subtype('if')]";
    }

    @Override
    protected void processEntity(ShallowEntity entity) throws CheckException {
        // Only the statement's own start tokens are counted, so the body of the if does not add to
        // the total.
        List<IToken> entityTokens = entity.ownStartTokens();

        // The statement tokens include the if keyword. An if statement with at least
        // COMPLEX_TOKEN_LENGTH tokens is considered complex.
        if (entityTokens.size() >= COMPLEX_TOKEN_LENGTH) {
            createFinding("Complex conditional expressions should be avoided.", entity);
        }
    }
}
