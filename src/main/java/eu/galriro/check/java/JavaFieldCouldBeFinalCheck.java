package eu.galriro.check.java;

import eu.galriro.check.clike.CLikeFieldUsageCheckBase;
import eu.galriro.check.framework.core.Check;
import eu.galriro.check.framework.core.CheckException;
import eu.galriro.check.framework.core.ECheckParameter;
import eu.galriro.check.framework.core.EFindingEnablement;
import eu.galriro.check.framework.core.option.CheckOption;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.TokenStreamUtils;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.util.LanguageFeatureParser;
import eu.galriro.check.framework.util.filter.JavaAnnotatedEntityFilter;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.Pair;

/** Implementation of {@link JavaFieldCouldBeFinalCheck} using CLike check base from framework. */
@Check(name = "Field could be final (Java)", description = "Fields that can be made `final` should be marked as such "
        + "to avoid accidental assignment to them.", groupName = "Bad practice", defaultEnablement = EFindingEnablement.YELLOW, languages = ELanguage.JAVA, parameters = {
                ECheckParameter.ABSTRACT_SYNTAX_TREE,
                ECheckParameter.TYPE_RESOLUTION })
public class JavaFieldCouldBeFinalCheck extends CLikeFieldUsageCheckBase {

	/** The description for the check option "Java annotations for non-final fields" **/
	private static final String CHECK_OPTION_DESCRIPTION = "List of Java annotations to exclude " + ""
			+ "class fields from being reported as needing to be declared final";
	/**
	 * Variable to manage the annotations configured in
	 * {@link #annotations}.
	 */
	private JavaAnnotatedEntityFilter annotatedFieldFilter;

	/**
	 * Annotations that exclude annotated fields from this check.
	 */
	@CheckOption(name = "Java annotations for non-final fields", description = CHECK_OPTION_DESCRIPTION)
	private Set<String> annotations = CollectionUtils.asHashSet("Inject", "Autowired", "SpringBean", "EJB");

	/** Instantiate check. */
	public JavaFieldCouldBeFinalCheck() {
		// The same parser instance backs the variable-write lookup in analyzeTokens, so the check
		// always analyzes tokens with Java language rules.
		super(LanguageFeatureParser.JAVA);
	}

	@Override
	public void initialize() throws CheckException {
		super.initialize();

		// The filter is rebuilt on every initialize call, so option changes to annotations take
		// effect before each run rather than at construction.
		annotatedFieldFilter = new JavaAnnotatedEntityFilter();
		annotatedFieldFilter.addAnnotations(annotations);
	}

	/**
	 * Filters the given set for fields that have assignments at declaration.
	 */
	private static Set<Pair<IToken, ShallowEntity>> filterFieldsWithAssignmentAtDeclaration(
			Set<Pair<IToken, ShallowEntity>> fields) {
		Set<Pair<IToken, ShallowEntity>> result = new HashSet<>();
		for (Pair<IToken, ShallowEntity> fieldTokenToParentEntity : fields) {
			ShallowEntity field = fieldTokenToParentEntity.getSecond();
			// Only the field's own end tokens are searched, so an '=' inside a nested initializer
			// body does not count; "int x = 1;" is kept, "int x;" is not.
			if (TokenStreamUtils.contains(field.ownEndTokens(), ETokenType.EQ)) {
				result.add(fieldTokenToParentEntity);
			}
		}
		return result;
	}

	@Override
	protected boolean isFiltered(ShallowEntity field) {
		return annotatedFieldFilter.isFiltered(field);
	}

	@Override
	protected String getFieldSelectionXPath() {
		// Static and already-final fields are excluded, and so are non-private ones, since writes
		// from other classes cannot be seen here.
		return "//TYPE[subtype('class')]/ATTRIBUTE[subtype('attribute') "
				+ "and anymodifier('private') " + "and not(anymodifier('static', 'final'))]";
	}

	@Override
	protected String getFindingMessage(String fieldName) {
		return "Field `" + fieldName + "` could be made final";
	}

	@Override
	protected String getProcessedEntitiesXPath() {
		// Writes in constructors and static initializers are not considered, all
		// other methods and statements are searched for variable writes.
		return "descendant::METHOD[not(subtype('constructor') or " + "subtype('static initializer'))] | "
				+ "descendant::STATEMENT";
	}

	@Override
	protected Set<Pair<IToken, ShallowEntity>> filterFieldsWithFinding(
			Set<Pair<IToken, ShallowEntity>> unanalyzedFieldTokenToParentEntity,
			Set<Pair<IToken, ShallowEntity>> failedAnalyzedFieldTokenToParentEntity) {
		// If none of the fields is written outside of constructors, only fields
		// with an assignment at declaration are kept, as the others may be
		// assigned in the constructor of the class.
		Set<Pair<IToken, ShallowEntity>> filteredFailedFieldTokenToParentEntity = failedAnalyzedFieldTokenToParentEntity;
		// Equal sets mean no field was written outside constructors. Fields without a declaration
		// initializer are then dropped, because a constructor may be their only assignment.
		if (unanalyzedFieldTokenToParentEntity.equals(failedAnalyzedFieldTokenToParentEntity)) {
			filteredFailedFieldTokenToParentEntity = filterFieldsWithAssignmentAtDeclaration(
					failedAnalyzedFieldTokenToParentEntity);
		}

		return super.filterFieldsWithFinding(unanalyzedFieldTokenToParentEntity, filteredFailedFieldTokenToParentEntity);
	}

	@Override
	protected boolean analyzeTokens(List<IToken> tokens, String fieldName, boolean isShadowed) {
		// A non-empty write list means the field is assigned outside constructors and static
		// initializers, so it cannot be final.
		return !languageFeatureParser.getVariableWritesFromTokens(tokens, fieldName, true, isShadowed).isEmpty();
	}

}
