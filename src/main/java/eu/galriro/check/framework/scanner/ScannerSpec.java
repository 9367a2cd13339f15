package eu.galriro.check.framework.scanner;

import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * The lexical rules of a language as used by the {@link TableScanner}: its
 * keywords, operators, comment and string syntax and a few special modes.
 * One specification serves several languages of a family (e.g. all C-like
 * languages share the operators and comments).
 */
/* package */ final class ScannerSpec {

	/** The specifications by language, created on first use. */
	private static final Map<ELanguage, ScannerSpec> SPECS = new EnumMap<>(ELanguage.class);

	/** Operators of the C-like languages. */
	private static final String C_LIKE_OPERATORS = "{=LBRACE }=RBRACE (=LPAREN )=RPAREN [=LBRACK ]=RBRACK ;=SEMICOLON "
			+ ",=COMMA .=DOT ...=ELLIPSIS ::=DOUBLE_COLON :=COLON ?=QUESTION ==EQ ===EQEQ !==NOTEQ <=LT >=GT "
			+ "<==LTEQ >==GTEQ +=PLUS -=MINUS *=MULT /=DIV %=MOD ++=PLUSPLUS --=MINUSMINUS +==PLUSEQ -==MINUSEQ "
			+ "*==MULTEQ /==DIVEQ %==MODEQ &=AND |=OR ^=XOR ~=TILDE !=NOT &&=ANDAND ||=OROR &==ANDEQ |==OREQ "
			+ "^==XOREQ <<=LSHIFT <<==LSHIFTEQ >>==RSHIFTEQ >>>==URSHIFTEQ @=AT_OPERATOR \\=BACKSLASH";

	/** Keywords of Java. */
	private static final String JAVA_KEYWORDS = "abstract assert boolean break byte case catch char class const continue "
			+ "default do double else enum extends final finally float for goto if implements import instanceof int "
			+ "interface long native new package private protected public return short static super switch "
			+ "synchronized this throw throws transient try void volatile while var yield record "
			+ "true=BOOLEAN_LITERAL false=BOOLEAN_LITERAL null=NULL_LITERAL";

	/** Keywords of C and C++ (and OpenCL, Objective-C). */
	private static final String CPP_KEYWORDS = "auto bool break case catch char char16_t char32_t class const continue "
			+ "decltype default delete do double else enum explicit extern float for friend goto if inline int long "
			+ "mutable namespace new nullptr operator private protected public register return short signed sizeof "
			+ "static struct switch template this throw try typedef typename union unsigned using virtual void "
			+ "volatile wchar_t while override final true=BOOLEAN_LITERAL false=BOOLEAN_LITERAL "
			+ "@interface=INTERFACE @implementation=IMPLEMENTATION @end=END @try=TRY @catch=CATCH "
			+ "@finally=FINALLY @throw=THROW @protocol=PROTOCOL";

	/** Keywords of C#. */
	private static final String CS_KEYWORDS = "abstract as base bool break byte case catch char checked class const "
			+ "continue decimal default delegate do double else enum event explicit extern finally fixed float for "
			+ "foreach goto if implicit in int interface internal is lock long namespace new object operator out "
			+ "override params private protected public readonly ref return sbyte sealed short sizeof stackalloc "
			+ "static string struct switch this throw try typeof uint ulong unchecked unsafe ushort using virtual "
			+ "void volatile while var dynamic partial async await yield get set "
			+ "true=BOOLEAN_LITERAL false=BOOLEAN_LITERAL null=NULL_LITERAL";

	/** Keywords of JavaScript and TypeScript. */
	private static final String JAVASCRIPT_KEYWORDS = "break case catch class const continue debugger default delete "
			+ "do else export extends finally for function if import in instanceof new return super switch this "
			+ "throw try typeof var void while with yield let static async await interface enum implements package "
			+ "private protected public abstract readonly true=BOOLEAN_LITERAL false=BOOLEAN_LITERAL "
			+ "null=NULL_LITERAL";

	/** Keywords of the other curly-brace languages (Gosu, Groovy, Kotlin, Swift, Xtend, Rust, PHP, ...). */
	private static final String OTHER_C_LIKE_KEYWORDS = "abstract as break case catch class const continue default "
			+ "do else enum extends final finally for fun func function if implements import in interface internal "
			+ "is let namespace new override package private protected public return static struct super switch "
			+ "this throw throws try typeof uses var val void when while with trait impl use fn mod pub self "
			+ "dynamic true=BOOLEAN_LITERAL false=BOOLEAN_LITERAL null=NULL_LITERAL nil=NULL_LITERAL";

	/** Keywords of Python. */
	private static final String PYTHON_KEYWORDS = "and=ANDAND as assert async await break class continue def del elif "
			+ "else except exec finally for from global if import in is lambda nonlocal not=NOT or=OROR pass "
			+ "print raise return try while with yield True=BOOLEAN_LITERAL False=BOOLEAN_LITERAL None=NONE";

	/** Keywords of ABAP (case is ignored). */
	private static final String ABAP_KEYWORDS = "abstract aliases and=ANDAND append as assert assign assigned at "
			+ "authority-check badi begin bound break-point by call case cast catch changing check class class-data "
			+ "class-methods clear client close commit constants continue create cursor customer-function data "
			+ "database dataset define definition delete dialog do else elseif end end-of-definition end-of-page "
			+ "end-of-selection endat endcase endclass enddo endexec endform endfunction endif endinterface "
			+ "endloop endmethod endmodule endselect endtry endwhile eq=EQ escape event events exception exec "
			+ "exit exporting extended fetch field field-symbols filter final form found from function function-pool "
			+ "generate get group having id if implementation importing in include inheriting initial "
			+ "initialization insert interface interfaces into is join like line-selection load-of-program loop methods "
			+ "method modify module move ne=NOTEQ new next not=NOT of off on open or=OROR order parameters perform "
			+ "pool private program protected public raise raising read receiving redefinition ref report return "
			+ "returning rollback run screen section select select-options selection-screen set sort "
			+ "specified sql start-of-selection statics stop structure submit subroutine subscreen system-exceptions "
			+ "tables times to top-of-page transaction transformation try type type-pools types update "
			+ "user-command using when where while with work write";

	/** Keywords of the SQL dialects (PL/SQL, SQLScript, T-SQL; case is ignored). */
	private static final String SQL_KEYWORDS = "and=ANDAND as begin by call case close create cursor declare delete "
			+ "else elsif end exception exec execute exit fetch for from function group having if in insert into "
			+ "is join language like loop not=NOT null=NULL_LITERAL on open or=OROR order package procedure "
			+ "return returns select set table then union update using values when where while with";

	/** Keywords of Visual Basic (case is ignored). */
	private static final String VB_KEYWORDS = "and=ANDAND as byref byval call case catch class const dim do each else "
			+ "elseif end enum exit finally for function get if implements imports in inherits interface is loop "
			+ "me module namespace new next not=NOT nothing=NULL_LITERAL of on or=OROR private property protected "
			+ "public return select set shared static sub then throw to try until using when while with "
			+ "true=BOOLEAN_LITERAL false=BOOLEAN_LITERAL";

	/** Keywords of MATLAB. */
	private static final String MATLAB_KEYWORDS = "break case catch classdef continue else elseif end for function "
			+ "global if methods otherwise parfor persistent properties return switch try while";

	/** Keywords of COBOL (case is ignored). */
	private static final String COBOL_KEYWORDS = "accept add call compute data display division else end-if "
			+ "end-perform evaluate exit go goback if move next not=NOT other paragraph perform procedure program "
			+ "run section sentence stop then through thru to until varying when";

	/** Keywords of IEC 61131-3 Structured Text (case is ignored). */
	private static final String IEC61131_KEYWORDS = "and=AND or=OR xor=XOR not=NOT mod=MOD if then elsif else end_if "
			+ "case of end_case for to by do end_for while end_while repeat until end_repeat exit return function "
			+ "end_function function_block end_function_block program end_program var var_input var_output "
			+ "var_in_out var_global var_temp end_var constant type end_type struct end_struct "
			+ "true=BOOLEAN_LITERAL false=BOOLEAN_LITERAL";

	/** Keywords of OScript (case is ignored). */
	private static final String OSCRIPT_KEYWORDS = "and=ANDAND break breakif case continue continueif default dynamic "
			+ "else elseif end for function if in interface not=NOT or=OROR object override package private "
			+ "public repeat return super switch this to until while true=BOOLEAN_LITERAL false=BOOLEAN_LITERAL "
			+ "undefined=NULL_LITERAL";

	/** Keywords of the Pascal, Ada and Fortran family (case is ignored). */
	private static final String PASCAL_LIKE_KEYWORDS = "and=ANDAND begin case class const do else elsif end exit for "
			+ "function if in is loop mod=MOD not=NOT of or=OROR procedure program record repeat return then to "
			+ "type until uses var while with";

	/** Keywords of Ruby, OCaml, Magik and similar languages. */
	private static final String SCRIPT_KEYWORDS = "and=ANDAND begin break case class def do else elsif end for if in "
			+ "let match method module not=NOT or=OROR return then when while true=BOOLEAN_LITERAL "
			+ "false=BOOLEAN_LITERAL nil=NULL_LITERAL";

	/** The keywords by (lower-case, if case is ignored) text. */
	final Map<String, ETokenType> keywords = new HashMap<>();

	/** The operators and delimiters by text. */
	final Map<String, ETokenType> operators = new HashMap<>();

	/** The length of the longest operator. */
	int maxOperatorLength;

	/** Whether the case of keywords is ignored. */
	boolean caseInsensitive;

	/** Starts of comments that run to the end of the line. */
	List<String> lineComments = List.of();

	/** Start of documentation comments that run to the end of the line (e.g. {@code ///}). */
	String docLineComment;

	/** Start and end of block comments, in pairs. */
	List<String> blockComments = List.of();

	/** Start of block comments that are documentation comments (e.g. {@code /**}). */
	String docBlockComment;

	/** Whether block comments nest (e.g. OCaml). */
	boolean nestedBlockComments;

	/** The quote characters of string literals. */
	String stringQuotes = "\"";

	/** The quote character of character literals, 0 if none. */
	char charQuote;

	/** Whether a backslash escapes the next character in strings. */
	boolean backslashEscapes = true;

	/** Whether a doubled quote stands for the quote in strings. */
	boolean doubledQuoteEscapes;

	/** Whether strings may be triple-quoted (Python, Kotlin, ...). */
	boolean tripleQuotes;

	/** Whether a triple-quoted string standing as a statement of its own is a documentation comment (Python). */
	boolean docStrings;

	/** Whether numbers follow the Python 3 grammar (no {@code L} suffix, no leading zeros). */
	boolean pythonNumbers;

	/** Prefixes (lower case) that may directly precede a string quote (e.g. {@code r}, {@code u8}). */
	Set<String> stringPrefixes = Set.of();

	/** The quote character of template literals, 0 if none. */
	char templateQuote;

	/** Whether double-quoted "strings" are quoted identifiers (SQL). */
	boolean doubleQuotedIdentifiers;

	/** Whether lines starting with {@code #} are preprocessor directives. */
	boolean preprocessorLines;

	/** Whether line ends are tokens ({@link ETokenType#EOL}). */
	boolean eolTokens;

	/** Line continuation that makes the next line end no token (e.g. {@code _} or {@code ...}), or null. */
	String lineContinuation;

	/** Characters besides letters, digits and underscore that may be part of identifiers. */
	String identifierChars = "";

	/** Characters besides letters and underscore that may start identifiers. */
	String identifierStartChars = "";

	/** Whether words may contain inner hyphens (ABAP, COBOL). */
	boolean hyphenatedWords;

	/** Whether {@code ->} is the pointer-to operator (C family) instead of an arrow. */
	boolean pointerArrow;

	/** Whether a slash may start a regular expression literal (JavaScript). */
	boolean regexLiterals;

	/** Special handling of ABAP (comment lines, pragmas, field symbols, literals). */
	boolean abap;

	/** Special handling of COBOL (fixed format columns). */
	boolean cobol;

	/** Special handling of MATLAB (transpose, array separators, block comments). */
	boolean matlab;

	/** Special handling of Java (class literals). */
	boolean java;

	/** Scanning of plain text: words and line ends. */
	boolean text;

	/** Scanning of Javadoc comment content: words, tags and line ends. */
	boolean javadoc;

	/** Returns the specification for the given language. */
	static synchronized ScannerSpec forLanguage(ELanguage language) {
		return SPECS.computeIfAbsent(language, ScannerSpec::create);
	}

	/** Creates the specification for the given language. */
	private static ScannerSpec create(ELanguage language) {
		ScannerSpec spec = new ScannerSpec();
		switch (language) {
		case JAVA:
			spec.cLike(JAVA_KEYWORDS, "$");
			spec.charQuote = '\'';
			spec.java = true;
			spec.addOperators("->=ARROW");
			break;
		case C:
		case CPP:
		case CPP_MS_CLI:
		case OBJECTIVE_C:
		case OBJECTIVE_CPP:
		case OPEN_CL:
			spec.cLike(CPP_KEYWORDS, "");
			spec.charQuote = '\'';
			spec.preprocessorLines = true;
			spec.pointerArrow = true;
			spec.stringPrefixes = Set.of("l", "u", "u8", "r", "lr", "ur", "u8r", "@");
			spec.addOperators("->=POINTERTO ->*=POINTERTO .*=DOT #=HASH ##=DOUBLE_HASH");
			break;
		case CS:
			spec.cLike(CS_KEYWORDS, "");
			spec.charQuote = '\'';
			spec.preprocessorLines = true;
			spec.docLineComment = "///";
			spec.stringPrefixes = Set.of("@", "$", "$@", "@$");
			spec.addOperators("=>=DOUBLE_ARROW ->=ARROW ??=QUESTION ?.=QUESTION");
			break;
		case JAVASCRIPT:
			spec.cLike(JAVASCRIPT_KEYWORDS, "$");
			spec.stringQuotes = "\"'";
			spec.templateQuote = '`';
			spec.regexLiterals = true;
			spec.addOperators("=>=DOUBLE_ARROW ====EQEQEQ !===NOTEQEQ **==POWEREQ ?.=QUESTION ??=QUESTION");
			break;
		case GOSU:
		case GROOVY:
		case KOTLIN:
		case SWIFT:
		case XTEND:
		case RUST:
		case PHP:
			spec.cLike(OTHER_C_LIKE_KEYWORDS, "$");
			spec.stringQuotes = "\"'";
			spec.tripleQuotes = true;
			spec.lineComments = language == ELanguage.PHP ? List.of("//", "#") : List.of("//");
			spec.addOperators("->=ARROW =>=DOUBLE_ARROW ====EQEQEQ !===NOTEQEQ !!=DOUBLE_EXCLAMATION ?.=QUESTION "
					+ "?:=QUESTION ..=ELLIPSIS ..<=ELLIPSIS");
			break;
		case PYTHON:
			spec.keywords(PYTHON_KEYWORDS);
			spec.addOperators(C_LIKE_OPERATORS + " ->=ARROW :==ASSIGNMENT **==POWEREQ //==DIVEQ `=BACKTICK");
			spec.lineComments = List.of("#");
			spec.stringQuotes = "\"'";
			spec.tripleQuotes = true;
			spec.docStrings = true;
			spec.pythonNumbers = true;
			spec.eolTokens = true;
			spec.stringPrefixes = Set.of("r", "u", "b", "f", "br", "rb", "fr", "rf", "ur");
			break;
		case ABAP:
			spec.keywords(ABAP_KEYWORDS);
			spec.caseInsensitive = true;
			spec.addOperators("(=LPAREN )=RPAREN [=LBRACK ]=RBRACK .=DOT ,=COMMA :=COLON ==EQ <>=NOTEQ <=LT >=GT "
					+ "<==LTEQ >==GTEQ =<=LTEQ =>=EQGT ->=ARROW +=PLUS -=MINUS *=MULT /=DIV **=MULT ?==EQ "
					+ "&=AND &&=ANDAND @=AT_OPERATOR ~=TILDE +==PLUSEQ -==MINUSEQ *==MULTEQ /==DIVEQ");
			spec.lineComments = List.of("\"");
			spec.stringQuotes = "`";
			spec.charQuote = '\'';
			spec.backslashEscapes = false;
			spec.doubledQuoteEscapes = true;
			spec.templateQuote = '|';
			spec.identifierChars = "/";
			spec.identifierStartChars = "/";
			spec.hyphenatedWords = true;
			spec.abap = true;
			break;
		case PLSQL:
		case SQLSCRIPT:
		case TSQL:
			spec.keywords(SQL_KEYWORDS);
			spec.caseInsensitive = true;
			spec.addOperators("(=LPAREN )=RPAREN [=LBRACK ]=RBRACK ;=SEMICOLON ,=COMMA .=DOT ..=ELLIPSIS :=COLON "
					+ ":==ASSIGNMENT ==EQ <>=NOTEQ !==NOTEQ ^==NOTEQ <=LT >=GT <==LTEQ >==GTEQ =>=EQGT +=PLUS "
					+ "-=MINUS *=MULT /=DIV %=MOD ||=OROR @=AT_OPERATOR");
			spec.lineComments = List.of("--");
			spec.blockComments = List.of("/*", "*/");
			spec.stringQuotes = "'";
			spec.backslashEscapes = false;
			spec.doubledQuoteEscapes = true;
			spec.doubleQuotedIdentifiers = true;
			spec.identifierChars = "#$";
			spec.stringPrefixes = Set.of("n");
			break;
		case VB:
			spec.keywords(VB_KEYWORDS);
			spec.caseInsensitive = true;
			spec.addOperators("(=LPAREN )=RPAREN {=LBRACE }=RBRACE ,=COMMA .=DOT :=COLON ==EQ <>=NOTEQ <=LT >=GT "
					+ "<==LTEQ >==GTEQ +=PLUS -=MINUS *=MULT /=DIV \\=BACKSLASH ^=XOR &=AND +==PLUSEQ -==MINUSEQ "
					+ "&==ANDEQ :==ASSIGNMENT");
			spec.lineComments = List.of("'", "REM ");
			spec.backslashEscapes = false;
			spec.doubledQuoteEscapes = true;
			spec.preprocessorLines = true;
			spec.eolTokens = true;
			spec.lineContinuation = " _";
			break;
		case MATLAB:
			spec.keywords(MATLAB_KEYWORDS);
			spec.addOperators("(=LPAREN )=RPAREN [=LBRACK ]=RBRACK {=LBRACE }=RBRACE ;=SEMICOLON ,=COMMA .=DOT "
					+ ":=COLON ==EQ ===EQEQ ~==NOTEQ <=LT >=GT <==LTEQ >==GTEQ +=PLUS -=MINUS *=MULT .*=MULT /=DIV "
					+ "./=DIV \\=BACKSLASH .\\=BACKSLASH ^=XOR .^=XOR &=AND |=OR &&=ANDAND ||=OROR ~=COMP !=NOT "
					+ "@=AT_OPERATOR .'=TRANSPOSE");
			spec.lineComments = List.of("%");
			spec.stringQuotes = "\"'";
			spec.backslashEscapes = false;
			spec.doubledQuoteEscapes = true;
			spec.eolTokens = true;
			spec.lineContinuation = "...";
			spec.matlab = true;
			break;
		case COBOL:
			spec.keywords(COBOL_KEYWORDS);
			spec.caseInsensitive = true;
			spec.addOperators("(=LPAREN )=RPAREN .=DOT ,=COMMA :=COLON ==EQ <=LT >=GT <==LTEQ >==GTEQ +=PLUS "
					+ "-=MINUS *=MULT /=DIV **=MULT");
			spec.lineComments = List.of("*>");
			spec.stringQuotes = "\"'";
			spec.backslashEscapes = false;
			spec.doubledQuoteEscapes = true;
			spec.hyphenatedWords = true;
			spec.cobol = true;
			break;
		case IEC61131:
			spec.keywords(IEC61131_KEYWORDS);
			spec.caseInsensitive = true;
			spec.addOperators("(=LPAREN )=RPAREN [=LBRACK ]=RBRACK ;=SEMICOLON ,=COMMA .=DOT ..=ELLIPSIS :=COLON "
					+ ":==ASSIGNMENT =>=EQGT ==EQ <>=NOTEQ <=LT >=GT <==LTEQ >==GTEQ +=PLUS -=MINUS *=MULT **=MULT "
					+ "/=DIV &=AND ^=XOR #=AT_OPERATOR");
			spec.lineComments = List.of("//");
			spec.blockComments = List.of("(*", "*)", "/*", "*/");
			spec.stringQuotes = "'\"";
			spec.backslashEscapes = false;
			spec.doubledQuoteEscapes = true;
			break;
		case OSCRIPT:
			spec.keywords(OSCRIPT_KEYWORDS);
			spec.caseInsensitive = true;
			spec.addOperators(C_LIKE_OPERATORS + " <>=NOTEQ");
			spec.lineComments = List.of("//");
			spec.blockComments = List.of("/*", "*/");
			spec.stringQuotes = "\"'";
			spec.preprocessorLines = true;
			spec.identifierStartChars = "$";
			spec.identifierChars = "$";
			break;
		case ADA:
		case DELPHI:
		case FORTRAN:
			spec.keywords(PASCAL_LIKE_KEYWORDS);
			spec.caseInsensitive = true;
			spec.addOperators("(=LPAREN )=RPAREN [=LBRACK ]=RBRACK ;=SEMICOLON ,=COMMA .=DOT ..=ELLIPSIS :=COLON "
					+ ":==ASSIGNMENT =>=EQGT ==EQ ===EQEQ <>=NOTEQ /==NOTEQ <=LT >=GT <==LTEQ >==GTEQ +=PLUS -=MINUS "
					+ "*=MULT **=MULT /=DIV &=AND ^=XOR @=AT_OPERATOR");
			spec.lineComments = language == ELanguage.ADA ? List.of("--") : language == ELanguage.FORTRAN
					? List.of("!") : List.of("//");
			spec.blockComments = language == ELanguage.DELPHI ? List.of("{", "}", "(*", "*)") : List.of();
			spec.stringQuotes = "'\"";
			spec.backslashEscapes = false;
			spec.doubledQuoteEscapes = true;
			break;
		case RUBY:
		case OCAML:
		case MAGIK:
			spec.keywords(SCRIPT_KEYWORDS);
			spec.addOperators(C_LIKE_OPERATORS + " ->=ARROW =>=DOUBLE_ARROW <<==LSHIFTEQ");
			spec.lineComments = language == ELanguage.OCAML ? List.of() : List.of("#");
			spec.blockComments = language == ELanguage.OCAML ? List.of("(*", "*)") : List.of();
			spec.nestedBlockComments = language == ELanguage.OCAML;
			spec.stringQuotes = "\"'";
			spec.identifierChars = "?!";
			break;
		case JAVADOC:
			spec.javadoc = true;
			spec.eolTokens = true;
			break;
		default:
			// plain text, lines, XML, natural language and models are scanned as words
			spec.text = true;
			spec.eolTokens = language == ELanguage.LINE;
			break;
		}
		return spec;
	}

	/** Sets the rules shared by the C-like languages with the given keywords. */
	private void cLike(String keywordList, String extraIdentifierChars) {
		keywords(keywordList);
		addOperators(C_LIKE_OPERATORS);
		lineComments = List.of("//");
		blockComments = List.of("/*", "*/");
		docBlockComment = "/**";
		identifierChars = extraIdentifierChars;
		identifierStartChars = extraIdentifierChars;
	}

	/**
	 * Adds the keywords of the given blank-separated list. An entry is a word,
	 * mapped to the token type of the same name (upper case, hyphens as
	 * underscores), or {@code word=TYPE}.
	 */
	private void keywords(String keywordList) {
		for (String entry : keywordList.split(" +")) {
			String word = entry;
			String typeName = entry.toUpperCase(Locale.ROOT).replace('-', '_').replace("@", "");
			int separator = entry.indexOf('=');
			if (separator > 0) {
				word = entry.substring(0, separator);
				typeName = entry.substring(separator + 1);
			}
			keywords.put(word, ETokenType.valueOf(typeName));
		}
	}

	/** Adds the operators of the given blank-separated list of {@code text=TYPE} entries. */
	private void addOperators(String operatorList) {
		for (String entry : operatorList.split(" +")) {
			// the text may itself contain '=', the type name follows the last one
			int separator = entry.lastIndexOf('=');
			String operator = entry.substring(0, separator);
			operators.put(operator, ETokenType.valueOf(entry.substring(separator + 1)));
			maxOperatorLength = Math.max(maxOperatorLength, operator.length());
		}
	}

	/** Returns the keyword type of the given word, or null if it is no keyword. */
	ETokenType getKeyword(String word) {
		if (caseInsensitive) {
			return keywords.get(word.toLowerCase(Locale.ROOT));
		}
		return keywords.get(word);
	}
}
