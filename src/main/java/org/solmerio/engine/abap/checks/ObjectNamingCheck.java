package org.solmerio.engine.abap.checks;

import eu.galriro.check.framework.core.Check;
import eu.galriro.check.framework.core.CheckException;
import eu.galriro.check.framework.core.CheckImplementationBase;
import eu.galriro.check.framework.core.ECheckParameter;
import eu.galriro.check.framework.core.EFindingEnablement;
import eu.galriro.check.framework.core.option.CheckOption;
import eu.galriro.check.framework.core.phase.ECodeViewOption;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntityTraversalUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;

import org.solmerio.engine.abap.ParsedAbapElementPath;
import org.solmerio.engine.core.core.SolmeRioException;

/** Checks if the naming of ABAP objects is according to specified rules. */
@Check(name = "Object Naming", description = "Checks if the naming of ABAP objects is according to specified rules.", groupName = "Bad practice", defaultEnablement = EFindingEnablement.OFF, languages = {
		ELanguage.ABAP }, parameters = { ECheckParameter.ABSTRACT_SYNTAX_TREE })
public class ObjectNamingCheck extends CheckImplementationBase {

	/** Used for printing the name of the function in an ABAP function module */
	private static final String FUNCTION_LABEL = "Function";

	/** Used for printing the name of other objects */
	private static final String OBJECT_LABEL = "Object";

	/** A string listing all possible object types */
	private static final String TYPES = "PROG, CLAS, INTF, FUGR, FUMO, ALL";

	/** List of regexes to be matched when the packages match */
	@CheckOption(name = "Object Naming Rules", description = "One naming rule per line in the form " +
			"[Object Type];[Package Pattern];[Object Pattern]. " +
			"Possible object types are " + TYPES + ". Any object whose package pattern matches must be named so that the object " +
			"pattern matches as well. Within the object pattern, the (normalized) package name can be referred to as "
			+ AbapObjectNamingRule.PACKAGE_MACRO
			+ ". Patterns are treated case-insensitively.", multilineText = true)
	public List<String> rules = Arrays.asList("ALL;.*;.*");

	/** Used to extract individual rule data from a {@link #rules} element */
	private static final Pattern RULE_SEPARATOR = Pattern.compile(";");

	/**
	 * The actual, compiled version of {@link #rules}. We need the raw strings
	 * above because we want to use the Patterns only for packages with matching
	 * object type and package pattern
	 */
	private List<AbapObjectNamingRule> namingRules = new ArrayList<>();

	/** {@inheritDoc} */
	@Override
	public void initialize() throws CheckException {
		for (String rule : rules) {
			// Each rule line must yield at least three parts. Parts after the third are ignored,
			// and split drops trailing empty parts, so an empty object pattern leaves only two.
			String[] ruleParts = RULE_SEPARATOR.split(rule);

			try {
				// valueOf needs an exact, case-sensitive constant name, so surrounding whitespace
				// makes it fail.
				EAbapNamingTarget targetType = EAbapNamingTarget.valueOf(ruleParts[0]);
				namingRules.add(new AbapObjectNamingRule(ruleParts[1], ruleParts[2], targetType));
			} catch (IllegalArgumentException e) {
				throw new CheckException("'" + ruleParts[0] + "' is not a valid object type. "
						+ "Only permitted values are: " + TYPES, e);
			}
		}
	}

	/** {@inheritDoc} */
	@Override
	public void execute() throws CheckException {
		try {
			// Object type, object name and package all come from the uniform path; a parse failure
			// is rethrown as CheckException.
			ParsedAbapElementPath path = new ParsedAbapElementPath(context.getUniformPath());

			// OBJECT
			checkPatternsAndCreateFinding(path.getElementName().getObjectName(),
					getObjectPatterns(path, false, namingRules),
					OBJECT_LABEL);

			// FUNCTION (only for function-bearing includes (special include
			// type))
			String functionName = getFunctionName();
			// Null means the syntax tree has no function, so no function name is checked.
			if (functionName != null) {
				checkPatternsAndCreateFinding(functionName,
						getObjectPatterns(path, true, namingRules),
						FUNCTION_LABEL);
			}
		} catch (SolmeRioException e) {
			throw new CheckException(e);
		}
	}

	/**
	 * Returns the name of the first function in the syntax tree. If no
	 * function is found, returns null.
	 */
	private String getFunctionName() throws CheckException {
		// The filtered code view is searched, and only the first function found is used even if
		// there are several.
		List<ShallowEntity> functions = ShallowEntityTraversalUtils.selectEntities(context.getAbstractSyntaxTree(ECodeViewOption.FILTERED),
				ObjectNamingCheck::isFunction);

		if (functions.isEmpty()) {
			return null;
		}

		return functions.get(0).getName().toLowerCase();
	}

	/** Whether the shallow entity represents a function */
	private static boolean isFunction(ShallowEntity entity) {
		return entity.getType().equals(EShallowEntityType.METHOD) && entity.getSubtype().equals("function");
	}

	/**
	 * Creates a finding for each provided pattern that a given name does not
	 * match.
	 */
	private void checkPatternsAndCreateFinding(String name, List<Pattern> patterns,
			String label) throws CheckException {
		for (Pattern pattern : patterns) {
			// The whole name must match. Each failing rule creates its own finding, so a name that
			// breaks two rules yields two findings.
			if (!pattern.matcher(name).matches()) {
				createFinding(String.format("%s name '%s' violates naming rule '%s'", label, name,
						pattern.pattern()));
			}
		}
	}

	/**
	 * Returns a list of object patterns applicable for an object. The size of
	 * that list is the number of rules that apply to the object
	 */
	private static List<Pattern> getObjectPatterns(ParsedAbapElementPath path,
			boolean isFunctionName, List<AbapObjectNamingRule> namingRules)
					throws CheckException {
		// Patterns follow rule order. An empty list means no rule applies and no finding is
		// created.
		ArrayList<Pattern> objectPatterns = new ArrayList<>();
		for (AbapObjectNamingRule rule : namingRules) {
			if (rule.appliesTo(path, isFunctionName)) {
				objectPatterns.add(rule.patternForPackage(path.getPackageName()));
			}
		}

		return objectPatterns;
	}

}
