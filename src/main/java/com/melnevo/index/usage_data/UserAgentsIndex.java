/*
 * Records which browsers and plugin agents each user has used, storing one Long per key that
 * wipeExpiredData treats as a millisecond timestamp. Browser agents are reduced to family and
 * major version through UserAgentParser, giving keys of three parts. Agents with the plugin prefix
 * are stored whole, giving keys of two parts. wipeExpiredData scans all entries once, keeps only
 * the highest major version per user and product, and also drops malformed keys and entries older
 * than 90 days. getUserAgentFrequency counts the stored keys per product.
 */
package com.melnevo.index.usage_data;

import java.time.Duration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Optional;
import java.util.Set;
import java.util.regex.MatchResult;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.persistence.index.IGlobalIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.ValueIndex;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.StorageUtils;
import org.solmerio.lib.commons.collections.CounterSet;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.collections.TwoDimHashMap;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Stores the browser and melnevo plugins using the platform. With browsers we
 * parse the user agent to only save the browser family and its major version.
 */
@Index(name = UserAgentsIndex.INDEX_NAME, options = {EStorageOption.BACKUP})
public class UserAgentsIndex implements IGlobalIndex {

	private static final Logger LOGGER = LogManager.getLogger();

	/** Age after which stored user agent data is removed. */
	private static final long DATA_EXPIRATION_PERIOD = Duration.ofDays(90).toMillis();

	/**
	 * Separates the parts of a key. Occurrences in the user name or agent string
	 * are replaced before the key is built.
	 */
	private static final String KEY_SEPARATOR = "#!#";

	// Agents starting with this prefix skip the parser and are stored whole; wipeExpiredData
	// checks it again on two-part keys.
	private static final String MELNEVO_USER_AGENT_IDENTIFIER = "com.melnevo.";

	// Group 1 is the plugin identifier up to the first "/", and group 2 is the digits after it.
	// For "com.melnevo.eclipse/ 9.2" this gives "com.melnevo.eclipse" and 9.
	private static final Pattern MELNEVO_AGENT_PATTERN = Pattern.compile("(com\\.teamscale\\..*?)/\\s*(\\d+)");

	static final String INDEX_NAME = "user-agents";

	// Holds key to timestamp; the raw store is kept as well so getUserAgentFrequency can list keys
	// directly.
	private final ValueIndex<Long> delegate;

	private final IStore store;

	public UserAgentsIndex(IStore store) {
		this.store = store;
		delegate = ValueIndex.forLong(store);
	}

	/**
	 * Updates the index with the given user agents.
	 */
	public void updateUserAgents(TwoDimHashMap<String, String, Long> userAgents) throws StorageException {
		// Two browser strings that parse to the same family and major version for one user produce
		// the same key, and both pairs are added.
		PairList<String, Long> values = new PairList<>();
		for (String user : userAgents.getFirstKeys()) {
			for (String userAgent : userAgents.getSecondKeys(user)) {
				if (StringUtils.isEmpty(userAgent)) {
					LOGGER.error("Had an empty user agent in the input, which is not permitted!");
					continue;
				}
				// Browser keys are "user#!#family#!#major". Melnevo plugin keys are
				// "user#!#fullAgentString" with no third part. wipeExpiredData tells the two kinds
				// apart by the number of parts.
				values.add(createUserAgentKey(user, userAgent), userAgents.getValue(user, userAgent));
			}
		}
		delegate.setValues(values);
	}

	private static String createUserAgentKey(String user, String userAgentString) {
		// If the parser yields family F and major 120 for user u, the key is "u#!#F#!#120"; a
		// plugin agent A gives "u#!#A".
		if (!userAgentString.startsWith(MELNEVO_USER_AGENT_IDENTIFIER)) {
			UserAgentParser.UserAgent userAgent = UserAgentParser.parse(userAgentString);
			return createKey(user, userAgent.family(), userAgent.major());
		} else {
			return createKey(user, userAgentString);
		}
	}

