package org.solmerio.lib.simulink.builder;

import java.util.ArrayList;
import java.util.List;

import org.solmerio.lib.commons.collections.PairList;

/**
 * A section of a Simulink model file: a name, parameters (name and value, in file order) and sub
 * sections. Text (.mdl) models are parsed into sections directly; the XML parts of .slx models
 * are converted into the same form, so both are built into models the same way.
 */
/* package */ class MdlSection {

	/** The name of the section, e.g. "Block". */
	private final String name;

	/** The parameters. */
	private final PairList<String, String> parameters = new PairList<>();

	/** The sub sections. */
	private final List<MdlSection> subSections = new ArrayList<>();

	/** Constructor. */
	/* package */ MdlSection(String name) {
		this.name = name;
	}

	/** Returns the name. */
	/* package */ String getName() {
		return name;
	}

	/** Returns the parameters. */
	/* package */ PairList<String, String> getParameters() {
		return parameters;
	}

	/** Returns the value of the (first) parameter with the given name, or <code>null</code>. */
	/* package */ String getParameter(String parameterName) {
		for (int i = 0; i < parameters.size(); i++) {
			if (parameters.getFirst(i).equals(parameterName)) {
				return parameters.getSecond(i);
			}
		}
		return null;
	}

	/** Adds a parameter. */
	/* package */ void addParameter(String parameterName, String value) {
		parameters.add(parameterName, value);
	}

	/** Returns the sub sections. */
	/* package */ List<MdlSection> getSubSections() {
		return subSections;
	}

	/** Returns the sub sections with the given name. */
	/* package */ List<MdlSection> getSubSections(String sectionName) {
		List<MdlSection> result = new ArrayList<>();
		for (MdlSection section : subSections) {
			if (section.name.equals(sectionName)) {
				result.add(section);
			}
		}
		return result;
	}

	/** Returns the first sub section with the given name, or <code>null</code>. */
	/* package */ MdlSection getFirstSubSection(String sectionName) {
		for (MdlSection section : subSections) {
			if (section.name.equals(sectionName)) {
				return section;
			}
		}
		return null;
	}

	/** Adds a sub section. */
	/* package */ void addSubSection(MdlSection section) {
		subSections.add(section);
	}
}
