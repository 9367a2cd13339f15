/*
 * Reports `Get_`-prefixed calls inside the WHERE clause of PL/SQL SELECT statements and cursor
 * queries. The clause runs from the first WHERE up to the next GROUP, HAVING, ORDER or UNION
 * keyword, or to the end of the tokens.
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
@Check(name = "Prefer JOIN over Get_", description = "Do not use `Get`-functions if it's not absolutely needed --- join the tables instead.", groupName = "Performance", languages = ELanguage.PLSQL, parameters = ECheckParameter.ABSTRACT_SYNTAX_TREE, defaultEnablement = EFindingEnablement.OFF)
public class PreferJoinOverGetFunctionCheck extends EntityCheckBase {

    /** {@inheritDoc} */
    @Override
    protected void processEntity(ShallowEntity selectEntity) throws CheckException {
        List<IToken> tokens = PlSqlCustomCheckUtils.extractSelect(selectEntity);

        int whereIndex = TokenStreamUtils.firstTokenOfType(tokens, ETokenType.WHERE);
        if (whereIndex == -1) {
            // Queries without a WHERE keyword are not checked at all.
            return;
        }

        // Searching from whereIndex means only clause-ending keywords that come after WHERE limit
        // the scan.
        int endWhereIndex = TokenStreamUtils.firstTokenOfType(tokens, whereIndex, ETokenType.GROUP, ETokenType.HAVING,
                ETokenType.ORDER, ETokenType.UNION);
        if (endWhereIndex == -1) {
            endWhereIndex = tokens.size();
        }

        // The WHERE token itself is skipped, and the prefix match ignores case. In `WHERE
        // GET_NAME(id) = 'X' ORDER BY n`, the token GET_NAME is reported and scanning stops before
        // ORDER.
        for (IToken token : tokens.subList(whereIndex + 1, endWhereIndex)) {
            if (token.getText().toLowerCase().startsWith("get_")) {
                createFinding("`Get_` function in `WHERE` clause", token);
            }
        }
    }

    /** {@inheritDoc} */
    @Override
    protected String getXPathSelectionString() {
        return PlSqlCustomCheckUtils.SELECT_OR_CURSOR_XPATH;
    }
}
