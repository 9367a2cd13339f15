/*
 * Picks class entities whose name ends with "exception" in any letter case. It then searches each
 * class's own start tokens for an `extends` keyword (Java) or a colon (C#) followed by a parent
 * name that looks like an exception type. When no such pair is found, one finding is placed on the
 * first identifier of the declaration. The token pattern is static, shared by every call and only
 * read.
 */
package eu.galriro.check.java;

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
import eu.galriro.check.framework.util.tokens.TokenPattern;
import eu.galriro.check.framework.util.tokens.TokenPatternMatch;

import org.solmerio.lib.commons.collections.UnmodifiableList;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * This check reports each class whose name ends with the term &quot;Exception&quot;, but
 * does not inherit &quot;Exception&quot; nor subclass of it. To avoid false positives this check does
 * not report anything if the name of the parent class contains the term (...)Exception.
 */
@Check(name = "Class named like Exception should extend Exception or subclass", description = ""
		+ "If the name of a class has the suffix *Exception*, one would expect that it inherits from `Exception` "
		+ "or one of its subclasses. Since naming choices like this can cause confusion, occurrences of such "
		+ "unexpected class names will be reported by this check. To avoid false positives, no finding will be "
		+ "created if the name of the parent class contains the term *Exception*.\n\n"
		+ "*Incorrect examples (Java) *\n\n"
		+ "```java\n"
		+ "class SomeException { } // unexpected, not inheriting from java.lang.Exception or subclass\n"
		+ "class OtherException extends Foo { } // unexpected, apparently no exception-related parent class\n"
		+ "```\n\n"
		+ "*Correct examples (Java) *\n\n"
		+ "```java\n"
		+ "class SomeException extends Exception { } \n"
		+ "class OtherException extends SomeParentException { } \n"
		+ "```\n\n", defaultEnablement = EFindingEnablement.YELLOW, languages={ELanguage.JAVA, ELanguage.CS}, groupName="Bad practice", parameters = {ECheckParameter.ABSTRACT_SYNTAX_TREE})
public class ClassNamedExceptionShouldExtendExceptionCheck extends EntityCheckBase {

	// Matches an EXTENDS or COLON token followed by a token whose text fits the regex, e.g.
	// "IOException", "SomeParentException" or "Throwable". For "class FooException extends Bar",
	// the token after EXTENDS is "Bar", which does not fit, so there is no match.
	private static final TokenPattern PARENT_CLASS_EXCEPTION_PATTERN = new TokenPattern()
			.alternative(ETokenType.EXTENDS, ETokenType.COLON).regex("\\w*([eE]xception)|Throwable\\w*");

	@Override
	protected String getXPathSelectionString() {
		// The subtype filter means that interfaces, enums and other types named like exceptions
		// are never examined.
		return "//TYPE[subtype('class')]";
	}

	@Override
	protected void processEntity(ShallowEntity typeEntity) throws CheckException {

		// The null guard covers unnamed class entities, and the comparison ignores case, so
		// "MyEXCEPTION" qualifies as well.
		if (typeEntity.getName() != null && StringUtils.endsWithIgnoreCase(typeEntity.getName(),
				"exception")) {

			UnmodifiableList<IToken> classDefinitionTokens = typeEntity.ownStartTokens();

			// A null result means neither a Java nor a C# parent clause with an exception-like
			// name occurs in these tokens.
			TokenPatternMatch match = PARENT_CLASS_EXCEPTION_PATTERN.findFirstMatch(classDefinitionTokens);

			if (match == null) {
				// A class with no parent and a class with an unrelated parent both end up here.
				// The finding sits on the first IDENTIFIER token; for "class FooException extends
				// Bar" that is "FooException", because `class` is a keyword token.
				createFinding(
						"`" + typeEntity.getName() + "` should inherit from `Exception` or subclass",
						classDefinitionTokens.get(TokenStreamUtils.firstTokenOfType(classDefinitionTokens, ETokenType.IDENTIFIER)));
			}
		}
	}
}
