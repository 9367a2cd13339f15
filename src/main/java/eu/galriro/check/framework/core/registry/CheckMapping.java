package eu.galriro.check.framework.core.registry;

import eu.galriro.check.framework.core.EFindingEnablement;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.resources.Resource;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Maps a check of an external tool to Melnevo's finding model: its readable name, the quality category and the
 * analysis group its findings go to, and their default enablement. The mappings of a tool are kept in a TSV file
 * with a header row and the columns check ID, readable name, category, group and default enablement (a name of
 * {@link EFindingEnablement} or {@link #IGNORED}).
 */
public class CheckMapping {

	/** The enablement column value of checks whose findings are not imported; read as a null enablement. */
	public static final String IGNORED = "IGNORED";

	/** The value that tools writing mapping files put into columns that still need to be filled in by hand. */
	public static final String PLACEHOLDER = "TODO";

	private static final Logger LOGGER = LogManager.getLogger();

	/** The ID of the check in the tool. */
	public final String checkId;

	/** The name of the check shown to users. */
	public final String readableCheckName;

	/** The quality category (quality indicator) of the check's group. */
	public final String category;

	/** The analysis group of the check. */
	public final String group;

	/** The default enablement of the check's findings; null if the check is ignored. */
	public final EFindingEnablement defaultEnablement;

	/** Constructor. */
	public CheckMapping(String checkId, String readableCheckName, String category, String group,
			EFindingEnablement defaultEnablement) {
		this.checkId = checkId;
		this.readableCheckName = readableCheckName;
		this.category = category;
		this.group = group;
		this.defaultEnablement = defaultEnablement;
	}

	/** Returns the readable check name. */
	public String getReadableCheckName() {
		return readableCheckName;
	}

	/**
	 * Reads the mappings of the TSV file (with header row), keyed by check ID in the order of the file. Rows whose
	 * category or group is still the {@link #PLACEHOLDER} are skipped.
	 */
	public static Map<String, CheckMapping> readMappingsFromTsv(Resource tsvFile) {
		return readMappingsFromTsv(tsvFile, true, false);
	}

	/**
	 * Reads the mappings of the TSV file, keyed by check ID in the order of the file.
	 *
	 * @param skipHeader
	 *            whether the first row is a header row.
	 * @param keepPlaceholderRows
	 *            whether rows whose category or group is still the {@link #PLACEHOLDER} are kept (tools that
	 *            regenerate the file need them), otherwise they are skipped with an error message.
	 */
	public static Map<String, CheckMapping> readMappingsFromTsv(Resource tsvFile, boolean skipHeader,
			boolean keepPlaceholderRows) {
		Map<String, CheckMapping> mappings = new LinkedHashMap<>();
		List<String> lines = tsvFile.getLines();
		int firstRow = skipHeader ? 1 : 0;
		for (int i = firstRow; i < lines.size(); i++) {
			String line = lines.get(i);
			if (StringUtils.isEmpty(line.trim())) {
				continue;
			}
			CheckMapping mapping = parseRow(line, tsvFile, i + 1);
			if (!keepPlaceholderRows && (PLACEHOLDER.equals(mapping.category) || PLACEHOLDER.equals(mapping.group))) {
				LOGGER.error("Check " + mapping.checkId + " in " + tsvFile.getName()
						+ " has no category or group yet and is ignored.");
				continue;
			}
			mappings.put(mapping.checkId, mapping);
		}
		return mappings;
	}

	/** Parses one row of a mappings file. */
	private static CheckMapping parseRow(String line, Resource tsvFile, int lineNumber) {
		String[] columns = line.split("\t", -1);
		if (columns.length < 5) {
			throw new IllegalArgumentException(
					"Line " + lineNumber + " of " + tsvFile + " has fewer than 5 columns: " + line);
		}
		String enablementText = columns[4].trim();
		EFindingEnablement enablement = null;
		if (!IGNORED.equals(enablementText) && !enablementText.isEmpty()) {
			enablement = EFindingEnablement.valueOf(enablementText);
		}
		return new CheckMapping(columns[0].trim(), columns[1], columns[2].trim(), columns[3].trim(), enablement);
	}

	/**
	 * Checks that the group is not yet mapped to another category than the given one, since each analysis group
	 * belongs to exactly one category.
	 */
	public static void validateGroupToCategoryMapping(String group, String category,
			Map<String, String> groupToCategory) {
		String existingCategory = groupToCategory.get(group);
		CCSMAssert.isTrue(existingCategory == null || existingCategory.equals(category),
				() -> "Group " + group + " is mapped to category " + existingCategory + " and to category " + category);
	}

	@Override
	public String toString() {
		return checkId;
	}
}
