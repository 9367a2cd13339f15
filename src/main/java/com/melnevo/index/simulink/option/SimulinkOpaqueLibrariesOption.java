package com.melnevo.index.simulink.option;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.solmerio.engine.index.option.ACustomTypeOption;
import org.solmerio.engine.index.option.EOptionCategory;
import org.solmerio.engine.index.option.OptionCategory;
import org.solmerio.engine.index.shared.AOptionFieldDescription;
import org.solmerio.engine.index.shared.IOption;

/**
 * Project option naming the opaque Simulink libraries: libraries whose blocks the model view shows
 * as plain blocks, without a link into the library (e.g. the Simulink standard libraries, which
 * are not part of the project).
 */
@OptionCategory(category = EOptionCategory.OTHER)
public class SimulinkOpaqueLibrariesOption implements IOption {

	private static final long serialVersionUID = 1L;

	/**
	 * Regular expressions for the referenced blocks of library links (e.g. <code>simulink/.*</code>)
	 * whose libraries are opaque.
	 */
	@ACustomTypeOption
	@AOptionFieldDescription(description = "Regular expressions matching the referenced blocks (library name, '/', block path) of opaque libraries.")
	@JsonProperty("opaqueLibraryPatterns")
	public List<String> opaqueLibraryPatterns = new ArrayList<>();

	/** {@inheritDoc} */
	@Override
	public String validate() {
		for (String pattern : opaqueLibraryPatterns) {
			try {
				Pattern.compile(pattern);
			} catch (PatternSyntaxException e) {
				return "Invalid regular expression " + pattern + ": " + e.getDescription();
			}
		}
		return null;
	}

	/**
	 * Returns a predicate telling for the referenced block of a library link whether its library
	 * is opaque, i.e. whether one of the patterns matches the whole name.
	 */
	public Predicate<String> getOpaqueLibrariesPatternAsPredicate() {
		List<Pattern> patterns = new ArrayList<>();
		for (String pattern : opaqueLibraryPatterns) {
			patterns.add(Pattern.compile(pattern));
		}
		return referencedBlock -> patterns.stream().anyMatch(pattern -> pattern.matcher(referencedBlock).matches());
	}
}
