package eu.galriro.check.framework.shallowparser.languages.clike;

import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.shallowparser.ShallowParserBase;
import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

import java.util.EnumSet;
import java.util.Locale;
import java.util.Set;

/**
 * Shallow parser for the languages with C-like syntax (Java, C#, C, C++,
 * Objective-C, JavaScript/TypeScript, Gosu, Groovy, Kotlin, Swift, Xtend,
 * Rust, PHP). It recognizes, by the shape of the token sequences:
 * <ul>
 * <li>META: package, import/using/uses, annotations, preprocessor directives,
 * templates, labels, case labels, access specifiers, extern "C" blocks</li>
 * <li>MODULE: namespaces</li>
 * <li>TYPE: classes, interfaces, enums, structs, unions, records, typedefs,
 * anonymous classes</li>
 * <li>METHOD: methods, functions, constructors, destructors, operators, their
 * declarations, initializers, lambdas with block bodies</li>
 * <li>ATTRIBUTE: fields, global variables, properties, enum literals</li>
 * <li>STATEMENT: compound statements (if, else, loops, switch, try, ...),
 * blocks, local variables and simple statements</li>
 * </ul>
 * It does not resolve macros or templates and reads declarations by heuristics,
 * so unusual code may get a less precise structure.
 */
public class CLikeShallowParser extends ShallowParserBase {

	/** The kinds of places where entities occur. */
	private enum EContext {
		/** File or namespace level. */
		TOP,
		/** Body of a type. */
		TYPE,
		/** Body of a method or block: statements. */
		CODE
	}

	/** Words that can precede a declaration without changing its kind. */
	private static final Set<String> MODIFIERS = Set.of("public", "private", "protected", "internal", "static",
			"final", "abstract", "sealed", "virtual", "override", "readonly", "volatile", "transient", "native",
			"synchronized", "strictfp", "extern", "inline", "explicit", "mutable", "constexpr", "partial", "async",
			"export", "default", "unsafe", "new", "open", "data", "inner", "companion", "lateinit", "suspend",
			"external", "operator", "infix", "tailrec", "annotation", "pub", "declare", "friend", "register",
			"__inline", "__forceinline", "implicit", "fileprivate", "required", "convenience", "dynamic", "lazy",
			"weak", "mutating", "nonmutating", "indirect");

	/** Words that start a type declaration, mapped to the subtype by their lower-case text. */
	private static final Set<String> TYPE_KEYWORDS = Set.of("class", "interface", "enum", "struct", "union",
			"record", "trait", "object", "protocol", "enhancement", "impl");

	/** Words that start a function or method declaration in the script-like languages. */
	private static final Set<String> FUNCTION_KEYWORDS = Set.of("function", "fun", "func", "fn", "def");

	/** Keywords of statements that have a header and a body. */
	private static final Set<String> COMPOUND_KEYWORDS = Set.of("if", "for", "foreach", "while", "switch",
			"synchronized", "lock", "using", "fixed", "checked", "unchecked", "unsafe", "with", "try", "catch",
			"finally", "do", "else", "when", "guard", "repeat", "loop");

	/** Keywords that start inline assembler. */
	private static final Set<String> ASM_KEYWORDS = Set.of("asm", "__asm", "__asm__", "_asm");

	/** Token types that end a statement (when not nested). */
	private static final Set<ETokenType> OPEN_TYPES = EnumSet.of(ETokenType.LPAREN, ETokenType.LBRACK);

	/** Token types that close a nesting. */
	private static final Set<ETokenType> CLOSE_TYPES = EnumSet.of(ETokenType.RPAREN, ETokenType.RBRACK);

	/** The language. */
	private final ELanguage language;

	/** Whether the language is of the C family (C, C++, Objective-C, OpenCL). */
	private final boolean cFamily;

	/** Whether the language is Java. */
	private final boolean java;

	/** Whether the language is C#. */
	private final boolean cs;

	/** Whether statements may stand at the top level (script languages). */
	private final boolean script;

	/** Whether statements may end at a line end without semicolon. */
	private final boolean optionalSemicolons;

	/** Constructor. */
	public CLikeShallowParser(ELanguage language) {
		this.language = language;
		this.cFamily = EnumSet.of(ELanguage.C, ELanguage.CPP, ELanguage.CPP_MS_CLI, ELanguage.OBJECTIVE_C,
				ELanguage.OBJECTIVE_CPP, ELanguage.OPEN_CL).contains(language);
		this.java = language == ELanguage.JAVA;
		this.cs = language == ELanguage.CS;
		this.script = EnumSet.of(ELanguage.JAVASCRIPT, ELanguage.PHP, ELanguage.GROOVY, ELanguage.SWIFT)
				.contains(language);
		this.optionalSemicolons = EnumSet.of(ELanguage.JAVASCRIPT, ELanguage.GOSU, ELanguage.GROOVY,
				ELanguage.KOTLIN, ELanguage.SWIFT, ELanguage.XTEND).contains(language);
	}

	/** {@inheritDoc} */
	@Override
	protected void parse() {
		int index = 0;
		while (index < size()) {
			index = parseSequence(null, index, script ? EContext.CODE : EContext.TOP, null);
			if (index < size()) {
				// unmatched closing brace
				index++;
			}
		}
	}

	/**
	 * Parses entities up to a closing brace (or the end) and returns the index
	 * of that brace.
	 */
	private int parseSequence(ShallowEntity parent, int start, EContext context, String typeName) {
		int index = start;
		while (index < size() && !is(index, ETokenType.RBRACE)) {
			int next = parseEntity(parent, index, context, typeName);
			index = Math.max(next, index + 1);
		}
		return index;
	}

	/** Parses the entity starting at the index and returns the index after it. */
	private int parseEntity(ShallowEntity parent, int index, EContext context, String typeName) {
		ETokenType type = type(index);
		String word = lowerText(index);
		if (type == ETokenType.PREPROCESSOR_DIRECTIVE || type == ETokenType.PREPROCESSOR_INCLUDE
				|| type == ETokenType.PRAGMA_DIRECTIVE) {
			return single(parent, EShallowEntityType.META, "preprocessor directive", directiveName(index), index);
		}
		if (type == ETokenType.SEMICOLON) {
			if (context == EContext.CODE) {
				return single(parent, EShallowEntityType.STATEMENT, "empty statement", ";", index);
			}
			return index + 1;
		}
		int annotationEnd = parseAnnotation(parent, index, context);
		if (annotationEnd > index) {
			return annotationEnd;
		}
		int metaEnd = parseMeta(parent, index, context);
		if (metaEnd > index) {
			return metaEnd;
		}
		int declarationStart = skipModifiers(index);
		if (isTypeDeclaration(declarationStart)) {
			return parseType(parent, index, declarationStart);
		}
		if (cFamily && type(declarationStart) == ETokenType.TYPEDEF) {
			return parseTypedef(parent, index);
		}
		if (context == EContext.CODE) {
			int statementEnd = parseCodeConstruct(parent, index, word, typeName);
			if (statementEnd > index) {
				return statementEnd;
			}
		} else {
			int specialEnd = parseTypeLevelConstruct(parent, index, context, typeName);
			if (specialEnd > index) {
				return specialEnd;
			}
		}
		if ((!cFamily && !java && !cs && FUNCTION_KEYWORDS.contains(lowerText(declarationStart)))
				|| (context != EContext.CODE && isKeywordConstructor(declarationStart))) {
			return parseKeywordFunction(parent, index, declarationStart, typeName);
		}
		if (context != EContext.CODE) {
			int methodEnd = tryParseMethod(parent, index, context, typeName);
			if (methodEnd > index) {
				return methodEnd;
			}
			if (context == EContext.TYPE || !script) {
				return parseAttribute(parent, index, context);
			}
		}
		return parseSimpleStatement(parent, index);
	}

