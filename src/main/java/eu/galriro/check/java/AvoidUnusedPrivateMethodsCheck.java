package eu.galriro.check.java;

import eu.galriro.check.clike.CLikeAvoidUnusedPrivateMethodsCheckBase;
import eu.galriro.check.framework.core.Check;
import eu.galriro.check.framework.core.ECheckParameter;
import eu.galriro.check.framework.core.EFindingEnablement;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.TokenStreamUtils;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.util.LanguageFeatureParser;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.SetMap;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Reports private methods that are never called.
 */
@Check(name = "Avoid unused private methods", groupName = "Unused code", description = ""
		+ "This rule is reported when a private method in your code exists but is not called by any code path.", defaultEnablement = EFindingEnablement.YELLOW, languages = {
				ELanguage.JAVA, ELanguage.XTEND }, parameters = ECheckParameter.ABSTRACT_SYNTAX_TREE)
public class AvoidUnusedPrivateMethodsCheck extends CLikeAvoidUnusedPrivateMethodsCheckBase {

	/**
	 * These are methods that might be used by the Java VM without explicit
	 * calls. Hence, if these appear in the code, they also need to be retrieved
	 * with the correct parameter types.
	 */
	private static final SetMap<String, Integer> EXCLUDED_METHODS = new SetMap<>();

	/** Java fully qualified type names to detect excluded annotations. */
	private static final Set<String> EXCLUDED_ANNOTATIONS_FULL_QUALIFIED_CLASSES = CollectionUtils.asHashSet(
			"javax.annotations.PostConstruct", "javax.annotations.PreDestroy", "org.junit.jupiter.api.BeforeEach",
			"org.junit.jupiter.api.BeforeAll", "org.junit.Before", "org.junit.BeforeClass");

	/** The excluded annotations, stored with their full and their simple name. */
	private static final Set<String> EXCLUDED_ANNOTATIONS = new HashSet<>();

	static {
		// Serialization hooks the Java runtime invokes reflectively, keyed by name and parameter
		// count, so a private readObject with one parameter is never reported even though nothing
		// calls it.
		EXCLUDED_METHODS.add("readObject", 1);
		EXCLUDED_METHODS.add("writeObject", 1);
		EXCLUDED_METHODS.add("readObjectNoData", 0);
		EXCLUDED_METHODS.add("writeReplace", 0);
		EXCLUDED_METHODS.add("readResolve", 0);

		// Each annotation is stored under both its qualified and simple name, because source may
		// write either form depending on imports; for example "org.junit.Before" also adds
		// "Before".
		for (String className : EXCLUDED_ANNOTATIONS_FULL_QUALIFIED_CLASSES) {
			EXCLUDED_ANNOTATIONS.add(className);
			// add short name
			EXCLUDED_ANNOTATIONS.add(StringUtils.getLastPart(className, '.'));
		}
	}

	/** Constructor */
	public AvoidUnusedPrivateMethodsCheck() {
		// Annotation lookup in isMethodIncluded goes through the same Java feature parser, so
		// Xtend sources are read with Java annotation rules too.
		super(LanguageFeatureParser.JAVA);
	}

	/**
	 * Retrieves all methods that are referenced via method references (::)
	 * within the passed tokens. Their parameter count is unknown and stored as
	 * -1.
	 */
	@Override
	protected void retrieveMethodReferences(List<IToken> tokens, SetMap<String, Integer> calledMethods) {
		// method reference: find :: followed by identifier
		List<Integer> referenceIndices = TokenStreamUtils.firstTokenOfTypeSequences(tokens, 0,
				ETokenType.DOUBLE_COLON, ETokenType.IDENTIFIER);

		// Each index points at the "::" token, so the method name is the token right after it; -1
		// marks an unknown arity, since a reference like Foo::bar carries no argument list.
		for (int referenceIndex : referenceIndices) {
			calledMethods.add(tokens.get(referenceIndex + 1).getText(), -1);
		}
	}

	@Override
	protected SetMap<String, Integer> getExcludedMethods() {
		return EXCLUDED_METHODS;
	}

	/**
	 * In Xtend a private method called without parameter does not require brackets. Hence, the call of
	 * {@link CLikeAvoidUnusedPrivateMethodsCheckBase#retrieveMethodCalls(List, SetMap)} may not be enough. Hence, for
	 * all identifier tokens an entry is added to the callee map (signature doesn't matter as this is filtered when the
	 * method to check is involved).
	 */
	@Override
	protected void retrieveMethodCalls(List<IToken> tokens, SetMap<String, Integer> calledMethods) {
		// The base pass records ordinary calls with their argument counts first; the Xtend pass
		// below only adds more entries and never removes any.
		super.retrieveMethodCalls(tokens, calledMethods);

		// Every identifier is recorded with arity -1, so in Xtend a private method is missed only
		// when its name never appears anywhere as a token.
		if (TokenStreamUtils.getLanguage(tokens) == ELanguage.XTEND) {
			// in xtend, we also have to check for simple identifier tokens as methods may be called without (
			CollectionUtils.filterAndMap(tokens, token -> token.getType() == ETokenType.IDENTIFIER,
					token -> calledMethods.add(token.getText(), -1));
		}
	}

	@Override
	protected boolean isMethodIncluded(ShallowEntity method) {
		// Annotation exclusion only narrows the base selection; a method the base class rejects is
		// never reconsidered here.
		if (!super.isMethodIncluded(method)) {
			return false;
		}

		for (ShallowEntity annotation : LanguageFeatureParser.JAVA.getAnnotations(method)) {
			// Matching is by the annotation's name as written, so a lifecycle method such as one
			// annotated @Before counts as used without any visible caller.
			if (EXCLUDED_ANNOTATIONS.contains(annotation.getName())) {
				return false;
			}
		}

		return true;
	}
}
