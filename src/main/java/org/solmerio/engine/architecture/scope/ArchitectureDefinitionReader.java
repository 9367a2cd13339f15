/*
 * Turns the XML text of one architecture file into an ArchitectureDefinition and fails with a
 * SolmeRioException on the first problem it meets. read parses the document, checks the root,
 * builds the definition from the root attributes, then reads the component tree recursively, then
 * the policies, then the constraints. Policies must come after the components because they look up
 * their source and target by name in the finished tree. One set of names is shared by the whole
 * component recursion, so names must be unique across all nesting levels, not only among siblings.
 * Small static helpers enforce required attributes, default missing coordinates to 0 and read enum
 * names without regard to case.
 */
package org.solmerio.engine.architecture.scope;

import static org.solmerio.engine.architecture.format.ArchitectureXmlFormat.ARCHITECTURE_ELEMENT;
import static org.solmerio.engine.architecture.format.ArchitectureXmlFormat.CODE_MAPPING_ELEMENT;
import static org.solmerio.engine.architecture.format.ArchitectureXmlFormat.COMMENT_ELEMENT;
import static org.solmerio.engine.architecture.format.ArchitectureXmlFormat.COMPONENT_ELEMENT;
import static org.solmerio.engine.architecture.format.ArchitectureXmlFormat.CONSTRAINT_ELEMENT;
import static org.solmerio.engine.architecture.format.ArchitectureXmlFormat.FILE_BASED_ATTRIBUTE;
import static org.solmerio.engine.architecture.format.ArchitectureXmlFormat.FINDING_CREATION_ATTRIBUTE;
import static org.solmerio.engine.architecture.format.ArchitectureXmlFormat.HEIGHT_ATTRIBUTE;
import static org.solmerio.engine.architecture.format.ArchitectureXmlFormat.NAME_ATTRIBUTE;
import static org.solmerio.engine.architecture.format.ArchitectureXmlFormat.POINT_ELEMENT;
import static org.solmerio.engine.architecture.format.ArchitectureXmlFormat.POLICY_ELEMENT;
import static org.solmerio.engine.architecture.format.ArchitectureXmlFormat.REGEX_ATTRIBUTE;
import static org.solmerio.engine.architecture.format.ArchitectureXmlFormat.SCOPE_EXCLUDE_ATTRIBUTE;
import static org.solmerio.engine.architecture.format.ArchitectureXmlFormat.SCOPE_INCLUDE_ATTRIBUTE;
import static org.solmerio.engine.architecture.format.ArchitectureXmlFormat.SOURCE_ATTRIBUTE;
import static org.solmerio.engine.architecture.format.ArchitectureXmlFormat.SOURCE_PATTERN_ATTRIBUTE;
import static org.solmerio.engine.architecture.format.ArchitectureXmlFormat.STEREOTYPE_ATTRIBUTE;
import static org.solmerio.engine.architecture.format.ArchitectureXmlFormat.TARGET_ATTRIBUTE;
import static org.solmerio.engine.architecture.format.ArchitectureXmlFormat.TARGET_PATTERN_ATTRIBUTE;
import static org.solmerio.engine.architecture.format.ArchitectureXmlFormat.TOLERATED_DEPENDENCY_ELEMENT;
import static org.solmerio.engine.architecture.format.ArchitectureXmlFormat.TYPE_ATTRIBUTE;
import static org.solmerio.engine.architecture.format.ArchitectureXmlFormat.WIDTH_ATTRIBUTE;
import static org.solmerio.engine.architecture.format.ArchitectureXmlFormat.X_ATTRIBUTE;
import static org.solmerio.engine.architecture.format.ArchitectureXmlFormat.Y_ATTRIBUTE;

import java.awt.Dimension;
import java.awt.Point;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.regex.PatternSyntaxException;

import org.solmerio.engine.architecture.assessment.shared.TypeDependency;
import org.solmerio.engine.architecture.format.ECodeMappingType;
import org.solmerio.engine.commons.architecture.EFindingCreationType;
import org.solmerio.engine.commons.architecture.EPolicyType;
import org.solmerio.engine.commons.architecture.EStereotype;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.lib.commons.logging.ILogger;
import org.solmerio.lib.commons.xml.XMLUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;

