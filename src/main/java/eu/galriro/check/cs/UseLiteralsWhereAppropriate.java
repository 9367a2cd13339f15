package eu.galriro.check.cs;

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
import java.util.List;

import org.solmerio.lib.commons.collections.UnmodifiableList;

/**
 * This check finds occurrences of static readonly field declarations with
 * initializations that could be const fields instead.
 * 
 */
@Check(name = "Use literals where appropriate", description = "A field is declared `static` and `readonly` and is initialized with a value that is computable at compile time. "
		+ "Change the declaration to a `const` field so that the value is computed at compile time instead of at runtime. ", groupName = "Performance", defaultEnablement = EFindingEnablement.YELLOW, languages = ELanguage.CS, parameters = ECheckParameter.ABSTRACT_SYNTAX_TREE)
public class UseLiteralsWhereAppropriate extends EntityCheckBase {

	/** Modifiers for CS class members. */
	private static final EnumSet<ETokenType> CS_ACCESS_MODIFIERS = EnumSet.of(ETokenType.PUBLIC, ETokenType.PROTECTED,
			ETokenType.INTERNAL, ETokenType.PRIVATE);

	/** {@inheritDoc} */
	@Override
	protected String getXPathSelectionString() {
		// Only fields that are both `static` and `readonly` reach processEntity. Plain `readonly`
		// or `static` fields are never reported.
		return "//ATTRIBUTE[subtype('attribute') and modifiers('static', 'readonly')]";
	}

	/** {@inheritDoc} */
	@Override
	protected void processEntity(ShallowEntity entity) throws CheckException {
		UnmodifiableList<IToken> tokens = entity.ownStartTokens();

		/* look for equal token indicating the assignment */
		int eqIndex = TokenStreamUtils.firstTokenOfType(tokens, ETokenType.EQ);
		// Without `=` there is no initializer that could become a const value.
		if (eqIndex == -1) {
			return;
		}

		/* check if declaration is internal */
		if (!isInternalMember(tokens.subList(0, eqIndex - 1))) {
			// The modifiers are taken from the tokens before the field name, because the sub list
			// stops one token short of `=`.
			return;
		}
		// At least a value token and a terminator must follow `=`. For `x = 5 ;` the `=` is at
		// index 1 and the size is 4, so the check passes.
		if (eqIndex + 2 >= tokens.size()) {
			/* malformed token stream - assignment or semicolon missing */
			return;
		}

		/* ensure that we have an assignment with a literal */
		IToken nextToken = tokens.get(eqIndex + 1);
		ETokenType nextTokenType = nextToken.getType();
		if (nextTokenType.getTokenClass() != ETokenType.ETokenClass.LITERAL) {
			// Only a single literal token qualifies. `-1` or `1 + 2` end here or at the semicolon
			// test, because the second token after `=` is then not `;`.
			return;
		}
		/* interpolated string literals are skipped */
		if (nextToken.getText().charAt(0) == '$') {
			// An interpolated string is recognized by the `$` at the start of the literal's text.
			return;
		}

		/* the semicolon at the end */
		IToken nextNextToken = tokens.get(eqIndex + 2);
		if (nextNextToken.getType() != ETokenType.SEMICOLON) {
			return;
		}
		createFindingOnFirstLine("Field `" + entity.getName() + "` can be constant", entity);
	}

	/** Tells us whether a declaration is not visible outside its assembly. */
	private static boolean isInternalMember(List<IToken> tokens) {
		if (!TokenStreamUtils.containsAny(tokens, CS_ACCESS_MODIFIERS)) {
			/* no access modifiers -> it is a private field */
			return true;
		}
		// `private`, alone or as `private protected`, keeps the member inside the assembly.
		if (TokenStreamUtils.contains(tokens, ETokenType.PRIVATE)) {
			return true;
		}
		// `protected internal` is reachable from derived types in other assemblies, so it is
		// excluded here.
		if (TokenStreamUtils.contains(tokens, ETokenType.INTERNAL)
				&& !TokenStreamUtils.contains(tokens, ETokenType.PROTECTED)) {
			/*
			 * it could be public if the type is public, but we handle this type here, not
			 * the member -> no finding
			 */
			return true;
		}
		// `public` or `protected` without `internal` makes the member visible outside the
		// assembly.
		return false;
	}

}
