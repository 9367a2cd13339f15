package org.solmerio.engine.architecture.format;

/**
 * Element and attribute names of the XML format of <code>.architecture</code> files, shared by the
 * reader and the writer. A file looks like this:
 *
 * <pre>
 * &lt;architecture file-based="false" finding-creation="VIOLATIONS_ORPHANS"
 *         scope-include="" scope-exclude="" project="..."&gt;
 *   &lt;component name="UI" stereotype="NONE" x="10" y="10" width="200" height="100"&gt;
 *     &lt;comment&gt;The user interface&lt;/comment&gt;
 *     &lt;code-mapping type="include" regex="com\.example\.ui\..*"/&gt;
 *     &lt;component name="Widgets" ...&gt;...&lt;/component&gt;
 *   &lt;/component&gt;
 *   &lt;policy source="UI" target="Core" type="ALLOW"&gt;
 *     &lt;point x="120" y="110"/&gt;
 *     &lt;tolerated-dependency source="com.example.ui.A" target="com.example.core.B"/&gt;
 *   &lt;/policy&gt;
 *   &lt;constraint source-pattern="com\.example\.core\..*" target-pattern="com\.example\.ui\..*"/&gt;
 * &lt;/architecture&gt;
 * </pre>
 */
public final class ArchitectureXmlFormat {

	/** The root element. */
	public static final String ARCHITECTURE_ELEMENT = "architecture";

	/** A component; nested components are sub-components. */
	public static final String COMPONENT_ELEMENT = "component";

	/** The comment (description) of a component. */
	public static final String COMMENT_ELEMENT = "comment";

	/** A code mapping of a component. */
	public static final String CODE_MAPPING_ELEMENT = "code-mapping";

	/** A dependency policy between two components. */
	public static final String POLICY_ELEMENT = "policy";

	/** A bend point of a policy arrow. */
	public static final String POINT_ELEMENT = "point";

	/** A dependency tolerated by a policy. */
	public static final String TOLERATED_DEPENDENCY_ELEMENT = "tolerated-dependency";

	/** A constraint between element name patterns. */
	public static final String CONSTRAINT_ELEMENT = "constraint";

	/** Whether the architecture maps files rather than types; default false. */
	public static final String FILE_BASED_ATTRIBUTE = "file-based";

	/** The findings the assessment creates (an EFindingCreationType); default VIOLATIONS_ORPHANS. */
	public static final String FINDING_CREATION_ATTRIBUTE = "finding-creation";

	/** The scope include pattern; default empty. */
	public static final String SCOPE_INCLUDE_ATTRIBUTE = "scope-include";

	/** The scope exclude pattern; default empty. */
	public static final String SCOPE_EXCLUDE_ATTRIBUTE = "scope-exclude";

	/** The project the architecture was written for; informative only. */
	public static final String PROJECT_ATTRIBUTE = "project";

	/** The name of a component. */
	public static final String NAME_ATTRIBUTE = "name";

	/** The stereotype of a component (an EStereotype); default NONE. */
	public static final String STEREOTYPE_ATTRIBUTE = "stereotype";

	/** Horizontal coordinate of a component or point. */
	public static final String X_ATTRIBUTE = "x";

	/** Vertical coordinate of a component or point. */
	public static final String Y_ATTRIBUTE = "y";

	/** Width of a component. */
	public static final String WIDTH_ATTRIBUTE = "width";

	/** Height of a component. */
	public static final String HEIGHT_ATTRIBUTE = "height";

	/** The type of a code mapping (an ECodeMappingType, case-insensitive). */
	public static final String TYPE_ATTRIBUTE = "type";

	/** The regular expression of a code mapping. */
	public static final String REGEX_ATTRIBUTE = "regex";

	/** The source of a policy (component name) or of a tolerated dependency (element name). */
	public static final String SOURCE_ATTRIBUTE = "source";

	/** The target of a policy (component name) or of a tolerated dependency (element name). */
	public static final String TARGET_ATTRIBUTE = "target";

	/** The source pattern of a constraint. */
	public static final String SOURCE_PATTERN_ATTRIBUTE = "source-pattern";

	/** The target pattern of a constraint. */
	public static final String TARGET_PATTERN_ATTRIBUTE = "target-pattern";

	/** Constants only. */
	private ArchitectureXmlFormat() {
		// not instantiated
	}
}