/**
 * Reads an {@link ArchitectureDefinition} from the XML content of an <code>.architecture</code> file
 * (format: {@link org.solmerio.engine.architecture.format.ArchitectureXmlFormat}). The uniform path
 * of the file becomes the name of the definition.
 */
public class ArchitectureDefinitionReader {

	/** Logger for problems that do not prevent reading the architecture. */
	private final ILogger logger;

	/** Constructor. */
	public ArchitectureDefinitionReader(ILogger logger) {
		this.logger = logger;
	}

	/** Reads the architecture stored at the given uniform path with the given XML content. */
	public ArchitectureDefinition read(String uniformPath, String content) throws SolmeRioException {
		// A null content is reported with the file's path instead of reaching the XML parser.
		if (content == null) {
			throw new SolmeRioException("Architecture " + uniformPath + " has no content");
		}
		// Both malformed XML and read errors are wrapped with the uniform path and the cause, so
		// the caller sees which file failed.
		Document document;
		try {
			document = XMLUtils.parse(XMLUtils.toInputSource(content));
		} catch (SAXException | IOException e) {
			throw new SolmeRioException("Architecture " + uniformPath + " is not valid XML: " + e.getMessage(), e);
		}

		Element root = document.getDocumentElement();
		// The tag name comparison is exact, so a root element with different case is rejected.
		if (!ARCHITECTURE_ELEMENT.equals(root.getTagName())) {
			throw new SolmeRioException("Architecture " + uniformPath + " must have the root element <"
					+ ARCHITECTURE_ELEMENT + ">, but has <" + root.getTagName() + ">");
		}

		// The definition must exist before the loop below, because the top-level components are
		// attached to it as sub-components.
		ArchitectureDefinition architecture = createDefinition(uniformPath, root);
		// This set is handed down through every recursive readComponent call, which is what makes
		// a name clash between a top-level and a nested component an error.
		Set<String> componentNames = new HashSet<>();
		for (Element componentElement : XMLUtils.getNamedChildren(root, COMPONENT_ELEMENT)) {
			architecture.addSubComponent(readComponent(uniformPath, componentElement, componentNames));
		}
		// Policies are read only now, since requireComponent resolves their endpoints against the
		// complete component tree.
		for (Element policyElement : XMLUtils.getNamedChildren(root, POLICY_ELEMENT)) {
			readPolicy(uniformPath, policyElement, architecture);
		}
		// Constraints are collected first and added in one call, so a constraint missing either
		// pattern throws before any constraint reaches the definition.
		List<Constraint> constraints = new ArrayList<>();
		for (Element constraintElement : XMLUtils.getNamedChildren(root, CONSTRAINT_ELEMENT)) {
			constraints.add(new Constraint(requireAttribute(uniformPath, constraintElement, SOURCE_PATTERN_ATTRIBUTE),
					requireAttribute(uniformPath, constraintElement, TARGET_PATTERN_ATTRIBUTE)));
		}
		architecture.addConstraints(constraints);
		return architecture;
	}

	/** Creates the definition from the attributes of the root element. */
	private static ArchitectureDefinition createDefinition(String uniformPath, Element root)
			throws SolmeRioException {
		// A missing attribute yields an empty string, which parseBoolean reads as false; only
		// "true", in any case, gives true.
		boolean fileBased = Boolean.parseBoolean(root.getAttribute(FILE_BASED_ATTRIBUTE));
		EFindingCreationType findingCreation = EFindingCreationType.VIOLATIONS_ORPHANS;
		// The default applies only when the attribute is absent; an empty value goes to parseEnum
		// and fails there.
		if (root.hasAttribute(FINDING_CREATION_ATTRIBUTE)) {
			findingCreation = parseEnum(uniformPath, EFindingCreationType.class,
					root.getAttribute(FINDING_CREATION_ATTRIBUTE));
		}
		// The constructor can throw PatternSyntaxException for the include or exclude scope
		// pattern; a missing scope attribute arrives as an empty string.
		try {
			return new ArchitectureDefinition(uniformPath, fileBased, findingCreation,
					root.getAttribute(SCOPE_INCLUDE_ATTRIBUTE), root.getAttribute(SCOPE_EXCLUDE_ATTRIBUTE));
		} catch (PatternSyntaxException e) {
			throw new SolmeRioException("Invalid scope pattern in architecture " + uniformPath + ": " + e.getMessage(),
					e);
		}
	}

