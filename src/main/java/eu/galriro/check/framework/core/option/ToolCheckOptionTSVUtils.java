package eu.galriro.check.framework.core.option;

import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Multimap;

import eu.galriro.check.framework.core.EFindingEnablement;
import eu.galriro.check.framework.core.registry.CheckMapping;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.solmerio.lib.commons.filesystem.FileSystemUtils;
import org.solmerio.lib.commons.resources.Resource;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.utils.UtilsInstantiationNotSupportedException;

/**
 * Reads the check options TSV files of external tools and writes their check mappings TSV files. An options file
 * has a header row and the columns check ID, option ID, readable name, description, type and default value.
 */
public final class ToolCheckOptionTSVUtils {

	/** The header row of a check mappings TSV file, in the column order of {@link CheckMapping#readMappingsFromTsv}. */
	public static final String CHECK_MAPPINGS_HEADER = "Check ID\tReadable Name\tCategory\tGroup\tDefault Enablement";

	/** Number of columns of an options row; trailing empty columns may be missing. */
	private static final int OPTION_COLUMN_COUNT = 6;

	private ToolCheckOptionTSVUtils() {
		throw new UtilsInstantiationNotSupportedException();
	}

	/** Reads the options of the TSV file, in the order of the file. The header row is skipped. */
	public static List<ToolCheckOption> readToolOptionsFromTsv(Resource tsvFile) {
		List<ToolCheckOption> options = new ArrayList<>();
		List<String> lines = tsvFile.getLines();
		for (int i = 1; i < lines.size(); i++) {
			String line = lines.get(i);
			if (StringUtils.isEmpty(line.trim())) {
				continue;
			}
			String[] columns = line.split("\t", -1);
			if (columns.length < OPTION_COLUMN_COUNT - 1) {
				throw new IllegalArgumentException(
						"Line " + (i + 1) + " of " + tsvFile + " has fewer than " + (OPTION_COLUMN_COUNT - 1) + " columns: " + line);
			}
			String defaultValue = "";
			if (columns.length >= OPTION_COLUMN_COUNT) {
				defaultValue = columns[5];
			}
			EToolCheckOptionType type = EToolCheckOptionType.valueOf(columns[4].trim());
			options.add(new ToolCheckOption(columns[0], columns[1], columns[2], columns[3], type, defaultValue));
		}
		return options;
	}

	/**
	 * Reads the options of the TSV file, keyed by the ID of the check they belong to. Each option carries its full
	 * ID ({@link ToolCheckOption#fullQualifiedID}).
	 */
	public static Multimap<String, ToolCheckOption> readToolOptionsFromTsvByFullID(Resource tsvFile) {
		Multimap<String, ToolCheckOption> optionsByCheckId = ArrayListMultimap.create();
		for (ToolCheckOption option : readToolOptionsFromTsv(tsvFile)) {
			optionsByCheckId.put(option.checkId, option);
		}
		return optionsByCheckId;
	}

	/**
	 * Writes the check mappings to the TSV file, with a header row, one row per mapping in the given order. A
	 * mapping without a default enablement is written as {@link CheckMapping#IGNORED}.
	 */
	public static void writeToFile(File tsvFile, List<CheckMapping> mappings) throws IOException {
		List<String> lines = new ArrayList<>();
		lines.add(CHECK_MAPPINGS_HEADER);
		for (CheckMapping mapping : mappings) {
			EFindingEnablement enablement = mapping.defaultEnablement;
			String enablementText = CheckMapping.IGNORED;
			if (enablement != null) {
				enablementText = enablement.name();
			}
			lines.add(String.join("\t", mapping.checkId, StringUtils.emptyIfNull(mapping.readableCheckName),
					StringUtils.emptyIfNull(mapping.category), StringUtils.emptyIfNull(mapping.group), enablementText));
		}
		FileSystemUtils.writeLines(tsvFile, lines);
	}
}