	/** Creates an entity of one token and returns the index after it. */
	private int single(ShallowEntity parent, EShallowEntityType type, String subtype, String name, int index) {
		ShallowEntity entity = create(type, subtype, name, index);
		entity.setEndTokenIndex(index + 1);
		add(parent, entity);
		return index + 1;
	}

	/** Returns the name of the preprocessor directive of the token (e.g. {@code define}). */
	private String directiveName(int index) {
		String directive = text(index).substring(1).strip();
		int end = 0;
		while (end < directive.length() && Character.isLetter(directive.charAt(end))) {
			end++;
		}
		return directive.substring(0, end);
	}

	/**
	 * Parses an annotation (Java {@code @Name(...)}, C# {@code [Name]}, C++
	 * {@code [[name]]}); returns the index after it, or the index if there is
	 * none.
	 */
	private int parseAnnotation(ShallowEntity parent, int index, EContext context) {
		if (is(index, ETokenType.AT_OPERATOR) && is(index + 1, ETokenType.IDENTIFIER) && !cFamily) {
			int end = index + 2;
			while (is(end, ETokenType.DOT) && is(end + 1, ETokenType.IDENTIFIER)) {
				end += 2;
			}
			String name = concat(index + 1, end);
			if (is(end, ETokenType.LPAREN)) {
				end = skipGroup(end);
			}
			return addEntity(parent, EShallowEntityType.META, "annotation", name, index, end);
		}
		if (cs && context != EContext.CODE && is(index, ETokenType.LBRACK)) {
			int nameIndex = index + 1;
			if (is(nameIndex + 1, ETokenType.COLON)) {
				// attribute target such as [assembly: ...]
				nameIndex += 2;
			}
			return addEntity(parent, EShallowEntityType.META, "annotation", text(nameIndex), index, skipGroup(index));
		}
		if (cFamily && is(index, ETokenType.LBRACK) && is(index + 1, ETokenType.LBRACK)) {
			return addEntity(parent, EShallowEntityType.META, "attribute annotation", text(index + 2), index,
					skipGroup(index));
		}
		return index;
	}

	/** Creates an entity for the given range and returns its end. */
	private int addEntity(ShallowEntity parent, EShallowEntityType type, String subtype, String name, int start,
			int end) {
		ShallowEntity entity = create(type, subtype, name, start);
		entity.setEndTokenIndex(end);
		add(parent, entity);
		return end;
	}

	/**
	 * Parses meta entities and namespaces: package, import, using, uses,
	 * namespace, extern "C" blocks and templates. Returns the index after the
	 * entity, or the index if there is none.
	 */
	private int parseMeta(ShallowEntity parent, int index, EContext context) {
		String word = lowerText(index);
		ETokenType type = type(index);
		if (type == ETokenType.PACKAGE && context == EContext.TOP && !is(index + 1, ETokenType.LBRACE)) {
			int end = statementEnd(index + 1);
			return addEntity(parent, EShallowEntityType.META, "package", qualifiedName(index + 1, end), index, end);
		}
		if ((type == ETokenType.IMPORT && !is(index + 1, ETokenType.LPAREN)) || type == ETokenType.USES
				|| (type == ETokenType.USING && context != EContext.CODE && !is(index + 1, ETokenType.LPAREN))
				|| (type == ETokenType.USING && cFamily && is(index + 1, ETokenType.NAMESPACE))
				|| (word.equals("use") && language == ELanguage.PHP && context != EContext.CODE)) {
			int end = statementEnd(index + 1);
			int nameStart = index + 1;
			String subtype = type == ETokenType.IMPORT ? "import" : word;
			if (is(nameStart, ETokenType.STATIC)) {
				subtype = "static " + subtype;
				nameStart++;
			}
			return addEntity(parent, EShallowEntityType.META, subtype, qualifiedName(nameStart, end), index, end);
		}
		if (type == ETokenType.NAMESPACE && !is(index + 1, ETokenType.LPAREN)) {
			int nameEnd = index + 1;
			while (nameEnd < size() && !is(nameEnd, ETokenType.LBRACE, ETokenType.SEMICOLON, ETokenType.EQ)) {
				nameEnd++;
			}
			ShallowEntity namespace = create(EShallowEntityType.MODULE, "namespace",
					qualifiedName(index + 1, nameEnd), index);
			add(parent, namespace);
			if (is(nameEnd, ETokenType.LBRACE)) {
				int close = parseSequence(namespace, nameEnd + 1, script ? EContext.CODE : EContext.TOP, null);
				return finish(namespace, close);
			}
			if (is(nameEnd, ETokenType.SEMICOLON)) {
				// file-scoped namespace: the rest of the file
				int close = parseSequence(namespace, nameEnd + 1, script ? EContext.CODE : EContext.TOP, null);
				namespace.setEndTokenIndex(close);
				return close;
			}
			namespace.setEndTokenIndex(statementEnd(index));
			return namespace.getEndTokenIndex();
		}
		if (cFamily && type == ETokenType.EXTERN && is(index + 1, ETokenType.STRING_LITERAL)
				&& is(index + 2, ETokenType.LBRACE)) {
			ShallowEntity block = create(EShallowEntityType.META, "extern C block", text(index + 1), index);
			add(parent, block);
			return finish(block, parseSequence(block, index + 3, EContext.TOP, null));
		}
		if (cFamily && type == ETokenType.TEMPLATE && is(index + 1, ETokenType.LT)) {
			int end = skipAngleBrackets(index + 1);
			return addEntity(parent, EShallowEntityType.META, "template", "template", index, end);
		}
		return index;
	}

	/** Returns the index after the angle-bracket group starting at the index. */
	private int skipAngleBrackets(int index) {
		int depth = 0;
		for (int i = index; i < size(); i++) {
			if (is(i, ETokenType.LT)) {
				depth++;
			} else if (is(i, ETokenType.GT)) {
				depth--;
				if (depth == 0) {
					return i + 1;
				}
			} else if (is(i, ETokenType.RSHIFTEQ, ETokenType.SEMICOLON, ETokenType.LBRACE)) {
				return i;
			} else if (is(i, ETokenType.LPAREN)) {
				i = skipGroup(i) - 1;
			}
		}
		return size();
	}

	/** Returns the texts of the tokens in the range joined (e.g. a dotted name). */
	private String qualifiedName(int start, int end) {
		int realEnd = end;
		if (is(realEnd - 1, ETokenType.SEMICOLON)) {
			realEnd--;
		}
		return concat(start, realEnd);
	}

