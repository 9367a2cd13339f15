/*
 * Reports Python built-in names reused as identifiers, judged by the parser's list of built-in
 * names. Execution runs three selections in order: type names, then method names together with the
 * variables each method declares, then variables declared by statements and attributes. Findings
 * on an entity's own name go on its first line, while findings on declared variables sit on the
 * variable's own token.
 */
package eu.galriro.check.python;

import eu.galriro.check.framework.core.Check;
import eu.galriro.check.framework.core.CheckException;
import eu.galriro.check.framework.core.CheckImplementationBase;
import eu.galriro.check.framework.core.ECheckParameter;
import eu.galriro.check.framework.core.EFindingEnablement;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.util.LanguageFeatureParser;

/**
 * Built-in names should not be shadowed.
 *
 * @see LanguageFeatureParser#isBuiltInName
 */
@Check(name = "Do not shadow built-ins", description = "Built-in names should not be used as identifier for variables, parameters, methods and types.", groupName = "Bad practice", defaultEnablement = EFindingEnablement.YELLOW, languages = {
		ELanguage.PYTHON }, parameters = ECheckParameter.ABSTRACT_SYNTAX_TREE)
public class DoNotShadowBuiltInsCheck extends CheckImplementationBase {

	@Override
	public void execute() throws CheckException {
		// Only a type's own name is checked; no declared variables are read for types.
		for (ShallowEntity type : select("//TYPE")) {
			analyzeName(type);
		}
		for (ShallowEntity method : select("//METHOD")) {
			analyzeMethod(method);
		}
		// Methods are excluded here because analyzeMethod already handles their declared
		// variables; selecting them again would duplicate findings.
		for (ShallowEntity entity : select("//STATEMENT | //ATTRIBUTE")) {
			analyzeEntity(entity);
		}
	}

	// A method is checked both ways: its own name, such as a function called list, and each
	// variable name the parser reports as declared by it.
	private void analyzeMethod(ShallowEntity method) throws CheckException {
		analyzeName(method);
		analyzeEntity(method);
	}

	private void analyzeName(ShallowEntity entity) throws CheckException {
		String name = entity.getName();
		// Unnamed entities, such as lambdas, have no name to check.
		if (name != null && LanguageFeatureParser.PYTHON.isBuiltInName(name)) {
			createFindingOnFirstLine(getMessage(name), entity);
		}
	}

	// Each built-in declared name gets a finding of its own, so two such names in one entity give
	// two findings.
	private void analyzeEntity(ShallowEntity entity) throws CheckException {
		for (IToken parameter : LanguageFeatureParser.PYTHON.getDeclaredVariableNames(entity)) {
			String name = parameter.getText();
			if (LanguageFeatureParser.PYTHON.isBuiltInName(name)) {
				createFinding(getMessage(name), parameter);
			}
		}
	}

	// Shared by both kinds of finding, e.g. "Built-in name `list` should not be used".
	private static String getMessage(String name) {
		return String.format("Built-in name `%s` should not be used", name);
	}
}
