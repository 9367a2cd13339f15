/*
 * Reports member accesses of the form `x._name` or `f()._name` in Python statements, unless the
 * receiver is `self`, `cls`, an enclosing class or that class's single base class. For each
 * statement, `processEntity` first gathers context: the name of the nearest enclosing named method
 * and the names of every enclosing class. It then locates two token-type sequences and sends each
 * hit to `checkForViolationAndCreateFinding` together with an offset, which says where the member
 * identifier sits inside that sequence. The context and the member text together decide whether a
 * finding is created.
 */
package eu.galriro.check.python;

import eu.galriro.check.base.EntityCheckBase;
import eu.galriro.check.framework.core.Check;
import eu.galriro.check.framework.core.CheckException;
import eu.galriro.check.framework.core.ECheckParameter;
import eu.galriro.check.framework.core.EFindingEnablement;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.TokenStreamTextUtils;
import eu.galriro.check.framework.shallowparser.TokenStreamUtils;
import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.UnmodifiableList;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Private methods should not be accessed from the outside.
 *
 */
@Check(name = "Do not access private class members", description = "Private class members and methods (name starting with underscore) must not be accessed from the outside.", groupName = "Bad practice", defaultEnablement = EFindingEnablement.YELLOW, languages = {
		ELanguage.PYTHON}, parameters = ECheckParameter.ABSTRACT_SYNTAX_TREE)
public class DoNotAccessPrivateClassMembersCheck extends EntityCheckBase {

	// Receiver names that may always access underscore members, because they refer to the current
	// instance or class.
	private static final Set<String> ALLOWED_OBJECTS = CollectionUtils.asHashSet("self", "cls");

	// Used with `startsWith`, so a member counts as private when its name begins with an
	// underscore.
	private static final String PRIVATE_MEMBER_SUFFIX = "_";

	private static final ETokenType[] MEMBER_ACCESS = { ETokenType.IDENTIFIER, ETokenType.DOT, ETokenType.IDENTIFIER };
	// In `obj . _x` matched at index i, the member identifier is the token at i + 2.
	private static final int MEMBER_IDENTIFIER_FOR_MEMBER_ACCESS = 2;

	private static final ETokenType[] CHAINED_MEMBER_ACCESS = { ETokenType.IDENTIFIER, ETokenType.LPAREN,
			ETokenType.RPAREN, ETokenType.DOT, ETokenType.IDENTIFIER };
	// In `f ( ) . _x` matched at index i, the member is at i + 4; only calls with an empty
	// argument list fit this sequence.
	private static final int MEMBER_IDENTIFIER_FOR_CHAINED_MEMBER_ACCESS = 4;

	@Override
	protected String getXPathSelectionString() {
		return "//STATEMENT";
	}

	@Override
	protected void processEntity(ShallowEntity entity) throws CheckException {
		UnmodifiableList<IToken> tokens = entity.includedTokens();
		String containingMethodName = getContainingMethodName(entity);

		Set<String> classNames = getClassNames(entity);

		// The two sequence searches run independently, so one statement can produce findings from
		// both loops.
		for (int indexOfFindingSequence : getStartingIndicesOfTypeSequence(tokens, MEMBER_ACCESS)) {
			checkForViolationAndCreateFinding(tokens, indexOfFindingSequence, MEMBER_IDENTIFIER_FOR_MEMBER_ACCESS,
					classNames, containingMethodName);
		}

		for (int indexOfFindingSequence : getStartingIndicesOfTypeSequence(tokens, CHAINED_MEMBER_ACCESS)) {
			checkForViolationAndCreateFinding(tokens, indexOfFindingSequence,
					MEMBER_IDENTIFIER_FOR_CHAINED_MEMBER_ACCESS, classNames, containingMethodName);
		}
	}

	// Starts at the statement itself and walks up through its parents to the first METHOD with a
	// non-empty name; it returns null when the statement is not inside such a method.
	private static String getContainingMethodName(ShallowEntity entity) {
		while (entity != null) {
			if (entity.getType() == EShallowEntityType.METHOD && !StringUtils.isEmpty(entity.getName())) {
				return entity.getName();
			}
			entity = entity.getParent();
		}

		return null;
	}

	// Starts at the parent and visits every enclosing class, so in nested classes all outer class
	// names and their single base classes are exempt as receivers.
	private static Set<String> getClassNames(ShallowEntity statement) {
		Set<String> classNames = new HashSet<>();

		ShallowEntity parent = statement.getParent();

		while (parent != null) {
			if (parent.getType().equals(EShallowEntityType.TYPE) && parent.getSubtype().equals("class")) {
				getBaseClass(parent.ownStartTokens()).ifPresent(classNames::add);
				classNames.add(parent.getName());
			}
			parent = parent.getParent();
		}
		return classNames;
	}

	// Yields a base only when the class header contains exactly one `( IDENTIFIER )` run: `class
	// A(B):` gives `B`, while `class A(B, C):` or `class A(m.B):` give nothing.
	private static Optional<String> getBaseClass(UnmodifiableList<IToken> classDefinitonTokens) {
		List<Integer> baseClassIndices = getStartingIndicesOfTypeSequence(classDefinitonTokens, ETokenType.LPAREN,
				ETokenType.IDENTIFIER, ETokenType.RPAREN);
		if (baseClassIndices.size() == 1) {
			Integer baseClassIndex = baseClassIndices.get(0);
			if (baseClassIndex != -1) {
				return Optional.of(classDefinitonTokens.get(baseClassIndex + 1).getText());
			}
		}
		return Optional.empty();
	}

	/** Wrapper around TokenStreamUtils.allStartingIndicesOfTypeSequence */
	private static List<Integer> getStartingIndicesOfTypeSequence(UnmodifiableList<IToken> tokens,
			ETokenType... pattern) {
		// Searches the whole list, from index 0 through the last index.
		return TokenStreamUtils.allStartingIndicesOfTypeSequence(tokens, 0, tokens.size() - 1, pattern);
	}

	private void checkForViolationAndCreateFinding(UnmodifiableList<IToken> tokens, int indexOfFindingSequence,
			int memberOffset, Set<String> classNames, String containingMethodName) throws CheckException {
		String callPrefix = tokens.get(indexOfFindingSequence).getText();
		String memberName = tokens.get(indexOfFindingSequence + memberOffset).getText();

		// An access whose member name equals the enclosing method's name is exempt; for example,
		// inside `def _helper`, `other._helper` is not reported.
		if (containingMethodName != null && containingMethodName.equals(memberName)) {
			return;
		}

		// A finding needs all three conditions: a receiver that is not `self`/`cls`, a receiver
		// that is not an enclosing or base class name, and a member name starting with an
		// underscore.
		if (!ALLOWED_OBJECTS.contains(callPrefix) && !classNames.contains(callPrefix)
				&& memberName.startsWith(PRIVATE_MEMBER_SUFFIX)) {
			// The message text runs from the receiver through the member, for example `obj._x` or
			// `f()._x`, and the finding is anchored on the receiver token.
			createFinding("Access of private member `" + TokenStreamTextUtils.concatTokenTexts(
					tokens.subList(indexOfFindingSequence, indexOfFindingSequence + memberOffset + 1)) + "`",
					tokens.get(indexOfFindingSequence));
		}
	}

}
