package eu.galriro.check.framework.util.clike;

import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

import java.util.List;
import java.util.Objects;

import org.solmerio.lib.commons.collections.CollectionUtils;

/**
 * A block executed under a condition: the body of an if, else-if or else
 * branch, or the statements of a case or default clause of a switch.
 */
public class ConditionalBlock {

	/** The kind of block. */
	private final EConditionalBlockType type;

	/** The tokens of the condition (empty for else and default). */
	private final List<IToken> condition;

	/** The statements of the block. */
	private final List<ShallowEntity> content;

	/** Constructor. */
	public ConditionalBlock(EConditionalBlockType type, List<IToken> condition, List<ShallowEntity> content) {
		this.type = type;
		this.condition = condition;
		this.content = content;
	}

	/** Returns the kind of block. */
	public EConditionalBlockType getType() {
		return type;
	}

	/** Returns the tokens of the condition (empty for else and default). */
	public List<IToken> getCondition() {
		return CollectionUtils.asUnmodifiable(condition);
	}

	/** Returns the statements of the block. */
	public List<ShallowEntity> getContent() {
		return CollectionUtils.asUnmodifiable(content);
	}

	/** Returns whether the block has statements. */
	public boolean hasContent() {
		return !content.isEmpty();
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof ConditionalBlock other)) {
			return false;
		}
		return type == other.type && condition.equals(other.condition) && content.equals(other.content);
	}

	@Override
	public int hashCode() {
		return Objects.hash(type, condition, content);
	}

	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder(type.toString());
		for (IToken token : condition) {
			builder.append(' ').append(token.getText());
		}
		return builder.append(" (").append(content.size()).append(" statements)").toString();
	}

	/** The kinds of conditional blocks. */
	public enum EConditionalBlockType {

		/** The body of an if. */
		IF,

		/** The body of an else-if. */
		ELSE_IF,

		/** The body of an else. */
		ELSE,

		/** A switch, the surrounding statement of case blocks. */
		SWITCH,

		/** The statements of a case clause. */
		CASE,

		/** The statements of a default clause. */
		DEFAULT
	}
}
