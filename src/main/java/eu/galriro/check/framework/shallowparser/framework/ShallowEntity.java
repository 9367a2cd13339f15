package eu.galriro.check.framework.shallowparser.framework;

import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.function.IntUnaryOperator;
import java.util.function.Predicate;

import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.UnmodifiableList;
import java.util.Collection;

/**
 * An entity recognized by a shallow parser: a type, method, attribute,
 * statement, module or meta entity, with a subtype (e.g. {@code class} or
 * {@code if}), a name, and the range of tokens it covers in the token list of
 * its file. Entities form a tree; the tokens of an entity that belong to none
 * of its children are its own tokens, those before the first child its start
 * tokens.
 */
public class ShallowEntity implements Serializable {

	private static final long serialVersionUID = 1L;

	/** The type. */
	private final EShallowEntityType type;

	/** The subtype. */
	private final String subtype;

	/** The name (may be null). */
	private final String name;

	/** All tokens of the file. */
	private final List<IToken> tokens;

	/** The index of the first token of this entity. */
	private final int startTokenIndex;

	/** The index after the last token of this entity, -1 while not known. */
	private int endTokenIndex = -1;

	/** Whether the parser found the proper end of the entity. */
	private boolean completed = true;

	/** The parent, null for top-level entities. */
	private ShallowEntity parent;

	/** The children. */
	private final List<ShallowEntity> children = new ArrayList<>();

	/** Constructor. */
	public ShallowEntity(EShallowEntityType type, String subtype, String name, List<IToken> tokens,
			int startTokenIndex) {
		this.type = type;
		this.subtype = subtype;
		this.name = name;
		this.tokens = tokens;
		this.startTokenIndex = startTokenIndex;
	}

	/** Returns the type. */
	public EShallowEntityType getType() {
		return type;
	}

	/** Returns the subtype (e.g. {@code class}, {@code if}, {@code local variable}). */
	public String getSubtype() {
		return subtype;
	}

	/** Returns the name (e.g. of the class or method; the keyword of statements); may be null. */
	public String getName() {
		return name;
	}

	/** Returns the parent, null for top-level entities. */
	public ShallowEntity getParent() {
		return parent;
	}

	/** Adds a child at the end. */
	public void addChild(ShallowEntity child) {
		child.parent = this;
		children.add(child);
	}

	/** Returns the children. */
	public UnmodifiableList<ShallowEntity> getChildren() {
		return CollectionUtils.asUnmodifiable(children);
	}

	/** Returns whether the entity has children. */
	public boolean hasChildren() {
		return !children.isEmpty();
	}

	/** Returns the children of the given type. */
	public List<ShallowEntity> getChildrenOfType(EShallowEntityType childType) {
		List<ShallowEntity> result = new ArrayList<>();
		for (ShallowEntity child : children) {
			if (child.type == childType) {
				result.add(child);
			}
		}
		return result;
	}

	/** Returns all tokens of the file the entity belongs to. */
	public UnmodifiableList<IToken> getAllTokens() {
		return CollectionUtils.asUnmodifiable(tokens);
	}

	/** Returns the index (in {@link #getAllTokens()}) of the first token. */
	public int getStartTokenIndex() {
		return startTokenIndex;
	}

	/** Returns the index of the first token relative to the first token of the parent (or absolute). */
	public int getRelativeStartTokenIndex() {
		if (parent == null) {
			return startTokenIndex;
		}
		return startTokenIndex - parent.startTokenIndex;
	}

	/** Returns the index (in {@link #getAllTokens()}) after the last token. */
	public int getEndTokenIndex() {
		if (endTokenIndex < 0) {
			return Math.max(startTokenIndex, tokens.size());
		}
		return endTokenIndex;
	}

	/** Sets the index after the last token. */
	public void setEndTokenIndex(int endTokenIndex) {
		this.endTokenIndex = endTokenIndex;
	}

	/** Returns whether the parser found the proper end of the entity. */
	public boolean isCompleted() {
		return completed;
	}

	/** Marks the entity as incomplete: the parser did not find its proper end. */
	public void setIncomplete() {
		completed = false;
	}

	/** Returns whether the entity contains no tokens. */
	public boolean isEmpty() {
		return getEndTokenIndex() <= startTokenIndex;
	}

	/** Returns whether the entity has a start token. */
	public boolean hasValidStartToken() {
		return startTokenIndex < tokens.size();
	}

	/** Returns all tokens of the entity, including those of its children. */
	public UnmodifiableList<IToken> includedTokens() {
		return CollectionUtils.asUnmodifiable(tokens.subList(startTokenIndex, getEndTokenIndex()));
	}

	/** Returns the tokens of the entity before its first child (all tokens if it has none). */
	public UnmodifiableList<IToken> ownStartTokens() {
		int end = children.isEmpty() ? getEndTokenIndex() : children.get(0).startTokenIndex;
		return CollectionUtils.asUnmodifiable(tokens.subList(startTokenIndex, Math.max(startTokenIndex, end)));
	}

	/** Returns the tokens of the entity after its last child (all tokens if it has none). */
	public UnmodifiableList<IToken> ownEndTokens() {
		int start = startTokenIndex;
		if (!children.isEmpty()) {
			start = children.get(children.size() - 1).getEndTokenIndex();
		}
		return CollectionUtils.asUnmodifiable(tokens.subList(start, Math.max(start, getEndTokenIndex())));
	}

