package eu.galriro.check.matlab;

import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.TokenStreamUtils;
import eu.galriro.check.framework.util.tokens.TokenPattern;

import java.util.EnumSet;
import java.util.List;
import java.util.stream.Collectors;

import org.solmerio.lib.commons.collections.CollectionUtils;

/**
 * Representation for Matlab function declaration tokens
 * Allows easy access to function symbol,
 * inputs and outputs.
 * See Matlab Identifier Rules for more information:
 * https://www.mathworks.com/help/matlab/matlab_prog/variable-names.html#bq96flg
 */
public class MatlabFunctionDeclaration {

    /**
     * These are the token types that can appear in a declaration as matched by isValidDeclaration.
     */
    static final EnumSet<ETokenType> DECLARATION_RELEVANT_TOKEN_TYPES = EnumSet.of(ETokenType.FUNCTION, ETokenType.IDENTIFIER, ETokenType.EQ, ETokenType.LPAREN, ETokenType.RPAREN, ETokenType.LBRACK,
            ETokenType.RBRACK, ETokenType.ARRAY_SEPARATOR, ETokenType.COMP);

    private final List<IToken> declaration;
    private final List<IToken> output;
    private final List<IToken> input;
    private final IToken functionName;
    private final int declarationLeftParenthesisIndex;


    /**
     * Set the parenthesis index first, because the name and input extraction both depend on it.
     */
    private MatlabFunctionDeclaration(List<IToken> functionDeclaration) {
        this.declaration = functionDeclaration;
        this.declarationLeftParenthesisIndex = TokenStreamUtils.firstTokenOfType(functionDeclaration, 0, ETokenType.LPAREN);

        this.functionName = extractFunctionNameToken();
        this.output = extractFunctionOutputTokens();
        this.input = extractFunctionInputTokens();
    }

    /**
     * Creates a MatlabFunctionDeclaration object or returns null in case the token stream is not valid for a function declaration.
     */
    public static MatlabFunctionDeclaration of(List<IToken> functionDeclarationTokens) {
        if (!isValidDeclaration(functionDeclarationTokens)) {
            return null;
        }
        return new MatlabFunctionDeclaration(functionDeclarationTokens);
    }

    /**
     * The match is anchored at the start and end of the stream, so any extra token makes the
     * declaration invalid. "function [a, b] = f(x)" and a bare "f" both match.
     */
    private static boolean isValidDeclaration(List<IToken> functionDeclarationTokens) {
        TokenPattern argument = new TokenPattern().alternative(ETokenType.COMP, ETokenType.IDENTIFIER);

        // List with optional alternative parameters in case of ETokenType.COMP.
        TokenPattern argumentList = new TokenPattern().sequence(argument)
                .repeated(ETokenType.ARRAY_SEPARATOR, argument);

        TokenPattern outputPattern = new TokenPattern()
                .optional(ETokenType.LBRACK)
                .optional(argumentList)
                .optional(ETokenType.RBRACK);

        TokenPattern inputPattern = new TokenPattern()
                .sequence(ETokenType.LPAREN)
                .optional(argumentList)
                .sequence(ETokenType.RPAREN);

        TokenPattern pattern = new TokenPattern()
                .beginningOfStream()
                .optional(ETokenType.FUNCTION)
                .optional(outputPattern, ETokenType.EQ)
                .sequence(ETokenType.IDENTIFIER) // Function name
                .optional(inputPattern)
                .endOfStream();

        return pattern.matchesAnywhere(functionDeclarationTokens);
    }

    /**
     * Outputs are the identifiers before the first EQ. Without EQ, for example in "function f(x)",
     * the list is empty.
     */
    private List<IToken> extractFunctionOutputTokens() {
        int eqIndex = TokenStreamUtils.firstTokenOfType(declaration, 0, ETokenType.EQ);
        if (eqIndex != -1) {
            return getIdentifierBetween(0, eqIndex);
        }
        return CollectionUtils.emptyList();
    }

    /**
     * Inputs are all identifiers from the left parenthesis to the end. COMP tokens, such as an
     * ignored argument, are not counted, so "f(~, x)" yields only x.
     */
    private List<IToken> extractFunctionInputTokens() {
        if (declarationLeftParenthesisIndex != -1 ) {
            return getIdentifierBetween(declarationLeftParenthesisIndex, declaration.size());
        }
        return CollectionUtils.emptyList();
    }

    private List<IToken> getIdentifierBetween(int startIndex, int endIndex) {
        return TokenStreamUtils.findAll(declaration, startIndex, endIndex, EnumSet.of(ETokenType.IDENTIFIER)).stream()
                .map(declaration::get)
                .collect(Collectors.toList());
    }

    /**
     * Without parentheses, the last identifier in the stream is the name, because outputs can only
     * precede it.
     */
    private IToken extractFunctionNameToken() {
        if (declarationLeftParenthesisIndex != -1) {
            // If parameters are present then function name is the ETokenType.IDENTIFIER token
            // right before the input parameter list: | <function_name> LPAREN [<argument_list>] RPAREN
            // Note that there is exactly one ETokenType.LPAREN and one ETokenType.RPAREN.
            return declaration.get(TokenStreamUtils.lastTokenOfType(this.declaration, 0, declarationLeftParenthesisIndex, ETokenType.IDENTIFIER));
        }
        // In case there are no parameters, the function name is the last identifier.
        // | [<LBRACK> argument_list <RBRACK> EQ] <function_name>
        return declaration.get(TokenStreamUtils.lastTokenOfType(this.declaration, ETokenType.IDENTIFIER));
    }

    /**
     * Returns all tokens that can be related to the output of the function declaration.
     * <pre>
     *     function [out1, out2] = foo(arg1, arg2)
     * -&gt; function out1 = foo(arg1, arg2)
     * -&gt; function out2 = foo(arg1, arg2)
     * </pre>
     */
    public List<IToken> getFunctionOutputTokens() {
        return this.output;
    }

    /**
     * Returns all tokens that can be related to the input of the function declaration.
     * <pre>
     *     function out = foo(arg1, arg2)
     * -&gt; function out = foo(arg1)
     * -&gt; function out = foo(arg2)
     * </pre>
     */
    public List<IToken> getFunctionInputTokens() {
        return this.input;
    }

    /**
     *
     * Returns the token that is the function name.
     *
     * <pre>
     *     function [out] = foo(arg1, arg2)
     * -&gt; function [out] = <foo>(arg1, arg2)
     * </pre>
     */
    public IToken getFunctionNameToken() {
        return this.functionName;
    }

    /**
     *
     * Returns the text of the function name.
     *
     * <pre>
     *     function [out] = foo(arg1, arg2)
     * -&gt; function [out] = <foo>(arg1, arg2)
     * </pre>
     */
    public String getFunctionNameText() {
        return this.functionName.getText();
    }

    /**
     * Returns the full declaration.
     */
    public List<IToken> getFunctionDeclarationTokens() {
        return this.declaration;
    }

    /**
     * This is a debugging representation that lists the name, the inputs and the outputs as token
     * texts.
     */
    @Override
    public String toString() {
        String representation = "";
        representation += "==========\n";
        representation += "function\t: " + this.getFunctionNameText() + "\n";
        representation += "input\t:\n\t " + input.stream()
                .map(IToken::getText)
                .collect(Collectors.toList()) + "\n";
        representation += "output\t:\n\t" + output.stream()
                .map(IToken::getText)
                .collect(Collectors.toList()) + "\n";

        representation += "==========";
        return representation;
    }
}
