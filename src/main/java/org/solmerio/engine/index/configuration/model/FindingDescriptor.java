package org.solmerio.engine.index.configuration.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import eu.galriro.check.framework.core.EFindingEnablement;
import eu.galriro.check.framework.scanner.ELanguage;

import java.io.Serializable;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.solmerio.engine.index.configuration.ProjectConfigurationException;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.UnmodifiableMap;
import org.solmerio.lib.commons.enums.EnumUtils;

/**
 * Descriptor for a finding that can be active in a project.
 */
public class FindingDescriptor extends ConfigurationItemBase implements
		Serializable {

	/** Version ID. */
	private static final long serialVersionUID = 1L;

	/**
	 * The tool that produces this finding. Unless this is
	 * {@link EAnalysisTool#MELNEVO}, the tool must be present for the
	 * finding to be active.
	 */
	@JsonProperty("tool")
	private final EAnalysisTool tool;

	/**
	 * The languages for which this finding will be activated. Resources not
	 * belonging to any one of these languages will not cause this finding to
	 * be generated.
	 */
	@JsonProperty("languages")
	private final Set<ELanguage> languages = EnumSet.noneOf(ELanguage.class);

	/** The enablement status for this finding. */
	@JsonProperty("findingEnablement")
	private EFindingEnablement findingEnablement;

	/**
	 * Determines whether this finding may be automatically set. If this is the
	 * case, it may be enabled/disabled by the auto-selection code.
	 */
	private final boolean autoAllowed;

	/**
	 * Map describing the descriptions for properties with additional
	 * information.
	 */
	@JsonProperty("propertyDescriptions")
	private final Map<String, String> propertyDescriptions = new HashMap<>();

	/** The category to which this finding is mapped. */
	@JsonProperty("mappedCategory")
	private String mappedCategory = null;

	/** The group to which this finding is mapped. */
	@JsonProperty("mappedGroup")
	private String mappedGroup = null;

	/**
	 * Creates a new {@link FindingDescriptor} with
	 * {@link EConfigVisibility#DEFAULT} visibility.
	 */
	public FindingDescriptor(String name, EAnalysisTool tool,
			Set<ELanguage> languages, EFindingEnablement defaultEnablement,
			String description) {
		this(name, tool, languages, defaultEnablement,
				EConfigVisibility.DEFAULT, description);
	}

	/**
	 * Creates a new {@link FindingDescriptor} with the given
	 * {@link EConfigVisibility}.
	 */
	public FindingDescriptor(String name, EAnalysisTool tool,
			Set<ELanguage> languages, EFindingEnablement defaultEnablement,
			EConfigVisibility visibility, String description) {
		super(name, description, visibility);
		// The MELNEVO tool is treated as always present by requiredToolPresent.
		this.tool = tool;
		// The languages are copied into this descriptor's own EnumSet, so later changes to the
		// caller's set do not reach it.
		this.languages.addAll(languages);
		this.findingEnablement = defaultEnablement;
		// This flag is fixed from the default enablement; later calls to setValue change the
		// enablement but never this flag.
		this.autoAllowed = defaultEnablement == EFindingEnablement.AUTO;
	}

	/** {@inheritDoc} */
	@Override
	public boolean requiredToolPresent(Set<EAnalysisTool> tools) {
		// MELNEVO findings need no external tool; any other tool must be in the given set.
		return (this.tool == EAnalysisTool.MELNEVO) || tools.contains(tool);
	}

	/**
	 * Sets the value of this finding. This expects the String to be one of the
	 * enum constants of {@link EFindingEnablement}.
	 *
	 * @throws ProjectConfigurationException
	 *             if this is not the case.
	 *
	 */
	@Override
	public void setValue(String optionValue)
			throws ProjectConfigurationException {
		EFindingEnablement value = EnumUtils.valueOfIgnoreCase(
				EFindingEnablement.class, optionValue);
		// Unknown names, matched without regard to case, are rejected here and the current
		// enablement is left unchanged.
		if (value == null) {
			throw new ProjectConfigurationException(
					"Invalid value for finding " + getName() + ": "
							+ optionValue);
		}
		findingEnablement = value;
	}

	/** Returns the enablement state of this finding. */
	public EFindingEnablement getEnablement() {
		return findingEnablement;
	}

	/**
	 * Sets the description of a property that is associated with this finding.
	 * An existing description for the same property name is replaced.
	 */
	public void setPropertyDescription(String propertyName, String description) {
		propertyDescriptions.put(propertyName, description);
	}

	/**
	 * Returns a map of the descriptions for the properties of this finding.
	 */
	public UnmodifiableMap<String, String> getPropertyDescriptions() {
		// Callers get a read-only view, so entries can only be changed through
		// setPropertyDescription.
		return CollectionUtils.asUnmodifiable(propertyDescriptions);
	}

	/**
	 * Sets the category and group for this finding. This may only be called
	 * once.
	 */
	public void setMappedCategoryAndGroup(String category, String group) {
		CCSMAssert.isNotNull(category);
		CCSMAssert.isNotNull(group);
		// Only the category is tested; because both values must be non-null, a set category also
		// means a set group.
		CCSMAssert.isTrue(mappedCategory == null,
				"May not set category/group twice!");

		this.mappedCategory = category;
		this.mappedGroup = group;
	}

	/**
	 * Returns the category to which this finding is mapped.
	 */
	public String getMappedCategory() {
		// The getters fail until setMappedCategoryAndGroup has been called.
		CCSMAssert.isNotNull(mappedCategory, "Category not yet initialized!");
		return mappedCategory;
	}

	/**
	 * Returns the group to which this finding is mapped.
	 */
	public String getMappedGroup() {
		CCSMAssert.isNotNull(mappedGroup, "Group not yet initialized!");
		return mappedGroup;
	}

	/** {@inheritDoc} */
	@Override
	public String toString() {
		return getName() + " (" + tool + ") : " + findingEnablement;
	}

	/**
	 * Returns the set of languages for which this finding may appear. You must
	 * <em>not</em> modify the returned collection.
	 */
	public Set<ELanguage> getLanguages() {
		// The internal set is returned directly, so a change made by a caller would alter this
		// descriptor.
		return languages;
	}

	/**
	 * Returns the analysis tool that this finding comes from.
	 */
	public EAnalysisTool getTool() {
		return tool;
	}

	/**
	 * Returns whether this finding may be automatically enabled/disabled.
	 */
	public boolean isAutoAllowed() {
		return autoAllowed;
	}

	/**
	 * {@inheritDoc}
	 *
	 * Findings count as active unless their enablement is <tt>OFF</tt>.
	 */
	@Override
	public boolean isActive() {
		// Every enablement other than OFF, including AUTO, counts as active.
		return findingEnablement != EFindingEnablement.OFF;
	}

}
