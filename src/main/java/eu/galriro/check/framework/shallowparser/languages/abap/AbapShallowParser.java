package eu.galriro.check.framework.shallowparser.languages.abap;

import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.shallowparser.ShallowParserBase;
import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.EnumSet;
import java.util.Map;
import java.util.Set;

/**
 * Shallow parser for ABAP. ABAP code is a sequence of statements ended by a
 * period (chained statements with colon and commas form one entity). The
 * statements are nested by their block keywords:
 * <ul>
 * <li>TYPE: {@code CLASS ... DEFINITION/IMPLEMENTATION ... ENDCLASS} (subtypes
 * {@code class definition}, {@code class implementation}),
 * {@code INTERFACE ... ENDINTERFACE}, and the single {@code REPORT},
 * {@code PROGRAM} and {@code FUNCTION-POOL} statements</li>
 * <li>METHOD: {@code METHOD}, {@code FORM}, {@code FUNCTION}, {@code MODULE}
 * blocks and the event blocks (e.g. {@code start-of-selection}), which end at
 * the next event block or other processing block; {@code METHODS}
 * declarations ({@code method declaration})</li>
 * <li>ATTRIBUTE: data declarations in class definitions and at program
 * level</li>
 * <li>META: macros ({@code DEFINE ... END-OF-DEFINITION}), visibility
 * sections</li>
 * <li>STATEMENT: all other statements, subtype the lower-case first keyword
 * ({@code simple statement} if it is none); blocks such as {@code if},
 * {@code loop}, {@code case}/{@code when}, {@code try}/{@code catch},
 * {@code select ... endselect}; {@code EXEC SQL ... ENDEXEC} is one statement
 * of subtype {@code native SQL}</li>
 * </ul>
 */
public class AbapShallowParser extends ShallowParserBase {

	/**
	 * Token types that, as second token of an {@code INCLUDE} statement, make it
	 * a structure include (and no include of a program).
	 */
	public static final Set<ETokenType> INCLUDE_FILTER_TOKEN_TYPES = EnumSet.of(ETokenType.TYPE,
			ETokenType.STRUCTURE);

	/** The keywords ending blocks, mapped to the keywords opening them. */
	private static final Map<String, Set<String>> BLOCK_ENDS = Map.ofEntries(
			Map.entry("endif", Set.of("if", "elseif", "else")), Map.entry("endloop", Set.of("loop")),
			Map.entry("enddo", Set.of("do")), Map.entry("endwhile", Set.of("while")),
			Map.entry("endcase", Set.of("case", "when")), Map.entry("endtry", Set.of("try", "catch", "cleanup")),
			Map.entry("endselect", Set.of("select")), Map.entry("endat", Set.of("at")),
			Map.entry("endon", Set.of("on")), Map.entry("endprovide", Set.of("provide")),
			Map.entry("endmethod", Set.of("method")), Map.entry("endform", Set.of("form")),
			Map.entry("endfunction", Set.of("function")), Map.entry("endmodule", Set.of("module")),
			Map.entry("endclass", Set.of("class definition", "class implementation")),
			Map.entry("endinterface", Set.of("interface")), Map.entry("endcatch", Set.of("catch system-exceptions")),
			Map.entry("endenhancement", Set.of("enhancement")));

	/** The keywords opening statement blocks. */
	private static final Set<String> STATEMENT_BLOCKS = Set.of("if", "loop", "do", "while", "case", "try", "at",
			"on", "provide");

	/** The keywords of event blocks. */
	private static final Set<String> EVENT_BLOCKS = Set.of("initialization", "start-of-selection",
			"end-of-selection", "top-of-page", "end-of-page", "load-of-program", "at selection-screen",
			"at line-selection", "at user-command", "at pf", "get", "top-of-page during line-selection");

	/** The keywords of data declarations. */
	private static final Set<String> DATA_DECLARATIONS = Set.of("data", "class-data", "constants", "statics",
			"types", "field-symbols", "tables", "nodes", "parameters", "select-options", "infotypes", "controls",
			"ranges");

	/** An open block: its entity and the kind of block. */
	private record OpenBlock(ShallowEntity entity, String kind) {
	}

	/** The open blocks, innermost first. */
	private final Deque<OpenBlock> open = new ArrayDeque<>();

	/** {@inheritDoc} */
	@Override
	protected void parse() {
		open.clear();
		int start = 0;
		while (start < size()) {
			int end = sentenceEnd(start);
			handleSentence(start, end);
			start = end;
		}
		while (!open.isEmpty()) {
			OpenBlock block = open.pop();
			if (!EVENT_BLOCKS.contains(block.kind())) {
				block.entity().setIncomplete();
			}
			block.entity().setEndTokenIndex(size());
		}
	}

