package eu.galriro.check.framework.core.xpath;

import eu.galriro.check.framework.core.CheckException;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.TokenStreamUtils;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiPredicate;
import java.util.regex.Pattern;

import org.jaxen.BaseXPath;
import org.jaxen.Context;
import org.jaxen.DefaultNavigator;
import org.jaxen.Function;
import org.jaxen.FunctionCallException;
import org.jaxen.JaxenException;
import org.jaxen.XPath;
import org.jaxen.XPathFunctionContext;
import org.solmerio.lib.commons.utils.UtilsInstantiationNotSupportedException;

/**
 * Evaluates XPath expressions on trees of shallow entities. The element names
 * are the entity types ({@code TYPE}, {@code METHOD}, {@code STATEMENT}, ...);
 * the document node is the top-most entity if it is a
 * {@link DocumentRootShallowEntity}, else a virtual node above it. Besides the
 * XPath 1.0 functions, these functions test the context entity:
 * <ul>
 * <li>{@code subtype('a', ...)}: the subtype is one of the given ones</li>
 * <li>{@code type('T', ...)}: the type is one of the given ones</li>
 * <li>{@code name-matches('regex')}: the name matches the expression
 * (completely, case ignored)</li>
 * <li>{@code modifiers('m', ...)}: all given modifiers are present;
 * {@code anymodifier('m', ...)}: one of them is present</li>
 * <li>{@code tokens('T', ...)}: tokens of all given types are among the own
 * start tokens; {@code anytoken('T', ...)}: a token of one of them is;
 * {@code token-sequence('T', ...)}: the types occur in sequence</li>
 * </ul>
 * A {@code |} inside a predicate is read as {@code or}.
 */
public final class ShallowEntityXPath {

	/** The navigator over shallow entities. */
	private static final ShallowEntityNavigator NAVIGATOR = new ShallowEntityNavigator();

	/** The functions available in expressions. */
	private static final XPathFunctionContext FUNCTIONS = createFunctions();

	/** The compiled expressions by their text. */
	private static final Map<String, XPath> CACHE = new ConcurrentHashMap<>();

	/** Not instantiable. */
	private ShallowEntityXPath() {
		throw new UtilsInstantiationNotSupportedException();
	}

	/**
	 * Returns the entities selected by the given expression, evaluated with the
	 * given entity as context node. The result is a new, modifiable list in
	 * document order.
	 *
	 * @throws CheckException
	 *             if the expression is invalid or does not select entities.
	 */
	public static List<ShallowEntity> select(ShallowEntity entity, String xPath) throws CheckException {
		try {
			XPath compiled = CACHE.get(xPath);
			if (compiled == null) {
				compiled = new BaseXPath(normalize(xPath), NAVIGATOR);
				compiled.setFunctionContext(FUNCTIONS);
				CACHE.put(xPath, compiled);
			}
			List<ShallowEntity> result = new ArrayList<>();
			for (Object node : compiled.selectNodes(entity)) {
				if (!(node instanceof ShallowEntity selected)) {
					throw new CheckException("XPath '" + xPath + "' selects other nodes than entities");
				}
				result.add(selected);
			}
			return result;
		} catch (JaxenException e) {
			throw new CheckException("Invalid XPath '" + xPath + "': " + e.getMessage(), e);
		}
	}

	/** Replaces a {@code |} within predicates by {@code or}. */
	private static String normalize(String xPath) {
		StringBuilder result = new StringBuilder();
		int depth = 0;
		char quote = 0;
		for (char c : xPath.toCharArray()) {
			if (quote != 0) {
				if (c == quote) {
					quote = 0;
				}
			} else if (c == '\'' || c == '"') {
				quote = c;
			} else if (c == '[') {
				depth++;
			} else if (c == ']') {
				depth--;
			} else if (c == '|' && depth > 0) {
				result.append(" or ");
				continue;
			}
			result.append(c);
		}
		return result.toString();
	}

