package com.melnevo.index.audit.checks;

import eu.galriro.check.base.EntityTokenPatternCheckBase;
import eu.galriro.check.framework.core.Check;
import eu.galriro.check.framework.core.CheckException;
import eu.galriro.check.framework.core.ECheckParameter;
import eu.galriro.check.framework.core.EFindingEnablement;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.util.tokens.TokenPattern;
import eu.galriro.check.framework.util.tokens.TokenPatternMatch;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.solmerio.lib.commons.collections.CollectionUtils;

/** This token check reveals custom exception definitions. */
@Check(name = CustomExceptionDefinitionCheck.CHECK_NAME, description = CustomExceptionDefinitionCheck.DESCRIPTION, groupName = "Exception Handling", defaultEnablement = EFindingEnablement.OFF, languages = {
		ELanguage.VB, ELanguage.CS, ELanguage.JAVA }, parameters = { ECheckParameter.ABSTRACT_SYNTAX_TREE })
public class CustomExceptionDefinitionCheck extends EntityTokenPatternCheckBase {

	/** Name of the check. */
	public static final String CHECK_NAME = "Custom Exception Definition.";

	/** {@value} */
	protected static final String DESCRIPTION = "Reveals a custom exception definition for audit purposes.";

	/** Prefix for the finding message */
	public static final String MESSAGE_PREFIX = "Custom Exception Definition which inherits from: ";

	/** The group index on the string capturing the base class. */
	private static final int GROUP_NAME = 0;

	// Restricts pattern matching to the tokens of type entities.
	@Override
	protected String getXPathSelectionString() {

		// from our shallow javaparser
		return "//TYPE";
	}

	/** {@inheritDoc} */
	@Override
	protected void processTokens(List<IToken> tokens) throws CheckException {
		// We want to capture inheritance of exception classes like:
		// `extends CorruptIndexException`, i.e., a name that ends in Exception.
		// The tricky part is: name can consist of a dot qualified name (like
		// `exception.subclasses.MyException`) and generic arguments (like
		// `MyGenericException<OtherClass>`). Hence, we need to use token
		// patterns:
		TokenPattern pattern = getFindingPattern();

		// Each match covers one class header with a base type; group GROUP_NAME holds the
		// qualified base name, e.g. `a.b.MyException`.
		for (TokenPatternMatch match : pattern.findAll(tokens)) {
			List<IToken> matchedTokens = match.groupTokens(GROUP_NAME);
			// The last identifier of a dotted name is the simple class name, so `a.b.MyException`
			// is judged by `MyException`.
			IToken baseClassToken = CollectionUtils.getLast(matchedTokens);
			if (isExceptionClassName(baseClassToken)) {
				createFinding(getFindingMessage(Arrays.asList(baseClassToken)), baseClassToken);
			}
		}
	}

	/** Returns whether the given token describes a class name of an exception */
	private static boolean isExceptionClassName(IToken token) {
		// Classification goes by name only: any base ending in Exception or Error, or exactly
		// Throwable, counts as an exception.
		return token.getText().endsWith("Exception") || token.getText().endsWith("Error")
				|| token.getText().equals("Throwable");
	}

	/**
	 * Returns the token pattern describing the declaration of classes with a base
	 * class, with a group on the base class
	 */
	protected TokenPattern getFindingPattern() {
		// Matches `class Name` followed by the inheritance keyword and then an identifier with
		// optional `.identifier` parts; generic arguments after the name are not part of the
		// group.
		return new TokenPattern().sequence(ETokenType.CLASS, ETokenType.IDENTIFIER).alternative(ETokenType.EXTENDS, // Java
				ETokenType.COLON, // C#, VB
				ETokenType.INHERITS // VB
		).sequence(ETokenType.IDENTIFIER, new TokenPattern().repeated(ETokenType.DOT, ETokenType.IDENTIFIER)).group(GROUP_NAME);
	}

	/** {@inheritDoc} */
	@Override
	protected String getFindingMessage(List<IToken> tokens) {
		// Tokens are joined with ", "; with the single token passed by processTokens this yields
		// the plain base class name.
		return MESSAGE_PREFIX + tokens.stream().map(IToken::getText).collect(Collectors.joining(", "));
	}
}
