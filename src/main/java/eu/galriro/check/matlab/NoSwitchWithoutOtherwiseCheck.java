/*
 * Reports each MATLAB switch statement where none of the direct children has an otherwise token
 * among its own start tokens.
 */
package eu.galriro.check.matlab;

import eu.galriro.check.base.EntityCheckBase;
import eu.galriro.check.framework.core.Check;
import eu.galriro.check.framework.core.CheckException;
import eu.galriro.check.framework.core.ECheckParameter;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.shallowparser.TokenStreamUtils;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

@Check(
        name = "A switch statement should include the otherwise condition",
        description = "A switch statement should include the otherwise condition. " +
                "Leaving the otherwise out is a common error, which can lead to unexpected results.",
        groupName = "Statement conventions",
        languages = ELanguage.MATLAB,
        parameters = ECheckParameter.ABSTRACT_SYNTAX_TREE)
public class NoSwitchWithoutOtherwiseCheck extends EntityCheckBase {
    @Override
    protected String getXPathSelectionString() {
        return "//STATEMENT[subtype('switch')]";
    }

    @Override
    protected void processEntity(ShallowEntity entity) throws CheckException {
        // Only direct children and only their own start tokens are searched, so an otherwise
        // inside a nested switch does not satisfy the outer one.
        for (ShallowEntity child : entity.getChildren()) {
            // Search for the token otherwise at the beginning of the switch cases
            if (TokenStreamUtils.firstTokenOfType(child.ownStartTokens(), ETokenType.OTHERWISE) == -1) {
                // A child without otherwise decides nothing, so the search moves on to the next
                // child.
                continue;
            }

            // There is an otherwise
            return;
        }

        // Reached only when no child had otherwise, which includes a switch with no children at
        // all.
        createFinding("A switch statement should include the otherwise condition.", entity);
    }
}
