package eu.galriro.check.plsql;

import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.TokenStreamUtils;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

import java.util.List;

/**
 * Utility methods for PL/SQL custom checks.
 */
public class PlSqlCustomCheckUtils {

    /** The XPath to select {@code SELECT} statements and cursors. */
    public static final String SELECT_OR_CURSOR_XPATH = "//STATEMENT[subtype('SQL') and name-matches('select')] | //ATTRIBUTE[subtype('cursor') and tokens('SELECT')]";

    /** The XPath to select SQL statements and cursors. */
    public static final String SQL_OR_CURSOR_XPATH = "//STATEMENT[subtype('SQL')] | //ATTRIBUTE[subtype('cursor')]";

    /**
     * Extracts all tokens of the given {@code SELECT} statement. If the entity is
     * a cursor, only the tokens after and including the {@code SELECT} keyword are
     * returned.
     */
    public static List<IToken> extractSelect(ShallowEntity selectOrCursor) {
        List<IToken> tokens = selectOrCursor.ownStartTokens();
        // Only cursor entities are trimmed; other entities are returned with all their own start
        // tokens.
        if (selectOrCursor.getSubtype().equals("cursor")) {
            // The cursor XPath only matches cursors containing SELECT, so the index is expected to
            // be found here.
            tokens = tokens.subList(TokenStreamUtils.firstTokenOfType(tokens, ETokenType.SELECT), tokens.size());
        }

        return tokens;
    }
}
