package org.solmerio.engine.controlflowgraph.heuristics.abap;

import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.TokenStreamUtils;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.solmerio.engine.controlflowgraph.VariableReadWriteInfo;
import org.solmerio.engine.controlflowgraph.VariableWrite;
import org.solmerio.engine.controlflowgraph.heuristics.DefUseHeuristicBase;
import org.solmerio.lib.commons.logging.ILogger;

/**
 * Def-use heuristic for ABAP. Variable names are compared in lower case. It knows declarations
 * (<code>DATA</code>, <code>FIELD-SYMBOLS</code>, ... and the inline <code>DATA(x)</code>), chained
 * statements, assignments (<code>x = ...</code>), <code>MOVE a TO b</code>, <code>CLEAR x</code>,
 * targets after <code>INTO</code> and <code>ASSIGNING</code>, and the <code>IMPORTING</code>,
 * <code>CHANGING</code> and <code>RECEIVING</code> arguments of calls. A variable before
 * <code>-&gt;</code> is dereferenced.
 */
public class AbapDefUseHeuristic extends DefUseHeuristicBase {

	/** The keywords of declarations. */
	private static final Set<ETokenType> DECLARATION_KEYWORDS = EnumSet.of(ETokenType.DATA, ETokenType.STATICS,
			ETokenType.CONSTANTS, ETokenType.FIELD_SYMBOLS, ETokenType.CLASS_DATA, ETokenType.PARAMETERS,
			ETokenType.SELECT_OPTIONS, ETokenType.TABLES);

	/** The statements that reset variables to their initial value. */
	private static final Set<String> CLEARING_KEYWORDS = Set.of("clear", "free", "refresh");

	/** The sections of parameter lists and call arguments. */
	private static final Set<String> SECTION_KEYWORDS = Set.of("importing", "exporting", "changing", "returning",
			"receiving", "using", "tables", "raising", "exceptions");

	/** The sections of parameter lists whose parameters give their values back to the caller. */
	private static final Set<String> OUTPUT_SECTIONS = Set.of("exporting", "changing", "returning", "tables");

	/** The assignment operators. */
	private static final Set<ETokenType> ASSIGNMENT_OPERATORS = EnumSet.of(ETokenType.EQ, ETokenType.PLUSEQ,
			ETokenType.MINUSEQ, ETokenType.MULTEQ, ETokenType.DIVEQ);

	/** The output parameters (normalized) of the parameter list parsed last. */
	private final List<String> outputParameters = new ArrayList<>();

	/** Constructor. */
	public AbapDefUseHeuristic(ILogger logger) {
		super(logger);
	}

	/** Variable names are compared in lower case. */
	@Override
	protected String normalizeName(String variable) {
		return variable.toLowerCase(Locale.ROOT);
	}

	/** {@inheritDoc} */
	@Override
	public VariableReadWriteInfo parseReadWriteInfo(List<IToken> tokens) {
		List<IToken> statement = tokens;
		if (!statement.isEmpty() && statement.get(statement.size() - 1).getType() == ETokenType.DOT) {
			statement = statement.subList(0, statement.size() - 1);
		}
		VariableReadWriteInfo info = new VariableReadWriteInfo();
		int colon = TokenStreamUtils.findFirstTopLevel(statement, 0, ETokenType.COLON, List.of(ETokenType.LPAREN),
				List.of(ETokenType.RPAREN));
		if (colon < 0) {
			parseStatement(statement, info);
			return info;
		}
		List<IToken> prefix = statement.subList(0, colon);
		for (List<IToken> part : TokenStreamUtils.splitWithNesting(statement.subList(colon + 1, statement.size()),
				ETokenType.COMMA, ETokenType.LPAREN, ETokenType.RPAREN)) {
			List<IToken> chainedStatement = new ArrayList<>(prefix);
			chainedStatement.addAll(part);
			parseStatement(chainedStatement, info);
		}
		return info;
	}

	/** Parses a single (unchained) statement without its final period. */
	private void parseStatement(List<IToken> tokens, VariableReadWriteInfo info) {
		if (tokens.isEmpty()) {
			return;
		}
		Set<Integer> writtenPositions = new HashSet<>();
		IToken first = tokens.get(0);
		if (DECLARATION_KEYWORDS.contains(first.getType()) && tokens.size() > 1
				&& tokens.get(1).getType() == ETokenType.IDENTIFIER) {
			parseDeclaration(tokens, info);
			return;
		}
		String keyword = first.getText().toLowerCase(Locale.ROOT);
		if (keyword.equals("move") || keyword.equals("move-corresponding")) {
			int to = indexOfText(tokens, "to", 1);
			if (to > 0 && to + 1 < tokens.size()) {
				addWrite(tokens, to + 1, new ArrayList<>(tokens.subList(1, to)), info, writtenPositions);
			}
		} else if (CLEARING_KEYWORDS.contains(keyword)) {
			for (int i = 1; i < tokens.size(); i++) {
				if (addWrite(tokens, i, new ArrayList<>(), info, writtenPositions)) {
					info.getAssignments().get(info.getAssignments().size() - 1).setNullAssignment(true);
				}
			}
		} else if (tokens.size() > 1 && ASSIGNMENT_OPERATORS.contains(tokens.get(1).getType())) {
			boolean written = addWrite(tokens, 0, new ArrayList<>(tokens.subList(2, tokens.size())), info,
					writtenPositions);
			if (written && tokens.get(1).getType() != ETokenType.EQ) {
				info.getReads().add(normalizeName(first.getText()));
			}
		}
		parseInlineDeclarations(tokens, info, writtenPositions);
		parseTargets(tokens, info, writtenPositions);
		parseReads(tokens, info, writtenPositions);
	}

