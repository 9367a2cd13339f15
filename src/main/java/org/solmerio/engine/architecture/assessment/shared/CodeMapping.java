package org.solmerio.engine.architecture.assessment.shared;

import java.util.regex.Pattern;

import org.solmerio.engine.architecture.format.ECodeMappingType;
import org.solmerio.lib.commons.assertion.CCSMAssert;

/** A code mapping with a compiled regular expression. */
public class CodeMapping implements ICodeMapping {

	/** Include or exclude. */
	private final ECodeMappingType type;

	/** The compiled regular expression. */
	private final Pattern pattern;

	/**
	 * Constructor.
	 *
	 * @throws java.util.regex.PatternSyntaxException
	 *             if the regular expression is not valid
	 */
	public CodeMapping(ECodeMappingType type, String regex) {
		CCSMAssert.isNotNull(type);
		CCSMAssert.isNotNull(regex);
		this.type = type;
		this.pattern = Pattern.compile(regex);
	}

	/** {@inheritDoc} */
	@Override
	public ECodeMappingType getType() {
		return type;
	}

	/** {@inheritDoc} */
	@Override
	public String getRegex() {
		return pattern.pattern();
	}

	/** Returns whether the whole given element name matches the regular expression. */
	public boolean matches(String element) {
		return pattern.matcher(element).matches();
	}

	/** {@inheritDoc} */
	@Override
	public String toString() {
		return type + " " + pattern.pattern();
	}
}
