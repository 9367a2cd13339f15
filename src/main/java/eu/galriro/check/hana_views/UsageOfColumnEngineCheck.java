package eu.galriro.check.hana_views;

import eu.galriro.check.framework.core.Check;
import eu.galriro.check.framework.core.option.CheckOption;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.scanner.ScannerUtils;
import eu.galriro.check.framework.shallowparser.TokenStreamUtils;
import eu.galriro.check.xml.XmlCheckBase;
import eu.galriro.check.xml.XmlCheckHandlerBase;
import eu.galriro.check.xml.XmlElementValueCheckHandlerBase;

import java.util.EnumMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * <p>
 * This check is responsible for checking the formula tags which contain column
 * engine references. Since the preferred expression engine is SQL engine the
 * usage of the column engine should be prohibited.
 * </p>
 * 
 * <pre>
 * <calculatedAttribute expressionLanguage='COLUMN_ENGINE'>
 *  <keyCalculation datatype='NVARCHAR' keepThousandSeparator='false' length='100'>
 *    <formula><!-- COLUMN_ENGINE --> Example </formula>
 *  </keyCalculation>
 * </calculatedAttribute>
 * </pre>
 */
@Check(
        name = UsageOfColumnEngineCheck.CHECK_NAME,
        description = "Usage of Column Engine should be avoided, SQL Engine should be used instead.",
        languages = {
                ELanguage.HANA_VIEW }, groupName = IHanaViewCheckGroups.PERFORMANCE)
public class UsageOfColumnEngineCheck extends XmlCheckBase {

    /** Name of check */
    static final String CHECK_NAME = "Usage of column engine";

    /** The element containing the formula */
    private static final String ELEMENT_FORMULA = "formula";

    /** The attribute of the parent element holding the expression language **/
    private static final String ATTRIBUTE_EXPRESSION_LANGUAGE = "expressionLanguage";

    /** The value of the column engine attribute **/
    private static final String LANGUAGE_COLUMN_ENGINE = "COLUMN_ENGINE";

    /** If set only these token types trigger the check */
    @CheckOption(
            name = "Usage of column engine - relevant tokens",
            description = "Comma separted list of relevant token types. This would restrict the check to only"
                    + "report findings for expressions containing one of the specified token types. If nothing"
                    + " is specified here, any usage of Column Engine is reported.")
    private Set<String> relevantTokenTypeNames = new HashSet<>();

    /**
     * The token types parsed from {@link #relevantTokenTypeNames}, mapped back
     * to their name for error reporting.
     */
    private EnumMap<ETokenType, String> relevantTokenTypes = new EnumMap<ETokenType, String>(
            ETokenType.class);

    /** Performs the mapping of token type names to token types */
    @Override
    public void initialize() {
        // Names are upper-cased before lookup, so "identifier" and "IDENTIFIER" both work; an
        // unknown name makes valueOf throw IllegalArgumentException during initialization.
        for (String tokenTypeName : relevantTokenTypeNames) {
            // The original spelling is kept as the value so findings quote the name as configured.
            relevantTokenTypes.put(ETokenType.valueOf(tokenTypeName
                    .toUpperCase()), tokenTypeName);
        }
    }

    /** {@inheritDoc} */
    @Override
    public XmlCheckHandlerBase getHandler() {
        return new XmlElementValueCheckHandlerBase(ELEMENT_FORMULA) {

            /** {@inheritDoc} */
            @Override
            protected void checkValue(String elementValue) {
                // Only formulas whose parent declares the column engine are checked, in any letter
                // case.
                if (!isColumnEngineLanguage()) {
                    return;
                }

                // With no configured types every column-engine formula reports once; the loop
                // below is then empty, so no second finding follows.
                if (relevantTokenTypes.isEmpty()) {
                    createFinding("Usage of column engine expression.");
                }

                // The formula text is tokenized with the JavaScript scanner; the configured token
                // types are matched against those tokens.
                List<IToken> tokens = ScannerUtils
                        .getTokens(elementValue, ELanguage.JAVASCRIPT);
                // One finding per configured type present, so a formula containing two relevant
                // types yields two findings.
                for (ETokenType tokenType : relevantTokenTypes.keySet()) {
                    if (TokenStreamUtils.containsAny(tokens, tokenType)) {
                        createFinding("Usage of column engine expression containing '"
                                + relevantTokenTypes.get(tokenType) + "'.");
                    }
                }

            }

            /** Checks whether the parent element has column engine language */
            private boolean isColumnEngineLanguage() {
                // A missing attribute gives null, and equalsIgnoreCase(null) returns false, so the
                // formula is skipped.
                return LANGUAGE_COLUMN_ENGINE.equalsIgnoreCase(getParentAttributeValue(ATTRIBUTE_EXPRESSION_LANGUAGE));
            }

        };
    }

}