	/** Closes the entity at the closing brace at the index (if there is one) and returns the index after it. */
	private int finish(ShallowEntity entity, int closeIndex) {
		if (is(closeIndex, ETokenType.RBRACE)) {
			entity.setEndTokenIndex(closeIndex + 1);
			return closeIndex + 1;
		}
		entity.setIncomplete();
		entity.setEndTokenIndex(closeIndex);
		return closeIndex;
	}

	/** Returns the index after the modifiers (and C# attributes) starting at the index. */
	private int skipModifiers(int index) {
		int i = index;
		while (i < size()) {
			String word = lowerText(i);
			if (MODIFIERS.contains(word) && !is(i + 1, ETokenType.LPAREN, ETokenType.EQ, ETokenType.SEMICOLON,
					ETokenType.DOT, ETokenType.COLON)) {
				i++;
			} else if (is(i, ETokenType.AT_OPERATOR) && is(i + 1, ETokenType.IDENTIFIER) && !cFamily) {
				i += 2;
				if (is(i, ETokenType.LPAREN)) {
					i = skipGroup(i);
				}
			} else {
				return i;
			}
		}
		return i;
	}

	/** Returns whether a type declaration starts at the index (after modifiers). */
	private boolean isTypeDeclaration(int index) {
		String word = language == ELanguage.PHP ? lowerText(index) : text(index);
		if (is(index, ETokenType.AT_OPERATOR) && is(index + 1, ETokenType.INTERFACE)) {
			return true;
		}
		if (is(index, ETokenType.INTERFACE, ETokenType.IMPLEMENTATION, ETokenType.PROTOCOL)
				&& text(index).startsWith("@")) {
			return true;
		}
		if (!TYPE_KEYWORDS.contains(word) || is(index + 1, ETokenType.DOT, ETokenType.LPAREN, ETokenType.EQ)) {
			return false;
		}
		if (word.equals("object") && !EnumSet.of(ELanguage.KOTLIN, ELanguage.GROOVY).contains(language)) {
			return false;
		}
		int nameIndex = index + 1;
		if (is(nameIndex, ETokenType.CLASS, ETokenType.STRUCT)) {
			// C++ enum class
			nameIndex++;
		}
		if (is(nameIndex, ETokenType.LBRACE)) {
			return true;
		}
		if (!is(nameIndex, ETokenType.IDENTIFIER)) {
			return false;
		}
		int after = nameIndex + 1;
		while (is(after, ETokenType.DOUBLE_COLON) && is(after + 1, ETokenType.IDENTIFIER)) {
			after += 2;
		}
		if (!cFamily) {
			return true;
		}
		// in C, "struct point p;" declares a variable, while "struct point {" declares the type
		return is(after, ETokenType.LBRACE, ETokenType.COLON, ETokenType.LT, ETokenType.SEMICOLON)
				|| (is(after, ETokenType.IDENTIFIER) && lowerText(after).equals("final"));
	}

	/** Parses a type declaration whose keyword is at the declaration index. */
	private int parseType(ShallowEntity parent, int start, int keywordIndex) {
		int nameIndex = keywordIndex + 1;
		String subtype = lowerText(keywordIndex);
		if (is(keywordIndex, ETokenType.AT_OPERATOR)) {
			subtype = "annotation";
			nameIndex++;
		} else if (text(keywordIndex).startsWith("@")) {
			return parseObjectiveCType(parent, start, keywordIndex);
		}
		if (is(nameIndex, ETokenType.CLASS, ETokenType.STRUCT)) {
			nameIndex++;
		}
		String name = is(nameIndex, ETokenType.IDENTIFIER) ? text(nameIndex) : null;
		int bodyIndex = nameIndex;
		while (bodyIndex < size() && !is(bodyIndex, ETokenType.LBRACE, ETokenType.SEMICOLON, ETokenType.RBRACE)) {
			if (optionalSemicolons && bodyIndex > nameIndex && line(bodyIndex) > line(bodyIndex - 1)
					&& mayEndBefore(bodyIndex)) {
				break;
			}
			if (is(bodyIndex, ETokenType.LPAREN, ETokenType.LBRACK)) {
				bodyIndex = skipGroup(bodyIndex);
			} else {
				bodyIndex++;
			}
		}
		ShallowEntity typeEntity = create(EShallowEntityType.TYPE, subtype, name, start);
		add(parent, typeEntity);
		if (!is(bodyIndex, ETokenType.LBRACE)) {
			// forward declaration
			int end = is(bodyIndex, ETokenType.SEMICOLON) ? bodyIndex + 1 : bodyIndex;
			typeEntity.setEndTokenIndex(end);
			return end;
		}
		int close;
		if (subtype.equals("enum")) {
			close = parseEnumBody(typeEntity, bodyIndex + 1, name);
		} else {
			close = parseSequence(typeEntity, bodyIndex + 1, EContext.TYPE, name);
		}
		int end = finish(typeEntity, close);
		if (cFamily && typeEntity.isCompleted()) {
			// declarators after the body: struct s { ... } a, *b;
			int semicolon = end;
			while (semicolon < size() && !is(semicolon, ETokenType.SEMICOLON, ETokenType.LBRACE, ETokenType.RBRACE)) {
				semicolon++;
			}
			if (is(semicolon, ETokenType.SEMICOLON)) {
				end = semicolon + 1;
				typeEntity.setEndTokenIndex(end);
			}
		}
		return end;
	}

	/** Parses an Objective-C {@code @interface}, {@code @implementation} or {@code @protocol} up to {@code @end}. */
	private int parseObjectiveCType(ShallowEntity parent, int start, int keywordIndex) {
		String subtype = text(keywordIndex).substring(1).toLowerCase(Locale.ROOT);
		if (subtype.equals("interface")) {
			subtype = "class";
		}
		ShallowEntity typeEntity = create(EShallowEntityType.TYPE, subtype, text(keywordIndex + 1), start);
		add(parent, typeEntity);
		int index = keywordIndex + 1;
		while (index < size() && !is(index, ETokenType.END)) {
			if (is(index, ETokenType.LBRACE)) {
				// instance variables
				index = skipGroup(index);
			} else if (is(index, ETokenType.MINUS, ETokenType.PLUS) && is(index + 1, ETokenType.LPAREN)) {
				index = parseObjectiveCMethod(typeEntity, index);
			} else if (is(index, ETokenType.PREPROCESSOR_DIRECTIVE, ETokenType.PREPROCESSOR_INCLUDE)) {
				index = parseEntity(typeEntity, index, EContext.TYPE, null);
			} else {
				index++;
			}
		}
		if (is(index, ETokenType.END)) {
			typeEntity.setEndTokenIndex(index + 1);
			return index + 1;
		}
		typeEntity.setIncomplete();
		typeEntity.setEndTokenIndex(index);
		return index;
	}

