package org.solmerio.engine.index.code_clones.core;

import eu.galriro.check.framework.scanner.ETokenType;

/** A unit made of a single token. */
public class TokenUnit extends Unit {

	/** The type of the token. */
	private final ETokenType type;

	/** Constructor. */
	public TokenUnit(String content, int filteredStartOffset, int filteredEndOffset, String elementUniformPath,
			ETokenType type, int indexInElement) {
		super(filteredStartOffset, filteredEndOffset, elementUniformPath, content, indexInElement);
		this.type = type;
	}

	/** Returns the type of the token. */
	public ETokenType getType() {
		return type;
	}
}
