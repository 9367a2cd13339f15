package com.melnevo.service.documentation.layout;

import java.util.ArrayList;

import org.solmerio.lib.commons.assessment.ETrafficLightColor;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.string.StringUtils;

/** Pure markdown layout generator */
public class MarkdownLayout extends LayoutBase {

	// Markdown styling definitions:

	/** String used in markdown to draw a horizontal line in a table. */
	private static final String MARKDOWN_TABLE_HORIZONTAL_LINE = "---";

	/** String used in markdown to denote new paragraph. */
	private static final String MARKDOWN_NEW_PARAGRAPH = "\n\n";

	/**
	 * String used in markdown to denote a new line feed. A newline requires two
	 * white spaces ahead of the line break.
	 */
	private static final String MARKDOWN_NEWLINE = "  \n";

	/** String used in markdown to separate table columns. */
	private static final String MARKDOWN_COLUMN_SEPARATOR = "|";

	/** String used in markdown to denote the heading level. */
	private static final char MARKDOWN_HEADING = '#';

	/** String used in markdown to mark bullet items. */
	private static final String MARKDOWN_BULLET = "*";

	/** String used as a text emphasis marker to render cursive text. */
	private static final String MARKDOWN_ITALIC = "*";

	/** String used as a text emphasis marker to render bold text. */
	private static final String MARKDOWN_BOLD = "**";

	/** {@inheritDoc} **/
	@Override
	public String newLine() {
		// The two trailing spaces force a hard line break; a bare newline would merge with the
		// next line in most renderers.
		return MARKDOWN_NEWLINE;
	}

	/** {@inheritDoc} **/
	@Override
	public String newParagraph() {
		return MARKDOWN_NEW_PARAGRAPH;
	}

	/** Define table cell colorize in Markdown. */
	@Override
	public String colorize(String value, ETrafficLightColor color) {
		// Raw HTML is used because markdown has no color syntax; renderers that strip inline HTML
		// show only the value.
		return "<span style=\"background-color:" + color.getHexValue() + "\">" + value + "</span>";
	}

	/** {@inheritDoc} **/
	@Override
	public String escape(String originalText) {
		// Every character with markdown meaning gets a backslash, so "a_b" becomes "a\_b". The
		// pipe is included so escaped text cannot split a table cell.
		return originalText.replaceAll("(\\|`|\\*|\\{|\\}|\\[|\\]|\\(|\\)|#|\\+|-|\\.|!|_)", "\\\\$1");
	}

	/** Creates a markdown heading. */
	@Override
	protected String makeHeading(String text, int level) {
		// Level 2 yields "## text". The space after the hashes is needed for the line to be read
		// as a heading.
		return StringUtils.fillString(level, MARKDOWN_HEADING) + " " + text;
	}

	/**
	 * It is not clearly defined in markdown how tables should start. Thus it is
	 * not required in some markdown engines, and thus disregarded here as well
	 * for the general case.
	 */
	@Override
	public String startTable() {
		return "";
	}

	/** Appends a table header. */
	@Override
	public String tableHeader(String... titles) {
		String result = StringUtils.concat(titles, MARKDOWN_COLUMN_SEPARATOR);
		result += MARKDOWN_NEWLINE;
		return result;
	}

	/** Draws a horizontal line in the table. */
	@Override
	public String tableHorizontalLine(int numberOfCells) {
		// One "---" cell per column; the count must match the header columns or the table does not
		// render as a table.
		ArrayList<String> cells = CollectionUtils.repeat(c -> MARKDOWN_TABLE_HORIZONTAL_LINE, numberOfCells);
		String result = StringUtils.concat(cells, MARKDOWN_COLUMN_SEPARATOR);
		result += MARKDOWN_NEWLINE;
		return result;
	}

	/** Appends a table row. */
	@Override
	public String tableRow(String... cells) {
		// Cells are joined unescaped, so a cell containing a pipe shifts the columns unless it was
		// escaped first.
		String result = StringUtils.concat(cells, MARKDOWN_COLUMN_SEPARATOR);
		result += MARKDOWN_NEWLINE;
		return result;
	}

	/** {@inheritDoc} **/
	@Override
	public String endTable() {
		return "";
	}

	/** Start a bullet list. */
	@Override
	public String startBulletList() {
		return "";
	}

	/** Insert a list bullet item, indented by four spaces per nesting level. */
	@Override
	protected String makeBulletItem(String text, int indentationLevel) {
		// Level 1 gets no indentation and each deeper level adds four spaces, so level 3 gives
		// eight. A level of 0 or less would give a negative fill count.
		String indentation = StringUtils.fillString((indentationLevel - 1) * 4, ' ');
		return indentation + MARKDOWN_BULLET + " " + text;
	}

	/** Finish a bullet list. */
	@Override
	public String endBulletList() {
		return "";
	}

	/** Italic font. */
	@Override
	public String makeItalic(String text) {
		return MARKDOWN_ITALIC + text + MARKDOWN_ITALIC;
	}

	/** Bold font. */
	@Override
	public String makeBold(String text) {
		return MARKDOWN_BOLD + text + MARKDOWN_BOLD;
	}

	/** {@inheritDoc} **/
	@Override
	public String plainText(String text) {
		return text;
	}
}
