package eu.galriro.check.framework.shallowparser.languages.cobol;

import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.shallowparser.ShallowParserBase;
import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Set;

/**
 * Shallow parser for COBOL. Before the procedure division, each sentence
 * (ended by a period) becomes an entity: META {@code division} for division
 * headers, ATTRIBUTE {@code data item} for level-numbered data items, META
 * {@code sentence} otherwise. In the procedure division, sections (METHOD
 * {@code section}) contain paragraphs (STATEMENT {@code paragraph}), which
 * contain the statements; a statement starts with a verb and ends before the
 * next verb or the period. {@code IF}/{@code ELSE}, {@code EVALUATE} (with
 * {@code when} children, named by their first word, e.g. {@code other}) and
 * inline {@code PERFORM} are blocks closed by their {@code END-} keyword or
 * the period. Names are in lower case.
 */
public class CobolShallowParser extends ShallowParserBase {

	/** The verbs that start statements. */
	private static final Set<String> VERBS = Set.of("accept", "add", "alter", "call", "cancel", "close", "compute",
			"continue", "delete", "display", "divide", "evaluate", "exec", "exit", "go", "goback", "if",
			"initialize", "inspect", "merge", "move", "multiply", "next", "open", "perform", "read", "release",
			"return", "rewrite", "search", "set", "sort", "start", "stop", "string", "subtract", "unstring",
			"write", "else", "when", "use", "copy", "entry", "generate", "initiate", "terminate", "invoke");

	/** An open block: entity and kind. */
	private record OpenBlock(ShallowEntity entity, String kind) {
	}

	/** The open blocks, innermost first. */
	private final Deque<OpenBlock> open = new ArrayDeque<>();

	/** {@inheritDoc} */
	@Override
	protected void parse() {
		open.clear();
		int index = 0;
		boolean procedure = false;
		while (index < size()) {
			int sentenceEnd = sentenceEnd(index);
			if (!procedure) {
				procedure = parseDeclarativeSentence(index, sentenceEnd);
			} else {
				parseProcedureSentence(index, sentenceEnd);
			}
			index = sentenceEnd;
		}
		while (!open.isEmpty()) {
			OpenBlock block = open.pop();
			if (!block.kind().equals("section") && !block.kind().equals("paragraph")) {
				block.entity().setIncomplete();
			}
			block.entity().setEndTokenIndex(size());
		}
	}

	/** Returns the index after the sentence starting at the index. */
	private int sentenceEnd(int start) {
		for (int i = start; i < size(); i++) {
			if (is(i, ETokenType.DOT)) {
				return i + 1;
			}
		}
		return size();
	}

	/**
	 * Parses a sentence before the procedure division. Returns whether the
	 * procedure division starts with it.
	 */
	private boolean parseDeclarativeSentence(int start, int end) {
		if (lowerText(start + 1).equals("division")) {
			add(null, entity(EShallowEntityType.META, "division", lowerText(start), start, end));
			return lowerText(start).equals("procedure");
		}
		if (is(start, ETokenType.INTEGER_LITERAL) && start + 1 < end) {
			add(null, entity(EShallowEntityType.ATTRIBUTE, "data item", lowerText(start + 1), start, end));
			return false;
		}
		add(null, entity(EShallowEntityType.META, "sentence", lowerText(start), start, end));
		return false;
	}

	/** Creates an entity for the range. */
	private ShallowEntity entity(EShallowEntityType type, String subtype, String name, int start, int end) {
		ShallowEntity entity = create(type, subtype, name, start);
		entity.setEndTokenIndex(end);
		return entity;
	}

