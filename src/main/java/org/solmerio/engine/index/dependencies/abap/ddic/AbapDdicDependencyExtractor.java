package org.solmerio.engine.index.dependencies.abap.ddic;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.solmerio.engine.abap.AbapUtils;
import org.solmerio.engine.abap.EAbapObjectType;
import org.solmerio.engine.abap.UniqueAbapElementName;
import org.solmerio.engine.commons.findings.location.TextRegionLocation;
import org.solmerio.engine.core.logging.ISolmeRioLogger;
import org.solmerio.engine.index.dependencies.DependencyExtractorBase;
import org.solmerio.engine.index.dependencies.TypeDependencies;
import org.solmerio.engine.index.dependencies.abap.AbapDependencyCollection;
import org.solmerio.engine.index.shared.TokenElementInfo;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * This extractor analyzes DDIC elements of ABAP according to the following scheme:
 * <ul>
 * <li>Structure / Table: Depend on the <i>data elements</i> of fields and on the <i>table / view</i> through which
 * foreign keys are resolved.</li>
 * <li>Domain: Depends on the <i>table / view</i> through fixed values are resolved.</li>
 * <li>Data Element: If the data element refers to a built-in type (any, object, data, pre_defined), this is ignored.
 * Otherwise, it depends on all other DDIC element types..</li>
 * <li>Table type: Analyzed like the type a data element refers to (see above).</li>
 * <li>View: Depends on the <i>table / view</i>s used as view source.</li>
 * </ul>
 */
public class AbapDdicDependencyExtractor extends DependencyExtractorBase {

	/** Annotations spanning a full line do not contribute any DDIC specific information. */
	private static final Pattern ANNOTATION_PATTERN = Pattern.compile("(?m)^[^@]*@(.*?)\\s*$");

	/** Filters out everything before the DDIC content. */
	private static final Pattern DEFINITION_CONTENT_PATTERN = Pattern
			.compile("(?s)(?m)^.*define\\s+\\w+\\s+\\S+\\s*\\{(.*)\\}\\s*");

	/**
	 * DDIC field definitions end with ; - apart from the last, but that one will always contain the closing }.
	 */
	private static final Pattern DEFINTIION_STATMENT_SPLIT_PATTERN = Pattern.compile("([^;]*);");

	/** Type kinds that are not considered as references. */
	private static final Set<String> BUILT_IN_TYPE_KINDS = new HashSet<>(Arrays.asList("any", "object", "data",
			"pre_defined"));

	/** The constructed dependencies. */
	private AbapDependencyCollection dependencyCollection;

	/** The text of the current element. */
	private String elementText;

	/** The logger. */
	private ISolmeRioLogger logger;

	/** {@inheritDoc} */
	@Override
	protected List<TypeDependencies> extractDependencies(TokenElementInfo tokenElementInfo, ISolmeRioLogger logger) {
		// These fields are overwritten on each call, so the helper methods always read the text
		// and collection of the element being processed.
		this.logger = logger;
		dependencyCollection = new AbapDependencyCollection(uniformPath, settings, typeLookupEnvironment);
		elementText = tokenElementInfo.getText();

		// The object type comes from the uniform path, not the file content, and decides which
		// DDIC fields are inspected below.
		UniqueAbapElementName ownElementName = AbapUtils.createElementNameFromPath(uniformPath);
		// Parsing runs for every object type, so unsupported types may still log a warning when
		// their text does not look like DDIC content.
		List<DdicFieldDefinitionStatement> definitionStatements = parseDdicSource();
		switch (ownElementName.getObjectType()) {
		case TABL:
		case STRU:
			extractDependenciesFromTableOrStructure(definitionStatements);
			break;
		case DOMA:
			extractDependenciesFromDomain(definitionStatements);
			break;
		case DTEL:
			extractDependencyFromDataElementsOrRowTypes(definitionStatements, "type");
			break;
		case TTYP:
			extractDependencyFromDataElementsOrRowTypes(definitionStatements, "row_type");
			break;
		case VIEW:
			extractDependencyFromViews(definitionStatements);
			break;
		default:
			break;
		}

		// A file always yields exactly one entry, keyed by its unique element name, even when no
		// dependency was found.
		return Collections.singletonList(new TypeDependencies(ownElementName.getUniqueName(), dependencyCollection
				.getDependencies()));
	}

	/**
	 * Parses the DDIC source into the different field definition statements.
	 */
	private List<DdicFieldDefinitionStatement> parseDdicSource() {
		List<DdicFieldDefinitionStatement> definitionStatements = new ArrayList<>();

		// Filtering keeps the text length, so offsets found in the filtered text are also valid in
		// elementText, which getTextAtRegion reads.
		String filteredText = filterAnnotations(elementText);
		// find the enclosing braces around the field definitions
		Matcher m = DEFINITION_CONTENT_PATTERN.matcher(filteredText);
		// matches() must cover the whole text: the last closing brace may be followed only by
		// whitespace, and the greedy group takes everything up to it.
		if (!m.matches()) {
			logger.warn(uniformPath + " is not a ABAP DDIC content.");
			return definitionStatements;
		}
		// extract the content within the braces
		String content = m.group(1);
		// Positions in the content are relative to the group start; adding this offset turns them
		// into positions in the full text.
		int contentOffset = m.start(1);
		// split the content into the different field definitions
		m = DEFINTIION_STATMENT_SPLIT_PATTERN.matcher(content);
		// Only text ending with ';' becomes a statement, so text after the last ';' yields none.
		while (m.find()) {
			definitionStatements.add(new DdicFieldDefinitionStatement(uniformPath, filteredText, m.start(1)
					+ contentOffset, m.end(1) + contentOffset));
		}
		return definitionStatements;
	}