	/** Parses an Objective-C method declaration or definition starting with - or +. */
	private int parseObjectiveCMethod(ShallowEntity parent, int start) {
		int index = skipGroup(start + 1);
		StringBuilder name = new StringBuilder();
		while (index < size() && !is(index, ETokenType.LBRACE, ETokenType.SEMICOLON, ETokenType.END)) {
			if (is(index, ETokenType.IDENTIFIER) && (is(index + 1, ETokenType.COLON) || name.length() == 0)) {
				name.append(text(index));
				if (is(index + 1, ETokenType.COLON)) {
					name.append(':');
				}
			}
			index = is(index, ETokenType.LPAREN) ? skipGroup(index) : index + 1;
		}
		if (is(index, ETokenType.LBRACE)) {
			ShallowEntity method = create(EShallowEntityType.METHOD, "method", name.toString(), start);
			add(parent, method);
			return finish(method, parseSequence(method, index + 1, EContext.CODE, null));
		}
		int end = is(index, ETokenType.SEMICOLON) ? index + 1 : index;
		return addEntity(parent, EShallowEntityType.METHOD, "method declaration", name.toString(), start, end);
	}

	/** Parses the body of an enum: literals, then (Java) further members. Returns the closing brace index. */
	private int parseEnumBody(ShallowEntity enumEntity, int start, String typeName) {
		int index = start;
		while (index < size() && !is(index, ETokenType.RBRACE, ETokenType.SEMICOLON)) {
			if (is(index, ETokenType.COMMA)) {
				index++;
				continue;
			}
			int annotationEnd = parseAnnotation(enumEntity, index, EContext.TYPE);
			if (annotationEnd > index) {
				index = annotationEnd;
				continue;
			}
			if (is(index, ETokenType.PREPROCESSOR_DIRECTIVE)) {
				index = parseEntity(enumEntity, index, EContext.TYPE, typeName);
				continue;
			}
			if (language == ELanguage.SWIFT || language == ELanguage.PHP) {
				if (lowerText(index).equals("case")) {
					index = parseAttributeWithName(enumEntity, index, "enum literal", text(index + 1),
							EShallowEntityType.ATTRIBUTE);
				} else {
					index = Math.max(parseEntity(enumEntity, index, EContext.TYPE, typeName), index + 1);
				}
				continue;
			}
			ShallowEntity literal = create(EShallowEntityType.ATTRIBUTE, "enum literal", text(index), index);
			add(enumEntity, literal);
			int end = index + 1;
			while (end < size() && !is(end, ETokenType.COMMA, ETokenType.SEMICOLON, ETokenType.RBRACE)) {
				if (is(end, ETokenType.LBRACE)) {
					// constant-specific class body
					ShallowEntity body = create(EShallowEntityType.TYPE, "anonymous class", null, end);
					literal.addChild(body);
					end = finish(body, parseSequence(body, end + 1, EContext.TYPE, typeName));
				} else if (is(end, ETokenType.LPAREN, ETokenType.LBRACK)) {
					end = skipGroup(end);
				} else {
					end++;
				}
			}
			literal.setEndTokenIndex(end);
			index = end;
		}
		if (is(index, ETokenType.SEMICOLON)) {
			return parseSequence(enumEntity, index + 1, EContext.TYPE, typeName);
		}
		return index;
	}

	/** Parses a C typedef up to its semicolon; a struct body in it becomes its children. */
	private int parseTypedef(ShallowEntity parent, int start) {
		// find the end and the name first: the last identifier before the semicolon outside of
		// braces, or the name of a function pointer type: typedef int (*name)(int)
		int index = start;
		String name = null;
		while (index < size() && !is(index, ETokenType.SEMICOLON, ETokenType.RBRACE)) {
			if (is(index, ETokenType.LBRACE)) {
				index = skipGroup(index);
				continue;
			}
			if (is(index, ETokenType.LPAREN) && is(index + 1, ETokenType.MULT) && is(index + 2, ETokenType.IDENTIFIER)) {
				name = text(index + 2);
				index = skipGroup(index);
				continue;
			}
			if (is(index, ETokenType.LPAREN) && name != null) {
				index = skipGroup(index);
				continue;
			}
			if (is(index, ETokenType.IDENTIFIER)) {
				name = text(index);
			}
			index++;
		}
		int end = is(index, ETokenType.SEMICOLON) ? index + 1 : index;
		ShallowEntity typedef = create(EShallowEntityType.TYPE, "typedef", name, start);
		add(parent, typedef);
		for (int i = start; i < end; i++) {
			if (is(i, ETokenType.LBRACE)) {
				parseSequence(typedef, i + 1, EContext.TYPE, name);
				break;
			}
		}
		typedef.setEndTokenIndex(end);
		return end;
	}

	/**
	 * Parses statements of method bodies: compound statements, blocks, labels,
	 * case labels and inline assembler. Returns the index after the statement,
	 * or the index if none starts there.
	 */
	private int parseCodeConstruct(ShallowEntity parent, int index, String word, String typeName) {
		ETokenType type = type(index);
		if (type == ETokenType.LBRACE) {
			ShallowEntity block = create(EShallowEntityType.STATEMENT, "anonymous block", null, index);
			add(parent, block);
			return finish(block, parseSequence(block, index + 1, EContext.CODE, typeName));
		}
		if ((type == ETokenType.CASE && !is(index + 1, ETokenType.LPAREN))
				|| (type == ETokenType.DEFAULT && is(index + 1, ETokenType.COLON, ETokenType.ARROW))) {
			int end = index + 1;
			while (end < size() && !is(end, ETokenType.COLON, ETokenType.ARROW, ETokenType.LBRACE, ETokenType.RBRACE,
					ETokenType.SEMICOLON)) {
				end = is(end, ETokenType.LPAREN) ? skipGroup(end) : end + 1;
			}
			if (is(end, ETokenType.COLON, ETokenType.ARROW)) {
				end++;
			}
			return addEntity(parent, EShallowEntityType.META, word, word.equals("case") ? concat(index + 1,
					Math.max(index + 1, end - 1)) : word, index, end);
		}
		if (type == ETokenType.IDENTIFIER && is(index + 1, ETokenType.COLON) && !is(index + 2, ETokenType.COLON)
				&& (cFamily || java || cs || language == ELanguage.JAVASCRIPT)) {
			return addEntity(parent, EShallowEntityType.META, "label", text(index), index, index + 2);
		}
		if (cFamily && ASM_KEYWORDS.contains(word)) {
			int next = index + 1;
			while (is(next, ETokenType.VOLATILE, ETokenType.IDENTIFIER) && !is(next, ETokenType.LBRACE)) {
				next++;
			}
			if (is(next, ETokenType.LBRACE)) {
				return addEntity(parent, EShallowEntityType.STATEMENT, "inline assembler block", word, index,
						skipGroup(next));
			}
			return addEntity(parent, EShallowEntityType.STATEMENT, "inline assembler call", word, index,
					statementEnd(index));
		}
		if (COMPOUND_KEYWORDS.contains(word) && isCompoundStart(index, word)) {
			return parseCompound(parent, index, word, typeName);
		}
		return index;
	}

	/** Returns whether the keyword at the index starts a compound statement (and not e.g. a call). */
	private boolean isCompoundStart(int index, String word) {
		if (is(index + 1, ETokenType.DOT, ETokenType.EQ, ETokenType.SEMICOLON)) {
			return false;
		}
		switch (word) {
		case "using":
			return cs && is(index + 1, ETokenType.LPAREN);
		case "with":
			return language == ELanguage.JAVASCRIPT;
		case "when":
			return language == ELanguage.KOTLIN;
		case "guard":
		case "repeat":
			return language == ELanguage.SWIFT;
		case "loop":
			return language == ELanguage.RUST;
		case "lock":
		case "fixed":
		case "checked":
		case "unchecked":
			return cs;
		case "unsafe":
			return cs || language == ELanguage.RUST;
		case "synchronized":
			return java || language == ELanguage.GROOVY;
		case "foreach":
			return cs || language == ELanguage.PHP;
		default:
			return true;
		}
	}