	/** Returns the index after the sentence (statement) starting at the index. */
	private int sentenceEnd(int start) {
		if (is(start, ETokenType.EXEC) && lowerText(start + 1).equals("sql")) {
			for (int i = start; i < size(); i++) {
				if (is(i, ETokenType.ENDEXEC)) {
					return is(i + 1, ETokenType.DOT) ? i + 2 : i + 1;
				}
			}
			return size();
		}
		if (is(start, ETokenType.DEFINE)) {
			for (int i = start; i < size(); i++) {
				if (is(i, ETokenType.END_OF_DEFINITION)) {
					return is(i + 1, ETokenType.DOT) ? i + 2 : i + 1;
				}
			}
			return size();
		}
		for (int i = start; i < size(); i++) {
			if (is(i, ETokenType.DOT)) {
				return i + 1;
			}
		}
		return size();
	}

	/** Returns the keyword describing the sentence (lower case, two words for some). */
	private String keyword(int start) {
		String first = lowerText(start);
		String second = lowerText(start + 1);
		switch (first) {
		case "class":
			if (containsWord(start, "deferred") || containsWord(start, "load")
					|| (containsWord(start, "local") && containsWord(start, "friends"))) {
				return "class";
			}
			if (containsWord(start, "definition")) {
				return "class definition";
			}
			if (containsWord(start, "implementation")) {
				return "class implementation";
			}
			return first;
		case "at":
			if (second.equals("selection-screen") || second.equals("line-selection")
					|| second.equals("user-command")) {
				return "at " + second;
			}
			if (second.startsWith("pf")) {
				return "at pf";
			}
			return first;
		case "catch":
			return second.equals("system-exceptions") ? "catch system-exceptions" : first;
		case "interface":
			return containsWord(start, "deferred") || containsWord(start, "load") ? "interface load" : first;
		case "on":
			return second.equals("change") ? "on" : "on statement";
		case "exec":
			return second.equals("sql") ? "native SQL" : first;
		default:
			return first;
		}
	}

	/** Returns whether the sentence starting at the index contains the given word. */
	private boolean containsWord(int start, String word) {
		for (int i = start; i < size() && !is(i, ETokenType.DOT); i++) {
			if (lowerText(i).equals(word)) {
				return true;
			}
		}
		return false;
	}

	/** Handles the sentence in the given range. */
	private void handleSentence(int start, int end) {
		String keyword = keyword(start);
		if (BLOCK_ENDS.containsKey(keyword)) {
			closeBlock(BLOCK_ENDS.get(keyword), start, end);
			return;
		}
		if (keyword.equals("elseif") || keyword.equals("else")) {
			switchBranch(Set.of("if", "elseif", "else"), start, keyword);
			return;
		}
		if ((keyword.equals("catch") || keyword.equals("cleanup")) && isOpen("try", "catch", "cleanup")) {
			switchBranch(Set.of("try", "catch", "cleanup"), start, keyword);
			return;
		}
		if (keyword.equals("when") && isOpen("case", "when")) {
			if (!open.isEmpty() && open.peek().kind().equals("when")) {
				open.pop().entity().setEndTokenIndex(start);
			}
			openBlock(EShallowEntityType.STATEMENT, "when", whenName(start), start, "when");
			return;
		}
		boolean eventBlock = EVENT_BLOCKS.contains(keyword) && !(keyword.equals("get") && isInRoutine());
		if (eventBlock || keyword.equals("form") || keyword.equals("module")
				|| keyword.equals("class definition") || keyword.equals("class implementation")
				|| (keyword.equals("function") && !isOpen("function")) || keyword.equals("interface")) {
			closeEventBlock(start);
		}
		if (eventBlock) {
			openBlock(EShallowEntityType.METHOD, keyword, keyword, start, keyword);
			return;
		}
		switch (keyword) {
		case "class definition":
		case "class implementation":
			openBlock(EShallowEntityType.TYPE, keyword, text(start + 1), start, keyword);
			return;
		case "interface":
			openBlock(EShallowEntityType.TYPE, "interface", text(start + 1), start, keyword);
			return;
		case "method":
		case "form":
		case "function":
		case "module":
			openBlock(EShallowEntityType.METHOD, keyword, text(start + 1), start, keyword);
			return;
		case "report":
		case "program":
		case "function-pool":
			single(EShallowEntityType.TYPE, keyword, text(start + 1), start, end);
			return;
		case "define":
			single(EShallowEntityType.META, "macro", text(start + 1), start, end);
			return;
		case "methods":
		case "class-methods":
			single(EShallowEntityType.METHOD, "method declaration", declarationName(start), start, end);
			return;
		case "public":
		case "protected":
		case "private":
			if (lowerText(start + 1).equals("section")) {
				single(EShallowEntityType.META, "section", keyword, start, end);
				return;
			}
			break;
		case "catch system-exceptions":
			openBlock(EShallowEntityType.STATEMENT, "catch", "catch", start, keyword);
			return;
		case "select":
			if (isSelectLoop(start, end)) {
				openBlock(EShallowEntityType.STATEMENT, "select", "select", start, "select");
				return;
			}
			break;
		default:
			break;
		}
		if (STATEMENT_BLOCKS.contains(keyword)) {
			openBlock(EShallowEntityType.STATEMENT, keyword, keyword, start, keyword);
			return;
		}
		if (DATA_DECLARATIONS.contains(keyword) && !isInProcessingBlock()) {
			single(EShallowEntityType.ATTRIBUTE, keyword, declarationName(start), start, end);
			return;
		}
		String subtype = isKeywordStatement(start) ? keyword : "simple statement";
		single(EShallowEntityType.STATEMENT, subtype, lowerText(start), start, end);
	}

