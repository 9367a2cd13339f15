package org.solmerio.engine.commons.findings;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.solmerio.engine.commons.findings.location.ElementLocation;
import org.solmerio.lib.commons.assessment.ETrafficLightColor;

/**
 * A finding that is detached from the analysis that produced it: it holds only
 * plain data (group, category, message and location), so it can be stored and
 * transferred.
 */
public class DetachedFinding implements Serializable {

	/** Version for serialization. */
	private static final long serialVersionUID = 1L;

	/** JSON property of {@link #groupName}. */
	private static final String GROUP_NAME_PROPERTY = "groupName";

	/** JSON property of {@link #categoryName}. */
	private static final String CATEGORY_NAME_PROPERTY = "categoryName";

	/** JSON property of {@link #message}. */
	private static final String MESSAGE_PROPERTY = "message";

	/** JSON property of {@link #location}. */
	private static final String LOCATION_PROPERTY = "location";

	/** JSON property of {@link #assessment}. */
	private static final String ASSESSMENT_PROPERTY = "assessment";

	/** JSON property of {@link #findingProperties}. */
	private static final String FINDING_PROPERTIES_PROPERTY = "findingProperties";

	/** The name of the finding group (the kind of finding). */
	@JsonProperty(GROUP_NAME_PROPERTY)
	private String groupName;

	/** The name of the category the group belongs to. */
	@JsonProperty(CATEGORY_NAME_PROPERTY)
	private String categoryName;

	/** The message describing the finding. */
	@JsonProperty(MESSAGE_PROPERTY)
	private final String message;

	/** The location of the finding. */
	@JsonProperty(LOCATION_PROPERTY)
	private ElementLocation location;

	/** Further locations that belong to the finding (e.g. the other end of a data flow). */
	@JsonProperty("secondaryLocations")
	private final List<ElementLocation> secondaryLocations = new ArrayList<>();

	/** The locations of the findings that are siblings of this one (e.g. the instances of a clone). */
	@JsonProperty("siblingLocations")
	private final List<ElementLocation> siblingLocations = new ArrayList<>();

	/** The statement path of the finding (e.g. of a data flow), empty if it has none. */
	@JsonProperty("statementPath")
	private final List<StatementPathElement> statementPath = new ArrayList<>();

	/** The assessment of the finding, {@code null} if it has none. */
	@JsonProperty(ASSESSMENT_PROPERTY)
	private ETrafficLightColor assessment;

	/** Further properties of the finding by name (never {@code null}). */
	@JsonProperty(FINDING_PROPERTIES_PROPERTY)
	private final Map<String, Object> findingProperties;

	/** Constructor for a finding without assessment and properties. */
	public DetachedFinding(String groupName, String categoryName, String message, ElementLocation location) {
		this(groupName, categoryName, message, location, null, null);
	}

	/** Constructor for a finding with the given assessment and no properties. */
	public DetachedFinding(String groupName, String categoryName, String message, ElementLocation location,
			ETrafficLightColor assessment) {
		this(groupName, categoryName, message, location, assessment, null);
	}

	/** Constructor. A {@code null} property map means no properties; the map is copied. */
	@JsonCreator
	public DetachedFinding(@JsonProperty(GROUP_NAME_PROPERTY) String groupName,
			@JsonProperty(CATEGORY_NAME_PROPERTY) String categoryName, @JsonProperty(MESSAGE_PROPERTY) String message,
			@JsonProperty(LOCATION_PROPERTY) ElementLocation location,
			@JsonProperty(ASSESSMENT_PROPERTY) ETrafficLightColor assessment,
			@JsonProperty(FINDING_PROPERTIES_PROPERTY) Map<String, Object> findingProperties) {
		this.groupName = groupName;
		this.categoryName = categoryName;
		this.message = message;
		this.location = location;
		this.assessment = assessment;
		this.findingProperties = findingProperties == null ? new HashMap<>() : new HashMap<>(findingProperties);
	}

	/** Copy constructor. The location is shared, as it is immutable; the properties are copied. */
	public DetachedFinding(DetachedFinding other) {
		this(other.groupName, other.categoryName, other.message, other.location, other.assessment,
				other.findingProperties);
		secondaryLocations.addAll(other.secondaryLocations);
		siblingLocations.addAll(other.siblingLocations);
		statementPath.addAll(other.statementPath);
	}

	/** Returns the name of the finding group. */
	public String getGroupName() {
		return groupName;
	}

	/** Returns the name of the category. */
	public String getCategoryName() {
		return categoryName;
	}

	/** Returns the message. */
	public String getMessage() {
		return message;
	}

	/** Returns the location. */
	public ElementLocation getLocation() {
		return location;
	}

	/** Returns the assessment of the finding, {@code null} if it has none. */
	public ETrafficLightColor getAssessment() {
		return assessment;
	}

	/** Sets the name of the finding group. */
	public void setGroupName(String groupName) {
		this.groupName = groupName;
	}

	/** Sets the name of the category. */
	public void setCategoryName(String categoryName) {
		this.categoryName = categoryName;
	}

	/** Sets the location. */
	public void setLocation(ElementLocation location) {
		this.location = location;
	}

	/** Sets the assessment of the finding ({@code null} for none). */
	public void setAssessment(ETrafficLightColor assessment) {
		this.assessment = assessment;
	}

	/** Sets the property of the given name, replacing an earlier value. */
	public void setProperty(String name, Object value) {
		findingProperties.put(name, value);
	}

	/** Returns the properties of the finding by name (unmodifiable). */
	@JsonIgnore
	public Map<String, Object> getProperties() {
		return Collections.unmodifiableMap(findingProperties);
	}

	/** Returns the location as string for the user (see {@link ElementLocation#toLocationString()}). */
	public String getLocationString() {
		return location.toLocationString();
	}

	/** {@inheritDoc} */
	@Override
	public String toString() {
		return categoryName + "/" + groupName + ": " + message + " @ " + getLocationString();
	}

	/** Adds a further location that belongs to the finding. */
	public void addSecondaryLocation(ElementLocation secondaryLocation) {
		secondaryLocations.add(secondaryLocation);
	}

	/** Returns the further locations of the finding (unmodifiable). */
	public List<ElementLocation> getSecondaryLocations() {
		return Collections.unmodifiableList(secondaryLocations);
	}

	/** Adds the location of a sibling finding. */
	public void addSiblingLocation(ElementLocation siblingLocation) {
		siblingLocations.add(siblingLocation);
	}

	/** Adds the locations of the given sibling findings (the list may contain this finding). */
	public void addSiblingLocations(List<? extends DetachedFinding> siblings) {
		for (DetachedFinding sibling : siblings) {
			siblingLocations.add(sibling.getLocation());
		}
	}

	/** Returns the locations of the sibling findings (unmodifiable). */
	public List<ElementLocation> getSiblingLocations() {
		return Collections.unmodifiableList(siblingLocations);
	}

	/** Returns the statement path of the finding (empty if it has none). */
	public List<StatementPathElement> getStatementPath() {
		return statementPath;
	}
}