	/** Parses a compound statement (if, else, loops, switch, try, ...). */
	private int parseCompound(ShallowEntity parent, int start, String word, String typeName) {
		String subtype = word;
		int index = start + 1;
		if (word.equals("else") && is(index, ETokenType.IF)) {
			subtype = "else if";
			index++;
		} else if (word.equals("foreach") || (word.equals("for") && language == ELanguage.JAVASCRIPT
				&& lowerText(index).equals("await"))) {
			index += word.equals("for") ? 1 : 0;
		}
		if (word.equals("repeat")) {
			subtype = "do";
		}
		ShallowEntity statement = create(EShallowEntityType.STATEMENT, subtype, word, start);
		add(parent, statement);
		if (!subtype.equals("else") && !word.equals("do") && !word.equals("finally") && !word.equals("try")
				&& !word.equals("unsafe") && !word.equals("loop") && !word.equals("repeat")) {
			index = skipHeader(index);
		} else if (word.equals("try") && is(index, ETokenType.LPAREN)) {
			// try-with-resources
			index = skipGroup(index);
		}
		index = parseBody(statement, index, typeName);
		if (word.equals("do") || word.equals("repeat")) {
			if (is(index, ETokenType.WHILE) || lowerText(index).equals("while")) {
				index = skipHeader(index + 1);
				if (is(index, ETokenType.SEMICOLON)) {
					index++;
				}
			}
		}
		statement.setEndTokenIndex(index);
		return index;
	}

	/** Skips the header of a compound statement: a parenthesized group, or everything up to the body brace. */
	private int skipHeader(int index) {
		if (is(index, ETokenType.LPAREN)) {
			return skipGroup(index);
		}
		int i = index;
		while (i < size() && !is(i, ETokenType.LBRACE, ETokenType.SEMICOLON, ETokenType.RBRACE)) {
			i = is(i, ETokenType.LPAREN, ETokenType.LBRACK) ? skipGroup(i) : i + 1;
		}
		return i;
	}

	/** Parses the body of a compound statement: a block or a single statement. Returns the index after it. */
	private int parseBody(ShallowEntity statement, int index, String typeName) {
		if (index >= size()) {
			statement.setIncomplete();
			return index;
		}
		if (is(index, ETokenType.LBRACE)) {
			int close = parseSequence(statement, index + 1, EContext.CODE, typeName);
			if (is(close, ETokenType.RBRACE)) {
				return close + 1;
			}
			statement.setIncomplete();
			return close;
		}
		if (is(index, ETokenType.RBRACE)) {
			statement.setIncomplete();
			return index;
		}
		return parseEntity(statement, index, EContext.CODE, typeName);
	}

	/**
	 * Parses constructs that occur only in type bodies and at the top level:
	 * initializer blocks, access specifiers. Returns the index after it, or the
	 * index if there is none.
	 */
	private int parseTypeLevelConstruct(ShallowEntity parent, int index, EContext context, String typeName) {
		if (context == EContext.TYPE && is(index, ETokenType.LBRACE)) {
			ShallowEntity initializer = create(EShallowEntityType.METHOD, "initializer", null, index);
			add(parent, initializer);
			return finish(initializer, parseSequence(initializer, index + 1, EContext.CODE, typeName));
		}
		if (context == EContext.TYPE && is(index, ETokenType.STATIC) && is(index + 1, ETokenType.LBRACE)) {
			ShallowEntity initializer = create(EShallowEntityType.METHOD, "static initializer", null, index);
			add(parent, initializer);
			return finish(initializer, parseSequence(initializer, index + 2, EContext.CODE, typeName));
		}
		if (cFamily && context == EContext.TYPE && is(index + 1, ETokenType.COLON) && !is(index + 2, ETokenType.COLON)
				&& (is(index, ETokenType.PUBLIC, ETokenType.PRIVATE, ETokenType.PROTECTED)
						|| is(index, ETokenType.IDENTIFIER))) {
			return addEntity(parent, EShallowEntityType.META, "access specifier", text(index), index, index + 2);
		}
		if (cFamily && context == EContext.TYPE && is(index + 2, ETokenType.COLON)
				&& is(index, ETokenType.PUBLIC, ETokenType.PRIVATE, ETokenType.PROTECTED)) {
			// Qt: public slots:
			return addEntity(parent, EShallowEntityType.META, "access specifier", text(index), index, index + 3);
		}
		return index;
	}

	/** Returns whether the token at the index is a constructor keyword of a script language (e.g. Swift init). */
	private boolean isKeywordConstructor(int index) {
		String word = text(index);
		return (language == ELanguage.SWIFT && (word.equals("init") || word.equals("deinit")))
				|| (language == ELanguage.KOTLIN && word.equals("init") && is(index + 1, ETokenType.LBRACE));
	}

	/** Parses a function introduced by a keyword (function, fun, func, fn, def, init). */
	private int parseKeywordFunction(ShallowEntity parent, int start, int keywordIndex, String typeName) {
		int index = keywordIndex + 1;
		if (is(index, ETokenType.MULT)) {
			// generator function*
			index++;
		}
		String name = null;
		String keyword = text(keywordIndex);
		String subtype = keyword.equals("init") || keyword.equals("deinit") ? "constructor" : "function";
		if (is(index, ETokenType.IDENTIFIER) || (type(index) != null && type(index).isKeyword()
				&& !is(index, ETokenType.LPAREN))) {
			name = text(index);
			index++;
			while (is(index, ETokenType.DOT) && is(index + 1, ETokenType.IDENTIFIER)) {
				// Kotlin extension functions: fun String.foo()
				name = text(index + 1);
				index += 2;
			}
		}
		if (parent != null && parent.getType() == EShallowEntityType.TYPE && subtype.equals("function")) {
			subtype = "method";
		}
		while (index < size() && !is(index, ETokenType.LPAREN, ETokenType.LBRACE, ETokenType.SEMICOLON,
				ETokenType.RBRACE)) {
			index++;
		}
		if (is(index, ETokenType.LPAREN)) {
			index = skipGroup(index);
		}
		ShallowEntity function = create(EShallowEntityType.METHOD, subtype, name, start);
		add(parent, function);
		while (index < size() && !is(index, ETokenType.LBRACE, ETokenType.SEMICOLON, ETokenType.RBRACE, ETokenType.EQ)) {
			if (optionalSemicolons && line(index) > line(index - 1) && !is(index, ETokenType.COLON,
					ETokenType.ARROW, ETokenType.WHERE) && !is(index - 1, ETokenType.COLON, ETokenType.ARROW)) {
				break;
			}
			index = is(index, ETokenType.LPAREN, ETokenType.LBRACK) ? skipGroup(index) : index + 1;
		}
		if (is(index, ETokenType.LBRACE)) {
			return finish(function, parseSequence(function, index + 1, EContext.CODE, typeName));
		}
		if (is(index, ETokenType.EQ)) {
			// expression body
			int end = parseStatementTail(function, index + 1);
			function.setEndTokenIndex(end);
			return end;
		}
		int end = is(index, ETokenType.SEMICOLON) ? index + 1 : index;
		function.setEndTokenIndex(end);
		return end;
	}

