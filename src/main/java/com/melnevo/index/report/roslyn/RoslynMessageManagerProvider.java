package com.melnevo.index.report.roslyn;

import com.melnevo.index.configuration.tools.ExternalAnalysisFindingsConfiguration;
import com.melnevo.index.configuration.tools.message.CSCompilerWarningsMessageManager;
import com.melnevo.index.configuration.tools.message.ExternalAnalysisToolMessageManager;
import com.melnevo.index.configuration.tools.message.FxCopMessageManager;
import com.melnevo.index.configuration.tools.message.IMessageManager;
import com.melnevo.index.configuration.tools.message.RulePrefixMessageManagerBase;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.configuration.ProjectConfigurationException;
import org.solmerio.engine.index.configuration.model.EAnalysisTool;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.logging.ILogger;

/**
 * The Roslyn report parser can receive results from many different static analysis tools. These tools may rely on
 * Roslyn themselves or run on top of Roslyn analysis, like FxCop. To update finding information in Melnevo, the
 * results coming from these tools have to be represented as finding group information with readable names and
 * categories. This logic is provided by {@link IMessageManager} implementations. This class determines what message
 * manager to use with the given rule IDs mentioned in the report.
 */
public class RoslynMessageManagerProvider {

	/**
	 * The expected schema of rule IDs:
	 * 
	 * {INSTRUMENTATION_CODE}{ID}
	 * 
	 * With {INSTRUMENTATION_CODE} being an all capitalized code of 2 or 3 chars, e.g. 'CA' for FxCop rules, and {ID}
	 * being the numeric, instrumentation specific id for the given rule.
	 */
	private static final Pattern RULE_PREFIX_PATTERN = Pattern.compile("([A-Z]{2,3})[0-9]+");

	/** All instrumentation rule prefix codes mapped to their message manager. */
	private final Map<String, RulePrefixMessageManagerBase> rulePrefixToMessageManager;

	/** Logger to print warnings and potential problems to. */
	private final ILogger logger;

	/**
	 * Creates an instance with the given logger to store warnings.
	 * 
	 * @throws ProjectConfigurationException
	 *             for problems about external findings descriptions.
	 */
	public RoslynMessageManagerProvider(ILogger logger) throws ProjectConfigurationException {
		// Fails fast here, because getPrefix logs an error through this logger for every rule ID
		// that does not match the pattern.
		CCSMAssert.isNotNull(logger, "Message manager provider requires a non-null logger.");

		// Each manager is keyed by its own rule prefix. If two managers report the same prefix,
		// the one iterated last wins, and hash-set order decides which that is.
		Set<RulePrefixMessageManagerBase> messageManagers = CollectionUtils.asHashSet(
				FxCopMessageManager.getInstance(), CSCompilerWarningsMessageManager.getInstance());
		this.logger = logger;
		rulePrefixToMessageManager = new HashMap<>();
		for (RulePrefixMessageManagerBase messageManager : messageManagers) {
			rulePrefixToMessageManager.put(messageManager.getRulePrefix(), messageManager);
		}
	}

	/**
	 * Returns the message manager to be used to get information about the given rule id.
	 * <p>
	 * Note: This method might return <code>null</code> if this class cannot handle the given rule ID.
	 */
	public IMessageManager getMessageManger(String ruleId) throws IOException, SolmeRioException {
		// Null when the ID does not match RULE_PREFIX_PATTERN, e.g. "CA1822" gives "CA", while
		// "IDE0005" (4 letters) or "CA12a" give null.
		String prefix = getPrefix(ruleId);
		IMessageManager messageManager = null;
		if (prefix != null) {
			messageManager = rulePrefixToMessageManager.get(prefix);
		}
		// A matching prefix alone is not enough. If the prefix manager does not know this exact
		// rule, the generic Roslyn external-findings manager gets a chance, so unknown-prefix IDs
		// still resolve when they are configured there.
		if (messageManager == null || !messageManager.hasRule(ruleId)) {
			EAnalysisTool tool = EAnalysisTool.ROSLYN;
			// The findings descriptions are read again on every call that reaches this branch, so
			// each unmatched rule ID costs a read that may throw IOException or SolmeRioException.
			messageManager = ExternalAnalysisToolMessageManager.getInstance(tool,
					ExternalAnalysisFindingsConfiguration.readNonCustomExternalFindingsDescriptions(tool));
		}

		// Checked again because the fallback manager may not know the rule either. Callers must
		// treat null as "skip this rule".
		if (messageManager != null && messageManager.hasRule(ruleId)) {
			return messageManager;
		}
		return null;
	}

	/** Returns instrumentation prefix of given rule. */
	private String getPrefix(String ruleId) {
		Matcher matcher = RULE_PREFIX_PATTERN.matcher(ruleId);
		if (matcher.matches()) {
			return matcher.group(1);
		} else {
			// Only logs; the caller still tries the generic Roslyn manager with the full ID.
			logger.error("Rule '" + ruleId + "' doesn't match the expected pattern '" + RULE_PREFIX_PATTERN.pattern()
					+ "'.");
		}
		return null;
	}
}