	/**
	 * Replaces all characters which are inside a DDIC annotation (like <code>@EndUserText.label: 'Period Label'</code>)
	 * by underscores. This is needed as annotations are text, which is no reference to another DDIC element (but can
	 * look like one from the regex perspective).
	 */
	/* package */static String filterAnnotations(String unfilteredText) {
		// On each line with an '@', everything after the first '@' up to the trailing whitespace
		// is group 1; the '@' and the text before it stay. For example, "@A.b : 'x'" becomes "@"
		// followed by 9 underscores.
		Matcher matcher = ANNOTATION_PATTERN.matcher(unfilteredText);
		StringBuilder filteredText = new StringBuilder();
		int currentOffset = 0;
		while (matcher.find()) {
			// Text between annotations is copied unchanged.
			filteredText.append(unfilteredText.substring(currentOffset, matcher.start(1)));
			// Same-length replacement keeps every later offset and line number unchanged.
			filteredText.append(StringUtils.fillString(matcher.group(1).length(), '_'));
			currentOffset = matcher.end(1);
		}
		// Appends the rest after the last match; without any annotation the input is returned
		// unchanged.
		filteredText.append(unfilteredText.substring(currentOffset));
		return filteredText.toString();
	}

	/**
	 * Depends on each referenced table / view.
	 */
	private void extractDependencyFromViews(List<DdicFieldDefinitionStatement> definitionStatements) {
		for (DdicFieldDefinitionStatement fieldDefinitionStatement : definitionStatements) {
			// Only statements whose field name is exactly "table" name a view source.
			if ("table".equals(fieldDefinitionStatement.getFieldName())) {
				addDependency(fieldDefinitionStatement.getAssignedType(), EAbapObjectType.TABL, EAbapObjectType.VIEW);
			}
		}
	}

	/**
	 * If the kind does not refer to a built-in type, then depend on the contents of the given type field.
	 */
	private void extractDependencyFromDataElementsOrRowTypes(List<DdicFieldDefinitionStatement> definitionStatements,
			String typeFieldName) {
		// If "kind" or the type field occurs more than once, the last occurrence wins.
		String kind = null;
		TextRegionLocation typeLocation = null;
		for (DdicFieldDefinitionStatement fieldDefinitionStatement : definitionStatements) {
			if ("kind".equals(fieldDefinitionStatement.getFieldName())) {
				// A non-null field name means the same pattern matched, so getAssignedType is not
				// null here.
				kind = getTextAtRegion(fieldDefinitionStatement.getAssignedType());
			}
			if (typeFieldName.equals(fieldDefinitionStatement.getFieldName())) {
				typeLocation = fieldDefinitionStatement.getAssignedType();
			}
		}
		// Without a kind no dependency is added. The comparison is case-sensitive against the
		// lowercase names.
		if (kind == null || BUILT_IN_TYPE_KINDS.contains(kind)) {
			return;
		}

		// typeLocation is null when no type field exists; addDependency then does nothing. The
		// referenced name may resolve to any of these object types.
		addDependency(typeLocation, EAbapObjectType.DOMA, EAbapObjectType.DTEL, EAbapObjectType.TABL,
				EAbapObjectType.VIEW, EAbapObjectType.STRU, EAbapObjectType.TTYP, EAbapObjectType.CLAS,
				EAbapObjectType.INTF);
	}

	/**
	 * Depend on the data elements of the field and the table / view which defines the foreign key relation.
	 */
	private void extractDependenciesFromTableOrStructure(List<DdicFieldDefinitionStatement> definitionStatements) {
		// Every statement adds its assigned type as a data element candidate, and a foreign key
		// target when one is present.
		for (DdicFieldDefinitionStatement definitionStatement : definitionStatements) {
			// structures / tables can only depend on data elements
			addDependency(definitionStatement.getAssignedType(), EAbapObjectType.DTEL);
			// also they can only depend on a table or view, if they use a foreign key
			addDependency(definitionStatement.getForeignKeyTable(), EAbapObjectType.TABL, EAbapObjectType.VIEW);
		}
	}

	/**
	 * Depend on the value table referenced by the domain.
	 */
	private void extractDependenciesFromDomain(List<DdicFieldDefinitionStatement> definitionStatements) {
		for (DdicFieldDefinitionStatement fieldDefinitionStatement : definitionStatements) {
			// Only the first value_table statement is used.
			if ("value_table".equals(fieldDefinitionStatement.getFieldName())) {
				addDependency(fieldDefinitionStatement.getAssignedType(), EAbapObjectType.TABL, EAbapObjectType.VIEW);
				break;
			}
		}
	}

	/**
	 * Resolves the dependency at a certain location in the text of the DDIC definition.
	 */
	private void addDependency(TextRegionLocation typeLocatoin, EAbapObjectType... possibleObjectTypes) {
		// Null means the statement pattern did not match, so there is nothing to resolve.
		if (typeLocatoin == null) {
			return;
		}
		dependencyCollection.addDependency(getTextAtRegion(typeLocatoin), typeLocatoin, possibleObjectTypes);
	}

	/**
	 * Returns the raw text at a region.
	 */
	private String getTextAtRegion(TextRegionLocation location) {
		// Offsets were computed on the filtered text but are applied to the unfiltered text, which
		// works because filtering preserves length.
		return elementText.substring(location.getRawStartOffset(), location.getRawEndOffset());
	}
}