	/** Parses a declaration statement (after chain resolution): its first name is defined. */
	private void parseDeclaration(List<IToken> tokens, VariableReadWriteInfo info) {
		String name = tokens.get(1).getText();
		int value = indexOfText(tokens, "value", 2);
		List<IToken> valueTokens = new ArrayList<>();
		if (value > 0) {
			valueTokens = new ArrayList<>(tokens.subList(value + 1, tokens.size()));
			parseReads(valueTokens, info, new HashSet<>());
		}
		VariableWrite write = new VariableWrite(normalizeName(name), valueTokens);
		write.setDefaultInitialization(value < 0);
		info.getDefinitions().add(write);
		declare(name);
	}

	/** Parses inline declarations <code>DATA(x)</code> and <code>FIELD-SYMBOL(&lt;fs&gt;)</code>. */
	private void parseInlineDeclarations(List<IToken> tokens, VariableReadWriteInfo info,
			Set<Integer> writtenPositions) {
		for (int i = 0; i + 2 < tokens.size(); i++) {
			String text = tokens.get(i).getText().toLowerCase(Locale.ROOT);
			if ((text.equals("data") || text.equals("field-symbol") || text.equals("final"))
					&& tokens.get(i + 1).getType() == ETokenType.LPAREN
					&& tokens.get(i + 2).getType() == ETokenType.IDENTIFIER) {
				List<IToken> value = new ArrayList<>();
				if (i == 0 && i + 4 < tokens.size() && tokens.get(i + 4).getType() == ETokenType.EQ) {
					value = new ArrayList<>(tokens.subList(i + 5, tokens.size()));
				}
				VariableWrite write = new VariableWrite(normalizeName(tokens.get(i + 2).getText()), value);
				info.getDefinitions().add(write);
				declare(tokens.get(i + 2).getText());
				writtenPositions.add(i + 2);
			}
		}
	}

	/**
	 * Parses the targets written by a statement: after INTO (and INTO TABLE, REFERENCE INTO),
	 * ASSIGNING, the IMPORTING, CHANGING and RECEIVING arguments of calls, and the CHANGING and
	 * TABLES arguments of PERFORM (which are also read).
	 */
	private void parseTargets(List<IToken> tokens, VariableReadWriteInfo info, Set<Integer> writtenPositions) {
		String section = null;
		boolean perform = tokens.get(0).getText().equalsIgnoreCase("perform");
		for (int i = 0; i < tokens.size(); i++) {
			String text = tokens.get(i).getText().toLowerCase(Locale.ROOT);
			if (i > 0 && SECTION_KEYWORDS.contains(text)) {
				section = text;
				continue;
			}
			if (text.equals("into") || text.equals("assigning")) {
				int target = i + 1;
				while (target < tokens.size() && Set.of("table", "corresponding", "fields", "of", "@")
						.contains(tokens.get(target).getText().toLowerCase(Locale.ROOT))) {
					target++;
				}
				addWrite(tokens, target, new ArrayList<>(), info, writtenPositions);
			} else if (section != null && tokens.get(i).getType() == ETokenType.EQ && i + 1 < tokens.size()
					&& (section.equals("importing") || section.equals("changing") || section.equals("receiving"))) {
				addWrite(tokens, i + 1, new ArrayList<>(), info, writtenPositions);
				if (section.equals("changing")) {
					String name = tokens.get(i + 1).getText();
					if (isKnown(name)) {
						info.getReads().add(normalizeName(name));
					}
				}
			} else if (perform && ("changing".equals(section) || "tables".equals(section))) {
				// PERFORM passes its actuals without formal names; the form may change them
				if (addWrite(tokens, i, new ArrayList<>(), info, writtenPositions)) {
					info.getReads().add(normalizeName(tokens.get(i).getText()));
				}
			} else if (tokens.get(i).getType() == ETokenType.RPAREN) {
				section = null;
			}
		}
	}

	/**
	 * Adds an assignment to the known variable at the index (if it is one) and marks the position as
	 * written. Returns whether a write was added.
	 */
	private boolean addWrite(List<IToken> tokens, int index, List<IToken> value, VariableReadWriteInfo info,
			Set<Integer> writtenPositions) {
		if (index < 0 || index >= tokens.size() || writtenPositions.contains(index)) {
			return false;
		}
		IToken token = tokens.get(index);
		if (token.getType() != ETokenType.IDENTIFIER || !isKnown(token.getText())
				|| (index + 1 < tokens.size() && tokens.get(index + 1).getType() == ETokenType.ARROW)) {
			return false;
		}
		info.getAssignments().add(new VariableWrite(normalizeName(token.getText()), value));
		writtenPositions.add(index);
		return true;
	}