	/**
	 * Parses a method, function, constructor or their declarations at the type
	 * or top level if the tokens have that shape; returns the index after it, or
	 * the index if they have not.
	 */
	private int tryParseMethod(ShallowEntity parent, int start, EContext context, String typeName) {
		int paren = start;
		while (paren < size() && !is(paren, ETokenType.LPAREN, ETokenType.LBRACE, ETokenType.SEMICOLON,
				ETokenType.EQ, ETokenType.RBRACE, ETokenType.DOUBLE_ARROW, ETokenType.COLON)) {
			if (is(paren, ETokenType.OPERATOR)) {
				// operator=, operator(), operator[], operator new, ...
				paren++;
				if (is(paren, ETokenType.LPAREN) && is(paren + 1, ETokenType.RPAREN)) {
					paren += 2;
				}
				while (paren < size() && !is(paren, ETokenType.LPAREN, ETokenType.SEMICOLON, ETokenType.LBRACE)) {
					paren++;
				}
				break;
			}
			if (is(paren, ETokenType.LBRACK)) {
				paren = skipGroup(paren);
			} else if (is(paren, ETokenType.LT) && !cFamily) {
				paren = skipAngleBrackets(paren);
			} else {
				paren++;
			}
		}
		if (is(paren, ETokenType.COLON) && is(paren + 1, ETokenType.COLON)) {
			return start;
		}
		if (!is(paren, ETokenType.LPAREN) || paren == start) {
			return start;
		}
		boolean functionPointer = is(paren + 1, ETokenType.MULT) && is(paren + 2, ETokenType.IDENTIFIER)
				&& is(paren + 3, ETokenType.RPAREN) && is(paren + 4, ETokenType.LPAREN);
		int nameIndex = paren - 1;
		boolean operator = false;
		if (!functionPointer) {
			if (operatorKeywordBefore(paren) >= 0) {
				operator = true;
			} else if (!is(nameIndex, ETokenType.IDENTIFIER) && !(is(nameIndex, ETokenType.GT) && !cFamily)) {
				return start;
			}
		}
		int afterParameters = skipGroup(functionPointer ? paren + 4 : paren);
		String name;
		String qualifier = null;
		if (functionPointer) {
			name = text(paren + 2);
		} else if (operator) {
			name = concat(operatorKeywordBefore(paren), paren);
		} else {
			name = text(nameIndex);
			if (is(nameIndex - 1, ETokenType.TILDE)) {
				name = "~" + name;
				nameIndex--;
			}
			if (is(nameIndex - 1, ETokenType.DOUBLE_COLON) && is(nameIndex - 2, ETokenType.IDENTIFIER)) {
				qualifier = text(nameIndex - 2);
			}
		}
		int index = afterParameters;
		while (index < size()) {
			if (is(index, ETokenType.LBRACE, ETokenType.SEMICOLON, ETokenType.RBRACE)) {
				break;
			}
			if (is(index, ETokenType.EQ)) {
				if (functionPointer || !cFamily) {
					break;
				}
				// = 0, = default, = delete
				index = statementEnd(index) - 1;
				break;
			}
			if (is(index, ETokenType.DOUBLE_ARROW)) {
				break;
			}
			if (is(index, ETokenType.COLON) && cFamily) {
				index = skipInitializerList(index + 1);
				break;
			}
			if (is(index, ETokenType.COMMA) && functionPointer) {
				break;
			}
			if (optionalSemicolons && line(index) > line(index - 1) && !is(index, ETokenType.COLON)
					&& !is(index - 1, ETokenType.COLON)) {
				break;
			}
			index = is(index, ETokenType.LPAREN, ETokenType.LBRACK) ? skipGroup(index) : index + 1;
		}
		boolean hasBody = is(index, ETokenType.LBRACE, ETokenType.DOUBLE_ARROW);
		String subtype = methodSubtype(context, name, qualifier, typeName, operator, functionPointer, hasBody);
		if (cs && subtype.equals("constructor") && hasStaticModifier(start, paren)) {
			subtype = "static constructor";
		}
		if (is(index, ETokenType.EQ) && functionPointer) {
			return parseAttributeWithName(parent, start, "function pointer declaration", name,
					EShallowEntityType.METHOD);
		}
		ShallowEntity method = create(EShallowEntityType.METHOD, subtype, name, start);
		add(parent, method);
		if (is(index, ETokenType.LBRACE)) {
			return finish(method, parseSequence(method, index + 1, EContext.CODE, typeName));
		}
		if (is(index, ETokenType.DOUBLE_ARROW)) {
			int end = parseStatementTail(method, index + 1);
			method.setEndTokenIndex(end);
			return end;
		}
		int end = is(index, ETokenType.SEMICOLON) ? index + 1 : index;
		method.setEndTokenIndex(end);
		return end;
	}

	/** Returns whether a {@code static} keyword lies in the range. */
	private boolean hasStaticModifier(int start, int end) {
		for (int i = start; i < end; i++) {
			if (is(i, ETokenType.STATIC)) {
				return true;
			}
		}
		return false;
	}

	/** Returns the index of an {@code operator} keyword up to three tokens before the index, or -1. */
	private int operatorKeywordBefore(int index) {
		for (int i = index - 1; i >= Math.max(0, index - 4); i--) {
			if (is(i, ETokenType.OPERATOR)) {
				return i;
			}
		}
		return -1;
	}

	/** Skips a C++ constructor initializer list and returns the index of the body brace (or where it stopped). */
	private int skipInitializerList(int start) {
		int index = start;
		while (index < size()) {
			while (is(index, ETokenType.IDENTIFIER, ETokenType.DOUBLE_COLON, ETokenType.TEMPLATE)) {
				index++;
			}
			if (is(index, ETokenType.LT)) {
				index = skipAngleBrackets(index);
			}
			if (is(index, ETokenType.LPAREN, ETokenType.LBRACE) && is(index - 1, ETokenType.IDENTIFIER, ETokenType.GT)) {
				index = skipGroup(index);
			} else {
				return index;
			}
			if (is(index, ETokenType.ELLIPSIS)) {
				index++;
			}
			if (is(index, ETokenType.COMMA)) {
				index++;
			} else {
				return index;
			}
		}
		return index;
	}

	/** Determines the subtype of a method. */
	private String methodSubtype(EContext context, String name, String qualifier, String typeName, boolean operator,
			boolean functionPointer, boolean hasBody) {
		if (functionPointer) {
			return "function pointer declaration";
		}
		String kind;
		if (operator) {
			kind = "operator";
		} else if (name.startsWith("~") && (cFamily || cs)) {
			kind = "destructor";
		} else if ((typeName != null && name.equals(typeName)) || (qualifier != null && qualifier.equals(name))
				|| (language == ELanguage.JAVASCRIPT && name.equals("constructor"))
				|| (language == ELanguage.PHP && name.equals("__construct"))) {
			kind = "constructor";
		} else if (cFamily) {
			// C and C++: member functions defined outside of their class are methods
			kind = qualifier == null ? "function" : "method";
		} else if (context == EContext.TOP && qualifier == null && !EnumSet.of(ELanguage.JAVA, ELanguage.CS)
				.contains(language)) {
			kind = "function";
		} else {
			kind = "method";
		}
		if (hasBody || !cFamily && !kind.equals("method")) {
			return kind;
		}
		if (!hasBody && kind.equals("method") && !cFamily) {
			return "method declaration";
		}
		return kind + " declaration";
	}

