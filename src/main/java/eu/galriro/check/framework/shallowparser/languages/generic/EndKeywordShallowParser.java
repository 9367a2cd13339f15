package eu.galriro.check.framework.shallowparser.languages.generic;

import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.shallowparser.ShallowParserBase;
import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Set;

/**
 * Shallow parser for the languages whose blocks are closed by keywords
 * ({@code end}, {@code End If}, {@code END LOOP}, {@code next}, ...): MATLAB,
 * Visual Basic, the SQL dialects (PL/SQL, SQLScript, T-SQL) and OScript.
 * Statements end at line ends (MATLAB, VB, OScript) or semicolons (SQL); a
 * block keyword at the start of a statement opens a block, the matching end
 * keyword closes it. Recognized are:
 * <ul>
 * <li>TYPE: VB classes, modules, structures, interfaces, enums; MATLAB
 * {@code classdef}; PL/SQL packages</li>
 * <li>METHOD: functions, subs, procedures, properties with accessors</li>
 * <li>ATTRIBUTE: cursors and variables of SQL declaration sections, VB
 * fields, OScript features</li>
 * <li>STATEMENT: blocks ({@code if} with its {@code elseif}/{@code else}
 * siblings, loops, {@code switch}/{@code select}/{@code case} with
 * {@code case}/{@code when} children, {@code try} with {@code catch}
 * siblings), SQL statements (subtype {@code SQL}, named by their keyword)
 * and simple statements (subtype the lower-case keyword, or
 * {@code simple statement})</li>
 * </ul>
 * IEC 61131-3 Structured Text: program organization units ({@code PROGRAM},
 * {@code FUNCTION_BLOCK}: TYPE; {@code FUNCTION}, {@code METHOD}: METHOD),
 * {@code VAR} sections (META, with ATTRIBUTE variables), {@code IF}/
 * {@code CASE} (with case label children)/loops closed by {@code END_...}.
 * Single-line forms (e.g. VB {@code If x Then y}) and MATLAB functions
 * without {@code end} are handled; other irregular code may nest less
 * precisely.
 */
public class EndKeywordShallowParser extends ShallowParserBase {

	/** The dialects with their own block keywords. */
	private enum EDialect {
		/** MATLAB. */
		MATLAB,
		/** Visual Basic. */
		VB,
		/** PL/SQL, SQLScript, T-SQL. */
		SQL,
		/** OScript. */
		OSCRIPT,
		/** IEC 61131-3 Structured Text. */
		IEC61131
	}

	/** SQL statements that are queries or data changes (subtype SQL). */
	private static final Set<String> SQL_STATEMENTS = Set.of("select", "insert", "update", "delete", "merge",
			"with", "upsert", "replace", "truncate", "create", "drop", "alter", "grant", "revoke", "commit",
			"rollback");

	/** VB modifiers before declarations. */
	private static final Set<String> VB_MODIFIERS = Set.of("public", "private", "protected", "friend", "shared",
			"overrides", "overridable", "mustoverride", "notoverridable", "shadows", "partial", "static",
			"readonly", "writeonly", "async", "iterator", "overloads", "default", "mustinherit", "notinheritable",
			"widening", "narrowing", "declare");

	/** OScript type words of variable declarations. */
	private static final Set<String> OSCRIPT_TYPES = Set.of("dynamic", "integer", "string", "boolean", "real",
			"list", "assoc", "object", "record", "recarray", "date", "void", "bytes", "file", "frame");

	/** An open block: its entity, kind and whether it is in its declaration part (SQL). */
	private static final class OpenBlock {

		/** The entity. */
		private final ShallowEntity entity;

		/** The kind (the opening keyword, lower case). */
		private final String kind;

		/** Whether the block is in its declaration part (SQL routines and DECLARE blocks). */
		private boolean declarations;

		/** Constructor. */
		private OpenBlock(ShallowEntity entity, String kind, boolean declarations) {
			this.entity = entity;
			this.kind = kind;
			this.declarations = declarations;
		}
	}

	/** The dialect. */
	private final EDialect dialect;

	/** The open blocks, innermost first. */
	private final Deque<OpenBlock> open = new ArrayDeque<>();

