package com.melnevo.index.code_change;

import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;

import java.io.Serializable;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;

import org.solmerio.lib.commons.collections.CounterSet;
import org.solmerio.lib.commons.digest.Digester;
import org.solmerio.lib.commons.digest.MD5Digest;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Contains the content details of a {@link MatchRegion}.
 */
public class MatchRegionContent implements Serializable {

	private static final long serialVersionUID = -5235258485811290202L;

	/** The list of tokens of this region (transient, so not stored in DB) */
	private final transient List<String> tokenTexts = new ArrayList<>();

	/** The types of the {@link #tokenTexts}. */
	private final transient List<ETokenType> tokenTypes = new ArrayList<>();

	/**
	 * The list of tokens of this region, with delimiter tokens and tokens of very short token lists missing (to
	 * ensure that this matches the hash).
	 */
	private final List<String> filteredTokenTexts = new ArrayList<>();

	/** The types of the {@link #filteredTokenTexts}. */
	private final List<ETokenType> filteredTokenTypes = new ArrayList<>();

	/** The counted occurrences of the hashes of the statements. */
	private final CounterSet<MD5Digest> statementHashes = new CounterSet<>();

	/** The language of this region. */
	protected final ELanguage language;

	/** Ctor. */
	protected MatchRegionContent(ELanguage language) {
		this.language = language;
	}

	/** Creates the content of a given token list. */
	public MatchRegionContent(List<IToken> tokens, ELanguage language) {
		this(language);
		appendTokens(tokens);
	}

	/** Appends the given token list to this content. */
	protected void appendTokens(List<IToken> tokens) {
		MessageDigest md5 = Digester.getMD5();

		for (IToken token : tokens) {
			tokenTexts.add(token.getText());
			tokenTypes.add(token.getType());
			// Delimiters are kept in the raw token lists but left out of the filtered lists and
			// the hash.
			if (token.getType().getTokenClass() == ETokenType.ETokenClass.DELIMITER) {
				continue;
			}
			// Lists of two or fewer tokens add nothing to the filtered lists or hash, yet a hash
			// is still counted below.
			if (tokens.size() <= 2) {
				continue;
			}
			filteredTokenTexts.add(token.getText());
			filteredTokenTypes.add(token.getType());
			// Only token types feed the statement hash, so renaming identifiers keeps the hash.
			md5.update(StringUtils.stringToBytes(token.getType().name()));
		}
		// Each call adds exactly one statement hash, even when nothing was fed to the digest.
		this.statementHashes.inc(new MD5Digest(md5));
	}

	/**
	 * Returns the counted hash values of the statements. Only the token types are part of the hash, not the token
	 * texts.
	 */
	public CounterSet<MD5Digest> getStatementHashes() {
		return statementHashes;
	}

	/**
	 * Returns a hash over the contained token texts and their types. This may be used to efficiently compare the
	 * contents of two regions (i.e. identical regions should have the same hash).
	 */
	public String calculateContentHash() {
		MessageDigest md5 = Digester.getMD5();
		// Uses the transient lists, so after deserialization they are empty and every region
		// yields the same hash.
		for (int i = 0; i < tokenTexts.size(); i++) {
			md5.update(StringUtils.stringToBytes(tokenTexts.get(i)));
			md5.update(StringUtils.stringToBytes(tokenTypes.get(i).name()));
		}

		return Digester.createMD5Digest(md5.digest());
	}

	/** Returns the filtered tokens. */
	public List<String> getFilteredTokenTexts() {
		return filteredTokenTexts;
	}

	/** Returns the token types of the filtered tokens. */
	public List<ETokenType> getFilteredTokenTypes() {
		return filteredTokenTypes;
	}

	/**
	 * Returns whether the content is trivial: at most one statement without nested statements (e.g. the body of a
	 * getter or setter, or an empty one).
	 */
	public boolean isTrivial() {
		return statementHashes.getTotal() <= 1;
	}

	/** Returns the language. */
	public ELanguage getLanguage() {
		return language;
	}
}
