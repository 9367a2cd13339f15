package eu.galriro.check.framework.scanner;

import java.util.EnumSet;
import java.util.Locale;
import java.util.Set;

/**
 * The languages the analysis supports, with the file extensions (without dot,
 * lower case) of their files. An extension may belong to several languages
 * (e.g. {@code h} to C, C++, Objective-C and Objective-C++); some languages have
 * no extension of their own and are only chosen by configuration.
 */
public enum ELanguage {

	/** ABAP. */
	ABAP("abap"),

	/** ABAP CDS. */
	ABAP_CDS("asddls"),

	/** ABAP Data Dictionary. */
	ABAP_DDIC(),

	/** Ada. */
	ADA("ada", "adb", "ads"),

	/** C. */
	C("c", "h"),

	/** COBOL. */
	COBOL("cbl", "cob", "cpy"),

	/** C++. */
	CPP("cpp", "cc", "cxx", "c++", "hpp", "hh", "hxx", "h++", "inl", "h"),

	/** C++/CLI (Microsoft). */
	CPP_MS_CLI(),

	/** C#. */
	CS("cs"),

	/** Delphi. */
	DELPHI("pas", "dpr", "dpk"),

	/** Fortran. */
	FORTRAN("f", "for", "f77", "f90", "f95", "f03", "f08"),

	/** Gosu. */
	GOSU("gs", "gsx", "gst", "gsp"),

	/** Groovy. */
	GROOVY("groovy", "gvy", "gy", "gsh"),

	/** SAP HANA views. */
	HANA_VIEW("calculationview", "analyticview", "attributeview", "hdbcalculationview"),

	/** IEC 61131-3 Structured Text. */
	IEC61131("st", "scl"),

	/** Java. */
	JAVA("java"),

	/** Javadoc (content of Java documentation comments). */
	JAVADOC(),

	/** JavaScript and TypeScript. */
	JAVASCRIPT("js", "jsx", "mjs", "cjs", "ts", "tsx"),

	/** Kotlin. */
	KOTLIN("kt", "kts"),

	/** Plain text, analyzed line by line. */
	LINE(),

	/** Magik. */
	MAGIK("magik"),

	/** MATLAB. */
	MATLAB("m"),

	/** Natural-language requirements. */
	NL_REQUIREMENTS(),

	/** Natural-language test descriptions. */
	NL_TESTS(),

	/** Objective-C. */
	OBJECTIVE_C("m", "h"),

	/** Objective-C++. */
	OBJECTIVE_CPP("mm", "h"),

	/** OCaml. */
	OCAML("ml", "mli"),

	/** OpenCL. */
	OPEN_CL("cl"),

	/** OScript. */
	OSCRIPT(),

	/** PHP. */
	PHP("php", "php3", "php4", "php5", "phtml"),

	/** PL/SQL. */
	PLSQL("pls", "pks", "pkb", "plb", "pck", "sql"),

	/** Python. */
	PYTHON("py", "pyw"),

	/** Ruby. */
	RUBY("rb"),

	/** Rust. */
	RUST("rs"),

	/** Simulink models. */
	SIMULINK("mdl", "slx"),

	/** SAP HANA SQLScript. */
	SQLSCRIPT("hdbprocedure", "hdbfunction"),

	/** Swift. */
	SWIFT("swift"),

	/** Natural-language text. */
	TEXT(),

	/** Transact-SQL. */
	TSQL("sql"),

	/** Visual Basic. */
	VB("vb", "bas", "frm", "cls", "vbs"),

	/** XML. */
	XML("xml"),

	/** Xtend. */
	XTEND("xtend");

	/** The file extensions of this language, without dot, in lower case. */
	private final String[] fileExtensions;

	/** Constructor. */
	ELanguage(String... fileExtensions) {
		this.fileExtensions = fileExtensions;
	}

	/** Returns the file extensions (without dot) of this language. */
	public String[] getFileExtensions() {
		return fileExtensions.clone();
	}

	/**
	 * Returns the first language (in declaration order) whose files may have the
	 * given extension (given without dot, case is ignored), or {@code null} if the
	 * extension is {@code null} or no language uses it.
	 */
	public static ELanguage fromFileExtension(String extension) {
		if (extension == null) {
			return null;
		}
		return getAllLanguagesForExtension(extension).stream().findFirst().orElse(null);
	}

	/**
	 * Returns the content of a comment of this language without its delimiters:
	 * the comment start and end markers (e.g. {@code /**}, {@code *}{@code /},
	 * {@code //}, {@code #}) and the leading asterisks of inner lines are
	 * removed.
	 */
	public String getCommentContent(String comment) {
		String content = comment;
		for (String start : new String[] { "/**", "/*!", "/*", "///", "//!", "//", "(*", "#", "--", "%", "'",
				"\"" }) {
			if (content.startsWith(start)) {
				content = content.substring(start.length());
				break;
			}
		}
		for (String end : new String[] { "*/", "*)" }) {
			if (content.endsWith(end)) {
				content = content.substring(0, content.length() - end.length());
				break;
			}
		}
		StringBuilder result = new StringBuilder();
		String[] lines = content.split("\\r\\n|\\r|\\n", -1);
		for (int i = 0; i < lines.length; i++) {
			String line = lines[i];
			String stripped = line.stripLeading();
			if (i > 0 && stripped.startsWith("*")) {
				line = stripped.substring(1);
			}
			if (i > 0) {
				result.append('\n');
			}
			result.append(line);
		}
		return result.toString();
	}