	/** Constructor. */
	public EndKeywordShallowParser(ELanguage language) {
		switch (language) {
		case MATLAB:
			dialect = EDialect.MATLAB;
			break;
		case VB:
			dialect = EDialect.VB;
			break;
		case OSCRIPT:
			dialect = EDialect.OSCRIPT;
			break;
		case IEC61131:
			dialect = EDialect.IEC61131;
			break;
		default:
			dialect = EDialect.SQL;
			break;
		}
	}

	/** {@inheritDoc} */
	@Override
	protected void parse() {
		open.clear();
		functionsWithoutEnd = null;
		int index = 0;
		while (index < size()) {
			if (isSeparator(index)) {
				index++;
				continue;
			}
			index = Math.max(index + 1, parseStatement(index));
		}
		while (!open.isEmpty()) {
			OpenBlock block = open.pop();
			if (!(dialect == EDialect.MATLAB && block.kind.equals("function"))) {
				block.entity.setIncomplete();
			}
			block.entity.setEndTokenIndex(size());
		}
	}

	/** Returns whether the token at the index separates statements. */
	private boolean isSeparator(int index) {
		switch (dialect) {
		case MATLAB:
			return is(index, ETokenType.EOL, ETokenType.SEMICOLON, ETokenType.COMMA);
		case VB:
			return is(index, ETokenType.EOL, ETokenType.COLON);
		default:
			return is(index, ETokenType.SEMICOLON);
		}
	}

	/** Returns the index after the statement starting at the index (including its separator). */
	private int statementEnd(int start) {
		int depth = 0;
		for (int index = start; index < size(); index++) {
			if (is(index, ETokenType.LPAREN, ETokenType.LBRACK, ETokenType.LBRACE)) {
				depth++;
			} else if (is(index, ETokenType.RPAREN, ETokenType.RBRACK, ETokenType.RBRACE)) {
				depth = Math.max(0, depth - 1);
			} else if (depth == 0 && dialect == EDialect.OSCRIPT && index > start && line(index) > line(index - 1)) {
				return index;
			} else if (depth == 0 && isSeparator(index)) {
				return index + 1;
			}
		}
		return size();
	}

	/** Returns the index after the header of a block (up to the given keyword, or its line). */
	private int headerEnd(int start, String... endWords) {
		if (dialect != EDialect.SQL) {
			return statementEnd(start);
		}
		Set<String> words = Set.of(endWords);
		int depth = 0;
		for (int index = start + 1; index < size(); index++) {
			if (is(index, ETokenType.LPAREN)) {
				depth++;
			} else if (is(index, ETokenType.RPAREN)) {
				depth--;
			} else if (depth == 0 && words.contains(lowerText(index))) {
				return index + 1;
			} else if (depth == 0 && is(index, ETokenType.SEMICOLON)) {
				return index + 1;
			}
		}
		return size();
	}

	/** Parses the statement starting at the index; returns the index after it. */
	private int parseStatement(int start) {
		int index = start;
		if (dialect == EDialect.VB) {
			while (VB_MODIFIERS.contains(lowerText(index))) {
				index++;
			}
		}
		String word = lowerText(index);
		String next = lowerText(index + 1);
		switch (dialect) {
		case MATLAB:
			return parseMatlab(start, word);
		case VB:
			return parseVb(start, index, word, next);
		case SQL:
			return parseSql(start, word, next);
		case IEC61131:
			return parseIec(start, word);
		default:
			return parseOscript(start, word);
		}
	}

	/** Parses a MATLAB statement. */
	private int parseMatlab(int start, String word) {
		switch (word) {
		case "function":
			if (isOpen("function") && matlabFunctionsWithoutEnd()) {
				// functions without end: the next function ends the previous one
				close(start);
			}
			return openBlock(EShallowEntityType.METHOD, "function", matlabFunctionName(start), start, "function",
					headerEnd(start));
		case "classdef":
			return openBlock(EShallowEntityType.TYPE, "class", text(start + 1), start, word, headerEnd(start));
		case "properties":
		case "methods":
		case "events":
		case "enumeration":
			if (isOpen("classdef")) {
				return openBlock(EShallowEntityType.STATEMENT, word, word, start, word, headerEnd(start));
			}
			break;
		case "if":
		case "for":
		case "parfor":
		case "while":
		case "switch":
		case "try":
			return openBlock(EShallowEntityType.STATEMENT, word.equals("parfor") ? "for" : word, word, start, word,
					headerEnd(start));
		case "elseif":
		case "else":
			return branch(start, word, true, Set.of("if", "elseif", "else"));
		case "catch":
			return branch(start, word, true, Set.of("try", "catch"));
		case "case":
		case "otherwise":
			return branch(start, word, false, Set.of("case", "otherwise"));
		case "end":
			return closeBlock(start, statementEnd(start), null);
		default:
			break;
		}
		return simple(start, statementEnd(start), "simple statement");
	}

