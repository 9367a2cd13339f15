/*
 * Counts the columns selected by plain PL/SQL SELECT statements and reports a statement whose
 * count exceeds the configurable threshold. The column list is taken as the tokens after the first
 * one, up to the earlier of the first INTO or FROM. That range is then split at commas outside
 * parentheses.
 */
package eu.galriro.check.plsql;

import eu.galriro.check.base.EntityCheckBase;
import eu.galriro.check.framework.core.Check;
import eu.galriro.check.framework.core.CheckException;
import eu.galriro.check.framework.core.ECheckParameter;
import eu.galriro.check.framework.core.EFindingEnablement;
import eu.galriro.check.framework.core.option.CheckOption;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.TokenStreamUtils;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

import java.util.List;

/**
 * Check for {@link ELanguage#PLSQL}.
 */
@Check(name = "Plain SQL SELECT column count", description = "In case you have to select lots of columns, a cursor and `FOR` loop is the better way as you don't need to add so many local variables.", groupName = "Bad practice", languages = ELanguage.PLSQL, parameters = ECheckParameter.ABSTRACT_SYNTAX_TREE, defaultEnablement = EFindingEnablement.YELLOW)
public class PlainSqlColumnCountCheck extends EntityCheckBase {

    /** Maximum number of columns in a {@code SELECT} statement. */
    @CheckOption(name = "Column Threshold", description = "Maximum number of columns in a plain SQL SELECT statement")
    public int columnThreshold = 5;

    /** {@inheritDoc} */
    @Override
    protected void processEntity(ShallowEntity select) throws CheckException {
        List<IToken> tokens = select.ownStartTokens();

        int intoIndex = TokenStreamUtils.firstTokenOfType(tokens, ETokenType.INTO);
        // A missing INTO or FROM is mapped to the token count, so Math.min below picks the other
        // keyword, or the list end when both are absent.
        if (intoIndex == -1) {
            intoIndex = tokens.size();
        }

        int fromIndex = TokenStreamUtils.firstTokenOfType(tokens, ETokenType.FROM);
        if (fromIndex == -1) {
            fromIndex = tokens.size();
        }

        // Commas inside parentheses do not split. For example, `SELECT a, NVL(b, 0), c INTO x, y,
        // z FROM t` gives the range `a , NVL ( b , 0 ) , c`, which counts as three columns.
        List<List<IToken>> columns = TokenStreamUtils.splitWithNesting(
                tokens.subList(1, Math.min(intoIndex, fromIndex)), ETokenType.COMMA, ETokenType.LPAREN,
                ETokenType.RPAREN);

        // The comparison is strict: with the default of 5, five columns pass and six raise a
        // finding.
        if (columns.size() > columnThreshold) {
            createFinding("Plain `SQL SELECT` with " + columns.size() + " columns", select);
        }
    }

    /** {@inheritDoc} */
    @Override
    protected String getXPathSelectionString() {
        // Only SQL statements are selected, not cursors, which is why the raw start tokens are
        // used here instead of extractSelect.
        return "//STATEMENT[subtype('SQL') and name-matches('select')]";
    }
}
