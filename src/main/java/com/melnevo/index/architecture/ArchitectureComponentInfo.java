package com.melnevo.index.architecture;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.awt.Dimension;
import java.awt.Point;
import java.util.ArrayList;
import java.util.List;

import org.solmerio.engine.commons.architecture.EStereotype;

/**
 * A component of an architecture as the architecture editor sends it (part of {@link ArchitectureInfo}).
 */
public class ArchitectureComponentInfo {

	private static final String NAME_PROPERTY = "name";
	private static final String POSITION_PROPERTY = "position";
	private static final String DIMENSION_PROPERTY = "dimension";
	private static final String STEREOTYPE_PROPERTY = "stereotype";
	private static final String COMMENT_PROPERTY = "comment";
	private static final String CODE_MAPPINGS_PROPERTY = "codeMappings";
	private static final String SUB_COMPONENTS_PROPERTY = "subComponents";

	/** The component name, unique within the architecture. */
	@JsonProperty(NAME_PROPERTY)
	private final String name;

	/** Position of the upper left corner in the editor. */
	@JsonProperty(POSITION_PROPERTY)
	private final Point position;

	/** Size in the editor. */
	@JsonProperty(DIMENSION_PROPERTY)
	private final Dimension dimension;

	/** The stereotype. */
	@JsonProperty(STEREOTYPE_PROPERTY)
	private final EStereotype stereotype;

	/** The comment; may be null. */
	@JsonProperty(COMMENT_PROPERTY)
	private final String comment;

	/** The code mappings, each of the form [type, regex] with type "include" or "exclude". */
	@JsonProperty(CODE_MAPPINGS_PROPERTY)
	private final List<String[]> codeMappings;

	/** The sub-components. */
	@JsonProperty(SUB_COMPONENTS_PROPERTY)
	private final List<ArchitectureComponentInfo> subComponents;

	/** Constructor. */
	@JsonCreator
	public ArchitectureComponentInfo(@JsonProperty(NAME_PROPERTY) String name,
			@JsonProperty(POSITION_PROPERTY) Point position, @JsonProperty(DIMENSION_PROPERTY) Dimension dimension,
			@JsonProperty(STEREOTYPE_PROPERTY) EStereotype stereotype, @JsonProperty(COMMENT_PROPERTY) String comment,
			@JsonProperty(CODE_MAPPINGS_PROPERTY) List<String[]> codeMappings,
			@JsonProperty(SUB_COMPONENTS_PROPERTY) List<ArchitectureComponentInfo> subComponents) {
		this.name = name;
		this.position = position == null ? new Point(0, 0) : position;
		this.dimension = dimension == null ? new Dimension(0, 0) : dimension;
		this.stereotype = stereotype == null ? EStereotype.NONE : stereotype;
		this.comment = comment;
		this.codeMappings = codeMappings == null ? new ArrayList<>() : codeMappings;
		this.subComponents = subComponents == null ? new ArrayList<>() : subComponents;
	}

	/** Returns the component name. */
	public String getName() {
		return name;
	}

	/** Returns the position in the editor. */
	public Point getPosition() {
		return position;
	}

	/** Returns the size in the editor. */
	public Dimension getDimension() {
		return dimension;
	}

	/** Returns the stereotype. */
	public EStereotype getStereotype() {
		return stereotype;
	}

	/** Returns the comment; may be null. */
	public String getComment() {
		return comment;
	}

	/** Returns the code mappings, each of the form [type, regex]. */
	public List<String[]> getCodeMappings() {
		return codeMappings;
	}

	/** Returns the sub-components. */
	public List<ArchitectureComponentInfo> getSubComponents() {
		return subComponents;
	}
}