	/** Cache of {@link #matlabFunctionsWithoutEnd()}. */
	private Boolean functionsWithoutEnd;

	/**
	 * Returns whether the MATLAB file does not close its functions with
	 * {@code end}: there are fewer statement-leading {@code end} keywords than
	 * block openers.
	 */
	private boolean matlabFunctionsWithoutEnd() {
		if (functionsWithoutEnd == null) {
			int openers = 0;
			int ends = 0;
			for (int i = 0; i < size(); i++) {
				if (i > 0 && !isSeparator(i - 1)) {
					continue;
				}
				String word = lowerText(i);
				if (Set.of("function", "if", "for", "parfor", "while", "switch", "try", "classdef").contains(word)) {
					openers++;
				} else if (word.equals("end")) {
					ends++;
				}
			}
			functionsWithoutEnd = ends < openers;
		}
		return functionsWithoutEnd;
	}

	/** Returns the name of the MATLAB function declared at the index. */
	private String matlabFunctionName(int start) {
		int end = statementEnd(start);
		int equals = -1;
		for (int i = start; i < end; i++) {
			if (is(i, ETokenType.EQ)) {
				equals = i;
				break;
			}
		}
		int nameIndex = equals >= 0 ? equals + 1 : start + 1;
		return text(nameIndex);
	}

	/** Parses a VB statement whose keyword (after modifiers) is at the index. */
	private int parseVb(int start, int index, String word, String next) {
		switch (word) {
		case "class":
		case "module":
		case "structure":
		case "interface":
		case "enum":
			return openBlock(EShallowEntityType.TYPE, word, text(index + 1), start, word, headerEnd(start));
		case "namespace":
			return openBlock(EShallowEntityType.MODULE, word, text(index + 1), start, word, headerEnd(start));
		case "sub":
		case "function":
		case "operator":
			if (isOpen("interface") || lowerText(start).equals("declare") || containsWordBefore(start, index,
					"mustoverride")) {
				return simple(EShallowEntityType.METHOD, word + " declaration", text(index + 1), start,
						statementEnd(start));
			}
			return openBlock(EShallowEntityType.METHOD, word, text(index + 1), start, word, headerEnd(start));
		case "property":
			if (!isOpen("interface") && hasPropertyEnd(index)) {
				return openBlock(EShallowEntityType.METHOD, "property", text(index + 1), start, word,
						headerEnd(start));
			}
			return simple(EShallowEntityType.ATTRIBUTE, "property", text(index + 1), start, statementEnd(start));
		case "get":
		case "set":
			if (isOpen("property")) {
				return openBlock(EShallowEntityType.METHOD, word, word, start, word, headerEnd(start));
			}
			break;
		case "if":
			int end = statementEnd(start);
			int then = -1;
			for (int i = start; i < end; i++) {
				if (lowerText(i).equals("then")) {
					then = i;
				}
			}
			if (then >= 0 && then + 1 < end && !isSeparator(then + 1)) {
				// single-line If
				return simple(EShallowEntityType.STATEMENT, "if", "if", start, end);
			}
			return openBlock(EShallowEntityType.STATEMENT, "if", "if", start, "if", end);
		case "select":
			return openBlock(EShallowEntityType.STATEMENT, "select", "select", start, "select", headerEnd(start));
		case "for":
			String subtype = next.equals("each") ? "foreach" : "for";
			return openBlock(EShallowEntityType.STATEMENT, subtype, "for", start, "for", headerEnd(start));
		case "while":
		case "do":
		case "try":
		case "with":
		case "using":
		case "synclock":
			return openBlock(EShallowEntityType.STATEMENT, word, word, start, word, headerEnd(start));
		case "elseif":
		case "else":
			return branch(start, word, true, Set.of("if", "elseif", "else"));
		case "catch":
		case "finally":
			return branch(start, word, true, Set.of("try", "catch", "finally"));
		case "case":
			return branch(start, next.equals("else") ? "case else" : "case", false, Set.of("case", "case else"));
		case "end":
			if (next.isEmpty() || isSeparator(index + 1)) {
				break;
			}
			return closeBlock(start, statementEnd(start), next);
		case "next":
			return closeBlock(start, statementEnd(start), "for");
		case "loop":
			return closeBlock(start, statementEnd(start), "do");
		case "wend":
			return closeBlock(start, statementEnd(start), "while");
		case "dim":
		case "const":
			return declaration(start, index);
		default:
			if (start < index && !isInMethod()) {
				// field with modifiers
				return simple(EShallowEntityType.ATTRIBUTE, "attribute", text(index), start, statementEnd(start));
			}
			break;
		}
		return simple(start, statementEnd(start), "simple statement");
	}