	/**
	 * Returns the runs of tokens of the entity that belong to none of its
	 * children: the start tokens, the tokens between children and the end
	 * tokens. Empty runs are left out.
	 */
	public List<UnmodifiableList<IToken>> ownTokens() {
		List<UnmodifiableList<IToken>> result = new ArrayList<>();
		int start = startTokenIndex;
		for (ShallowEntity child : children) {
			if (child.startTokenIndex > start) {
				result.add(CollectionUtils.asUnmodifiable(tokens.subList(start, child.startTokenIndex)));
			}
			start = Math.max(start, child.getEndTokenIndex());
		}
		if (getEndTokenIndex() > start) {
			result.add(CollectionUtils.asUnmodifiable(tokens.subList(start, getEndTokenIndex())));
		}
		return result;
	}

	/** Returns the first line (1-based) of the entity. */
	public int getStartLine() {
		if (getEndTokenIndex() > startTokenIndex) {
			return tokens.get(startTokenIndex).getLineNumber() + 1;
		}
		if (!children.isEmpty()) {
			return children.get(0).getStartLine();
		}
		return 1;
	}

	/** Returns the last line (1-based) of the entity. */
	public int getEndLine() {
		if (getEndTokenIndex() > startTokenIndex) {
			IToken lastToken = tokens.get(getEndTokenIndex() - 1);
			if (lastToken.getType() == ETokenType.EOL) {
				// the line end belongs to the line it ends
				return lastToken.getLineNumber() + 1;
			}
			return lastToken.getLineNumber() + countLineBreaks(lastToken.getText()) + 1;
		}
		if (!children.isEmpty()) {
			return children.get(children.size() - 1).getEndLine();
		}
		return getStartLine();
	}

	/** Counts the line breaks in the given text. */
	private static int countLineBreaks(String text) {
		int count = 0;
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			if (c == '\n' || (c == '\r' && (i + 1 >= text.length() || text.charAt(i + 1) != '\n'))) {
				count++;
			}
		}
		return count;
	}

	/** Returns the offset of the first character of the entity. */
	public int getStartOffset() {
		return tokens.get(startTokenIndex).getOffset();
	}

	/** Returns the offset of the last character of the entity. */
	public int getEndOffset() {
		return tokens.get(getEndTokenIndex() - 1).getEndOffset() - 1;
	}

	/** Traverses the entity and its descendants with the given visitor. */
	public void traverse(IShallowEntityVisitor visitor) {
		if (visitor.visit(this)) {
			for (ShallowEntity child : new ArrayList<>(children)) {
				child.traverse(visitor);
			}
		}
		visitor.endVisit(this);
	}

	/** Returns a one-line description of this entity (without children). */
	public String toLocalString() {
		return type + ": " + subtype + ": " + name + " (lines " + getStartLine() + "-" + getEndLine()
				+ (completed ? "" : ", incomplete") + ")";
	}

	/** Returns this entity and its descendants, one per line, indented by depth. */
	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		appendTo(builder, "");
		return builder.toString();
	}

	/** Appends this entity and its descendants with the given indentation. */
	private void appendTo(StringBuilder builder, String indent) {
		builder.append(indent).append(toLocalString()).append('\n');
		for (ShallowEntity child : children) {
			child.appendTo(builder, indent + "  ");
		}
	}

	/** Traverses each of the given entities (and their children) with the given visitor, in list order. */
	public static void traverse(Collection<? extends ShallowEntity> entities, IShallowEntityVisitor visitor) {
		for (ShallowEntity entity : entities) {
			entity.traverse(visitor);
		}
	}

	/**
	 * Returns a deep copy of this entity and its descendants that refers to the
	 * given token list (a copy of {@link #getAllTokens()}; null to share this
	 * entity's list). The copy has no parent.
	 */
	public ShallowEntity deepCloneWithoutCloningTokens(List<IToken> tokens) {
		List<IToken> newTokens = tokens == null ? this.tokens : tokens;
		return copy(newTokens, index -> index, entity -> true);
	}

	/** Copies the entity with the token indices mapped; children for which keep fails are left out. */
	private ShallowEntity copy(List<IToken> newTokens, IntUnaryOperator indexMap,
			Predicate<ShallowEntity> keep) {
		ShallowEntity copy = new ShallowEntity(type, subtype, name, newTokens, indexMap.applyAsInt(startTokenIndex));
		copy.endTokenIndex = endTokenIndex < 0 ? -1 : indexMap.applyAsInt(endTokenIndex);
		copy.completed = completed;
		for (ShallowEntity child : children) {
			if (keep.test(child)) {
				copy.addChild(child.copy(newTokens, indexMap, keep));
			}
		}
		return copy;
	}

	/**
	 * Removes the tokens matching the predicate from the entities (which must
	 * share one token list): the entities in the list are replaced by copies
	 * referring to the token list without those tokens; entities left without
	 * tokens are dropped.
	 */
	public static void removeTokens(List<ShallowEntity> entities, Predicate<IToken> remove) {
		if (entities.isEmpty()) {
			return;
		}
		List<IToken> oldTokens = entities.get(0).tokens;
		int[] newIndex = new int[oldTokens.size() + 1];
		List<IToken> newTokens = new ArrayList<>(oldTokens.size());
		for (int i = 0; i < oldTokens.size(); i++) {
			newIndex[i] = newTokens.size();
			if (!remove.test(oldTokens.get(i))) {
				newTokens.add(oldTokens.get(i));
			}
		}
		newIndex[oldTokens.size()] = newTokens.size();
		Predicate<ShallowEntity> keep = entity -> newIndex[entity.startTokenIndex] < newIndex[entity
				.getEndTokenIndex()];
		List<ShallowEntity> result = new ArrayList<>();
		for (ShallowEntity entity : entities) {
			if (keep.test(entity)) {
				result.add(entity.copy(newTokens, index -> newIndex[index], keep));
			}
		}
		entities.clear();
		entities.addAll(result);
	}
}
