package com.melnevo.service.documentation.layout;

import org.solmerio.lib.commons.assessment.ETrafficLightColor;

/**
 * Collects the text of a documentation in the given {@link LayoutBase layout}. The documentation nodes append their
 * elements one after the other; {@link #getLayoutedText()} returns the text collected so far.
 */
public class Layouter {

	/** The layout. */
	private final LayoutBase layout;

	/** The text collected so far. */
	private final StringBuilder text = new StringBuilder();

	/** Constructor. */
	public Layouter(LayoutBase layout) {
		this.layout = layout;
	}

	/** Returns the text collected so far. */
	public String getLayoutedText() {
		return text.toString();
	}

	/** Appends the given text as plain text (not escaped). */
	public void append(String plainText) {
		text.append(layout.plainText(plainText));
	}

	/** Appends the given text with the characters that have a meaning in the layout escaped. */
	public void appendEscaped(String originalText) {
		text.append(layout.escape(originalText));
	}

	/** Returns the given text with the characters that have a meaning in the layout escaped. */
	public String escape(String originalText) {
		return layout.escape(originalText);
	}

	/** Appends the given text in bold font. */
	public void appendBold(String boldText) {
		text.append(layout.makeBold(boldText));
	}

	/** Appends the given text in italic font. */
	public void appendItalic(String italicText) {
		text.append(layout.makeItalic(italicText));
	}

	/** Returns the given value shown in the given color. */
	public String colorize(String value, ETrafficLightColor color) {
		return layout.colorize(value, color);
	}

	/** Appends the given value shown in the given color. */
	public void appendColorized(String value, ETrafficLightColor color) {
		text.append(layout.colorize(value, color));
	}

	/** Appends a heading of the given level (1 is the top level). */
	public void appendHeading(String headingText, int level) {
		text.append(layout.heading(headingText, level));
	}

	/** Ends the current line. */
	public void appendNewLine() {
		text.append(layout.newLine());
	}

	/** Ends the current paragraph. */
	public void appendNewParagraph() {
		text.append(layout.newParagraph());
	}

	/** Starts a table. */
	public void appendTableStart() {
		text.append(layout.startTable());
	}

	/** Appends the header row of a table with the given column titles. */
	public void appendTableHeader(String... titles) {
		text.append(layout.tableHeader(titles));
	}

	/** Appends the line separating the header from the rows of a table with the given number of columns. */
	public void appendTableHorizontalLine(int numberOfCells) {
		text.append(layout.tableHorizontalLine(numberOfCells));
	}

	/** Appends a table row with the given cells. */
	public void appendTableRow(String... cells) {
		text.append(layout.tableRow(cells));
	}

	/** Ends a table. */
	public void appendTableEnd() {
		text.append(layout.endTable());
	}

	/** Starts a bullet list. */
	public void appendBulletListStart() {
		text.append(layout.startBulletList());
	}

	/** Appends a bullet item at the given indentation level (1 is the outermost level). */
	public void appendBullet(String bulletText, int indentationLevel) {
		text.append(layout.bulletItem(bulletText, indentationLevel));
	}

	/** Ends a bullet list. */
	public void appendBulletListEnd() {
		text.append(layout.endBulletList());
	}
}
