package com.melnevo.index.resource.path_lookup;

import com.google.common.collect.ImmutableList;

import java.util.Collection;
import java.util.Optional;

import org.apache.logging.log4j.Level;
import org.solmerio.engine.core.logging.RateLimiting;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.Pair;

/**
 * {@link IMatchingPathsLookup} that logs if lookups return no results. This is intended to provide easy debugging of
 * failed lookups.
 *
 * Use {@link #wrap} to wrap other implementations of the interface with logging.
 */
public class LoggingMatchingPathsLookup implements IMatchingPathsLookup {
	/** The lookup to be wrapped. */
	private final IMatchingPathsLookup matchingPathsLookup;

	/** Rate limiting for log events. */
	private final RateLimiting rateLimiting;

	/**
	 * Instances are created through wrap, which checks the rate limiter for null.
	 */
	private LoggingMatchingPathsLookup(IMatchingPathsLookup matchingPathsLookup, RateLimiting rateLimiting) {
		this.matchingPathsLookup = matchingPathsLookup;
		this.rateLimiting = rateLimiting;
	}

	/**
	 * Creates a logging wrapper for the given matching paths lookup.
	 *
	 * @param matchingPathsLookup The lookup to be wrapped.
	 * @return logging wrapper.
	 */
	public static LoggingMatchingPathsLookup wrap(IMatchingPathsLookup matchingPathsLookup) {
		// Default rate limiting with a limit of 100.
		return wrap(matchingPathsLookup, new RateLimiting(100));
	}

	/**
	 * Creates a logging wrapper for the given matching paths lookup with a custom {@link RateLimiting}.
	 *
	 * @param matchingPathsLookup The lookup to be wrapped.
	 * @param rateLimiting        {@link RateLimiting} instance for rate-limiting log events.
	 * @return logging wrapper.
	 */
	public static LoggingMatchingPathsLookup wrap(IMatchingPathsLookup matchingPathsLookup,
			RateLimiting rateLimiting) {
		// Only the rate limiter is checked; the wrapped lookup is not checked for null.
		CCSMAssert.isNotNull(rateLimiting, () -> String.format("Expected \"%s\" to be not null", "rateLimiting"));
		return new LoggingMatchingPathsLookup(matchingPathsLookup, rateLimiting);
	}

	@Override
	public ImmutableList<String> lookupSuffix(String suffix) {
		ImmutableList<String> result = this.matchingPathsLookup.lookupSuffix(suffix);
		// A null result from the wrapped lookup is logged as no match and returned unchanged.
		if (result == null || result.isEmpty()) {
			LOGGER.atLevel(this.getLevel()).log("Could not find an exact-suffix matching uniform path for: {}",
					suffix);
		}
		return result;
	}

	private Level getLevel() {
		// WARN is used until the limit is reached, then DEBUG. The callback warns once that
		// messages are being reduced.
		return this.rateLimiting.applyLimit(this, Level.WARN, Level.DEBUG,
				() -> LOGGER.warn("Reduced similar log messages. Turn on debug logging to see all."));
	}

	@Override
	public Optional<Pair<String, ImmutableList<String>>> lookupPath(String path) {
		return this.logPathIfEmpty(path, this.matchingPathsLookup.lookupPath(path));
	}

	@Override
	public Optional<String> lookupBestPath(String path) {
		return this.logPathIfEmpty(path, this.matchingPathsLookup.lookupBestPath(path));
	}

	@Override
	public Optional<String> lookupBestPath(String path, IPathMatchingPlausibilityCheck plausibilityCheck) {
		return this.logPathIfEmpty(path, this.matchingPathsLookup.lookupBestPath(path, plausibilityCheck));
	}

	private <T> Optional<T> logPathIfEmpty(String path, Optional<T> result) {
		if (result.isEmpty()) {
			LOGGER.atLevel(this.getLevel()).log("Could not find a matching uniform path for: {}", path);
		}
		return result;
	}

	private <C extends Collection<E>, E> C logPathIfEmpty(String path, C result) {
		if (result.isEmpty()) {
			LOGGER.atLevel(this.getLevel()).log("Could not find a matching uniform path for: {}", path);
		}
		return result;
	}

	@Override
	public ImmutableList<String> lookupAllPaths(String path) {
		ImmutableList<String> result = this.matchingPathsLookup.lookupAllPaths(path);
		// More than one match is logged as well as no match, since both make the result ambiguous.
		if (result.size() > 1) {
			LOGGER.atLevel(this.getLevel())
					.log("Path lookup (all paths) did return more than one path for: {}", path);
		}
		return this.logPathIfEmpty(path, result);
	}
}