	/** Reads a component with its code mappings and sub-components. */
	private ComponentNode readComponent(String uniformPath, Element element, Set<String> componentNames)
			throws SolmeRioException {
		String name = requireAttribute(uniformPath, element, NAME_ATTRIBUTE);
		// Set.add returns false for a name seen before, anywhere in the tree. A component may also
		// not share the uniform path, which is the definition's own name.
		if (!componentNames.add(name) || name.equals(uniformPath)) {
			throw new SolmeRioException("Duplicate component name '" + name + "' in architecture " + uniformPath);
		}
		EStereotype stereotype = EStereotype.NONE;
		if (element.hasAttribute(STEREOTYPE_ATTRIBUTE)) {
			stereotype = parseEnum(uniformPath, EStereotype.class, element.getAttribute(STEREOTYPE_ATTRIBUTE));
		}
		// Missing position or size attributes become 0 through readInt, so a component without
		// layout data still loads.
		ComponentNode component = new ComponentNode(name,
				new Point(readInt(uniformPath, element, X_ATTRIBUTE), readInt(uniformPath, element, Y_ATTRIBUTE)),
				new Dimension(readInt(uniformPath, element, WIDTH_ATTRIBUTE),
						readInt(uniformPath, element, HEIGHT_ATTRIBUTE)),
				stereotype);
		component.setDescription(XMLUtils.getNamedChildContent(element, COMMENT_ELEMENT));

		// Mappings are added in document order. Any type other than INCLUDE is stored as an
		// exclude; an invalid regex is logged by the component and rethrown, which aborts the
		// whole read.
		for (Element mappingElement : XMLUtils.getNamedChildren(element, CODE_MAPPING_ELEMENT)) {
			ECodeMappingType type = parseEnum(uniformPath, ECodeMappingType.class,
					requireAttribute(uniformPath, mappingElement, TYPE_ATTRIBUTE));
			String regex = requireAttribute(uniformPath, mappingElement, REGEX_ATTRIBUTE);
			if (type == ECodeMappingType.INCLUDE) {
				component.addIncludeRegex(regex, logger);
			} else {
				component.addExcludeRegex(regex, logger);
			}
		}

		// Sub-components are read after the parent's mappings and recursively, depth first,
		// sharing the same name set.
		for (Element subComponentElement : XMLUtils.getNamedChildren(element, COMPONENT_ELEMENT)) {
			component.addSubComponent(readComponent(uniformPath, subComponentElement, componentNames));
		}
		return component;
	}

