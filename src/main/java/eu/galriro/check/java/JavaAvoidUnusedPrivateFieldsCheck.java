/*
 * Adapts a shared base check for unused private fields to Java. It supplies the Java feature
 * parser, the XPath for candidate fields and the XPath of entities scanned for uses. It also
 * supplies a filter for fields that are not to be reported.
 */
package eu.galriro.check.java;

import eu.galriro.check.clike.CLikeAvoidUnusedPrivateFieldsCheckBase;
import eu.galriro.check.framework.core.Check;
import eu.galriro.check.framework.core.ECheckParameter;
import eu.galriro.check.framework.core.EFindingEnablement;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.util.LanguageFeatureParser;
import eu.galriro.check.framework.util.filter.JavaLombokUnusedEntityFilter;
import eu.galriro.check.framework.util.filter.JavaSuppressWarningsUnusuedEntityFilter;

/**
 * This rule is reported when a private field in your code exists but is not
 * used by any code path.
 */
@Check(name = "Avoid unused private fields (Java)", description = "This rule is reported when a private field in "
		+ "your code exists but is not used by any code path.", groupName = "Unused code", defaultEnablement = EFindingEnablement.YELLOW, languages = ELanguage.JAVA, parameters = {
				ECheckParameter.ABSTRACT_SYNTAX_TREE, ECheckParameter.TYPE_RESOLUTION })
public class JavaAvoidUnusedPrivateFieldsCheck extends CLikeAvoidUnusedPrivateFieldsCheckBase {

	public JavaAvoidUnusedPrivateFieldsCheck() {
		super(LanguageFeatureParser.JAVA);
	}

	@Override
	protected boolean isFiltered(ShallowEntity field) {
		// A field is skipped if either filter accepts it, that is, if it carries a warning
		// suppression or a Lombok annotation.
		boolean containsSuppressAnnotations = JavaSuppressWarningsUnusuedEntityFilter.isFiltered(field);

		boolean containsLombokAnnotations = JavaLombokUnusedEntityFilter.isFiltered(field);

		return containsSuppressAnnotations || containsLombokAnnotations;
	}

	@Override
	protected String getFieldSelectionXPath() {
		// Candidates are only private attributes directly inside a top-level type. A field named
		// serialVersionUID whose tokens include static, final and long is excluded, since
		// serialization reads it rather than code.
		return "/TYPE/ATTRIBUTE[subtype('attribute') and modifiers('private') and not(name-matches('serialVersionUID') and tokens('static', 'final', 'long'))]";
	}

	@Override
	protected String getProcessedEntitiesXPath() {
		// Uses are sought in methods, attributes, statements, meta entities and anonymous classes
		// below the selected context.
		return "descendant::METHOD | descendant::ATTRIBUTE " + "| descendant::STATEMENT " + "| descendant::META "
				+ "| descendant::META[subtype('case')] "
				+ "| descendant::TYPE[subtype('anonymous class')]";
	}

}
