package eu.galriro.check.general;

import eu.galriro.check.CheckTextRegionLocation;
import eu.galriro.check.framework.core.CheckException;
import eu.galriro.check.framework.core.phase.ECodeViewOption;
import eu.galriro.check.framework.core.phase.IExtractedValue;
import eu.galriro.check.framework.core.phase.IGlobalExtractionPhase;
import eu.galriro.check.framework.core.phase.ITokenElementContext;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * This {@link IGlobalExtractionPhase} returns {@link StringLiteral}s, i.e. an
 * offset, an end offset, the start line number and the string value of a
 * string.
 */
public class StringLiteralExtractorPhase implements
		IGlobalExtractionPhase<StringLiteralExtractorPhase.StringLiteral, CheckTextRegionLocation> {

	/**
	 * Literal values that are never extracted. They match warning names used in SuppressWarnings
	 * annotations. Matching is exact and case-sensitive.
	 */
	private static final Set<String> IGNORED_STRINGS = CollectionUtils.asHashSet("all", "allDeprecation", "allJavadoc",
			"assertIdentifier", "boxing", "cast", "charConcat", "conditionAssign", "constructorName", "dep",
			"deprecation", "discouraged", "divzero", "empty", "emptyBlock", "enumSwitch", "fallthrough", "fieldHiding",
			"finalBound", "finally", "forbidden", "hiding", "incomplete", "indirectStatic", "intfAnnotation",
			"intfNonInherited", "javadoc", "localHiding", "maskedCatchBlocks", "nls", "noEffectAssign", "none", "null",
			"nullDereference", "over", "overrides", "paramAssign", "path", "pkgDefaultMethod", "raw", "rawtypes",
			"restriction", "semicolon", "serial", "specialParamHiding", "static", "staticReceiver", "super",
			"suppress", "synthetic", "syntheticAccess", "tasks", "typeHiding", "unchecked", "unnecessaryElse",
			"unqualified", "unused", "unusedArgument", "unusedImport", "unusedLabel", "unusedLocal", "unusedPrivate",
			"unusedThrown", "uselessTypeCheck", "varargsCast", "warningToken");

	/** {@inheritDoc} */
	@Override
	public List<StringLiteral> extract(ITokenElementContext fileContext) throws CheckException {
		List<StringLiteral> result = new ArrayList<>();
		// Unfiltered tokens are used, so literals inside filtered regions are also found and
		// offsets refer to the full text.
		for (IToken token : fileContext.getTokens(ECodeViewOption.UNFILTERED)) {
			if (token.getType() == ETokenType.STRING_LITERAL) {
				Optional<String> value = extractStringValue(token.getText());
				if (value.isPresent()) {
					// The token line number is raised by one to give the start line stored in the
					// location.
					result.add(new StringLiteral(fileContext.getUniformPath(), value.get(), token.getOffset(),
							token.getEndOffset(), token.getLineNumber() + 1));
				}
			}
		}
		return result;
	}

	/**
	 * Determines the actual string value of a literal, e.g. trimming of the
	 * quotation marks.
	 */
	private static Optional<String> extractStringValue(String text) {
		if (text.length() < 2) {
			// Too short to contain both quotation marks
			return Optional.empty();
		}

		// If the text does not begin with a quote, one prefix character is assumed before it. For
		// example, L"abc" gives substring(2, 5) = "abc". The last character is always taken as the
		// closing quote.
		int start = 1;
		if (text.charAt(0) != '"' && text.charAt(0) != '\'') {
			start++;
		}
		text = text.substring(start, text.length() - 1);
		// Empty literals such as "" and ignored names yield no value, so they never reach the
		// phase result.
		if (StringUtils.isEmpty(text) || IGNORED_STRINGS.contains(text)) {
			return Optional.empty();
		}
		return Optional.of(text);
	}

	/** {@inheritDoc} */
	@Override
	public StringLiteral createValue(String uniformPath, String value, CheckTextRegionLocation additionalInformation) {
		// The location must belong to the same file the value was stored under.
		CCSMAssert.isTrue(uniformPath.equals(additionalInformation.uniformPath),
				"uniform paths must be equal: " + uniformPath + " vs. " + additionalInformation.uniformPath);

		return new StringLiteral(value, additionalInformation);
	}

	/** {@inheritDoc} */
	@Override
	public boolean needsAccessUniformPathByValue() {
		// Enables the inverted lookup from value to literals that RedundantStringLiteralCheck
		// relies on.
		return true;
	}

	/** {@inheritDoc} */
	@Override
	public Set<ELanguage> getLanguages() {
		// Every language except Simulink.
		return EnumSet.complementOf(EnumSet.of(ELanguage.SIMULINK));
	}

	/**
	 * Represents a single string literal by storing its value and its
	 * {@link CheckTextRegionLocation location} in the source code.
	 */
	public static class StringLiteral implements IExtractedValue<CheckTextRegionLocation> {

		private final String literalValue;

		/** The location of the literal. */
		private final CheckTextRegionLocation location;

		/**
		 * @param uniformPath file in which the string occurs.
		 * @param literalValue the value of the string without its quotation marks.
		 * @param startLineNumber the line on which the string starts.
		 */
		private StringLiteral(String uniformPath, String literalValue, int startOffset, int endOffset,
				int startLineNumber) {
			this.literalValue = literalValue;
			// End line = start line + lines in value - 1. For example, a value with one line break
			// spans two lines, so it ends one line after it starts.
			int linesInLiteral = StringUtils.countLines(literalValue);
			this.location = new CheckTextRegionLocation(uniformPath, startOffset, endOffset, startLineNumber, 
					startLineNumber + (linesInLiteral - 1));
		}

		/**
		 * <b>DO NOT USE</b> this constructor directly. Use
		 * {@link StringLiteralExtractorPhase#createValue(String, String, CheckTextRegionLocation)
		 * createValue()} instead.
		 * 
		 * @param literalValue the value of the string without its quotation marks.
		 * @param location the location of the full string in the source code, <b>including</b>
		 *            any quoting marks.
		 */
		private StringLiteral(String literalValue, CheckTextRegionLocation location) {
			this.literalValue = literalValue;
			this.location = location;
		}

		/**
		 * The file in which the string occurs.
		 */
		public String getUniformPath() {
			return location.uniformPath;
		}

		/**
		 * The actual value of the string, this is different from how the string is found
		 * in the source, e.g. from a character sequence <code>"abc"</code>, only
		 * <code>abc</code> is returned.
		 */
		public String getValue() {
			return literalValue;
		}

		/**
		 * The {@link CheckTextRegionLocation} of the literal.
		 */
		public CheckTextRegionLocation getLiteralLocation() {
			return location;
		}

		/** {@inheritDoc} */
		@Override
		public CheckTextRegionLocation getAdditionalInformation() {
			return getLiteralLocation();
		}

		/** {@inheritDoc} */
		@Override
		public int hashCode() {
			// Uses both value and location, so equal values at different positions are distinct.
			// This lets the current literal be told apart from its siblings.
			return Objects.hash(literalValue, location);
		}

		/** {@inheritDoc} */
		@Override
		public boolean equals(Object obj) {
			if (this == obj) {
				return true;
			}
			if ((obj == null) || (getClass() != obj.getClass())) {
				return false;
			}
			StringLiteral other = (StringLiteral) obj;
			return Objects.equals(literalValue, other.literalValue) && Objects.equals(location, other.location);
		}
	}

}
