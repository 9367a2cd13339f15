package org.solmerio.engine.index.configuration.instance;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import eu.galriro.check.framework.scanner.ELanguage;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

import org.solmerio.engine.index.configuration.model.EAnalysisTool;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.UnmodifiableList;
import org.solmerio.lib.commons.collections.UnmodifiableSet;
import org.solmerio.lib.commons.js_export.ExportToJavaScript;

/**
 * Class storing the settings for an analysis. Analysis profiles contain the name, description, languages and setting of
 * the used analysis tools.
 */
@ExportToJavaScript
public class AnalysisProfile extends NamedConfigurableObjectBase implements Serializable {

	/** Serial version UID */
	private static final long serialVersionUID = 1L;

	/** The name of the languages property */
	private static final String LANGUAGES_PROPERTY = "languages";

	/** The name of the tools property */
	private static final String TOOLS_PROPERTY = "tools";

	/** The languages for this analysis */
	@JsonProperty(LANGUAGES_PROPERTY)
	private final Set<ELanguage> languages = EnumSet.noneOf(ELanguage.class);

	/** The tools (along with their configuration) for this analysis */
	@JsonProperty(TOOLS_PROPERTY)
	private final Set<EAnalysisTool> tools = EnumSet.noneOf(EAnalysisTool.class);

	/** The quality indicators used in this analysis profile */
	@JsonProperty("qualityIndicators")
	private final List<QualityIndicator> qualityIndicators = new ArrayList<>();

	/** The description for this analysis profile */
	@JsonProperty("description")
	private String description = "";

	/**
	 * Constructor. Used by Jackson deserialization to create the {@link AnalysisProfile} from the given parameters.
	 * {@link EAnalysisTool#MELNEVO} is always added to the {@link #tools} property, regardless of what is provided in
	 * the parameters. The {@link #description} property is set to the empty string.
	 */
	@JsonCreator
	public AnalysisProfile(@JsonProperty("name") String name,
			@JsonProperty(LANGUAGES_PROPERTY) Set<ELanguage> languages,
			@JsonProperty(TOOLS_PROPERTY) Set<EAnalysisTool> tools) {

		super(name);
		// A null languages or tools argument, e.g. a property missing from the JSON, makes addAll
		// throw a NullPointerException.
		this.languages.addAll(languages);
		this.tools.addAll(tools);

		// Added after the copy, so the tool is present even if the given set is empty or omits it;
		// the set ignores a duplicate.
		this.tools.add(EAnalysisTool.MELNEVO);
	}

	/** Constructor */
	public AnalysisProfile(String name, String description, Set<ELanguage> languages, Set<EAnalysisTool> tools) {
		// Delegating keeps the MELNEVO rule; the empty default description is overwritten
		// afterwards.
		this(name, languages, tools);
		this.description = description;
	}

	/** Return the tools for this analysis as an (unmodifiable) set. */
	public UnmodifiableSet<EAnalysisTool> getTools() {
		// Callers get a read-only view, so the MELNEVO entry cannot be removed through it.
		return CollectionUtils.asUnmodifiable(tools);
	}

	/** Return the languages for this analysis as an (unmodifiable) set */
	public UnmodifiableSet<ELanguage> getLanguages() {
		return CollectionUtils.asUnmodifiable(languages);
	}

	/**
	 * Returns the list of quality indicators used in this analysis profile.
	 **/
	public UnmodifiableList<QualityIndicator> getQualityIndicators() {
		return CollectionUtils.asUnmodifiable(qualityIndicators);
	}

	/** Add the specified quality indicator. */
	public void addQualityIndicator(QualityIndicator qualityIndicator) {
		// No null or duplicate check; the list keeps insertion order and repeated entries.
		qualityIndicators.add(qualityIndicator);
	}
}
