/*
 * Reports cursors that are opened in a PL/SQL method without a later matching close in that
 * method. It walks all tokens included in the method in order and tracks each OPEN and CLOSE
 * keyword by the text of the token that follows it. Every name still open at the end gets a
 * finding on its OPEN token.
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

import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.solmerio.lib.commons.assertion.CCSMAssert;

/**
 * Check for {@link ELanguage#PLSQL}.
 */
@Check(name = "Unclosed cursors", description = "An opened cursor is not closed within the same procedure.", groupName = "Bad practice", languages = ELanguage.PLSQL, parameters = ECheckParameter.ABSTRACT_SYNTAX_TREE, defaultEnablement = EFindingEnablement.RED)
public class UnclosedCursorCheck extends EntityCheckBase {

    /** Token types that open or close a cursor. */
    private static final EnumSet<ETokenType> OPEN_CLOSE = EnumSet.of(ETokenType.OPEN, ETokenType.CLOSE);

    /** {@inheritDoc} */
    @Override
    protected String getXPathSelectionString() {
        return "//METHOD";
    }

    /** {@inheritDoc} */
    @Override
    protected void processEntity(ShallowEntity method) throws CheckException {
        // includedTokens covers the whole method, not just its start tokens as in the other
        // checks.
        List<IToken> tokens = method.includedTokens();

        Map<String, IToken> openCursors = new HashMap<>();

        for (int i : TokenStreamUtils.findAll(tokens, OPEN_CLOSE)) {
            IToken token = tokens.get(i);
            String name = tokens.get(i + 1).getText();

            switch (token.getType()) {
                case OPEN:
                    // Reopening a name replaces its entry, so an unclosed cursor is reported at
                    // its last OPEN.
                    openCursors.put(name, token);
                    break;
                case CLOSE:
                    // Names are matched by exact, case-sensitive text, and removing a name that
                    // was never opened does nothing. A CLOSE before an OPEN therefore leaves the
                    // cursor reported; for example, OPEN c, CLOSE c, OPEN c yields one finding at
                    // the second OPEN.
                    openCursors.remove(name);
                    break;
                default:
                    // Guards the assumption that findAll returned only positions of OPEN or CLOSE
                    // tokens.
                    CCSMAssert.fail("Token is neither OPEN nor CLOSE.");
            }
        }

        // HashMap iteration order is unspecified, so findings for several open cursors come out in
        // no fixed order.
        for (Map.Entry<String, IToken> entry : openCursors.entrySet()) {
            createFinding("Cursor `" + entry.getKey() + "` opened but not closed in the same procedure",
                    entry.getValue());
        }
    }
}