	/** Parses an attribute (field, global variable, property). */
	private int parseAttribute(ShallowEntity parent, int start, EContext context) {
		String subtype = context == EContext.TOP && cFamily ? "global variable" : "attribute";
		int brace = start;
		while (brace < size() && !is(brace, ETokenType.LBRACE, ETokenType.SEMICOLON, ETokenType.EQ,
				ETokenType.RBRACE, ETokenType.LPAREN)) {
			brace++;
		}
		if (cs && is(brace, ETokenType.LBRACE) && brace > start
				&& is(brace - 1, ETokenType.IDENTIFIER, ETokenType.RBRACK, ETokenType.GT)) {
			// property with accessors, optionally initialized
			int end = skipGroup(brace);
			if (is(end, ETokenType.EQ)) {
				end = statementEnd(end);
			}
			return addEntity(parent, EShallowEntityType.ATTRIBUTE, "property", text(brace - 1), start, end);
		}
		return parseAttributeWithName(parent, start, subtype, declaredName(start), EShallowEntityType.ATTRIBUTE);
	}

	/** Parses a declaration of the given type up to its end, with embedded lambdas and classes as children. */
	private int parseAttributeWithName(ShallowEntity parent, int start, String subtype, String name,
			EShallowEntityType type) {
		ShallowEntity attribute = create(type, subtype, name, start);
		add(parent, attribute);
		int end = parseStatementTail(attribute, start);
		attribute.setEndTokenIndex(end);
		return end;
	}

	/**
	 * Returns the name declared by the declaration starting at the index: the
	 * identifier before the first top-level {@code = ; , [ :} or opening brace.
	 */
	private String declaredName(int start) {
		int index = start;
		String candidate = null;
		while (index < size()) {
			ETokenType type = type(index);
			if (type == ETokenType.EQ || type == ETokenType.SEMICOLON || type == ETokenType.COMMA
					|| type == ETokenType.LBRACK || type == ETokenType.LBRACE || type == ETokenType.RBRACE
					|| (type == ETokenType.COLON && !is(index + 1, ETokenType.COLON) && !is(index - 1,
							ETokenType.COLON)) || type == ETokenType.DOUBLE_ARROW || type == ETokenType.LPAREN) {
				break;
			}
			if (type == ETokenType.IDENTIFIER || (type.isKeyword() && !MODIFIERS.contains(lowerText(index)))) {
				candidate = text(index);
			}
			if (optionalSemicolons && index > start && line(index) > line(index - 1)) {
				break;
			}
			index = type == ETokenType.LT && !cFamily ? skipAngleBrackets(index) : index + 1;
		}
		return candidate;
	}

	/** Parses a statement of a method body that is no compound statement. */
	private int parseSimpleStatement(ShallowEntity parent, int start) {
		int declarationEnd = localVariableName(start);
		String subtype = declarationEnd >= 0 ? "local variable" : "simple statement";
		String name = declarationEnd >= 0 ? text(declarationEnd) : text(start);
		ShallowEntity statement = create(EShallowEntityType.STATEMENT, subtype, name, start);
		add(parent, statement);
		int end = parseStatementTail(statement, start);
		statement.setEndTokenIndex(end);
		return end;
	}

	/**
	 * Returns the index of the variable name if the statement at the index is a
	 * local variable declaration, else -1.
	 */
	private int localVariableName(int start) {
		String first = lowerText(start);
		if (first.equals("var") || first.equals("let") || first.equals("val") || (first.equals("const")
				&& !cFamily)) {
			int nameIndex = start + 1;
			if (lowerText(nameIndex).equals("mut")) {
				nameIndex++;
			}
			return is(nameIndex, ETokenType.IDENTIFIER) ? nameIndex : -1;
		}
		if (!cFamily && !java && !cs) {
			return -1;
		}
		int index = start;
		while (index < size() && (is(index, ETokenType.FINAL, ETokenType.CONST, ETokenType.STATIC,
				ETokenType.VOLATILE, ETokenType.REGISTER, ETokenType.UNSIGNED, ETokenType.SIGNED, ETokenType.STRUCT,
				ETokenType.ENUM, ETokenType.UNION, ETokenType.AUTO, ETokenType.EXTERN, ETokenType.READONLY)
				|| (is(index, ETokenType.AT_OPERATOR) && is(index + 1, ETokenType.IDENTIFIER)))) {
			index += is(index, ETokenType.AT_OPERATOR) ? 2 : 1;
			if (is(index, ETokenType.LPAREN)) {
				index = skipGroup(index);
			}
		}
		if (index > start && is(index, ETokenType.IDENTIFIER) && is(index + 1, ETokenType.EQ, ETokenType.SEMICOLON,
				ETokenType.COMMA, ETokenType.LBRACE)) {
			// auto x = ...
			return index;
		}
		// the type
		if (!is(index, ETokenType.IDENTIFIER) && !isPrimitiveType(index) && !is(index, ETokenType.VAR)) {
			return -1;
		}
		index++;
		while (isPrimitiveType(index)) {
			// e.g. unsigned long int
			index++;
		}
		while (is(index, ETokenType.DOT, ETokenType.DOUBLE_COLON) && is(index + 1, ETokenType.IDENTIFIER)) {
			index += 2;
		}
		if (is(index, ETokenType.LT)) {
			index = skipAngleBrackets(index);
			while (is(index, ETokenType.DOT, ETokenType.DOUBLE_COLON) && is(index + 1, ETokenType.IDENTIFIER)) {
				index += 2;
			}
		}
		while (is(index, ETokenType.LBRACK) && is(index + 1, ETokenType.RBRACK) || is(index, ETokenType.MULT,
				ETokenType.AND, ETokenType.ANDAND, ETokenType.QUESTION, ETokenType.CONST)) {
			index += is(index, ETokenType.LBRACK) ? 2 : 1;
		}
		if (!is(index, ETokenType.IDENTIFIER)) {
			return -1;
		}
		if (is(index + 1, ETokenType.EQ, ETokenType.SEMICOLON, ETokenType.COMMA, ETokenType.LBRACK)
				|| (cFamily && is(index + 1, ETokenType.LBRACE, ETokenType.LPAREN))
				|| (java && is(index + 1, ETokenType.COLON)) || (cs && is(index + 1, ETokenType.IN))) {
			return index;
		}
		return -1;
	}

