/*
 * Supplies the immutable-result base check with BigDecimal and BigInteger as types, four
 * arithmetic method names and a message. The base then reports a statement named after an
 * attribute or local variable of one of these types when it calls one of the methods, unless the
 * result is first assigned with `=` to a collected variable.
 */
package eu.galriro.check.java;

import eu.galriro.check.framework.core.Check;
import eu.galriro.check.framework.core.ECheckParameter;
import eu.galriro.check.framework.core.EFindingEnablement;
import eu.galriro.check.framework.scanner.ELanguage;

import java.util.Set;

import org.solmerio.lib.commons.collections.CollectionUtils;

/**
 * Avoid ignoring method results of immutable BigDecimal and BigInteger methods
 *
 */
@Check(name = "Avoid ignoring method results of immutable BigDecimal and BigInteger methods", description = "Certain methods of BigDecimal or BigInteger require making use of their results otherwise the method call has no effect.", groupName = "Bad practice", defaultEnablement = EFindingEnablement.RED, languages = ELanguage.JAVA, parameters = {
		ECheckParameter.ABSTRACT_SYNTAX_TREE, ECheckParameter.TYPE_RESOLUTION })
public class AvoidIgnoringBigDecimalsAndBigIntegersMethodsResultsCheck
		extends AvoidIgnoringImmutablesMethodsResultsCheckBase {

	/** Finding message */
	private static final String FINDING_MESSAGE = "Avoid ignoring method results of immutable BigDecimal and BigInteger methods";

	@Override
	protected Set<String> getImmutableTypeNames() {
		// Compared with the simple type name the type lookup gives for the statement's variable,
		// so no package is checked.
		return CollectionUtils.asHashSet("BigDecimal", "BigInteger");
	}

	@Override
	protected Set<String> getImmutablesMethodsNames() {
		// Matched against the identifier right after any dot in the statement.
		return CollectionUtils.asHashSet("add", "subtract", "multiply", "divide");
	}

	@Override
	protected String getFindingMessage() {
		return FINDING_MESSAGE;
	}

}