	/** Creates a declaration: an attribute outside methods, a local variable inside. */
	private int declaration(int start, int index) {
		if (isInMethod()) {
			return simple(EShallowEntityType.STATEMENT, "local variable", text(index + 1), start, statementEnd(start));
		}
		return simple(EShallowEntityType.ATTRIBUTE, "attribute", text(index + 1), start, statementEnd(start));
	}

	/** Returns whether one of the tokens in the range has the given text (case ignored). */
	private boolean containsWordBefore(int start, int end, String word) {
		for (int i = start; i < end; i++) {
			if (lowerText(i).equals(word)) {
				return true;
			}
		}
		return false;
	}

	/** Returns whether the two words appear in sequence somewhere after the current block start. */
	private boolean hasLaterWords(String first, String second) {
		for (int i = 0; i + 1 < size(); i++) {
			if (lowerText(i).equals(first) && lowerText(i + 1).equals(second)) {
				return true;
			}
		}
		return false;
	}

	/** Returns whether the property declared at the index is closed by End Property before the next property. */
	private boolean hasPropertyEnd(int index) {
		for (int i = index + 1; i + 1 < size(); i++) {
			String word = lowerText(i);
			if (word.equals("end") && lowerText(i + 1).equals("property")) {
				return true;
			}
			if (word.equals("property")) {
				return false;
			}
		}
		return false;
	}

