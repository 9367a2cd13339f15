package com.melnevo.core.migration.migrators;

import tools.jackson.databind.JsonNode;
import com.melnevo.core.migration.MigrationException;
import com.melnevo.core.migration.store.SerializedValueMigratorBase;

import java.io.IOException;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.RandomStringUtils;
import org.solmerio.engine.commons.util.JsonUtils;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.migration.EStorageSystemVersion;
import org.solmerio.lib.commons.serialization.SerializedEntityPool;
import org.solmerio.lib.commons.serialization.objects.SerializedObject;
import org.solmerio.lib.commons.serialization.objects.SerializedStringObject;
import org.solmerio.lib.commons.string.StringUtils;

/**  Java-Base class for all migrator required for the shadow dashboard split */
public abstract class DashboardMigratorBase extends SerializedValueMigratorBase {

	// used to allow the auto replacer to actually find a string, as teh id should be unique
	private final static String RANDOM_SESSION_IDENTIFIER = RandomStringUtils.randomAlphabetic(100);

	/**
	 * The random prefix keeps these markers from matching ordinary text in a descriptor, so the
	 * reverse replacement only hits real placeholders.
	 */
	private final static String PATH_REPLACER = RANDOM_SESSION_IDENTIFIER + "PATH";

	// The <PROJECT> and <PATH> placeholders are temporarily replaced by these strings during JSON migration and
	// restored afterwards.
	private final static String PROJECT_REPLACER = RANDOM_SESSION_IDENTIFIER + "PROJECT";

	/** The placeholder for the "project" constants. */
	public final static String PROJECT_PLACEHOLDER = "<PROJECT>";

	/** The placeholder for the "path" constants. */
	public final static String PATH_PLACEHOLDER = "<PATH>";

	/** Constructor. */
	public DashboardMigratorBase(boolean compressed) {
		super(compressed);
	}

	@Override
	public abstract EStorageSystemVersion getVersion();

	/** Performs the descriptor JSON migration. */
	public abstract String migrateDescriptorJSON(String descriptorJSON) throws MigrationException;

	/** Performs the migration on the given entity pool. */
	@Override
	protected void migrate(SerializedEntityPool entityPool) throws IOException, MigrationException {
		for (SerializedObject entity : entityPool.getRootEntities(SerializedObject.class)) {
			int fieldValueHandle = (int) entity.getFieldValue("descriptorJSON");
			// A handle of 0 means the field holds no string, so the entity is skipped.
			if (fieldValueHandle != 0) {
				SerializedStringObject entityObject = entityPool.getEntity(fieldValueHandle,
						SerializedStringObject.class);
				if (entityObject == null) {
					// A missing string is skipped, so root entities after it are still
					// migrated.
					continue;
				}
				entityObject.setValue(migrateDescriptorJSON(entityObject.getValue()));
			}
		}
	}

	/** Applies the migration functions to all descriptor JSON documents in the given descriptor XML */
	public static String migrateJsonInDescriptorXml(String xml, Function<JsonNode, JsonNode> migrator)
			throws MigrationException {
		return migrateDescriptorJSONContent(xml, new SafeJsonDescriptorMigrator(migrator));
	}

	/** Wraps a descriptor migrator. */
	protected static final class SafeJsonDescriptorMigrator implements JsonDescriptorMigrator {

		private final Function<JsonNode, JsonNode> migrator;

		/** Constructor */
		protected SafeJsonDescriptorMigrator(Function<JsonNode, JsonNode> migrator) {
			this.migrator = migrator;

		}

		@Override
		public String migrate(String descriptorJson) throws MigrationException {
			// Replace the project and path placeholders before parsing the descriptor as JSON
			String safeValidJson = descriptorJson
					.replaceAll(PROJECT_PLACEHOLDER, PROJECT_REPLACER).replaceAll(PATH_PLACEHOLDER, PATH_REPLACER);
			try {
				JsonNode descriptor = JsonUtils.deserializeFromJson(safeValidJson);
				String migratedJson = JsonUtils.serializeToJSONPrettyPrinted(migrator.apply(descriptor));
				// now that all migration functionalities have changed anything, replace the placeholder back in order to ensure that sure
				// the placeholders are back in the xml descriptor file.
				return migratedJson.replaceAll(PROJECT_REPLACER, PROJECT_PLACEHOLDER)
						.replaceAll(PATH_REPLACER, PATH_PLACEHOLDER);
			} catch (SolmeRioException e) {
				throw new MigrationException("Error during JSON migration.", e);
			}
		}
	}

	/** Implementations of this interface can migrate JSON documents contained in a descriptor XML */
	@FunctionalInterface
	protected interface JsonDescriptorMigrator {

		/**
		 * Implements a migration strategy to be applied to a JSON document contained in a descriptor XML
		 */
		public String migrate(String descriptorJson) throws MigrationException;

	}

	/** Interface that is used to correct a given widget. */
	@FunctionalInterface
	protected interface WidgetCorrector {

		/** Corrects a widget if needed. Since the concrete corrections may differ, we only pass the given widget as String. */
		public String correctIfNeed(String widget);
	}

	/**
	 * Applies a migration function to all descriptor JSON content contained in the given descriptor XML
	 */
	protected static String migrateDescriptorJSONContent(String xml, JsonDescriptorMigrator migrator)
			throws MigrationException {

		// we remove all whitespaces and line breaks to make matching for characters uniformly
		String changedXml = compactXmlContent(xml);

		// The greedy (.*) spans from the first CDATA start to the last end, so only one match is
		// migrated.
		String findDescriptorJsonRegex = "<descriptorJSON><!\\[CDATA\\[(.*)\\]\\]></descriptorJSON>";
		Matcher matcher = Pattern.compile(findDescriptorJsonRegex).matcher(changedXml);

		// We didn't found any json descriptor to migrate
		if (!matcher.find()) {
			return xml;
		}

		String descriptorJsonContent = matcher.group(1);
		String migratedJsonContent = migrator.migrate(descriptorJsonContent);

		// replace swaps every literal occurrence of the JSON text anywhere in the XML, not only
		// inside the tag.
		return changedXml.replace(descriptorJsonContent, migratedJsonContent);
	}

	/**
	 * Removes all line breaks and white space as well. This is helpfull for matching characters in xml, since we can easily exchange all
	 * characters
	 */
	public static String compactXmlContent(String xml) {
		// Line breaks are removed first, then runs of two or more whitespace chars collapse to one
		// space; a single space is kept.
		return StringUtils.replaceLineBreaks(xml, "").replaceAll("\\s{2,}", " ");
	}

	/**
	 * Splits a descriptor by the widgetIds, to later get all corresponding widgets for this descriptor. Then use the given {@link WidgetCorrector}
	 * for the each widget, to check if correct is needed, and if yes, correct the widget. <br>
	 * Note: It is expected, that the given json string does not contain any white spaces. This is ensured when using
	 * {@link #compactXmlContent(String)}
	 */
	protected static String splitByWidgetAndCorrectIfNeeded(String json, WidgetCorrector corrector) {
		// Element 0 holds the text before the first widget id and passes through uncorrected; with
		// no ids the input is returned as is.
		String[] widgetStrings = json.split("\"widget-id\"\\w*:\\w*");
		StringBuilder stringBuilder = new StringBuilder();
		stringBuilder.append(widgetStrings[0]);
		for (int i = 1; i < widgetStrings.length; i++) {
			stringBuilder.append("\"widget-id\":");
			stringBuilder.append(corrector.correctIfNeed(widgetStrings[i]));
		}
		return stringBuilder.toString();
	}
}
