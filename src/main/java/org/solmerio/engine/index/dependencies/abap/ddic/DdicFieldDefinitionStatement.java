package org.solmerio.engine.index.dependencies.abap.ddic;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.solmerio.engine.commons.findings.location.TextRegionLocation;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Represents a single field of a DDIC definition.
 */
/* package */class DdicFieldDefinitionStatement {

	/**
	 * The field name is <b>anything without colons</b>, followed by <code>:</code>, the <b>type without whitespaces</b>
	 * and <i>anything</i>.
	 */
	private static final Pattern FIELD_NAME_ASSIGNEMENT_PATTERN = Pattern
			.compile("(?s)(?m)[^:]*(\\s|^)(\\S+)\\s+:\\s+(\\S+).*");

	/**
	 * The table name referenced by a foreign key is the second <b>token</b> after <code>with foreign key</code>.
	 */
	private static final Pattern FOREIGN_KEY_TABLE_PATTERN = Pattern
			.compile("(?s)(?m)(?i)^[^:]*\\s+:.*\\s+with\\s+foreign\\s+key\\s+\\S+\\s+(\\S+).*");

	/** The text of the statement. */
	private final String statementText;

	/** The character-offset of the statement from the beginning of the file. */
	private final int offset;

	/** The number of line-offset of the statement from the beginning of the file. */
	private final int offsetLines;

	/** The uniform path of the containing file. */
	private final String uniformPath;

	/** Constructor. */
	/* package */DdicFieldDefinitionStatement(String uniformPath, String elementText, int start, int end) {
		// start and end are offsets in the full text, not in the content between the braces.
		statementText = elementText.substring(start, end);
		offset = start;
		// Subtracting one makes a line count taken inside the statement, added to this value, give
		// the line in the file.
		offsetLines = StringUtils.countLines(elementText.substring(0, start)) - 1;
		this.uniformPath = uniformPath;
	}

	/** Creates a text location with a certain offset in the statement. */
	private TextRegionLocation buildLocation(int start, int end) {
		// start and end are relative to statementText; adding offset and offsetLines makes them
		// refer to the whole file.
		int startLine = StringUtils.countLines(statementText.substring(0, start)) + offsetLines;
		int endLine = StringUtils.countLines(statementText.substring(0, end)) + offsetLines;
		return new TextRegionLocation(uniformPath, uniformPath, start + offset, end + offset, startLine, endLine);
	}

	/**
	 * Returns the name of the field.
	 */
	/* package */String getFieldName() {
		// The name is the last token before a colon that has whitespace on both sides, with no
		// colon before it. "  key mandt : abap.clnt" gives "mandt"; "a:b" does not match and
		// yields null.
		Matcher m = FIELD_NAME_ASSIGNEMENT_PATTERN.matcher(statementText);
		if (!m.matches()) {
			return null;
		}
		return m.group(2);
	}

	/**
	 * Returns the type assigned to the field. This is the first token after the first <code>:</code>
	 */
	/* package */TextRegionLocation getAssignedType() {
		// Same pattern as getFieldName; group 3 is the first non-whitespace token after the colon.
		Matcher m = FIELD_NAME_ASSIGNEMENT_PATTERN.matcher(statementText);
		if (!m.matches()) {
			return null;
		}
		return buildLocation(m.start(3), m.end(3));
	}

	/**
	 * Returns the referenced foreign key table. This is the second token after <code>with foreign key</code>.
	 */
	/* package */TextRegionLocation getForeignKeyTable() {
		// Matching ignores case and needs a colon before the clause. The greedy ".*" picks the
		// last "with foreign key"; the first token after "key" is skipped and the second is
		// captured.
		Matcher m = FOREIGN_KEY_TABLE_PATTERN.matcher(statementText);
		if (!m.matches()) {
			return null;
		}
		return buildLocation(m.start(1), m.end(1));
	}

}
