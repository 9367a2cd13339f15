package eu.galriro.check.java;

import eu.galriro.check.base.EntityCheckBase;
import eu.galriro.check.framework.core.Check;
import eu.galriro.check.framework.core.CheckException;
import eu.galriro.check.framework.core.ECheckParameter;
import eu.galriro.check.framework.core.EFindingEnablement;
import eu.galriro.check.framework.core.phase.ECodeViewOption;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.typetracker.ScopedTypeLookup;

import java.util.HashSet;
import java.util.Set;

import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.UnmodifiableList;

/**
 * This check avoids specifying insecure hash algorithms as an argument to
 * certain classes and methods.
 */
@Check(name = "Avoid insecure SHA-1 and Message-Digest hash algorithms", description = "SHA-1 and Message-Digest hash algorithms should not be used in secure contexts.", groupName = "Security", defaultEnablement = EFindingEnablement.RED, languages = ELanguage.JAVA, parameters = {
		ECheckParameter.ABSTRACT_SYNTAX_TREE, ECheckParameter.TYPE_RESOLUTION })
public class AvoidInsecureHashAlgorithmsCheck extends EntityCheckBase {

	/** Finding message for insecure classes */
	private static final String FINDING_MESSAGE_INSECURE_CLASS = "Avoid usage of classes based on insecure hash algorithms like SHA1 and MD5.";
	/** Finding message for algorithms */
	private static final String FINDING_MESSAGE_INSECURE_ALGORITHM = "Avoid usage of insecure hash algorithms like SHA1 and MD5.";
	/** Set of classes and methods that are allowed to be used with strong algorithms */
	private static final Set<String> USABLE_HASH_ALGORITHM_CLASSES = CollectionUtils.asHashSet("Hashing",
			"KeyGenerator", "DigestUtils", "Mac", "KeyPairGenerator", "KeyFactory", "AlgorithmParameters",
			"AlgorithmParameterGenerator", "MessageDigest", "Signature");
	/** Set of all relevant classes and methods related to hash algorithms */
	private static final Set<String> ALL_HASH_ALGORITHM_CLASSES = CollectionUtils.asHashSet("Hashing", "KeyGenerator",
			"DigestUtils", "Mac", "KeyPairGenerator", "KeyFactory", "AlgorithmParameters", "AlgorithmParameterGenerator",
			"MessageDigest", "Signature", "ShaPasswordEncoder", "Md5PasswordEncoder", "LdapShaPasswordEncoder",
			"Md4PasswordEncoder", "MessageDigestPasswordEncoder", "NoOpPasswordEncoder", "StandardPasswordEncoder");
	/** Set of Strings that represent insecure hash algorithms */
	private static final Set<String> INSECURE_HASH_ALGORITHMS = CollectionUtils.asHashSet("\"SHA1\"", "\"MD5\"",
			"\"MD2\"", "\"MD4\"", "\"MD6\"", "\"HAVAL-128\"", "\"HMAC-MD5\"", "\"DSA\"", "\"RIPEMD\"", "\"RIPEMD-128\"",
			"\"RIPMED-160\"", "\"HMACRIPEMD160\"");

	// Holds declarations that were seen earlier; a variable declared after its use is not known
	// yet when the use is processed.
	private final Set<ShallowEntity> insecureVariables = new HashSet<>();

	/**
	 * Return {@link String} representation of the XPath Selection.
	 */
	@Override
	protected String getXPathSelectionString() {
		// Attributes and statements are both selected so that variable declarations and algorithm
		// uses pass through the same processing.
		return "//STATEMENT | //ATTRIBUTE";
	}

	/**
	 * Process the given entity. If the entity is attribute or a local variable
	 * store these in a list if they use an insecure hash algorithm. If the
	 * entity starts with a hash algorithm class, check if the hash algorithm is
	 * secure or the class itself is insecure. If not secure create a finding.
	 */
	@Override
	protected void processEntity(ShallowEntity entity) throws CheckException {
		UnmodifiableList<IToken> entityTokens = entity.includedTokens();

		if (entityTokens.isEmpty()) {
			return;
		}

		String firstTokenText = entityTokens.get(0).getText();

		// The usable-classes set is a subset of the all-classes set, so this test must come first;
		// otherwise every usable class would be reported as insecure.
		if (USABLE_HASH_ALGORITHM_CLASSES.contains(firstTokenText)) {
			checkForInsecureAlgorithmReference(entity, entityTokens);
		} else if (ALL_HASH_ALGORITHM_CLASSES.contains(firstTokenText)) {
			// Classes only in the full set are reported regardless of arguments.
			createFindingOnFirstLine(FINDING_MESSAGE_INSECURE_CLASS, entity);
		} else if (entity.getSubtype().equals("local variable") || entity.getType().equals(EShallowEntityType.ATTRIBUTE)) {
			for (IToken token : entityTokens) {
				// Literal texts include their quotes, so only exact string literals such as "MD5"
				// match here.
				if (token.getType() == ETokenType.STRING_LITERAL && INSECURE_HASH_ALGORITHMS.contains(token.getText())) {
					insecureVariables.add(entity);
				}
			}
		}
	}

	/**
	 * Check if an insecure algorithm is used. It also finds insecure algorithms
	 * stored in previously processed variables.
	 */
	private void checkForInsecureAlgorithmReference(ShallowEntity entity, UnmodifiableList<IToken> entityTokens)
			throws CheckException {
		ScopedTypeLookup entitiesTypeResolution = context.getTypeResolution(ECodeViewOption.FILTERED)
				.getTypeLookup(entity);
		for (IToken token : entityTokens) {
			String maybeHashAlgorithm = token.getText();
			// Substring match against quoted names: a token containing "\"SHA1\"" matches, but an
			// unquoted identifier never does.
			if (INSECURE_HASH_ALGORITHMS.parallelStream().anyMatch(maybeHashAlgorithm::contains)) {
				createFindingOnFirstLine(FINDING_MESSAGE_INSECURE_ALGORITHM, entity);
			}
			// A referenced variable is reported when its declaring entity was recorded as holding
			// an insecure literal.
			if (entitiesTypeResolution.containsVariable(maybeHashAlgorithm)
					&& insecureVariables.contains(
							entitiesTypeResolution.getTypeInfo(maybeHashAlgorithm).getDeclaringEntity())) {
				createFindingOnFirstLine(FINDING_MESSAGE_INSECURE_ALGORITHM, entity);
			}
		}
	}
}
