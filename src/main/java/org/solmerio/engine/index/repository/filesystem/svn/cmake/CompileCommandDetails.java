package org.solmerio.engine.index.repository.filesystem.svn.cmake;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.solmerio.lib.commons.string.StringUtils;

/** This class interprets one element of the compilation commands list, as seen in the {@link CompileCommand} class. */
public final class CompileCommandDetails {

	/** switch to enable preprocessor macros. */
	private static final String DEFINE_SWITCH = "-D";

	/** switch to add include paths. */
	private static final String INCLUDE_SWITCH = "-I";

	/** Path to the file described in the {@link CompileCommand#file} property. */
	private final String file;

	/**
	 * map from preprocessor commands to their values. An empty value
	 * represents that the key was simply defined, without giving it a value.
	 */
	private final Map<String, String> preprocessorCommands = new HashMap<>();

	/** Include paths given in {@link CompileCommand#command}.*/
	List<String> includePaths = new ArrayList<>();

	/** Create this class from {@link CompileCommand}. */
	public CompileCommandDetails(CompileCommand compileCommand) {
		file = compileCommand.file;
		
		// This split ignores shell quoting, so a quoted argument containing spaces becomes several
		// parts. A leading empty part matches no switch and is ignored.
		String[] commandParts = compileCommand.command.split("\\s+");
		for (String part : commandParts) {
			handleCommandPart(part);
		}
	}

	private void handleCommandPart(String part) {
		// only switches directly followed by their value are recognized
		if (part.startsWith(DEFINE_SWITCH)) {
			part = StringUtils.stripPrefix(part, DEFINE_SWITCH);
			// The limit of 2 keeps later '=' in the value, so "-DX=a=b" maps X to "a=b". A
			// repeated define for the same name overwrites the earlier one.
			String[] preProcessorSettingParts = part.split("=", 2);
			if (preProcessorSettingParts.length == 1) {
				preprocessorCommands.put(part, "");
			} else {
				preprocessorCommands.put(preProcessorSettingParts[0], preProcessorSettingParts[1]);
			}
		} else if (part.startsWith(INCLUDE_SWITCH)) {
			// Command-line order is kept and duplicates are retained. This order becomes the
			// include search order after the including file's own directory.
			includePaths.add(StringUtils.stripPrefix(part, INCLUDE_SWITCH));
		}
	}

	/** {@link #file} */
	public String getFile() {
		return file;
	}

	/** {@link #preprocessorCommands} */
	public Map<String, String> getPreprocessorCommands() {
		// This returns the live map, not a copy.
		return preprocessorCommands;
	}

	/** {@link #includePaths} */
	public List<String> getIncludePaths() {
		return includePaths;
	}

}
