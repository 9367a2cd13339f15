package com.melnevo.index.system_info;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.core.utils.MarkdownUtils;

import io.swagger.v3.oas.annotations.media.Schema;

import java.io.Serializable;
import java.text.NumberFormat;
import java.util.Locale;
import java.util.Objects;

import org.solmerio.lib.commons.lang.Markdown;
import org.solmerio.lib.commons.test.IndexValueClass;

/**
 * Represents a key-value pair rendered in the system information table.
 */
@IndexValueClass
public class SystemInfoEntry implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * NumberFormat is not thread-safe, hence the shared instance is only used under its own lock
	 * in format.
	 */
	private static final NumberFormat FORMAT = buildNumberFormat();

	private static NumberFormat buildNumberFormat() {
		// US locale fixes the decimal separator to a dot regardless of server locale.
		NumberFormat format = NumberFormat.getInstance(Locale.US);
		// One fraction digit at most and none required, e.g. 3.0 becomes "3" and 2.46 becomes
		// "2.5".
		format.setMaximumFractionDigits(1);
		format.setMinimumFractionDigits(0);
		return format;
	}

	@JsonProperty("name")
	private final String name;

	@JsonProperty("value")
	private final SystemInfoEntryValue value;

	private SystemInfoEntry(String name, SystemInfoEntryValue value) {
		this.name = Objects.requireNonNull(name, "name");
		this.value = Objects.requireNonNull(value, "value");
	}

	/** Creates a basic string entry. */
	public static SystemInfoEntry ofString(String name, String value) {
		return new SystemInfoEntry(name, new SystemInfoEntryValue.StringValue(value));
	}

	/** Creates a Markdown entry. */
	public static SystemInfoEntry ofMarkdown(String name, @Markdown String markdown) {
		return new SystemInfoEntry(name, new SystemInfoEntryValue.MarkdownValue(markdown));
	}

	/** Creates a special values rendering progress bar etc. */
	public static SystemInfoEntry ofPercentage(String name, double percentage) {
		return new SystemInfoEntry(name,
				new SystemInfoEntryValue.PercentageValue(percentage, formatPercentage(percentage)));
	}

	/**
	 * Creates a special values rendering progress bar etc.
	 * 
	 * @param name
	 *            the displayed name of the entry
	 * @param percentage
	 *            the percentage to be displayed
	 * @param description
	 *            the percentage will be automatically formatted and appended in
	 *            parentheses to the description.
	 */
	public static SystemInfoEntry ofPercentage(String name, double percentage, String description) {
		return new SystemInfoEntry(name,
				new SystemInfoEntryValue.PercentageValue(percentage,
						description + " (" + formatPercentage(percentage) + ")"));
	}

	/**
	 * Formats the given value as decimal number with at most one fractional digit
	 * (e.g. "1.234567" -> "1.2").
	 * 
	 * This method is thread-safe.
	 */
	public static String format(double value) {
		synchronized (FORMAT) {
			return FORMAT.format(value);
		}
	}

	private static String formatPercentage(double percentage) {
		// NaN marks an unavailable value and is shown as "-" rather than formatted.
		if (Double.isNaN(percentage)) {
			return "-";
		}
		return format(percentage) + " %";
	}

	public String getName() {
		return name;
	}

	public SystemInfoEntryValue getValue() {
		return value;
	}

	/**
	 * The entry value rendered by the table cell on the right side.
	 */
	@Schema(oneOf = { SystemInfoEntryValue.StringValue.class, SystemInfoEntryValue.MarkdownValue.class,
			SystemInfoEntryValue.PercentageValue.class })
	@IndexValueClass
	public sealed interface SystemInfoEntryValue extends Serializable
			permits SystemInfoEntryValue.StringValue, SystemInfoEntryValue.MarkdownValue,
			SystemInfoEntryValue.PercentageValue {

		/** Normal text. */
		@IndexValueClass
		record StringValue(String string) implements SystemInfoEntryValue {
			public StringValue {
				Objects.requireNonNull(string, "string");
			}

			@Override
			public String toString() {
				return string;
			}
		}

		/** {@link Markdown}, may contain links etc. */
		@IndexValueClass
		record MarkdownValue(@Markdown String markdown) implements SystemInfoEntryValue {
			/**
			 * Markdown is kept raw for rendering; toString converts it to plain text instead.
			 */
			public MarkdownValue {
				Objects.requireNonNull(markdown, "markdown");
			}

			@Override
			public String toString() {
				return MarkdownUtils.translateMarkdownToText(markdown);
			}

			@Markdown
			public String markdown() {
				return markdown;
			}
		}

		/** Rendered as progress bar, updated regularly. */
		@IndexValueClass
		record PercentageValue(double percentage, String description) implements SystemInfoEntryValue {
			/**
			 * The percentage itself is not range-checked, so out-of-range or NaN values pass
			 * through.
			 */
			public PercentageValue {
				Objects.requireNonNull(description, "description");
			}

			@Override
			public String toString() {
				return description;
			}
		}
	}
}