	/** Parses a SQL statement. */
	private int parseSql(int start, String word, String next) {
		int index = start;
		if (word.equals("create") && next.equals("or")) {
			index += 3;
		} else if (word.equals("create")) {
			index++;
		}
		String kind = lowerText(index);
		if (kind.equals("procedure") || kind.equals("function") || kind.equals("trigger")
				|| (kind.equals("package") && index > start)) {
			int nameIndex = index + 1;
			if (lowerText(nameIndex).equals("body")) {
				nameIndex++;
			}
			String name = text(nameIndex);
			if (is(nameIndex + 1, ETokenType.DOT)) {
				name = text(nameIndex + 2);
			}
			int header = headerEnd(index, "is", "as", "begin");
			if (is(header - 1, ETokenType.SEMICOLON)) {
				// forward declaration
				return simple(EShallowEntityType.METHOD, kind + " declaration", name, start, header);
			}
			if (kind.equals("package")) {
				return openBlock(EShallowEntityType.TYPE, "package", name, start, "package", header);
			}
			int end = openBlock(EShallowEntityType.METHOD, kind, name, start, "routine", header);
			open.peek().declarations = true;
			if (lowerText(header - 1).equals("begin")) {
				open.peek().declarations = false;
			}
			return end;
		}
		if (isInDeclarations()) {
			if (word.equals("begin")) {
				open.peek().declarations = false;
				return start + 1;
			}
			if (word.equals("cursor")) {
				return simple(EShallowEntityType.ATTRIBUTE, "cursor", text(start + 1), start, statementEnd(start));
			}
			return simple(EShallowEntityType.ATTRIBUTE, "variable", text(start), start, statementEnd(start));
		}
		switch (word) {
		case "declare":
			if (next.equals("cursor")) {
				return simple(EShallowEntityType.ATTRIBUTE, "cursor", text(start + 2), start, statementEnd(start));
			}
			if (dialect == EDialect.SQL && !isSqlBlockDeclare(start)) {
				return simple(EShallowEntityType.STATEMENT, "declare", text(start + 1), start, statementEnd(start));
			}
			int declareEnd = openBlock(EShallowEntityType.STATEMENT, "anonymous block", "declare", start, "routine",
					start + 1);
			open.peek().declarations = true;
			return declareEnd;
		case "cursor":
			return simple(EShallowEntityType.ATTRIBUTE, "cursor", text(start + 1), start, statementEnd(start));
		case "begin":
			if (next.equals("transaction") || next.equals("tran")) {
				break;
			}
			return openBlock(EShallowEntityType.STATEMENT, "block", "begin", start, "begin", start + 1);
		case "if":
			return openBlock(EShallowEntityType.STATEMENT, "if", "if", start, "if", headerEnd(start, "then"));
		case "elsif":
		case "elseif":
			return branch(start, word, true, Set.of("if", "elsif", "elseif", "else"), headerEnd(start, "then"));
		case "else":
			if (isOpen("case", "when")) {
				return branch(start, "case else", false, Set.of("when", "else"), start + 1);
			}
			return branch(start, word, true, Set.of("if", "elsif", "elseif", "else"), start + 1);
		case "loop":
			return openBlock(EShallowEntityType.STATEMENT, "loop", "loop", start, "loop", start + 1);
		case "while":
		case "for":
			return openBlock(EShallowEntityType.STATEMENT, word, word, start, word, headerEnd(start, "loop", "do"));
		case "case":
			int firstWhen = headerEnd(start, "when") - 1;
			return openBlock(EShallowEntityType.STATEMENT, "case", "case", start, "case", firstWhen);
		case "when":
			if (isOpen("case", "when", "exception")) {
				return branch(start, "when", false, Set.of("when", "else"), headerEnd(start, "then"));
			}
			break;
		case "exception":
			if (isOpen("routine", "begin")) {
				return openBlock(EShallowEntityType.STATEMENT, "exception", "exception", start, "exception",
						start + 1);
			}
			break;
		case "end":
			return closeBlock(start, statementEnd(start), next);
		default:
			break;
		}
		if (SQL_STATEMENTS.contains(word)) {
			return simple(EShallowEntityType.STATEMENT, "SQL", word, start, statementEnd(start));
		}
		String subtype = type(start) != null && type(start).isKeyword() ? word : "simple statement";
		return simple(EShallowEntityType.STATEMENT, subtype, word, start, statementEnd(start));
	}

	/**
	 * Returns whether a DECLARE statement opens a block of declarations followed
	 * by BEGIN (PL/SQL), which is the case if the declarations start on a later
	 * line; else it declares a single variable (T-SQL, SQLScript).
	 */
	private boolean isSqlBlockDeclare(int start) {
		return start + 1 < size() && line(start + 1) > line(start);
	}

	/** Returns whether the innermost block is in its declaration part. */
	private boolean isInDeclarations() {
		return !open.isEmpty() && open.peek().declarations;
	}

	/** Parses an OScript statement. */
	private int parseOscript(int start, String word) {
		int index = start;
		while (Set.of("public", "private", "override").contains(lowerText(index))) {
			index++;
		}
		String keyword = lowerText(index);
		switch (keyword) {
		case "function":
			return openBlock(EShallowEntityType.METHOD, "function", oscriptFunctionName(index), start, "function",
					headerEnd(start));
		case "if":
		case "for":
		case "while":
		case "switch":
			return openBlock(EShallowEntityType.STATEMENT, keyword, keyword, start, keyword, headerEnd(start));
		case "repeat":
			return openBlock(EShallowEntityType.STATEMENT, "repeat", "repeat", start, "repeat", headerEnd(start));
		case "elseif":
		case "else":
			return branch(start, keyword, true, Set.of("if", "elseif", "else"));
		case "case":
		case "default":
			return branch(start, keyword, false, Set.of("case", "default"));
		case "end":
			return closeBlock(start, statementEnd(start), null);
		case "until":
			return closeBlock(start, statementEnd(start), "repeat");
		default:
			break;
		}
		if (!isInMethod()) {
			return simple(EShallowEntityType.ATTRIBUTE, "feature", lastIdentifierBeforeAssignment(start), start,
					statementEnd(start));
		}
		if (OSCRIPT_TYPES.contains(keyword) && is(index + 1, ETokenType.IDENTIFIER)) {
			return simple(EShallowEntityType.STATEMENT, "local variable", text(index + 1), start, statementEnd(start));
		}
		return simple(start, statementEnd(start), "simple statement");
	}