	/**
	 * Adds the reads of known variables not at written positions (attributes after <code>-&gt;</code>
	 * and <code>=&gt;</code> excluded), and the dereferences before <code>-&gt;</code>.
	 */
	private void parseReads(List<IToken> tokens, VariableReadWriteInfo info, Set<Integer> writtenPositions) {
		for (int i = 0; i < tokens.size(); i++) {
			IToken token = tokens.get(i);
			if (token.getType() != ETokenType.IDENTIFIER || writtenPositions.contains(i) || !isKnown(token.getText())) {
				continue;
			}
			if (i > 0 && (tokens.get(i - 1).getType() == ETokenType.ARROW
					|| tokens.get(i - 1).getType() == ETokenType.EQGT)) {
				continue;
			}
			String name = normalizeName(token.getText());
			info.getReads().add(name);
			if (i + 1 < tokens.size() && tokens.get(i + 1).getType() == ETokenType.ARROW) {
				info.getDereferences().add(name);
			}
		}
	}

	/** Returns the index of the first token with the text (ignoring case) at or after the start, or -1. */
	private static int indexOfText(List<IToken> tokens, String text, int start) {
		for (int i = start; i < tokens.size(); i++) {
			if (tokens.get(i).getText().equalsIgnoreCase(text)) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Parses a parameter list (of a METHODS declaration or a FORM): the parameter names are the names
	 * after the section keywords, in VALUE(...) or REFERENCE(...), and the names that follow a
	 * complete typing. Names in RAISING and EXCEPTIONS are no parameters. All parameters become
	 * definitions; those of EXPORTING, CHANGING, RETURNING and TABLES are also kept as the output
	 * parameters, whose values go back to the caller (see {@link #getOutputParameters()}).
	 */
	@Override
	public VariableReadWriteInfo parseParameterList(List<IToken> parameterListTokens, ShallowEntity functionEntity) {
		VariableReadWriteInfo info = new VariableReadWriteInfo();
		List<IToken> tokens = parameterListTokens;
		boolean inParameterSection = false;
		boolean expectName = false;
		boolean output = false;
		outputParameters.clear();
		int i = 0;
		while (i < tokens.size()) {
			IToken token = tokens.get(i);
			String text = token.getText().toLowerCase(Locale.ROOT);
			if (SECTION_KEYWORDS.contains(text)) {
				inParameterSection = !text.equals("raising") && !text.equals("exceptions");
				output = OUTPUT_SECTIONS.contains(text);
				expectName = inParameterSection;
				i++;
			} else if (!inParameterSection) {
				i++;
			} else if ((text.equals("value") || text.equals("reference")) && i + 2 < tokens.size()
					&& tokens.get(i + 1).getType() == ETokenType.LPAREN) {
				addParameter(tokens.get(i + 2).getText(), output, info);
				i += 4;
				expectName = false;
			} else if (text.equals("type") || text.equals("like") || text.equals("structure")) {
				i = skipTyping(tokens, i + 1);
				expectName = true;
			} else if (text.equals("optional")) {
				i++;
			} else if (text.equals("default")) {
				i += 2;
			} else if (expectName && token.getType() == ETokenType.IDENTIFIER) {
				addParameter(token.getText(), output, info);
				i++;
			} else {
				i++;
			}
		}
		return info;
	}

	/** Adds a parameter definition and declares it; an output parameter is also kept as such. */
	private void addParameter(String name, boolean output, VariableReadWriteInfo info) {
		if (output) {
			outputParameters.add(normalizeName(name));
		}
		VariableWrite write = new VariableWrite(normalizeName(name));
		write.setDefaultInitialization(true);
		info.getDefinitions().add(write);
		declare(name);
	}

	/**
	 * Returns the output parameters of the parameter list parsed last. The caller owns their values
	 * before and reads them after the call.
	 */
	public List<String> getOutputParameters() {
		return outputParameters;
	}

	/**
	 * Skips the type after TYPE/LIKE: keywords such as REF TO or STANDARD TABLE OF and the type name,
	 * unless the keywords end with a generic type (ANY, ... TABLE) that needs no type name.
	 */
	private static int skipTyping(List<IToken> tokens, int start) {
		Set<String> typingWords = Set.of("ref", "to", "standard", "sorted", "hashed", "table", "of", "range",
				"line", "any", "with", "key", "default", "non-unique", "unique", "empty");
		int i = start;
		String last = null;
		while (i < tokens.size() && typingWords.contains(tokens.get(i).getText().toLowerCase(Locale.ROOT))) {
			last = tokens.get(i).getText().toLowerCase(Locale.ROOT);
			i++;
		}
		if ("any".equals(last) || "table".equals(last)) {
			return i;
		}
		return i + 1;
	}
}
