package com.melnevo.ide.intellij.findings;

import com.intellij.util.ui.ColumnInfo;
import com.melnevo.ide.commons.findings.Finding;
import com.melnevo.ide.intellij.util.ui.MessageBundles;

import java.awt.Component;
import java.text.MessageFormat;
import java.util.Comparator;
import java.util.function.Function;

import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellRenderer;
import javax.swing.tree.DefaultMutableTreeNode;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** Holds {@link ColumnInfo}s for displaying {@link Finding}s in a table. */
public class ColumnInfos {

	/**
	 * Column whose cell value is computed from the row item by a function given at construction,
	 * so one class serves every finding column.
	 */
	private static class ValueExtractingColumnInfo<I, A>
			extends ColumnInfo<I, A> {

		private final Function<I, A> valueExtractor;

		public ValueExtractingColumnInfo(String name,
				Function<I, A> valueExtractor) {
			super(name);
			this.valueExtractor = valueExtractor;
		}

		@Nullable
		@Override
		public A valueOf(I item) {
			// May return null when the extractor finds no finding for the node; callers below
			// check for this.
			return valueExtractor.apply(item);
		}

	}

	/**
	 * Column info showing the category of a {@link Finding} and taking information
	 * on the finding from a {@link DefaultMutableTreeNode} using the given value
	 * extractor.
	 */
	public static class FindingCategoryColumnInfo extends
			ValueExtractingColumnInfo<DefaultMutableTreeNode, Finding> {

		public FindingCategoryColumnInfo(
				Function<DefaultMutableTreeNode, Finding> valueExtractor) {
			super(MessageBundles.getMessage(ColumnInfos.class,
					"ColumnInfos.categoryColumnInfo.name"),
					valueExtractor);
		}

		@NotNull
		@Override
		public String getPreferredStringValue() {
			// Only used to size the column width; the text is never shown.
			return "Example Name";
		}

		@NotNull
		@Override
		public TableCellRenderer getRenderer(DefaultMutableTreeNode treeNode) {
			return new CenteredStringTableCellRenderer() {

				@Override
				public String asString(Object value) {
					// The renderer ignores the passed cell value and re-reads the finding from the
					// node this renderer was created for.
					Finding finding = valueOf(treeNode);
					// Rows without a finding (e.g. grouping nodes) render as an empty cell instead
					// of failing.
					if (finding == null) {
						return null;
					}
					return finding.getCategory();
				}

			};
		}
	}

	/**
	 * Column info showing the group of a {@link Finding} and taking information on
	 * the finding from a {@link DefaultMutableTreeNode} using the given value
	 * extractor.
	 */
	public static class FindingGroupColumnInfo extends
			ValueExtractingColumnInfo<DefaultMutableTreeNode, Finding> {

		public FindingGroupColumnInfo(
				Function<DefaultMutableTreeNode, Finding> valueExtractor) {
			super(MessageBundles.getMessage(ColumnInfos.class,
					"ColumnInfos.groupColumnInfo.name"),
					valueExtractor);
		}

		@NotNull
		@Override
		public String getPreferredStringValue() {
			return "Example Name";
		}

		@NotNull
		@Override
		public TableCellRenderer getRenderer(DefaultMutableTreeNode treeNode) {
			return new CenteredStringTableCellRenderer() {

				@Override
				public String asString(Object value) {
					Finding finding = valueOf(treeNode);
					if (finding == null) {
						return null;
					}
					return finding.getGroup();
				}

			};
		}
	}

	/**
	 * Column info showing the lines of a {@link Finding} and taking information on
	 * the finding from a {@link DefaultMutableTreeNode} using the given value
	 * extractor.
	 */
	public static class FindingLinesColumnInfo extends
			ValueExtractingColumnInfo<DefaultMutableTreeNode, Finding> {

		public FindingLinesColumnInfo(
				Function<DefaultMutableTreeNode, Finding> valueExtractor) {
			super(MessageBundles.getMessage(ColumnInfos.class,
					"ColumnInfos.linesColumnInfo.name"),
					valueExtractor);
		}

		@Nullable
		@Override
		public String getPreferredStringValue() {
			// Sizes the column for a range of two three-digit line numbers, such as "120–345".
			return "XXX–XXX";
		}

		@NotNull
		@Override
		public TableCellRenderer getRenderer(DefaultMutableTreeNode treeNode) {
			return new CenteredStringTableCellRenderer() {

				@Override
				public String asString(Object value) {
					Finding finding = valueOf(treeNode);
					if (finding == null) {
						return null;
					}
					int firstLine = finding.getFirstLine();
					int lastLine = finding.getLastLine();
					// A single-line finding shows one number, e.g. "42"; otherwise a range like
					// "42–57" with an en dash.
					if (firstLine == lastLine) {
						// MessageFormat applies locale digit grouping, so line 1234 may appear as
						// "1,234".
						return MessageFormat.format("{0}", firstLine);
					} else {
						return MessageFormat.format("{0}–{1}", firstLine, lastLine);
					}

				}

			};
		}

		@Nullable
		@Override
		public Comparator<DefaultMutableTreeNode> getComparator() {
			// Orders findings by first line, then by last line, so 10–12 sorts before 10–20 and
			// both before 11–11.
			return (left, right) -> {
				Finding leftFinding = valueOf(left);
				Finding rightFinding = valueOf(right);
				// Nodes without a finding compare as equal to everything, which leaves their
				// position to the sort's stability.
				if (leftFinding == null || rightFinding == null) {
					return 0;
				}
				return Comparator.comparingInt(Finding::getFirstLine)
						.thenComparingInt(Finding::getLastLine)
						.compare(leftFinding, rightFinding);
			};
		}
	}

	/**
	 * Base class for table cell renderers that display a text value that is {@link
	 * JLabel#setHorizontalAlignment(int) horizontally centered}.
	 */
	public static abstract class CenteredStringTableCellRenderer
			extends DefaultTableCellRenderer {

		/**
		 * Passes the converted string rather than the raw value to the default renderer, so
		 * selection and focus styling still apply.
		 */
		@Override
		public Component getTableCellRendererComponent(JTable table, Object value,
				boolean isSelected, boolean hasFocus, int row, int column) {
			// DefaultTableCellRenderer returns itself, which is a JLabel, so this cast holds.
			JLabel label = (JLabel) super.getTableCellRendererComponent(table, asString(value),
					isSelected, hasFocus, row, column);
			label.setHorizontalAlignment(JLabel.CENTER);
			return label;
		}

		/** Returns the string representation of the given value to display in the cell. */
		public abstract String asString(Object value);
	}
}