	/** Returns the name of the OScript function declared at the index (the word before the parenthesis). */
	private String oscriptFunctionName(int index) {
		int end = statementEnd(index);
		for (int i = index; i < end; i++) {
			if (is(i, ETokenType.LPAREN)) {
				return text(i - 1);
			}
		}
		return text(index + 1);
	}

	/** Returns the last identifier before the first assignment of the statement at the index. */
	private String lastIdentifierBeforeAssignment(int start) {
		int end = statementEnd(start);
		String name = text(start);
		for (int i = start; i < end && !is(i, ETokenType.EQ); i++) {
			if (is(i, ETokenType.IDENTIFIER)) {
				name = text(i);
			}
		}
		return name;
	}

	/** Returns whether a method is open. */
	private boolean isInMethod() {
		for (OpenBlock block : open) {
			if (block.entity.getType() == EShallowEntityType.METHOD) {
				return true;
			}
		}
		return false;
	}

	/** Returns whether the innermost block is of one of the given kinds. */
	private boolean isOpen(String... kinds) {
		return !open.isEmpty() && Set.of(kinds).contains(open.peek().kind);
	}

	/** Creates a simple statement in the range, with the lower-case first word as name. */
	private int simple(int start, int end, String subtype) {
		return simple(EShallowEntityType.STATEMENT, subtype, lowerText(start), start, end);
	}

	/** Creates an entity in the range; returns its end. */
	private int simple(EShallowEntityType type, String subtype, String name, int start, int end) {
		ShallowEntity entity = create(type, subtype, name, start);
		entity.setEndTokenIndex(end);
		add(currentParent(), entity);
		return end;
	}

	/** Opens a block whose header ends at the given index; returns that index. */
	private int openBlock(EShallowEntityType type, String subtype, String name, int start, String kind,
			int headerEnd) {
		ShallowEntity entity = create(type, subtype, name, start);
		add(currentParent(), entity);
		open.push(new OpenBlock(entity, kind, false));
		return headerEnd;
	}

	/**
	 * Starts a branch of the innermost block: a sibling (e.g. {@code else} after
	 * {@code if}) or a child (e.g. {@code case} in {@code switch}).
	 */
	private int branch(int start, String subtype, boolean sibling, Set<String> branchKinds) {
		return branch(start, subtype, sibling, branchKinds, headerEnd(start));
	}

	/** Starts a branch whose header ends at the given index. */
	private int branch(int start, String subtype, boolean sibling, Set<String> branchKinds, int headerEnd) {
		if (!open.isEmpty() && branchKinds.contains(open.peek().kind)) {
			open.pop().entity.setEndTokenIndex(start);
		} else if (sibling) {
			// branch without its block: treat as a simple statement
			return simple(start, headerEnd, subtype);
		}
		return openBlock(EShallowEntityType.STATEMENT, subtype, lowerText(start + (subtype.equals("when") ? 1 : 0)),
				start, subtype, headerEnd);
	}

	/**
	 * Closes the innermost block (of the given kind, if not null, else any) with
	 * the end statement in the given range. An end without open block becomes a
	 * simple statement.
	 */
	private int closeBlock(int start, int end, String kind) {
		if (open.isEmpty()) {
			return simple(start, end, "simple statement");
		}
		OpenBlock block = open.pop();
		block.entity.setEndTokenIndex(end);
		// a branch that is a child (case, when, ...) ends together with its block
		if (isChildBranch(block.kind) && !open.isEmpty()) {
			block = open.pop();
			block.entity.setEndTokenIndex(end);
		}
		// an exception section ends with the block it belongs to
		if (block.kind.equals("exception") && !open.isEmpty()) {
			open.pop().entity.setEndTokenIndex(end);
		}
		return end;
	}

	/** Returns whether blocks of the kind are children (not siblings) of their block. */
	private static boolean isChildBranch(String kind) {
		return Set.of("case", "case else", "otherwise", "when", "default", "exception", "case label").contains(kind);
	}

	/** Closes the innermost block before the index. */
	private void close(int start) {
		open.pop().entity.setEndTokenIndex(start);
	}

