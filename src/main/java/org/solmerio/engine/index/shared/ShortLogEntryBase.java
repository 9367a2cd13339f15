package org.solmerio.engine.index.shared;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

import java.util.Date;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.solmerio.engine.index.core.CriticalEventShortWorkerLog;
import org.solmerio.lib.commons.js_export.ExportToJavaScript;

/**
 * Base class of the short log entries, which can be filtered and formatted.
 */
@ExportToJavaScript
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, property = "type", defaultImpl = ShortWorkerLog.class)
@JsonSubTypes(value = {
		@JsonSubTypes.Type(value = CriticalEventShortWorkerLog.class,
				name = "CriticalEventShortWorkerLog"),
		@JsonSubTypes.Type(value = ShortCriticalEventLog.class,
				name = "ShortCriticalEventLog"),
		@JsonSubTypes.Type(value = ShortJavaScriptErrorLog.class,
				name = "ShortJavaScriptErrorLog"),
		@JsonSubTypes.Type(value = ShortServiceLog.class, name = "ShortServiceLog"),
		@JsonSubTypes.Type(value = ShortWorkerLog.class, name = "ShortWorkerLog") })
public abstract class ShortLogEntryBase extends TimestampedObjectBase {

	/** Serial version UID. */
	private static final long serialVersionUID = 1L;

	/** Property name */
	protected static final String ERROR_COUNT_PROPERTY_NAME = "errorCount";

	/** Property name */
	protected static final String WARNING_COUNT_PROPERTY_NAME = "warningCount";

	/** Property name */
	protected static final String PROJECT_NAME_PROPERTY_NAME = "projectName";

	/** The number of error logs. */
	@JsonProperty(ERROR_COUNT_PROPERTY_NAME)
	private final int errorCount;

	/** The number of warning logs. */
	@JsonProperty(WARNING_COUNT_PROPERTY_NAME)
	private final int warningCount;

	/** The project name */
	@JsonProperty(PROJECT_NAME_PROPERTY_NAME)
	private final String projectName;

	/** Constructor. */
	public ShortLogEntryBase(long timestamp, int errorCount, int warningCount,
			String projectName) {
		super(timestamp);
		this.errorCount = errorCount;
		this.warningCount = warningCount;
		this.projectName = projectName;
	}

	/** Returns the count of error logs. */
	public int getErrorCount() {
		return errorCount;
	}

	/** Returns the count of warning logs. */
	public int getWarningCount() {
		return warningCount;
	}

	/** Returns the project name. */
	public String getProjectName() {
		return projectName;
	}

	/** Returns whether this short log matches the given pattern. */
	public final boolean matches(Pattern pattern) {
		// Null criteria are skipped, and find() succeeds on a match anywhere inside a criterion,
		// not only on the whole string; the first hit ends the search, and no hit gives false.
		return getFilterCriteria().filter(Objects::nonNull)
				.map(pattern::matcher)
				.filter(Matcher::find)
				.findAny()
				.isPresent();
	}

	/** Parts of this short log for filtering. */
	protected Stream<String> getFilterCriteria() {
		long timestamp = getTimestamp();
		// The timestamp is offered both as raw milliseconds and as Date.toString() in the JVM's
		// default time zone, so a filter can match either form.
		return Stream.of(Long.toString(timestamp),
				projectName,
				new Date(timestamp).toString());
	}

	/** Returns the formatted log entry. */
	public String getFormattedLogEntry() {
		StringBuilder builder = new StringBuilder();
		// Fields come before statistics; subclasses call super.appendFields first so the base
		// fields always lead the text.
		appendFields(builder);
		appendErrorStatistics(builder);
		return builder.toString();
	}

	/** Appends the general fields to the string builder */
	protected void appendFields(StringBuilder stringBuilder) {
		stringBuilder.append(getTimestampFormatted()).append(" ");
		stringBuilder.append("(timestamp: ").append(getTimestamp()).append(") ");
		// Every piece ends with a space so subclasses can append straight after it; a null project
		// name prints as "null".
		stringBuilder.append(projectName).append(" ");
	}

	/** Appends the generic for all log types error statistics */
	protected void appendErrorStatistics(StringBuilder builder) {
		// Example: 2 errors and 0 warnings give "2 errors 0 warnings ". Subclasses may override
		// this with an empty body to leave the counts out.
		builder.append(errorCount).append(" errors ");
		builder.append(warningCount).append(" warnings ");
	}
}