	/** Parses a sentence of the procedure division. */
	private void parseProcedureSentence(int start, int end) {
		if (is(start, ETokenType.IDENTIFIER) && lowerText(start + 1).equals("section")) {
			closeUpTo(Set.of("section"), start);
			openBlock(EShallowEntityType.METHOD, "section", lowerText(start), start, "section");
			return;
		}
		if (is(start, ETokenType.IDENTIFIER) && start + 2 == end && !VERBS.contains(lowerText(start))) {
			closeUpTo(Set.of("paragraph"), start);
			openBlock(EShallowEntityType.STATEMENT, "paragraph", lowerText(start), start, "paragraph");
			return;
		}
		int index = start;
		while (index < end) {
			index = parseStatement(index, end);
		}
		// the period ends all statement blocks
		while (!open.isEmpty() && !open.peek().kind().equals("section") && !open.peek().kind().equals("paragraph")) {
			open.pop().entity().setEndTokenIndex(end);
		}
	}

	/** Parses the statement starting at the index within the sentence; returns the index after it. */
	private int parseStatement(int start, int sentenceEnd) {
		String word = lowerText(start);
		if (word.startsWith("end-")) {
			String kind = word.substring(4);
			int after = is(start + 1, ETokenType.DOT) ? start + 2 : start + 1;
			closeUpTo(Set.of(kind), after);
			return after;
		}
		int end = start + 1;
		while (end < sentenceEnd && !VERBS.contains(lowerText(end)) && !lowerText(end).startsWith("end-")
				&& !is(end, ETokenType.DOT)) {
			end++;
		}
		if (is(end, ETokenType.DOT)) {
			end++;
		}
		switch (word) {
		case "if":
		case "evaluate":
			openBlock(EShallowEntityType.STATEMENT, word, word, start, word);
			return end;
		case "perform":
			if (!is(start + 1, ETokenType.IDENTIFIER) || hasEndPerform(start, sentenceEnd)) {
				openBlock(EShallowEntityType.STATEMENT, "perform", "perform", start, "perform");
				return end;
			}
			break;
		case "else":
			if (!open.isEmpty() && open.peek().kind().equals("if")) {
				ShallowEntity ifEntity = open.pop().entity();
				ifEntity.setEndTokenIndex(start);
				openBlock(EShallowEntityType.STATEMENT, "else", "else", start, "if");
				return end;
			}
			break;
		case "when":
			if (!open.isEmpty() && open.peek().kind().equals("when")) {
				open.pop().entity().setEndTokenIndex(start);
			}
			if (!open.isEmpty() && open.peek().kind().equals("evaluate")) {
				openBlock(EShallowEntityType.STATEMENT, "when", lowerText(start + 1), start, "when");
				return end;
			}
			break;
		default:
			break;
		}
		ShallowEntity statement = entity(EShallowEntityType.STATEMENT, word, word, start, end);
		add(currentParent(), statement);
		return end;
	}

	/** Returns whether a statement body and then an END-PERFORM follow in the sentence. */
	private boolean hasEndPerform(int start, int sentenceEnd) {
		boolean body = false;
		for (int i = start + 1; i < sentenceEnd; i++) {
			if (lowerText(i).equals("end-perform")) {
				return body;
			}
			body |= VERBS.contains(lowerText(i));
		}
		return false;
	}

	/** Opens a block. */
	private void openBlock(EShallowEntityType type, String subtype, String name, int start, String kind) {
		ShallowEntity entity = create(type, subtype, name, start);
		add(currentParent(), entity);
		open.push(new OpenBlock(entity, kind));
	}

	/**
	 * Closes the innermost block of one of the given kinds and the blocks within
	 * it at the given end.
	 */
	private void closeUpTo(Set<String> kinds, int end) {
		if (open.stream().noneMatch(block -> kinds.contains(block.kind()))) {
			return;
		}
		while (!open.isEmpty()) {
			OpenBlock block = open.pop();
			block.entity().setEndTokenIndex(end);
			if (kinds.contains(block.kind())) {
				return;
			}
		}
	}

	/** Returns the entity of the innermost open block, or null. */
	private ShallowEntity currentParent() {
		if (open.isEmpty()) {
			return null;
		}
		return open.peek().entity();
	}
}
