package eu.galriro.check.java;

import eu.galriro.check.clike.CLikeMethodParameterCountCheckBase;
import eu.galriro.check.framework.core.Check;
import eu.galriro.check.framework.core.ECheckParameter;
import eu.galriro.check.framework.core.EFindingEnablement;
import eu.galriro.check.framework.core.option.CheckOption;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.util.LanguageFeatureParser;

import java.util.List;

/**
 * Check implementation to enforce specific maximum number of parameters in
 * methods of type METHOD.
 */
@Check(name = "Methods should not have too many parameters (Java)",
		description = "Methods with many parameters indicate a low cohesion of the method body. "
				+ "In addition, methods with many parameters are less readable and harder to "
				+ "maintain or extend.", groupName = "Bad practice", defaultEnablement = EFindingEnablement.YELLOW, languages = ELanguage.JAVA, parameters = { ECheckParameter.ABSTRACT_SYNTAX_TREE })
public class JavaMethodParameterCountCheck extends CLikeMethodParameterCountCheckBase {

	/**
	 * The configurable maximum of allowed parameters in a method.
	 */
	@CheckOption(name = CHECK_NAME + ": max. parameters", description = "Maximum parameter count")
	private int maxNumberOfAllowedParameters = 7;

	/** The name of the java check. */
	public static final String CHECK_NAME = "Methods should not have too many parameters (Java)";

	/** Java override anmotation */
	private static final String OVERRIDE_ANNOTATION_NAME = "Override";

	/** Returns the maximum number of params allowed */
	@Override
	protected int getMaximumAllowedParameterCount() {
		// The default is 7; the value is read on each call, so a configured option applies without
		// further setup.
		return maxNumberOfAllowedParameters;
	}

	/**
	 * Returns whether the method entity is an override of another method and
	 * thus cannot change the signature.
	 *
	 * @param methodEntity The method entity we want to measure the parameters for.
	 *
	 * @return true, if the method is annotated as an override, false otherwise
	 */
	@Override
	protected boolean isDerivedMethod(ShallowEntity methodEntity) {
		// Only an annotation named exactly "Override" counts; a qualified form such as
		// "java.lang.Override" would not match.
		List<ShallowEntity> annotations = LanguageFeatureParser.JAVA.getAnnotations(methodEntity);
		// Overrides are exempt because their parameter list is fixed by the overridden method.
		return annotations.stream().anyMatch(entity -> entity.getName().equals(OVERRIDE_ANNOTATION_NAME));
	}

}
