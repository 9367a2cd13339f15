package eu.galriro.check.framework.shallowparser;

import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

import java.util.List;

/** A shallow parser: finds the entities (types, methods, statements, ...) in the tokens of a file. */
public interface IShallowParser {

	/**
	 * Parses the given tokens and returns the top-level entities. Comments are
	 * left out; the entities refer to the tokens without comments. Parsing never
	 * fails: entities whose end is missing are marked incomplete.
	 */
	List<ShallowEntity> parseTopLevel(List<IToken> tokens);
}