	/** Returns whether the token at the index is a primitive type keyword. */
	private boolean isPrimitiveType(int index) {
		return is(index, ETokenType.INT, ETokenType.LONG, ETokenType.SHORT, ETokenType.CHAR, ETokenType.BYTE,
				ETokenType.FLOAT, ETokenType.DOUBLE, ETokenType.BOOLEAN, ETokenType.BOOL, ETokenType.VOID,
				ETokenType.UNSIGNED, ETokenType.SIGNED, ETokenType.WCHAR_T, ETokenType.CHAR16_T, ETokenType.CHAR32_T,
				ETokenType.STRING, ETokenType.OBJECT, ETokenType.DECIMAL, ETokenType.SBYTE, ETokenType.UINT,
				ETokenType.ULONG, ETokenType.USHORT, ETokenType.DYNAMIC);
	}

	/**
	 * Parses the rest of a statement or declaration starting at the index up to
	 * its end (a top-level semicolon, which is included, or a closing brace or,
	 * where semicolons are optional, a line end). Lambdas, anonymous classes and
	 * functions with block bodies become children of the entity. Returns the
	 * index after the statement.
	 */
	private int parseStatementTail(ShallowEntity entity, int start) {
		int depth = 0;
		int index = start;
		while (index < size()) {
			ETokenType type = type(index);
			if (depth == 0 && type == ETokenType.SEMICOLON) {
				return index + 1;
			}
			if (type == ETokenType.RBRACE) {
				return index;
			}
			if (depth == 0 && optionalSemicolons && index > start && line(index) > line(index - 1)
					&& mayEndBefore(index)) {
				return index;
			}
			if (type == ETokenType.LBRACE) {
				index = parseEmbeddedBlock(entity, index);
				continue;
			}
			if (OPEN_TYPES.contains(type)) {
				depth++;
			} else if (CLOSE_TYPES.contains(type)) {
				depth = Math.max(0, depth - 1);
			}
			index++;
		}
		entity.setIncomplete();
		return index;
	}

	/** Returns whether a statement may end before the token at the index (for optional semicolons). */
	private boolean mayEndBefore(int index) {
		ETokenType previous = type(index - 1);
		ETokenType next = type(index);
		boolean previousEnds = previous.getTokenClass() == ETokenType.ETokenClass.IDENTIFIER
				|| previous.getTokenClass() == ETokenType.ETokenClass.LITERAL
				|| previous.getTokenClass() == ETokenType.ETokenClass.KEYWORD || previous == ETokenType.RPAREN
				|| previous == ETokenType.RBRACK || previous == ETokenType.RBRACE || previous == ETokenType.PLUSPLUS
				|| previous == ETokenType.MINUSMINUS;
		boolean nextContinues = next == ETokenType.DOT || next == ETokenType.QUESTION
				|| (next.isOperator() && next != ETokenType.PLUSPLUS && next != ETokenType.MINUSMINUS
						&& next != ETokenType.NOT && next != ETokenType.AT_OPERATOR)
				|| next == ETokenType.COMMA || next == ETokenType.COLON;
		return previousEnds && !nextContinues;
	}

	/**
	 * Handles a brace within a statement: lambdas, anonymous classes and
	 * functions become child entities, other braces (initializers, object
	 * literals) are skipped. Returns the index after the block.
	 */
	private int parseEmbeddedBlock(ShallowEntity entity, int brace) {
		ETokenType previous = type(brace - 1);
		if (previous == ETokenType.ARROW || previous == ETokenType.DOUBLE_ARROW || (cFamily
				&& (previous == ETokenType.RBRACK || isLambdaParameterList(brace)))) {
			ShallowEntity lambda = create(EShallowEntityType.METHOD, "lambda expression", null, brace);
			entity.addChild(lambda);
			return finish(lambda, parseSequence(lambda, brace + 1, EContext.CODE, null));
		}
		if (previous == ETokenType.RPAREN) {
			int open = matchingOpen(brace - 1);
			int before = open - 1;
			if (is(before, ETokenType.FUNCTION) || (is(before, ETokenType.IDENTIFIER)
					&& is(before - 1, ETokenType.FUNCTION))) {
				ShallowEntity function = create(EShallowEntityType.METHOD, "function",
						is(before, ETokenType.IDENTIFIER) ? text(before) : null, brace);
				entity.addChild(function);
				return finish(function, parseSequence(function, brace + 1, EContext.CODE, null));
			}
			if ((java || cs || language == ELanguage.GROOVY) && isAfterNew(before)) {
				ShallowEntity anonymous = create(EShallowEntityType.TYPE, "anonymous class", null, brace);
				entity.addChild(anonymous);
				return finish(anonymous, parseSequence(anonymous, brace + 1, EContext.TYPE, null));
			}
		}
		if (language == ELanguage.KOTLIN || language == ELanguage.SWIFT || language == ELanguage.GROOVY) {
			if (previous == ETokenType.IDENTIFIER || previous == ETokenType.RPAREN || previous == ETokenType.LPAREN
					|| previous == ETokenType.EQ) {
				// trailing lambda / closure
				ShallowEntity lambda = create(EShallowEntityType.METHOD, "lambda expression", null, brace);
				entity.addChild(lambda);
				return finish(lambda, parseSequence(lambda, brace + 1, EContext.CODE, null));
			}
		}
		return skipGroup(brace);
	}

	/** Returns whether the parenthesis before the brace closes a C++ lambda parameter list. */
	private boolean isLambdaParameterList(int brace) {
		int index = brace - 1;
		while (index > 0 && is(index, ETokenType.IDENTIFIER, ETokenType.MUTABLE, ETokenType.CONST)) {
			index--;
		}
		if (is(index, ETokenType.GT) || !is(index, ETokenType.RPAREN)) {
			return false;
		}
		return is(matchingOpen(index) - 1, ETokenType.RBRACK);
	}

	/** Returns whether the type name ending at the index follows a {@code new}. */
	private boolean isAfterNew(int end) {
		int index = end;
		while (index > 0 && is(index, ETokenType.IDENTIFIER, ETokenType.DOT, ETokenType.GT, ETokenType.LT,
				ETokenType.COMMA, ETokenType.QUESTION, ETokenType.EXTENDS)) {
			index--;
		}
		return is(index, ETokenType.NEW);
	}

	/** Returns the index of the opening parenthesis matching the closing one at the index, or -1. */
	private int matchingOpen(int close) {
		int depth = 0;
		for (int i = close; i >= 0; i--) {
			if (is(i, ETokenType.RPAREN)) {
				depth++;
			} else if (is(i, ETokenType.LPAREN)) {
				depth--;
				if (depth == 0) {
					return i;
				}
			}
		}
		return -1;
	}

	/** Returns the index after the statement starting at the index, without creating entities. */
	private int statementEnd(int start) {
		int depth = 0;
		for (int index = start; index < size(); index++) {
			ETokenType type = type(index);
			if (depth == 0 && type == ETokenType.SEMICOLON) {
				return index + 1;
			}
			if (depth == 0 && type == ETokenType.RBRACE) {
				return index;
			}
			if (depth == 0 && optionalSemicolons && index > start && line(index) > line(index - 1)
					&& mayEndBefore(index)) {
				return index;
			}
			if (type == ETokenType.LPAREN || type == ETokenType.LBRACK || type == ETokenType.LBRACE) {
				depth++;
			} else if (type == ETokenType.RPAREN || type == ETokenType.RBRACK || type == ETokenType.RBRACE) {
				depth = Math.max(0, depth - 1);
			}
		}
		return size();
	}
}