	private static String createKey(String user, String product) {
		// Replacing the separator with "_" keeps the part count fixed when splitting, e.g. user
		// "a#!#b" becomes "a_b".
		return user.replace(KEY_SEPARATOR, "_") +
				KEY_SEPARATOR + product.replace(KEY_SEPARATOR, "_");
	}

	private static String createKey(String user, String product, int majorVersion) {
		return user.replace(KEY_SEPARATOR, "_") +
				KEY_SEPARATOR + product.replace(KEY_SEPARATOR, "_") +
				KEY_SEPARATOR + majorVersion;
	}

	/** Removes data that is older than {@link #DATA_EXPIRATION_PERIOD}. */
	public void wipeExpiredData() throws StorageException {
		// A set, so a key flagged both as superseded and as expired is removed only once.
		Set<String> keysToDelete = new HashSet<>();
		PairList<String, Long> allEntries = delegate.getAllEntries();
		// group User -> Product -> Version
		TwoDimHashMap<String, String, Integer> latestProductVersion = new TwoDimHashMap<>();
		// Per user and plugin product, maps each major version to the full agent strings seen with
		// it, so every key of a superseded version can be deleted.
		TwoDimHashMap<String, String, HashMap<Integer, Set<String>>> equivalentMelnevoUserMap = new TwoDimHashMap<>();

		for (int i = 0; i < allEntries.size(); i++) {
			String key = allEntries.getFirst(i);
			// A limit of 3 gives two parts for plugin keys and three for browser keys.
			String[] parts = StringUtils.splitByWholeSeparator(key, KEY_SEPARATOR, 3);
			if (parts.length < 2) {
				LOGGER.error(
						"Encountered invalid key: {}. This is a sign of a malformed key. Please create a bug ticket.",
						key);
				keysToDelete.add(key);
			} else if (parts.length == 2) {
				String user = parts[0];
				String userAgent = parts[1];
				// A two-part key without the plugin prefix cannot come from updateUserAgents, so
				// it is deleted as malformed.
				if (userAgent.startsWith(MELNEVO_USER_AGENT_IDENTIFIER)) {
					handleMelnevoPlugins(keysToDelete, latestProductVersion, equivalentMelnevoUserMap, user,
							userAgent);
				} else {
					LOGGER.error(
							"Encountered invalid key: {}. This is a sign of a malformed key. Please create a bug ticket.",
							key);
					keysToDelete.add(key);
				}
			} else if (parts.length == 3) {
				String user = parts[0];
				String userAgent = parts[1];
				int majorVersion = Integer.parseInt(parts[2]);
				handleBrowser(keysToDelete, latestProductVersion, majorVersion, user, userAgent);
			}
			// Checked apart from the version logic, so even the latest version is removed once its
			// timestamp is more than 90 days (7,776,000,000 ms) old.
			if ((System.currentTimeMillis() - allEntries.getSecond(i)) > DATA_EXPIRATION_PERIOD) {
				keysToDelete.add(key);
			}
		}
		// All deletions are applied in one call after the scan; the grouping maps exist only for
		// this run.
		delegate.removeValues(keysToDelete);
	}

	/**
	 * Ensures we only save the latest version of each melnevo product/plugin.
	 */
	private static void handleMelnevoPlugins(Set<String> keysToDelete,
											   TwoDimHashMap<String, String, Integer> latestProductVersion, TwoDimHashMap<String, String, HashMap<Integer, Set<String>>> equivalentMelnevoUserMap,
											   String user, String userAgent) {
		// When the pattern does not match, the product is the whole agent string and the version
		// 0, so each unmatched agent forms its own group.
		String product = extractIdentifierFromPluginUserAgent(userAgent);
		Integer majorVersion = extractMajorVersionFromPluginUserAgent(userAgent);
		Set<String> equivalentUsers = equivalentMelnevoUserMap.computeIfAbsent(user, product,
				(u, v) -> new HashMap<>()).computeIfAbsent(majorVersion, v -> new HashSet<>());
		equivalentUsers.add(userAgent);

		// Results do not depend on scan order. For versions 8, then 9, then 7: the 9 deletes all
		// agents recorded under 8, and the 7 is deleted on arrival. Agents with equal versions are
		// all kept.
		Integer latestVersion = latestProductVersion.getValue(user, product);
		if (latestVersion == null) {
			latestProductVersion.putValue(user, product, majorVersion);
		} else if (latestVersion < majorVersion) {
			latestProductVersion.putValue(user, product, majorVersion);
			HashMap<Integer, Set<String>> versionSetMap = equivalentMelnevoUserMap.getValue(user, product);
			// Only the previous latest version needs deleting, because every lower version was
			// already deleted when it was superseded or when it arrived.
			for (String latestUserAgent : versionSetMap.get(latestVersion)) {
				keysToDelete.add(createKey(user, latestUserAgent));
			}
		} else if (latestVersion > majorVersion) {
			keysToDelete.add(createKey(user, userAgent));
		}
	}

