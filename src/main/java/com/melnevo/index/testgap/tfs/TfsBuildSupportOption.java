package com.melnevo.index.testgap.tfs;

import java.io.File;
import java.util.List;
import java.util.regex.PatternSyntaxException;

import org.solmerio.engine.commons.pattern.IncludeExcludeAntPatternSupport;
import org.solmerio.engine.index.option.AMultilineOption;
import org.solmerio.engine.index.shared.AOptionFieldDescription;
import org.solmerio.engine.index.shared.IOption;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.string.StringUtils;

/** The options necessary to parse the TFS build notifications for test gap analysis. */
public class TfsBuildSupportOption implements IOption {

	private static final long serialVersionUID = 1L;

	public static final String OPTION_NAME = "tga.tfs-build-support";

	public static final String OPTION_DESCRIPTION = "Test Gap: TFS Build Support";

	@AOptionFieldDescription(description = "The name of the assembly that contains a unique version number"
			+ " for the entire project (preferably auto-incremented with each build)")
	public String versionAssembly = null;

	@AMultilineOption
	@AOptionFieldDescription(description = "Case-insensitive, newline-separated include patterns (ANT style)"
			+ " for PDB files parsed from TFS drop locations. Applied to relative paths within the drop "
			+ "location")
	public String pdbIncludes = "**.pdb";

	@AMultilineOption
	@AOptionFieldDescription(description = "Case-insensitive, newline-separated include patterns (ANT style) for PDB "
			+ "files parsed from TFS drop locations. Applied to relative paths within the drop location")
	public String pdbExcludes = "";

	@AMultilineOption
	@AOptionFieldDescription(description = "Newline-separated list of domains against which to try and resolve "
			+ "unqualified drop location host names")
	public String domains = "";

	@Override
	public String validate() {
		// compile patterns and return any errors as validation error
		try {
			getPdbIncludeExcludePatterns().compilePatternsIfNeeded();
			return null;
		} catch (PatternSyntaxException e) {
			return "Failed to compile include/exclude patterns: " + e.getMessage();
		}
	}

	/** Returns the include/exclude pattern support for the list options given in this option. */
	public IncludeExcludeAntPatternSupport getPdbIncludeExcludePatterns() {
		return new IncludeExcludeAntPatternSupport(/* mayBeDirectory= */false, splitListOption(pdbIncludes),
				splitListOption(pdbExcludes));
	}

	/**
	 * @return an accessible drop location if one can be resolved, or {@code null} if no readable drop location can be
	 *         inferred.
	 */
	public File resolveDropLocation(String dropLocation) {
		if (directoryExistsAndIsReadable(dropLocation)) {
			return new File(dropLocation);
		}

		for (String domain : splitListOption(domains)) {
			String resolvedDropLocation = dropLocation.replaceFirst("([\\\\]{2}[^\\\\]*)", "$1." + domain);
			if (directoryExistsAndIsReadable(resolvedDropLocation)) {
				return new File(resolvedDropLocation);
			}
		}

		return null;
	}

	/**
	 * Returns whether the given directory exists and can be read.
	 */
	private static boolean directoryExistsAndIsReadable(String path) {
		File directory = new File(path);
		return directory.isDirectory() && directory.canRead();
	}

	/** Splits an option that is a newline-separated list of items. */
	private static List<String> splitListOption(String optionContent) {
		return CollectionUtils.filter(StringUtils.splitLinesAsList(optionContent), line -> !StringUtils.isEmpty(line));
	}

}
