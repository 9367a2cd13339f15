package org.solmerio.lib.simulink.builder;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Parses the text of a Simulink .mdl file into {@link MdlSection}s. The format consists of
 * sections (<code>Name {</code> ... <code>}</code>) holding parameters, one per line, as a name
 * and a value. String values are quoted; a string may continue on the following lines as further
 * quoted strings, which are concatenated. Lines starting with '#' are comments.
 */
/* package */ class MdlParser {

	/** Pattern of a line opening a section. */
	private static final Pattern SECTION_START_PATTERN = Pattern.compile("([A-Za-z_][\\w.]*)\\s*\\{");

	/** Pattern of a parameter line: name, white space, value. */
	private static final Pattern PARAMETER_PATTERN = Pattern.compile("([A-Za-z_$][\\w.$:]*)\\s*(.*)");

	/** The lines of the text. */
	private final String[] lines;

	/** The name of the file, for messages. */
	private final String originId;

	/** The index of the next line to read. */
	private int lineIndex = 0;

	/** Constructor. */
	/* package */ MdlParser(String text, String originId) {
		this.lines = text.split("\\r?\\n|\\r", -1);
		this.originId = originId;
	}

	/** Parses the text and returns its top-level sections. */
	/* package */ List<MdlSection> parse() throws SimulinkModelBuildingException {
		List<MdlSection> topLevelSections = new ArrayList<>();
		Deque<MdlSection> openSections = new ArrayDeque<>();

		while (lineIndex < lines.length) {
			String line = lines[lineIndex++].trim();
			if (line.isEmpty() || line.startsWith("#")) {
				continue;
			}

			if (line.equals("}")) {
				if (openSections.isEmpty()) {
					throw error("Unexpected '}'");
				}
				openSections.pop();
				continue;
			}

			Matcher sectionMatcher = SECTION_START_PATTERN.matcher(line);
			if (sectionMatcher.matches()) {
				MdlSection section = new MdlSection(sectionMatcher.group(1));
				if (openSections.isEmpty()) {
					topLevelSections.add(section);
				} else {
					openSections.peek().addSubSection(section);
				}
				openSections.push(section);
				continue;
			}

			Matcher parameterMatcher = PARAMETER_PATTERN.matcher(line);
			if (!parameterMatcher.matches() || openSections.isEmpty()) {
				// lines that are no parameters, and parameters outside of sections, carry no
				// model information
				continue;
			}
			openSections.peek().addParameter(parameterMatcher.group(1), parseValue(parameterMatcher.group(2)));
		}

		if (!openSections.isEmpty()) {
			throw error("Unexpected end of file in section " + openSections.peek().getName());
		}
		return topLevelSections;
	}

	/**
	 * Parses a value. Quoted strings are unescaped and concatenated with the quoted strings on the
	 * following lines; other values are returned as they are.
	 */
	private String parseValue(String value) throws SimulinkModelBuildingException {
		if (!value.startsWith("\"")) {
			return value;
		}
		StringBuilder result = new StringBuilder();
		appendQuotedStrings(value, result);
		while (lineIndex < lines.length && lines[lineIndex].trim().startsWith("\"")) {
			appendQuotedStrings(lines[lineIndex++].trim(), result);
		}
		return result.toString();
	}

	/** Appends the unescaped contents of the quoted strings of the given text. */
	private void appendQuotedStrings(String text, StringBuilder result) throws SimulinkModelBuildingException {
		int i = 0;
		while (i < text.length()) {
			char c = text.charAt(i);
			if (Character.isWhitespace(c)) {
				i++;
				continue;
			}
			if (c != '"') {
				throw error("Unexpected character '" + c + "' after string");
			}
			i++;
			boolean closed = false;
			while (i < text.length()) {
				c = text.charAt(i++);
				if (c == '"') {
					closed = true;
					break;
				}
				if (c == '\\' && i < text.length()) {
					result.append(unescape(text.charAt(i++)));
				} else {
					result.append(c);
				}
			}
			if (!closed) {
				throw error("Unterminated string");
			}
		}
	}

	/** Returns the character an escape sequence stands for. */
	private static char unescape(char c) {
		switch (c) {
		case 'n':
			return '\n';
		case 't':
			return '\t';
		case 'r':
			return '\r';
		default:
			return c;
		}
	}

	/** Creates an exception for a syntax error at the current line. */
	private SimulinkModelBuildingException error(String message) {
		return new SimulinkModelBuildingException(message + " in line " + lineIndex + " of " + originId);
	}
}