	/** Returns the entity of the innermost open block, or null. */
	private ShallowEntity currentParent() {
		if (open.isEmpty()) {
			return null;
		}
		return open.peek().entity;
	}

	/** IEC 61131-3 program organization units that are types, by keyword. */
	private static final Set<String> IEC_TYPES = Set.of("program", "function_block", "interface", "type", "struct",
			"configuration", "resource");

	/** IEC 61131-3 program organization units that are methods, by keyword. */
	private static final Set<String> IEC_METHODS = Set.of("function", "method", "action", "property", "get", "set");

	/** Parses an IEC 61131-3 Structured Text statement. */
	private int parseIec(int start, String word) {
		if (word.startsWith("end_")) {
			int end = start + 1;
			if (is(end, ETokenType.SEMICOLON)) {
				end++;
			}
			return closeBlock(start, end, null);
		}
		if (IEC_TYPES.contains(word)) {
			return openBlock(EShallowEntityType.TYPE, word.replace('_', ' '), text(start + 1), start, word,
					iecHeaderEnd(start, null));
		}
		if (IEC_METHODS.contains(word) && !(word.equals("get") || word.equals("set")) || (word.equals("get")
				|| word.equals("set")) && isOpen("property")) {
			int nameIndex = start + 1;
			while (nameIndex < size() && Set.of("public", "private", "protected", "internal", "final", "abstract")
					.contains(lowerText(nameIndex))) {
				nameIndex++;
			}
			return openBlock(EShallowEntityType.METHOD, word, text(nameIndex), start, word, iecHeaderEnd(start, null));
		}
		if (word.equals("var") || word.startsWith("var_")) {
			return openBlock(EShallowEntityType.META, "variable section", word, start, "var",
					iecHeaderEnd(start, null));
		}
		switch (word) {
		case "if":
			return openBlock(EShallowEntityType.STATEMENT, "if", "if", start, "if", iecHeaderEnd(start, "then"));
		case "elsif":
			return branch(start, "elsif", true, Set.of("if", "elsif", "else"), iecHeaderEnd(start, "then"));
		case "else":
			if (isOpen("case", "case label")) {
				return branch(start, "case else", false, Set.of("case label"), start + 1);
			}
			return branch(start, "else", true, Set.of("if", "elsif"), start + 1);
		case "case":
			return openBlock(EShallowEntityType.STATEMENT, "case", "case", start, "case", iecHeaderEnd(start, "of"));
		case "for":
		case "while":
			return openBlock(EShallowEntityType.STATEMENT, word, word, start, word, iecHeaderEnd(start, "do"));
		case "repeat":
			return openBlock(EShallowEntityType.STATEMENT, "repeat", "repeat", start, "repeat", start + 1);
		case "until":
			int untilEnd = statementEnd(start);
			for (int index = start + 1; index < untilEnd; index++) {
				if (lowerText(index).equals("end_repeat")) {
					untilEnd = index;
				}
			}
			return simple(start, untilEnd, "until");
		default:
			break;
		}
		int end = statementEnd(start);
		if (isOpen("case", "case label")) {
			int colon = iecCaseLabelColon(start, end);
			if (colon >= 0) {
				return branch(start, "case label", false, Set.of("case label"), colon + 1);
			}
		}
		if (isOpen("var")) {
			return simple(EShallowEntityType.ATTRIBUTE, "variable", text(start), start, end);
		}
		return simple(start, end, "simple statement");
	}

	/**
	 * Returns the index after the header of an IEC block: after the given
	 * keyword, or (if null) the end of the line of the start token.
	 */
	private int iecHeaderEnd(int start, String endWord) {
		for (int index = start + 1; index < size(); index++) {
			if (endWord == null ? line(index) > line(start) : lowerText(index).equals(endWord)) {
				return endWord == null ? index : index + 1;
			}
			if (endWord != null && is(index, ETokenType.SEMICOLON)) {
				return index + 1;
			}
		}
		return size();
	}

	/** Returns the index of the colon ending a case label in the statement, or -1. */
	private int iecCaseLabelColon(int start, int end) {
		for (int index = start; index < end; index++) {
			if (is(index, ETokenType.COLON)) {
				return index;
			}
			if (is(index, ETokenType.ASSIGNMENT) || is(index, ETokenType.LPAREN)) {
				return -1;
			}
		}
		return -1;
	}
}
