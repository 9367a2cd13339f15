package com.melnevo.index.check;

import eu.galriro.check.framework.core.CheckInfo;
import eu.galriro.check.framework.core.CheckInstance;
import eu.galriro.check.framework.core.ECheckParameter;
import eu.galriro.check.framework.core.registry.CheckRegistry;
import eu.galriro.check.framework.scanner.ELanguage;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import org.solmerio.engine.core.bundle.BundleInfo;
import org.solmerio.engine.core.logging.ISolmeRioLogger;
import org.solmerio.engine.core.logging.testutils.LoggerMock;
import org.solmerio.engine.index.shared.IndexFinding;
import org.solmerio.engine.index.shared.TokenElementInfo;

/**
 * Runs checks on one source text as {@link CheckProcessor} does: the checks are registered by the
 * check bundle's context, instantiated by the {@link CheckRegistry}, get their options from a
 * {@link CheckOptionStore} read from XML, share one {@link CheckContext}, and get the syntax trees,
 * type resolution and clang translation unit their parameters ask for. Findings are rendered as "location message".
 */
public class CheckRunner extends CheckProcessorBase {

	/** The logger handed to the checks. */
	private static final ISolmeRioLogger LOGGER = new LoggerMock();

	static {
		// The checks' bundle context is built once per class load, before any run. Without it the
		// registry knows no checks, and every lookup below fails with "Not registered".
		try {
			// The check bundle's directory is resolved relative to the location the registry class
			// was loaded from.
			File classes = new File(CheckRegistry.class.getProtectionDomain().getCodeSource().getLocation().toURI());
			new com.melnevo.check.BundleContext(
					new BundleInfo("com.melnevo.check", new File(classes, "com.melnevo.check"), classes));
		} catch (Exception e) {
			// Any failure here makes the class unusable for the rest of the JVM, not just for one
			// run.
			throw new ExceptionInInitializerError(e);
		}
	}

	/** Runs the given checks with their default options. */
	public static List<String> run(String uniformPath, ELanguage language, String code, Class<?>... checkClasses)
			throws Exception {
		return run(uniformPath, language, code, Map.of(), checkClasses);
	}

	/** Runs the given checks with the given option values (by check class and option name). */
	public static List<String> run(String uniformPath, ELanguage language, String code,
			Map<Class<?>, Map<String, Object>> optionValues, Class<?>... checkClasses) throws Exception {
		Map<String, Map<String, Object>> optionValuesByName = new HashMap<>();
		optionValues.forEach((checkClass, values) -> optionValuesByName.put(checkClass.getName(), values));
		return run(uniformPath, language, code, optionValuesByName,
				Stream.of(checkClasses).map(Class::getName).toList());
	}

	/** Runs the checks of the given class names with the given option values (by check class name). */
	public static List<String> run(String uniformPath, ELanguage language, String code,
			Map<String, Map<String, Object>> optionValues, List<String> checkClassNames) throws Exception {
		List<String> identifiers = new ArrayList<>();
		CheckOptionStore store = new CheckOptionStore();
		for (String checkClassName : checkClassNames) {
			// The lookup is by fully qualified class name. A class the bundle context did not
			// register fails the run with an AssertionError.
			CheckInfo info = CheckRegistry.getInstance().getChecksInfos().stream()
					.filter(candidate -> candidate.getCheckClassName().equals(checkClassName)).findFirst()
					.orElseThrow(() -> new AssertionError("Not registered: " + checkClassName));
			identifiers.add(info.getIdentifier());
			// Only options named in the given values are stored. The type comes from the check's
			// declared option, so the name must be one the check declares.
			optionValues.getOrDefault(checkClassName, Map.of()).forEach((name, value) -> store
					.putValue(info.getIdentifier(), name, value, info.getOptions().get(name).getType()));
		}
		List<CheckInstance> checks = CheckRegistry.getInstance().instantiateChecks(identifiers, LOGGER);
		// The options go through XML and back, so checks receive values in the form read from XML.
		CheckOptionStore options = CheckOptionStore.deserializeFromXml(store.serializeAsXml());
		CheckContext context = new CheckContext(LOGGER, null, null);
		for (CheckInstance check : checks) {
			// Options are applied before initialize, and all checks share the one context.
			options.applyCheckOptions(check);
			check.initialize();
			check.setContext(context);
		}
		// The context is reset once, so every check sees the same token element info for this
		// path.
		context.reset(TokenElementInfo.createWithLocalPreprocessing(uniformPath, language, code));
		CheckRunner runner = new CheckRunner();
		for (CheckInstance check : checks) {
			// A check that does not support the language is skipped and contributes no findings.
			if (check.getCheckInfo().getSupportedLanguages().contains(language)) {
				runner.prepare(context, check.getCheckInfo());
				check.execute();
			}
		}
		List<String> result = new ArrayList<>();
		// Only findings filed under this uniform path are returned. If there are none, the result
		// is an empty list.
		for (IndexFinding finding : context.getUniformPathToFindings().getCollectionOrEmpty(uniformPath)) {
			result.add(finding.getLocation().toLocationString() + " " + finding.getMessage());
		}
		return result;
	}

	/** Prepares the context for the check as {@code CheckProcessor.prepareContext} does. */
	private void prepare(CheckContext context, CheckInfo info) throws Exception {
		context.setCheckName(info.getName());
		if (info.getParameters().contains(ECheckParameter.ABSTRACT_SYNTAX_TREE)) {
			// Both syntax trees are rebuilt for every check that asks for them.
			createUnfilteredAbstractSyntaxTree(context);
			createFilteredAbstractSyntaxTree(context);
		}
		// Type tracking is created at most once per context and then reused by later checks.
		if (!context.hasTypeTracking() && info.getParameters().contains(ECheckParameter.TYPE_RESOLUTION)) {
			createTypeTracking(context);
		}
		if (info.getParameters().contains(ECheckParameter.CLANG)) {
			createClangTranslationUnit(context);
		}
	}

	@Override
	protected ISolmeRioLogger getLogger() {
		return LOGGER;
	}

	@Override
	public Object process() {
		return null;
	}
}
