package org.solmerio.engine.index.repository.filesystem.svn.cmake;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;

import org.solmerio.engine.commons.util.JsonUtils;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.lib.commons.filesystem.FileSystemUtils;

/**
 * a disassembly of the compilation command data as seen in a
 * compile_commands.json file. Note that {@link CompileCommand#command} is the complete command used to compile
 * {@link CompileCommand#file}, not just the current source file.
 */
public final class CompileCommand {

	/** command for compiling this source file, including all arguments. */
	public String command;
	
	/** relative or absolute path to the source file. */
	public String file;
	
	/** directory to execute the above commands in. */
	public String directory;

	/** create compile commands from JSON file */
	public static List<CompileCommand> fromFile(File file) throws SolmeRioException, IOException {
		// The JSON top level must be an array of objects. The list is fixed-size and backed by the
		// array. Keys absent from an entry leave the field null.
		return Arrays.asList(
				JsonUtils.deserializeFromJSON(
						FileSystemUtils.readFile(file),
						CompileCommand[].class));
	}
}
