package eu.galriro.check.framework.util.javascript;

import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * Names the types of TypeScript files for the dependency analysis. A file is addressed by its path
 * without extension, with dots instead of slashes ({@code src/app/foo.ts} becomes {@code src.app.foo});
 * the names a file exports are that prefix plus a dot and the exported name. The file itself is the type
 * {@link #createFileType(String)}, a default export is {@code <prefix>.defaultExport} and an export
 * assignment ({@code export = ...}) is {@code <prefix>.objectExport}.
 */
public final class TypeScriptDependencyExtractor {

	/** The suffix that makes the type of a whole file from its prefix. */
	private static final String FILE_TYPE_SUFFIX = "#file";

	/** The name of the type of a default export, below the file prefix. */
	private static final String DEFAULT_EXPORT = "defaultExport";

	/** The name of the type of an export assignment, below the file prefix. */
	private static final String OBJECT_EXPORT = "objectExport";

	/** The extensions of TypeScript and JavaScript files, longest first. */
	private static final Pattern EXTENSION_PATTERN = Pattern.compile("(\\.d\\.ts|\\.tsx|\\.ts|\\.jsx|\\.js)$",
			Pattern.CASE_INSENSITIVE);

	/** The keywords that may stand between {@code export} and the name of the declared element. */
	private static final Set<String> DECLARATION_KEYWORDS = Set.of("declare", "abstract", "async", "class",
			"interface", "function", "enum", "type", "const", "let", "var", "namespace", "module");

	/** Not instantiable. */
	private TypeScriptDependencyExtractor() {
		// utility class
	}

	/** Returns whether the uniform path is a TypeScript file (.ts, .tsx, .d.ts). */
	public static boolean isTypeScriptFile(String uniformPath) {
		String lowerCasePath = uniformPath.toLowerCase(Locale.ROOT);
		return lowerCasePath.endsWith(".ts") || lowerCasePath.endsWith(".tsx");
	}

	/** Returns the type prefix of the file: its path without extension, with dots instead of slashes. */
	public static String convertUniformPathToTypeFormat(String uniformPath) {
		return normalizeSlashes(EXTENSION_PATTERN.matcher(uniformPath).replaceFirst(""));
	}

	/** Replaces the slashes of the path by dots. */
	public static String normalizeSlashes(String path) {
		return path.replace('/', '.');
	}

	/** Returns the type of the whole file with the given type prefix. */
	public static String createFileType(String typePrefix) {
		return typePrefix + FILE_TYPE_SUFFIX;
	}

	/**
	 * Returns the types of the TypeScript file with the given top-level entities: the type of the file
	 * and one type for each exported name.
	 */
	public static List<String> extractExportedTypes(List<ShallowEntity> entities, String uniformPath) {
		String prefix = convertUniformPathToTypeFormat(uniformPath);
		Set<String> types = new LinkedHashSet<>();
		types.add(createFileType(prefix));
		for (ShallowEntity entity : entities) {
			for (String exportedName : exportedNames(entity.includedTokens())) {
				types.add(prefix + "." + exportedName);
			}
		}
		return new ArrayList<>(types);
	}

	/** Returns the names exported by the export statements among the tokens. */
	private static List<String> exportedNames(List<IToken> tokens) {
		List<String> names = new ArrayList<>();
		for (int i = 0; i + 1 < tokens.size(); i++) {
			if (!tokens.get(i).getText().equals("export") || (i > 0 && tokens.get(i - 1).getText().equals("."))) {
				continue;
			}
			String next = tokens.get(i + 1).getText();
			if (next.equals("default")) {
				names.add(DEFAULT_EXPORT);
			} else if (next.equals("=")) {
				names.add(OBJECT_EXPORT);
			} else if (next.equals("{")) {
				addExportListNames(tokens, i + 2, names);
			} else {
				int nameIndex = i + 1;
				while (nameIndex < tokens.size() && DECLARATION_KEYWORDS.contains(tokens.get(nameIndex).getText())) {
					nameIndex++;
				}
				if (nameIndex > i + 1 && nameIndex < tokens.size() && tokens.get(nameIndex).getText().equals("{")) {
					addExportListNames(tokens, nameIndex + 1, names);
				} else if (nameIndex > i + 1 && nameIndex < tokens.size()) {
					names.add(tokens.get(nameIndex).getText());
				}
			}
		}
		return names;
	}

	/**
	 * Adds the names of the export list {@code { A, B as C }} starting at the index (after the brace):
	 * the alias where one is given, else the name.
	 */
	private static void addExportListNames(List<IToken> tokens, int startIndex, List<String> names) {
		String current = null;
		for (int i = startIndex; i < tokens.size(); i++) {
			String text = tokens.get(i).getText();
			if (text.equals("}") || text.equals(",")) {
				if (current != null) {
					names.add(current);
				}
				current = null;
				if (text.equals("}")) {
					return;
				}
			} else if (!text.equals("as")) {
				current = text;
			}
		}
	}
}
