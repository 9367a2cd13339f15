/*
 * Turns a raw user agent string into a family name and an integer major version. It delegates to a
 * regex-based parser that is built once from two YAML rule sets: the library's bundled rules, then
 * this project's own rules. A missing family becomes "unknown" and a non-numeric version becomes
 * 0. A warning is logged only the first time a given string fails in each way, tracked in a shared
 * concurrent set.
 */
package com.melnevo.index.usage_data;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.lib.commons.resources.Resource;
import org.solmerio.lib.commons.string.StringUtils;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;

import ua_parser.Parser;

/** Uses {@link Parser} to parse the user agent string. */
public final class UserAgentParser {

	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * Its rules are appended after the bundled rules in the combined list passed to the delegate.
	 */
	private static final String ADDITIONAL_RULES_FILE = "/ua_parser/custom_regexes.yaml";

	/**
	 * Entries are the agent string plus a "FAMILY" or "VERSION" suffix, so each kind of failure is
	 * logged once per string; add returns true only for the first caller, even across threads.
	 */
	private static final Set<String> ALREADY_ENCOUNTERED_ERRORS = Collections.newSetFromMap(new ConcurrentHashMap<>());

	/**
	 * Built during class initialization, so an exception from loadParserConfig surfaces as an
	 * initializer error on first use of this class.
	 */
	private static final ua_parser.UserAgentParser DELEGATE = ua_parser.UserAgentParser
			.fromList(loadParserConfig());

	private static List<Map<String, String>> loadParserConfig() {
		List<Resource> inputs = List.of(
				Resource.of(Parser.class, "/ua_parser/regexes.yaml"), Resource.of(UserAgentParser.class, ADDITIONAL_RULES_FILE));
		List<Map<String, String>> parserConfigs = new ArrayList<>();
		Yaml yaml = new Yaml(new SafeConstructor(Parser.getDefaultLoaderOptions()));
		for (Resource resource : inputs) {
			try (InputStream stream = resource.getAsStream()) {
				Map<String, List<Map<String, String>>> regexConfig = yaml.load(stream);
				// Each file must have a non-empty "user_agent_parsers" list or loading aborts with
				// IllegalArgumentException; other top-level sections are ignored.
				List<Map<String, String>> userAgentParsers = regexConfig.getOrDefault("user_agent_parsers", Collections.emptyList());
				if (userAgentParsers.isEmpty()) {
					throw new IllegalArgumentException("No 'user_agent_parsers' found in: %s".formatted(resource));
				}
				parserConfigs.addAll(userAgentParsers);
			} catch (IOException e) {
				throw new UncheckedIOException("Unexpected IOException while loading: %s".formatted(resource), e);
			}
		}
		return parserConfigs;
	}
	
	public static UserAgent parse(String userAgentString) {
		ua_parser.UserAgent userAgent = DELEGATE.parse(userAgentString);
		return postProcess(userAgentString, userAgent);
	}

	private static UserAgent postProcess(String userAgentString, ua_parser.UserAgent userAgent) {
		String family = parseFamily(userAgentString, userAgent.family);
		int major = parseVersion(userAgentString, userAgent.major);
		return new UserAgent(family, major);
	}

	private static String parseFamily(String userAgentString, String familyString) {
		if (StringUtils.isEmpty(familyString)) {
			if (ALREADY_ENCOUNTERED_ERRORS.add(userAgentString + "FAMILY")) {
				LOGGER.warn("Invalid user agent family '{}' returned from user agent parser for user agent string: {}",
						familyString,
						userAgentString);
			}
			return "unknown";
		}
		return familyString;
	}

	private static int parseVersion(String userAgentString, String versionPart) {
		try {
			// Integer.parseInt throws NumberFormatException for null as well as non-numeric text,
			// so "120" gives 120 while null or "" gives 0.
			return Integer.parseInt(versionPart);
		} catch (NumberFormatException e) {
			if (ALREADY_ENCOUNTERED_ERRORS.add(userAgentString + "VERSION")) {
				LOGGER.warn("Invalid version number '{}' returned from user agent parser for user agent string: {}",
						versionPart,
						userAgentString);
			}
			return 0;
		}
	}

	public record UserAgent(String family, int major) {
	}
}