	/** Creates the function context with the XPath functions and the entity functions. */
	private static XPathFunctionContext createFunctions() {
		XPathFunctionContext functions = new XPathFunctionContext(false);
		functions.registerFunction(null, "subtype", entityFunction(
				(entity, args) -> args.stream().anyMatch(arg -> arg.equals(entity.getSubtype()))));
		functions.registerFunction(null, "type", entityFunction(
				(entity, args) -> args.stream().anyMatch(arg -> arg.equalsIgnoreCase(entity.getType().name()))));
		functions.registerFunction(null, "name-matches", entityFunction((entity, args) -> entity.getName() != null
				&& args.stream().anyMatch(arg -> compile(arg).matcher(entity.getName()).matches())));
		functions.registerFunction(null, "modifiers",
				entityFunction((entity, args) -> getModifiers(entity).containsAll(lowerCase(args))));
		functions.registerFunction(null, "anymodifier", entityFunction(
				(entity, args) -> !Collections.disjoint(getModifiers(entity), lowerCase(args))));
		functions.registerFunction(null, "tokens", entityFunction((entity, args) -> args.stream()
				.allMatch(arg -> TokenStreamUtils.contains(entity.ownStartTokens(), toTokenType(arg)))));
		functions.registerFunction(null, "anytoken", entityFunction((entity, args) -> args.stream()
				.anyMatch(arg -> TokenStreamUtils.contains(entity.ownStartTokens(), toTokenType(arg)))));
		functions.registerFunction(null, "token-sequence",
				entityFunction((entity, args) -> TokenStreamUtils.containsSequence(entity.ownStartTokens(),
						args.stream().map(ShallowEntityXPath::toTokenType).toArray(ETokenType[]::new))));
		return functions;
	}

	/** Cache of compiled name patterns. */
	private static final Map<String, Pattern> PATTERNS = new ConcurrentHashMap<>();

	/** Compiles the given regular expression (case ignored). */
	private static Pattern compile(String regex) {
		return PATTERNS.computeIfAbsent(regex, key -> Pattern.compile(key, Pattern.CASE_INSENSITIVE));
	}

	/** Returns the given strings in lower case. */
	private static Set<String> lowerCase(List<String> strings) {
		Set<String> result = new HashSet<>();
		for (String string : strings) {
			result.add(string.toLowerCase(Locale.ROOT));
		}
		return result;
	}

	/** Returns the token type of the given name (case ignored). */
	private static ETokenType toTokenType(String name) {
		return ETokenType.valueOf(name.toUpperCase(Locale.ROOT).replace('-', '_'));
	}

	/**
	 * Returns the modifiers of the entity: the texts (lower case) of the keywords
	 * among its start tokens before the first parenthesis, brace, assignment or
	 * colon.
	 */
	private static Set<String> getModifiers(ShallowEntity entity) {
		Set<String> modifiers = new HashSet<>();
		for (IToken token : entity.ownStartTokens()) {
			ETokenType type = token.getType();
			if (type == ETokenType.LPAREN || type == ETokenType.LBRACE || type == ETokenType.EQ
					|| type == ETokenType.SEMICOLON) {
				break;
			}
			if (type.isKeyword()) {
				modifiers.add(token.getText().toLowerCase(Locale.ROOT));
			}
		}
		return modifiers;
	}

	/**
	 * Creates a function that tests the context entity with the given predicate
	 * on the entity and the string values of the arguments.
	 */
	private static Function entityFunction(BiPredicate<ShallowEntity, List<String>> test) {
		return (Context context, List args) -> {
			List<?> nodes = context.getNodeSet();
			if (nodes.isEmpty() || !(nodes.get(0) instanceof ShallowEntity entity)) {
				return Boolean.FALSE;
			}
			List<String> stringArgs = new ArrayList<>();
			for (Object arg : args) {
				stringArgs.add(toStringValue(arg));
			}
			try {
				return test.test(entity, stringArgs);
			} catch (IllegalArgumentException e) {
				throw new FunctionCallException(e.getMessage(), e);
			}
		};
	}

	/** Returns the string value of a function argument. */
	private static String toStringValue(Object arg) {
		if (arg instanceof List<?> list) {
			return list.isEmpty() ? "" : String.valueOf(list.get(0));
		}
		return String.valueOf(arg);
	}