	/**
	 * Returns whether the statement at the index starts with a keyword: it is no
	 * assignment and no method call.
	 */
	private boolean isKeywordStatement(int start) {
		if (text(start).startsWith("<") || text(start).contains("->") || text(start).contains("=>")) {
			return false;
		}
		return !is(start + 1, ETokenType.EQ, ETokenType.PLUSEQ, ETokenType.MINUSEQ, ETokenType.MULTEQ,
				ETokenType.DIVEQ, ETokenType.ARROW, ETokenType.EQGT, ETokenType.LPAREN, ETokenType.TILDE,
				ETokenType.LBRACK) && !is(start, ETokenType.LPAREN);
	}

	/** Returns the name declared by a declaration statement (after an optional colon). */
	private String declarationName(int start) {
		int index = start + 1;
		if (is(index, ETokenType.COLON)) {
			index++;
		}
		return text(index);
	}

	/** Returns the name of a WHEN branch: its first value (e.g. {@code others}). */
	private String whenName(int start) {
		return lowerText(start + 1);
	}

	/** Returns whether a SELECT statement opens a loop closed by ENDSELECT. */
	private boolean isSelectLoop(int start, int end) {
		for (int i = start; i < end; i++) {
			String word = lowerText(i);
			if (word.equals("single") || word.equals("table") || word.equals("count(") || word.equals("endselect")) {
				return false;
			}
		}
		for (int i = end; i < size(); i++) {
			String word = lowerText(i);
			if (word.equals("endselect")) {
				return true;
			}
			if (word.equals("endmethod") || word.equals("endform") || word.equals("endfunction")
					|| word.equals("endmodule") || (word.equals("select") && is(i - 1, ETokenType.DOT))) {
				return false;
			}
		}
		return false;
	}

	/** Returns whether an open block of one of the given kinds is the innermost block. */
	private boolean isOpen(String... kinds) {
		if (open.isEmpty()) {
			return false;
		}
		return Set.of(kinds).contains(open.peek().kind());
	}

	/** Returns whether the statements are within a method, form, function or module. */
	private boolean isInRoutine() {
		for (OpenBlock block : open) {
			if (Set.of("method", "form", "function", "module").contains(block.kind())) {
				return true;
			}
		}
		return false;
	}

	/** Returns whether the statements are within a processing block (method, form, event, ...). */
	private boolean isInProcessingBlock() {
		for (OpenBlock block : open) {
			if (block.entity().getType() == EShallowEntityType.METHOD) {
				return true;
			}
		}
		return false;
	}

	/** Creates an entity for a single statement. */
	private void single(EShallowEntityType type, String subtype, String name, int start, int end) {
		ShallowEntity entity = create(type, subtype, name, start);
		entity.setEndTokenIndex(end);
		add(currentParent(), entity);
	}

	/** Opens a block with an entity starting at the index. */
	private void openBlock(EShallowEntityType type, String subtype, String name, int start, String kind) {
		ShallowEntity entity = create(type, subtype, name, start);
		add(currentParent(), entity);
		open.push(new OpenBlock(entity, kind));
	}

	/** Returns the entity of the innermost open block, or null. */
	private ShallowEntity currentParent() {
		if (open.isEmpty()) {
			return null;
		}
		return open.peek().entity();
	}

	/**
	 * Closes the innermost block of one of the given kinds at the given end
	 * (and the blocks within it). An end keyword without open block is ignored.
	 */
	private void closeBlock(Set<String> kinds, int start, int end) {
		boolean found = open.stream().anyMatch(block -> kinds.contains(block.kind()));
		if (!found) {
			single(EShallowEntityType.STATEMENT, lowerText(start), lowerText(start), start, end);
			return;
		}
		while (!open.isEmpty()) {
			OpenBlock block = open.pop();
			block.entity().setEndTokenIndex(end);
			if (kinds.contains(block.kind())) {
				// a WHEN branch ends with its CASE
				if (block.kind().equals("when") && !open.isEmpty() && open.peek().kind().equals("case")) {
					open.pop().entity().setEndTokenIndex(end);
				}
				return;
			}
			block.entity().setIncomplete();
		}
	}

	/** Ends the current branch (e.g. of an IF) before the index and opens the next branch as its sibling. */
	private void switchBranch(Set<String> branchKinds, int start, String keyword) {
		if (!open.isEmpty() && branchKinds.contains(open.peek().kind())) {
			open.pop().entity().setEndTokenIndex(start);
		}
		openBlock(EShallowEntityType.STATEMENT, keyword, keyword, start, keyword);
	}

	/** Closes an open event block before the given index. */
	private void closeEventBlock(int start) {
		if (!open.isEmpty() && EVENT_BLOCKS.contains(open.peek().kind())) {
			open.pop().entity().setEndTokenIndex(start);
		}
	}
}
