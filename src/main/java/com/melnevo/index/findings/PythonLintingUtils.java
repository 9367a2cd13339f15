package com.melnevo.index.findings;

import org.solmerio.engine.index.shared.TokenElementInfo;

import java.io.IOException;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.solmerio.lib.commons.filesystem.CanonicalFile;
import org.solmerio.lib.commons.filesystem.FileSystemUtils;

/**
 * A utility class to hold common methods across different Python linters, such as Bandit.
 */
public class PythonLintingUtils {

	/**
	 * Stores the relevant files in a temporary directory & returns a map from the generated filenames
	 * to the respective {@link TokenElementInfo} objects.
	 */
	public static @NonNull Map<String, TokenElementInfo> prepareFilesForAnalysis(@NonNull List<TokenElementInfo> tokenElements,
																				 @NonNull CanonicalFile tempDirectory) throws IOException {
		// Files are renamed file0.py, file1.py, … in list order, so the linter never sees original
		// paths. The returned map is the only way to trace a reported file back to its element.
		Map<String, TokenElementInfo> pathToElement = new HashMap<>();
		int fileId = 0;
		for (TokenElementInfo tokenElement : tokenElements) {
			// The counter is local to this call, so names repeat across calls; each call needs its
			// own directory.
			String fileName = "file" + (fileId++) + ".py";
			Path file = tempDirectory.toPath().resolve(fileName);
			FileSystemUtils.writeFileUTF8(file.toFile(), tokenElement.getText());
			pathToElement.put(fileName, tokenElement);
		}
		return pathToElement;
	}
}