	/** The document node above a tree whose top-most entity is no document root. */
	private record VirtualDocument(ShallowEntity top) {
	}

	/** Navigator over shallow entities for jaxen. */
	private static final class ShallowEntityNavigator extends DefaultNavigator {

		private static final long serialVersionUID = 1L;

		/** {@inheritDoc} */
		@Override
		public Iterator<?> getChildAxisIterator(Object node) {
			if (node instanceof VirtualDocument document) {
				return List.of(document.top()).iterator();
			}
			if (node instanceof ShallowEntity entity) {
				return entity.getChildren().iterator();
			}
			return Collections.emptyIterator();
		}

		/** {@inheritDoc} */
		@Override
		public Iterator<?> getParentAxisIterator(Object node) {
			Object parent = getParentNode(node);
			if (parent == null) {
				return Collections.emptyIterator();
			}
			return List.of(parent).iterator();
		}

		/** {@inheritDoc} */
		@Override
		public Object getParentNode(Object node) {
			if (!(node instanceof ShallowEntity entity) || isDocument(node)) {
				return null;
			}
			if (entity.getParent() != null) {
				return entity.getParent();
			}
			return new VirtualDocument(entity);
		}

		/** {@inheritDoc} */
		@Override
		public Object getDocumentNode(Object node) {
			if (node instanceof VirtualDocument) {
				return node;
			}
			ShallowEntity top = (ShallowEntity) node;
			while (top.getParent() != null) {
				top = top.getParent();
			}
			if (top instanceof DocumentRootShallowEntity) {
				return top;
			}
			return new VirtualDocument(top);
		}

		/** {@inheritDoc} */
		@Override
		public boolean isDocument(Object node) {
			return node instanceof VirtualDocument || node instanceof DocumentRootShallowEntity;
		}

		/** {@inheritDoc} */
		@Override
		public boolean isElement(Object node) {
			return node instanceof ShallowEntity && !isDocument(node);
		}

		/** {@inheritDoc} */
		@Override
		public String getElementName(Object node) {
			return ((ShallowEntity) node).getType().name();
		}

		/** {@inheritDoc} */
		@Override
		public String getElementQName(Object node) {
			return getElementName(node);
		}

		/** {@inheritDoc} */
		@Override
		public String getElementNamespaceUri(Object node) {
			return "";
		}

		/** {@inheritDoc} */
		@Override
		public String getElementStringValue(Object node) {
			ShallowEntity entity = (ShallowEntity) node;
			return entity.getName() == null ? "" : entity.getName();
		}

		/** {@inheritDoc} */
		@Override
		public String getAttributeName(Object node) {
			return "";
		}

		/** {@inheritDoc} */
		@Override
		public String getAttributeQName(Object node) {
			return "";
		}

		/** {@inheritDoc} */
		@Override
		public String getAttributeNamespaceUri(Object node) {
			return "";
		}

		/** {@inheritDoc} */
		@Override
		public String getAttributeStringValue(Object node) {
			return "";
		}

		/** {@inheritDoc} */
		@Override
		public boolean isAttribute(Object node) {
			return false;
		}

		/** {@inheritDoc} */
		@Override
		public boolean isNamespace(Object node) {
			return false;
		}

		/** {@inheritDoc} */
		@Override
		public boolean isComment(Object node) {
			return false;
		}

		/** {@inheritDoc} */
		@Override
		public boolean isText(Object node) {
			return false;
		}

		/** {@inheritDoc} */
		@Override
		public boolean isProcessingInstruction(Object node) {
			return false;
		}

		/** {@inheritDoc} */
		@Override
		public String getCommentStringValue(Object node) {
			return "";
		}

		/** {@inheritDoc} */
		@Override
		public String getNamespaceStringValue(Object node) {
			return "";
		}

		/** {@inheritDoc} */
		@Override
		public String getTextStringValue(Object node) {
			return "";
		}

		/** {@inheritDoc} */
		@Override
		public String getNamespacePrefix(Object node) {
			return "";
		}

		/** {@inheritDoc} */
		@Override
		public XPath parseXPath(String xPath) throws JaxenException {
			return new BaseXPath(xPath, this);
		}
	}
}
