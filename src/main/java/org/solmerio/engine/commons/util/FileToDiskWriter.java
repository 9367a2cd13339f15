package org.solmerio.engine.commons.util;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.solmerio.engine.core.core.ISolmeRioProcessorInfo;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.filesystem.CanonicalFile;
import org.solmerio.lib.commons.filesystem.FileSystemUtils;

/**
 * Writes the content of files (e.g. from the token element index) to a temporary directory of the
 * processor, keeping their uniform paths as relative paths, so external tools can analyze them.
 */
public class FileToDiskWriter {

	/** The processor whose temporary directory is used. */
	private final ISolmeRioProcessorInfo processorInfo;

	/** The temporary directory; created on first use. */
	private CanonicalFile tempDirectory;

	/** Constructor. */
	public FileToDiskWriter(ISolmeRioProcessorInfo processorInfo) {
		this.processorInfo = processorInfo;
	}

	/** Returns the temporary directory the files are written to (created on first call). */
	public CanonicalFile getTempDirectory() throws SolmeRioException {
		if (tempDirectory == null) {
			CanonicalFile directory = processorInfo.getTempFile("files", "");
			try {
				FileSystemUtils.mkdirs(directory);
			} catch (IOException e) {
				throw new SolmeRioException("Could not create temporary directory " + directory, e);
			}
			tempDirectory = directory;
		}
		return tempDirectory;
	}

	/**
	 * Writes the content (UTF-8) to the file of the uniform path in the temporary directory and
	 * returns the file's absolute path.
	 */
	public String writeTempFileUTF8(String uniformPath, String content) throws IOException {
		File file;
		try {
			file = new File(getTempDirectory(), uniformPath);
		} catch (SolmeRioException e) {
			throw new IOException(e.getMessage(), e);
		}
		FileSystemUtils.ensureParentDirectoryExists(file);
		FileSystemUtils.writeFileUTF8(file, content);
		return file.getAbsolutePath();
	}

	/**
	 * Writes the contents of the files (uniform path and content) to the temporary directory and
	 * returns the absolute paths of the written files, in the given order.
	 */
	public List<String> writeFilesToTemporaryLocation(PairList<String, String> uniformPathsAndContents)
			throws IOException {
		List<String> fileNames = new ArrayList<>();
		for (int i = 0; i < uniformPathsAndContents.size(); i++) {
			fileNames.add(writeTempFileUTF8(uniformPathsAndContents.getFirst(i), uniformPathsAndContents.getSecond(i)));
		}
		return fileNames;
	}
}
