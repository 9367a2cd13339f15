// Stand-in for the IntelliJ Platform API (not served by Maven Central): only the members the plug-in uses.
package com.intellij.openapi.fileTypes;

import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.intellij.openapi.util.IconLoader;

/** Gives file types by extension; the icon of extension "x" is loaded from "/fileTypes/x.png". */
public class FileTypeManager {

	private static final FileTypeManager INSTANCE = new FileTypeManager();

	private final Map<String, FileType> typesByExtension = new ConcurrentHashMap<>();

	/** The manager. */
	public static FileTypeManager getInstance() {
		return INSTANCE;
	}

	/** The type of the file name (or path), by its extension. */
	public FileType getFileTypeByFileName(String fileName) {
		String name = fileName.substring(fileName.lastIndexOf('/') + 1);
		int dot = name.lastIndexOf('.');
		String extension = dot < 0 ? "" : name.substring(dot + 1).toLowerCase(Locale.ROOT);
		// Each extension gets a type; the platform shares one unknown type.
		return typesByExtension.computeIfAbsent(extension,
				e -> new FileType(IconLoader.getIcon("/fileTypes/" + (e.isEmpty() ? "unknown" : e) + ".png")));
	}
}