	/** Reads a policy and registers it with its components. */
	private void readPolicy(String uniformPath, Element element, ArchitectureDefinition architecture)
			throws SolmeRioException {
		// Both endpoints are resolved first, so an unknown component is reported before the
		// duplicate check.
		ComponentNode source = requireComponent(uniformPath, architecture,
				requireAttribute(uniformPath, element, SOURCE_ATTRIBUTE));
		ComponentNode target = requireComponent(uniformPath, architecture,
				requireAttribute(uniformPath, element, TARGET_ATTRIBUTE));
		// A duplicate is rejected here as a SolmeRioException because registerWithComponents would
		// otherwise fail on the assertion in addOutgoingPolicy.
		if (source.getPolicyTo(target) != null) {
			throw new SolmeRioException("Duplicate policy from " + source.getName() + " to " + target.getName()
					+ " in architecture " + uniformPath);
		}
		EPolicyType type = parseEnum(uniformPath, EPolicyType.class,
				requireAttribute(uniformPath, element, TYPE_ATTRIBUTE));

		// Bend points keep document order; a point without x or y gets 0 for that coordinate.
		List<Point> points = new ArrayList<>();
		for (Element pointElement : XMLUtils.getNamedChildren(element, POINT_ELEMENT)) {
			points.add(new Point(readInt(uniformPath, pointElement, X_ATTRIBUTE),
					readInt(uniformPath, pointElement, Y_ATTRIBUTE)));
		}

		DependencyPolicy policy = new DependencyPolicy(source, target, type, points);
		List<Element> toleratedElements = XMLUtils.getNamedChildren(element, TOLERATED_DEPENDENCY_ELEMENT);
		// Only a warning: the tolerated dependencies are still stored below, but
		// getViolatingDependencies returns nothing for a policy that is not DENY, so they never
		// change the result.
		if (type != EPolicyType.DENY && !toleratedElements.isEmpty()) {
			logger.warn("Architecture " + uniformPath + ": the policy from " + source.getName() + " to "
					+ target.getName() + " allows all dependencies, its tolerated dependencies have no effect");
		}
		for (Element toleratedElement : toleratedElements) {
			policy.addToleratedTypeDependency(
					new TypeDependency(requireAttribute(uniformPath, toleratedElement, SOURCE_ATTRIBUTE),
							requireAttribute(uniformPath, toleratedElement, TARGET_ATTRIBUTE)));
		}
		// Registration comes last, so a missing attribute on a tolerated dependency throws before
		// a half-built policy is attached to its source.
		policy.registerWithComponents();
	}

	/** Returns the component with the given name or throws an exception. */
	private static ComponentNode requireComponent(String uniformPath, ArchitectureDefinition architecture,
			String name) throws SolmeRioException {
		ComponentNode component = architecture.getComponentByName(name);
		// The lookup can return the definition itself for its own name; that is rejected like an
		// unknown name, since the whole architecture cannot be a policy endpoint.
		if (component == null || component == architecture) {
			throw new SolmeRioException("Unknown component '" + name + "' in policy of architecture " + uniformPath);
		}
		return component;
	}

	/** Returns the value of an attribute that must be present. */
	private static String requireAttribute(String uniformPath, Element element, String attribute)
			throws SolmeRioException {
		// hasAttribute separates a missing attribute from an empty one; a present but empty
		// attribute passes and returns an empty string.
		if (!element.hasAttribute(attribute)) {
			throw new SolmeRioException("Missing attribute '" + attribute + "' of <" + element.getTagName()
					+ "> in architecture " + uniformPath);
		}
		return element.getAttribute(attribute);
	}

	/** Returns the integer value of an attribute; 0 if it is missing or empty. */
	private static int readInt(String uniformPath, Element element, String attribute) throws SolmeRioException {
		// getAttribute returns an empty string for a missing attribute, so missing, empty and
		// blank values all give 0.
		String value = element.getAttribute(attribute).trim();
		if (value.isEmpty()) {
			return 0;
		}
		try {
			// Decimal values are accepted and rounded: "12.6" gives 13 and "12.4" gives 12.
			return (int) Math.round(Double.parseDouble(value));
		} catch (NumberFormatException e) {
			throw new SolmeRioException("Attribute '" + attribute + "' of <" + element.getTagName()
					+ "> in architecture " + uniformPath + " is not a number: " + value, e);
		}
	}

	/** Parses the name of an enum constant, ignoring case. */
	private static <T extends Enum<T>> T parseEnum(String uniformPath, Class<T> enumClass, String value)
			throws SolmeRioException {
		try {
			// The value is trimmed and upper-cased with Locale.ROOT, so " deny" becomes DENY
			// whatever the default locale. An empty or unmatched name throws
			// IllegalArgumentException, which is wrapped with the enum's simple name.
			return Enum.valueOf(enumClass, value.trim().toUpperCase(Locale.ROOT));
		} catch (IllegalArgumentException e) {
			throw new SolmeRioException("Unknown value '" + value + "' for " + enumClass.getSimpleName()
					+ " in architecture " + uniformPath, e);
		}
	}
}
