/*
 * Reports OScript attributes, statements and methods that declare something with the `Dynamic`
 * type, skipping any entity that contains an override token. The framework selects entities
 * through the XPath below. processEntity then collects (name, kind) pairs from the entity's own
 * start tokens and raises one finding per pair. For methods the tokens are split at the first
 * opening parenthesis: a `Dynamic` before it is reported under the entity subtype, and each one
 * after it is reported as a parameter.
 */
package eu.galriro.check.oscript;

import eu.galriro.check.base.EntityCheckBase;
import eu.galriro.check.framework.core.Check;
import eu.galriro.check.framework.core.CheckException;
import eu.galriro.check.framework.core.ECheckParameter;
import eu.galriro.check.framework.core.EFindingEnablement;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.TokenStreamUtils;
import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

import java.util.List;

import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.collections.UnmodifiableList;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Check for {@link ELanguage#OSCRIPT}.
 */
@Check(name = "Avoid using dynamics", description = "Dynamic typing should not be used, with the exception of overridden methods or attributes.", groupName = "Bad practice", defaultEnablement = EFindingEnablement.OFF, languages = ELanguage.OSCRIPT, parameters = ECheckParameter.ABSTRACT_SYNTAX_TREE)
public class AvoidDynamicCheck extends EntityCheckBase {

    /** {@inheritDoc} */
    @Override
    protected String getXPathSelectionString() {
        // The override exclusion applies to the whole entity, so a method carrying an override
        // token is skipped even when its parameters are `Dynamic`.
        return "//*[(self::ATTRIBUTE or self::STATEMENT or self::METHOD) and anytoken('" + ETokenType.DYNAMIC
                + "') and not(anytoken('" + ETokenType.OVERRIDE + "'))]";
    }

    /** {@inheritDoc} */
    @Override
    protected void processEntity(ShallowEntity entity) throws CheckException {
        PairList<String, String> namesAndTypes = getNamesAndTypesOfDynamics(entity);

        for (Pair<String, String> namesAndType : namesAndTypes) {
            String name = namesAndType.getFirst();
            String type = namesAndType.getSecond();

            // The kind is capitalized for the message, so kind "parameter" with name "a" gives:
            // Parameter "a" should not be `Dynamic`.
            String message = StringUtils.capitalize(type) + " \"" + name + "\" should not be `Dynamic`";

            // Parameter findings are anchored to the entity's first line; all other kinds get a
            // finding on the full entity.
            if (type.equals("parameter")) {
                createFindingOnFirstLine(message, entity);
            } else {
                createFinding(message, entity);
            }
        }
    }

    // find the token sequences [DYNAMIC][IDENTIFIER] for methods, attributes,
    // and statements
    private static PairList<String, String> getNamesAndTypesOfDynamics(ShallowEntity entity) {
        PairList<String, String> namesAndTypes = new PairList<>();

        UnmodifiableList<IToken> tokens = entity.ownStartTokens();

        // Given start tokens DYNAMIC f LPAREN DYNAMIC a RPAREN, the first range yields f under the
        // entity subtype and the second range yields a as a parameter.
        if (entity.getType().equals(EShallowEntityType.METHOD)) {
            int parenIndex = TokenStreamUtils.firstTokenOfType(tokens, ETokenType.LPAREN);

            addNamesFromTokens(namesAndTypes, entity.getSubtype(), tokens, new Pair<>(0, parenIndex));
            // The second range starts at the parenthesis itself, which cannot match because it is
            // not a DYNAMIC token.
            addNamesFromTokens(namesAndTypes, "parameter", tokens, new Pair<>(parenIndex, tokens.size()));
        } else {
            addNamesFromTokens(namesAndTypes, entity.getSubtype(), tokens, new Pair<>(0, tokens.size()));
        }
        return namesAndTypes;
    }

    // find the token sequences [DYNAMIC][IDENTIFIER]
    // to be used for each part of the statement (method, attribute, statement)
    private static void addNamesFromTokens(PairList<String, String> namesAndTypes, String type, List<IToken> tokens,
            Pair<Integer, Integer> limits) {
        // Each returned index points at a DYNAMIC token directly followed by an IDENTIFIER, so
        // index + 1 holds the declared name. A DYNAMIC followed by anything else adds nothing.
        List<Integer> indices = TokenStreamUtils.allStartingIndicesOfTypeSequence(tokens, limits.getFirst(),
                limits.getSecond(), ETokenType.DYNAMIC, ETokenType.IDENTIFIER);

        for (Integer index : indices) {
            namesAndTypes.add(tokens.get(index + 1).getText(), type);
        }
    }

}