	/**
	 * Returns all languages whose files may have the given extension (given
	 * without dot, case is ignored). The result is a new, modifiable set, empty if
	 * no language uses the extension.
	 */
	public static Set<ELanguage> getAllLanguagesForExtension(String extension) {
		String normalizedExtension = extension.toLowerCase(Locale.ROOT);
		EnumSet<ELanguage> result = EnumSet.noneOf(ELanguage.class);
		for (ELanguage language : values()) {
			for (String fileExtension : language.fileExtensions) {
				if (fileExtension.equals(normalizedExtension)) {
					result.add(language);
				}
			}
		}
		return result;
	}

	/**
	 * Returns the first language whose files may have the extension of the file the given path points to, or
	 * {@code null} if the path has no extension or no language uses it.
	 */
	public static ELanguage fromPath(String path) {
		String elementName = path.substring(path.lastIndexOf('/') + 1);
		int dotIndex = elementName.lastIndexOf('.');
		if (dotIndex < 0) {
			return null;
		}
		return fromFileExtension(elementName.substring(dotIndex + 1));
	}

	/** Returns the name of the language for display, e.g. "C++" or "Java". */
	public String getReadableName() {
		switch (this) {
		case ABAP_CDS:
			return "ABAP CDS";
		case ABAP_DDIC:
			return "ABAP Data Dictionary";
		case CPP:
			return "C++";
		case CPP_MS_CLI:
			return "C++/CLI";
		case CS:
			return "C#";
		case HANA_VIEW:
			return "SAP HANA View";
		case IEC61131:
			return "IEC 61131-3 ST";
		case JAVASCRIPT:
			return "JavaScript";
		case MATLAB:
			return "MATLAB";
		case NL_REQUIREMENTS:
			return "Natural-Language Requirements";
		case NL_TESTS:
			return "Natural-Language Tests";
		case OBJECTIVE_C:
			return "Objective-C";
		case OBJECTIVE_CPP:
			return "Objective-C++";
		case OCAML:
			return "OCaml";
		case OPEN_CL:
			return "OpenCL";
		case OSCRIPT:
			return "OScript";
		case PHP:
			return "PHP";
		case PLSQL:
			return "PL/SQL";
		case SQLSCRIPT:
			return "SQLScript";
		case TSQL:
			return "T-SQL";
		case VB:
			return "Visual Basic";
		case XML:
			return "XML";
		case ABAP:
			return "ABAP";
		case COBOL:
			return "COBOL";
		default:
			String name = name().toLowerCase(Locale.ENGLISH);
			return Character.toUpperCase(name.charAt(0)) + name.substring(1);
		}
	}

	/** Statement oracle of languages whose statements end at semicolons and braces. */
	private static final IStatementOracle C_LIKE_STATEMENT_ORACLE = new TokenTypeStatementOracle(ETokenType.SEMICOLON,
			ETokenType.LBRACE, ETokenType.RBRACE);

	/** Statement oracle of languages whose statements end at a dot (ABAP, COBOL). */
	private static final IStatementOracle DOT_STATEMENT_ORACLE = new TokenTypeStatementOracle(ETokenType.DOT);

	/** Statement oracle of the other languages: statements end at semicolons or line ends. */
	private static final IStatementOracle DEFAULT_STATEMENT_ORACLE = new TokenTypeStatementOracle(
			ETokenType.SEMICOLON, ETokenType.EOL);

	/** Returns the oracle that decides where the statements of this language end. */
	public IStatementOracle getStatementOracle() {
		switch (this) {
		case ABAP:
		case COBOL:
			return DOT_STATEMENT_ORACLE;
		case C:
		case CPP:
		case CPP_MS_CLI:
		case CS:
		case GOSU:
		case GROOVY:
		case JAVA:
		case JAVASCRIPT:
		case KOTLIN:
		case OBJECTIVE_C:
		case OBJECTIVE_CPP:
		case OPEN_CL:
		case PHP:
		case RUST:
		case SWIFT:
		case XTEND:
			return C_LIKE_STATEMENT_ORACLE;
		default:
			return DEFAULT_STATEMENT_ORACLE;
		}
	}

	/** Returns whether identifiers and keywords of the language are case sensitive. */
	public boolean isCaseSensitive() {
		switch (this) {
		case ABAP:
		case ABAP_CDS:
		case ABAP_DDIC:
		case ADA:
		case COBOL:
		case DELPHI:
		case FORTRAN:
		case IEC61131:
		case OSCRIPT:
		case PLSQL:
		case SQLSCRIPT:
		case TSQL:
		case VB:
			return false;
		default:
			return true;
		}
	}
}
