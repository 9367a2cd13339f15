/*
 * Flags PL/SQL SELECT statements and cursor queries whose column list begins with a bare `*`.
 * Entities come from the shared select-or-cursor XPath. extractSelect trims a cursor's tokens so
 * they start at SELECT, which lets one prefix test work for both kinds.
 */
package eu.galriro.check.plsql;

import eu.galriro.check.base.EntityCheckBase;
import eu.galriro.check.framework.core.Check;
import eu.galriro.check.framework.core.CheckException;
import eu.galriro.check.framework.core.ECheckParameter;
import eu.galriro.check.framework.core.EFindingEnablement;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.TokenStreamUtils;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

import java.util.List;

/**
 * Check for {@link ELanguage#PLSQL}.
 */
@Check(name = "No SELECT *", description = "A query with the format `SELECT * FROM xxx` should not be used --- only select the columns you actually need for optimal performance.", groupName = "Performance", languages = ELanguage.PLSQL, parameters = ECheckParameter.ABSTRACT_SYNTAX_TREE, defaultEnablement = EFindingEnablement.YELLOW)
public class NoSelectStarCheck extends EntityCheckBase {

    /** {@inheritDoc} */
    @Override
    protected void processEntity(ShallowEntity selectOrAttribute) throws CheckException {
        List<IToken> tokens = PlSqlCustomCheckUtils.extractSelect(selectOrAttribute);

        // Only SELECT immediately followed by `*` matches, so `SELECT t.* FROM t` and `SELECT
        // COUNT(*) FROM t` produce no finding.
        if (TokenStreamUtils.startsWith(tokens, ETokenType.SELECT, ETokenType.MULT)) {
            // Index 1 is the `*` token, so the finding points at the star itself.
            createFinding("Usage of `SELECT * FROM xxx` should be avoided", tokens.get(1));
        }
    }

    /** {@inheritDoc} */
    @Override
    protected String getXPathSelectionString() {
        return PlSqlCustomCheckUtils.SELECT_OR_CURSOR_XPATH;
    }
}
