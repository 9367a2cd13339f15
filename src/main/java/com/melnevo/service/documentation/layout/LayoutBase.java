package com.melnevo.service.documentation.layout;

import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.assessment.ETrafficLightColor;

/**
 * Base class of the layouts (e.g. markdown) in which documentation is written: each method returns the text of the
 * layout for one element, which the {@link Layouter} appends to the documentation.
 */
public abstract class LayoutBase {

	/** Returns the text ending the current line. */
	public abstract String newLine();

	/** Returns the text ending the current paragraph. */
	public abstract String newParagraph();

	/** Returns the given value shown in the given color. */
	public abstract String colorize(String value, ETrafficLightColor color);

	/** Returns the given text with all characters that have a meaning in the layout escaped. */
	public abstract String escape(String originalText);

	/** Returns a heading of the given level (1 is the top level). */
	public String heading(String text, int level) {
		CCSMAssert.isTrue(level >= 1, "Heading levels start at 1, but got " + level);
		return makeHeading(text, level);
	}

	/** Creates a heading of the given level (at least 1). */
	protected abstract String makeHeading(String text, int level);

	/** Returns the text starting a table. */
	public abstract String startTable();

	/** Returns the header row of a table with the given column titles. */
	public abstract String tableHeader(String... titles);

	/** Returns the line separating the header from the rows of a table with the given number of columns. */
	public abstract String tableHorizontalLine(int numberOfCells);

	/** Returns a table row with the given cells. */
	public abstract String tableRow(String... cells);

	/** Returns the text ending a table. */
	public abstract String endTable();

	/** Returns the text starting a bullet list. */
	public abstract String startBulletList();

	/** Returns a bullet item at the given indentation level (1 is the outermost level). */
	public String bulletItem(String text, int indentationLevel) {
		CCSMAssert.isTrue(indentationLevel >= 1, "Indentation levels start at 1, but got " + indentationLevel);
		return makeBulletItem(text, indentationLevel);
	}

	/** Creates a bullet item at the given indentation level (at least 1). */
	protected abstract String makeBulletItem(String text, int indentationLevel);

	/** Returns the text ending a bullet list. */
	public abstract String endBulletList();

	/** Returns the given text in italic font. */
	public abstract String makeItalic(String text);

	/** Returns the given text in bold font. */
	public abstract String makeBold(String text);

	/** Returns the given text as plain text of the layout. */
	public abstract String plainText(String text);
}