	/**
	 * Extracts major version from {@link #MELNEVO_AGENT_PATTERN} match.
	 */
	private static int extractMajorVersionFromPluginUserAgent(String userAgentString) {
		// Only the first match counts; group 2 is all digits, so parseInt fails only when the
		// number overflows an int, and 0 is returned then.
		Matcher matcher = MELNEVO_AGENT_PATTERN.matcher(userAgentString);
		Optional<MatchResult> match = matcher.results().findFirst();
		if (match.isPresent()) {
			String majorVersion = match.get().group(2);
			try {
				return Integer.parseInt(majorVersion);
			} catch (NumberFormatException e) {
				LOGGER.error("Not able to parse the major version from the user agent: {}", userAgentString);
				return 0;
			}
		} else {
			LOGGER.error("Not able to parse the major version from the user agent: {}", userAgentString);
			return 0;
		}
	}

	/**
	 * Extracts plugin identifier from {@link #MELNEVO_AGENT_PATTERN} match.
	 */
	private static String extractIdentifierFromPluginUserAgent(String userAgentString) {
		Matcher matcher = MELNEVO_AGENT_PATTERN.matcher(userAgentString);
		Optional<MatchResult> match = matcher.results().findFirst();
		if (match.isPresent()) {
			// The lazy group stops at the first "/" that is followed by optional whitespace and
			// digits.
			return match.get().group(1);
		} else {
			LOGGER.error("Not able to parse identifier from the user agent: {}", userAgentString);
			return userAgentString;
		}
	}

	private static void handleBrowser(Set<String> keysToDelete,
									  TwoDimHashMap<String, String, Integer> latestProductVersion,
									  int majorVersion, String user, String browserFamily) {
		// A higher version deletes the key of the previous latest, e.g. latest 119 and new 120
		// deletes "u#!#F#!#119". A lower or equal version deletes the current key.
		Integer latestVersion = latestProductVersion.getValue(user, browserFamily);
		if (latestVersion == null) {
			latestProductVersion.putValue(user, browserFamily, majorVersion);
		} else if (latestVersion < majorVersion) {
			latestProductVersion.putValue(user, browserFamily, majorVersion);
			keysToDelete.add(createKey(user, browserFamily, latestVersion));
		} else {
			keysToDelete.add(createKey(user, browserFamily, majorVersion));
		}
	}

	/**
	 * Returns all indexed user agents (browsers and Melnevo plugins) mapping
	 * them to the number of registered users.
	 */
	@SuppressWarnings("unused")
	public CounterSet<String> getUserAgentFrequency() throws StorageException {
		// Each key counts as one user and timestamps are ignored: "u#!#F#!#120" counts under "F
		// 120", while a plugin key counts under its full agent string.
		CounterSet<String> userAgentFrequency = new CounterSet<>();
		for (String key : StorageUtils.listStringKeys(store)) {
			String[] parts = StringUtils.splitByWholeSeparator(key, KEY_SEPARATOR, 3);
			if (parts.length < 2) {
				LOGGER.error("Encountered invalid key: {}", key);
				continue;
			}
			if (parts.length == 2) {
				userAgentFrequency.inc(parts[1]);
				continue;
			}
			userAgentFrequency.inc(parts[1] + " " + parts[2]);
		}
		return userAgentFrequency;
	}
}
