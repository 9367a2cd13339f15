/*
 * Reports each MATLAB function declaring more input parameters than a configurable maximum, seven
 * by default. getXPathSelectionString names the METHOD entities handed to processEntity. For each
 * one, the declaration tokens are cut from the entity's tokens and parsed into a
 * MatlabFunctionDeclaration, and its input identifier tokens are counted.
 */
package eu.galriro.check.matlab;

import eu.galriro.check.base.EntityCheckBase;
import eu.galriro.check.framework.core.Check;
import eu.galriro.check.framework.core.CheckException;
import eu.galriro.check.framework.core.ECheckParameter;
import eu.galriro.check.framework.core.EFindingEnablement;
import eu.galriro.check.framework.core.option.CheckOption;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

import java.util.List;

/**
 * Check for maximum number of parameters for Matlab function declarations.
 */
@Check(name = MatlabFunctionParameterCountCheck.CHECK_NAME,
        description = "Methods with many parameters indicate a low cohesion " +
                "of the method body. In addition, methods with many parameters are less readable " +
                "and harder to maintain or extend.",
        groupName = "Statement conventions",
        defaultEnablement = EFindingEnablement.YELLOW,
        languages = ELanguage.MATLAB,
        parameters = ECheckParameter.ABSTRACT_SYNTAX_TREE)
public class MatlabFunctionParameterCountCheck extends EntityCheckBase {

    public static final String CHECK_NAME = "Methods should not have too many parameters (Matlab)";

    @Override
    protected String getXPathSelectionString() {
        return "//METHOD";
    }


    /** Maximum number of allowed parameters. */
    @CheckOption(name = CHECK_NAME + ": max. parameters",
            description = "Maximum parameter count")
    private int maxNumberOfAllowedParameters = 7;

    /**
     * Subclasses can override this to change the limit independently of the option field.
     */
    protected int getMaximumAllowedParameterCount() {
        return maxNumberOfAllowedParameters;
    }

    @Override
    protected void processEntity(ShallowEntity entity) throws CheckException {
        List<IToken> functionDeclarationTokens = MatlabCheckUtils.getFunctionDeclarationTokens(entity.getAllTokens(), 0);
        // of returns null when the tokens do not match a declaration pattern; such functions are
        // skipped rather than reported.
        MatlabFunctionDeclaration declaration = MatlabFunctionDeclaration.of(functionDeclarationTokens);
        // The comparison is strict: with the default of 7, a function with seven input identifiers
        // passes and one with eight, such as foo(a,b,c,d,e,f,g,h), is reported.
        if (declaration != null && declaration.getFunctionInputTokens().size() > getMaximumAllowedParameterCount()) {
            createFinding(CHECK_NAME, entity);
        }
    }
}
