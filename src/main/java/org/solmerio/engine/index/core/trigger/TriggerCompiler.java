/*
 * Turns named textual trigger descriptions into validated BlockTrigger objects, checking them
 * against the project index schema, the global schema and the block specifications from the
 * loader. For each description, the first line selects a processor. Lines starting with "#!" carry
 * scheduling parameters, store renames and hidden stores. All lines are also parsed as block
 * properties. Every store-related attribute of the processor registers an access on the trigger
 * and gets a placeholder value of the right shape, so that building a ProcessorDeclaration can
 * prove every parameter is set. The batch variant then orders the compiled triggers with
 * TriggerTopSorter.
 */
package org.solmerio.engine.index.core.trigger;

import java.io.IOException;
import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.solmerio.engine.core.driver.DriverUtils;
import org.solmerio.engine.core.driver.declaration.ProcessorDeclaration;
import org.solmerio.engine.core.driver.error.DriverException;
import org.solmerio.engine.core.driver.specification.ProcessorSpecification;
import org.solmerio.engine.core.driver.specification.ProcessorSpecificationAttribute;
import org.solmerio.engine.core.driver.specification.ProcessorSpecificationParameter;
import org.solmerio.engine.core.driver.specification.SpecificationLoader;
import org.solmerio.engine.core.driver.util.PropertyUtils;
import org.solmerio.engine.index.core.KeyDelta;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.index.schema.IndexSchema;
import org.solmerio.engine.persistence.index.schema.SchemaEntry;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.mem.InMemoryStore;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.ListMap;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.reflect.ClassType;
import org.solmerio.lib.commons.string.StringUtils;

/** A compiler that converts trigger descriptions (textual representations) into Triggers. */
public class TriggerCompiler {

	/** Index schema of the project */
	private final IndexSchema projectSchema;

	/** Specification loader containing all blocks */
	private final SpecificationLoader specificationLoader;

	/** Global schema from config repo */
	private final IndexSchema globalSchema;

	/** Create compiler */
	public TriggerCompiler(IndexSchema projectSchema,
			SpecificationLoader specificationLoader, IndexSchema globalSchema) {
		this.projectSchema = projectSchema;
		this.specificationLoader = specificationLoader;
		this.globalSchema = globalSchema;
	}

	/** Compiles a list of triggers. */
	public List<BlockTrigger> compile(
			PairList<String, String> triggerDescriptions)
			throws TriggerCompilationException {
		// Results keep the input order; the first description that fails ends the whole batch with
		// its exception, so no partial list is returned.
		List<BlockTrigger> compiledTriggers = new ArrayList<>();
		for (int i = 0; i < triggerDescriptions.size(); ++i) {
			BlockTrigger trigger = compile(triggerDescriptions.getFirst(i),
					triggerDescriptions.getSecond(i));
			compiledTriggers.add(trigger);
		}

		// Runs only after every description has compiled, so the sorter sees the complete set of
		// triggers together with the project schema.
		new TriggerTopSorter(compiledTriggers, projectSchema)
				.calculateExecutionOrder();

		return compiledTriggers;
	}

	/** For a single trigger */
	public BlockTrigger compile(String triggerName,
			String triggerDescription) throws TriggerCompilationException {

		// Read header. For the moment, we assume each trigger has exactly one
		// separate, clearly formatted line here.
		List<String> lines = StringUtils.splitLinesAsList(triggerDescription);
		// The header must be the first line and hold the block expression; lines.get(0) assumes
		// the description has at least one line.
		ProcessorSpecification processorSpecification = loadProcessorSpecification(
				triggerName, lines.get(0));
		Map<String, String> triggerParameters = new HashMap<>();
		Map<String, String> indexRenameMap = new HashMap<>();
		Set<String> hiddenIndexes = new HashSet<>();
		// Only lines after the header are scanned for "#!" directives; the three collections are
		// filled in place and then handed to the BlockTrigger constructor.
		parseTriggerParameters(triggerName, lines.subList(1, lines.size()),
				triggerParameters, indexRenameMap, hiddenIndexes);

		// The processor name comes from the loaded specification, not from the raw identifier
		// written in the header line.
		BlockTrigger compiledTrigger = new BlockTrigger(triggerName,
				processorSpecification.getName(), triggerParameters,
				indexRenameMap, hiddenIndexes);

		// Receives all lines, header and directives included, because the property parser reads
		// the block parameters from the same text.
		fillStoresAndDeltas(compiledTrigger, processorSpecification, lines);

		// Must run after fillStoresAndDeltas, since the checks read the store and delta sets that
		// addStorageAccess registered there.
		checkParameterConsistency(compiledTrigger);

		return compiledTrigger;
	}

	/** Ensure that configuration of trigger does measure up. */
	private static void checkParameterConsistency(BlockTrigger compiledTrigger)
			throws TriggerCompilationException {

		// A periodic trigger has no delta input to depend on, so any registered delta store is
		// rejected.
		if (compiledTrigger.isPeriodic()) {
			assertCondition(compiledTrigger,
					compiledTrigger.getExpectedDeltaStoreNames().isEmpty(),
					"A periodic trigger may not depend on deltas!");
		}

		if (compiledTrigger.isRunToExhaustion()) {
			// Together with the check above, run-to-exhaustion implies a periodic trigger without
			// deltas.
			assertCondition(
					compiledTrigger,
					compiledTrigger.isPeriodic(),
					ESchedulingParameter.RUN_TO_EXHAUSTION
							.getParameterName()
							+ " may only be set for periodic triggers!");
		}

		checkOverlappingStoreAccess(compiledTrigger);
	}

	/** Ensure that stores are accessed in the same access mode */
	private static void checkOverlappingStoreAccess(
			BlockTrigger compiledTrigger) throws TriggerCompilationException {

		// Counts entries across the three access groups and compares the count with the size of
		// their union. For example, read-only {A, B} and write {B} give expectedSize 3 but a union
		// of 2, so the trigger is rejected because B is used in two modes.
		int expectedSize = 0;

		Set<String> allStores = new HashSet<>();

		expectedSize += compiledTrigger.getReadOnlyStores().size();
		allStores.addAll(compiledTrigger.getReadOnlyStores());

		expectedSize += compiledTrigger.getReadRawStores().size();
		allStores.addAll(compiledTrigger.getReadRawStores());

		expectedSize += compiledTrigger.getWriteStores().size();
		allStores.addAll(compiledTrigger.getWriteStores());

		assertCondition(compiledTrigger, allStores.size() == expectedSize,
				"Some stores are accessed using different read/write access!");

	}

	/**
	 * If the given condition is violated, a {@link TriggerCompilationException}
	 * will be thrown.
	 */
	private static void assertCondition(BlockTrigger compiledTrigger,
			boolean condition, String message)
			throws TriggerCompilationException {
		if (!condition) {
			// Every consistency failure shares this message shape, prefixed with the trigger name.
			throw new TriggerCompilationException("Trigger " + compiledTrigger.getName()
					+ " violates consistency condition: " + message);
		}
	}

	/** Compile block identifier to its specification */
	private ProcessorSpecification loadProcessorSpecification(
			String triggerName, String processorIdentifierLine)
			throws TriggerCompilationException {
		String processorIdentifier;
		try {
			// The header is parsed as a block expression; a parse IOException is rethrown together
			// with the trigger name.
			processorIdentifier = DriverUtils
					.parseBlockExpression(processorIdentifierLine);
		} catch (IOException e) {
			throw new TriggerCompilationException(
					"Invalid trigger description format for trigger "
							+ triggerName + ": " + e.getMessage(), e);
		}
		ProcessorSpecification processorSpecification;
		try {
			// A specification that fails to compile and one that does not exist are reported
			// separately: the first arrives as DriverException, the second as a null result.
			processorSpecification = specificationLoader
					.getProcessorSpecification(processorIdentifier);
		} catch (DriverException e) {
			throw new TriggerCompilationException("Processor "
					+ processorIdentifier + " referenced by " + triggerName
					+ " did not compile: " + e.getMessage(), e);
		}
		if (processorSpecification == null) {
			throw new TriggerCompilationException("Processor "
					+ processorIdentifier + " for trigger " + triggerName + " not found");
		}
		return processorSpecification;
	}

	/**
	 * Parse trigger comments. This parses the additional content contained in
	 * the trigger description, and adds it to the appropriate data structures.
	 */
	private static void parseTriggerParameters(String triggerName,
			List<String> lines, Map<String, String> triggerParameters,
			Map<String, String> indexRenameMap, Set<String> hiddenIndexes)
			throws TriggerCompilationException {
		for (String line : lines) {
			// A line must have both the prefix and an "=" to count as a scheduling parameter.
			// Splitting at the first "=" only, "#!scheduling: interval = 60" gives key "interval"
			// and value "60", and a value may itself contain "=". A repeated key keeps the last
			// value.
			if (line.startsWith(TriggerConstants.SCHEDULING_PARAMETER_PREFIX)
					&& line.contains("=")) {
				String[] parts = StringUtils.stripPrefix(line,
						TriggerConstants.SCHEDULING_PARAMETER_PREFIX)
						.split("=", 2);
				triggerParameters.put(parts[0].trim(), parts[1].trim());
			} else if (line.startsWith(TriggerConstants.INDEX_RENAME_PREFIX)
					&& line.contains("=")) {
				// Renames follow the same key=value rule as scheduling parameters; a later entry
				// for the same key replaces an earlier one.
				String[] parts = StringUtils.stripPrefix(line,
						TriggerConstants.INDEX_RENAME_PREFIX).split("=", 2);
				indexRenameMap.put(parts[0].trim(), parts[1].trim());
			} else if (line.startsWith(TriggerConstants.INDEX_HIDE_PREFIX)) {
				// The remaining text after the prefix is added untrimmed, so surrounding spaces
				// become part of the hidden name.
				hiddenIndexes
						.add(StringUtils.stripPrefix(line, TriggerConstants.INDEX_HIDE_PREFIX));
			} else if (line.startsWith("#!")) {
				// Catches any other "#!" line, including a scheduling or rename line without "=";
				// lines without "#!" are left to the property parser.
				throw new TriggerCompilationException(
						"Found line starting with #! in trigger "
								+ triggerName
								+ ". Probably should start with "
								+ TriggerConstants.SCHEDULING_PARAMETER_PREFIX);
			}
		}
	}

	/**
	 * Fill parameters with dummy stores.
	 * 
	 * Takes the correct processorSpecification and fills the Map given in
	 * properties with dummy stores (with correct structure). This serves to
	 * check that the correct stores are accessed. At a later stage these dummy
	 * stores will be replaced by real stores.
	 */
	private void fillStoresAndDeltas(
			BlockTrigger compiledTrigger,
			ProcessorSpecification processorSpecification,
			List<String> lines) throws TriggerCompilationException {

		ListMap<String, Object> properties;
		try {
			// Parses the full description into block properties; the placeholders added later
			// extend this same map.
			properties = PropertyUtils.parseCqProperties(lines);
		} catch (IOException e1) {
			throw new TriggerCompilationException(
					"Invalid trigger description format for trigger "
							+ compiledTrigger.getName() + ": " + e1.getMessage(), e1);
		}

		// Visits every attribute of every parameter; insertStoreAttribute ignores attributes that
		// are not storage access attributes.
		for (ProcessorSpecificationParameter parameter : processorSpecification
				.getParameters()) {
			for (ProcessorSpecificationAttribute attribute : parameter
					.getAttributes()) {

				insertStoreAttribute(parameter, attribute, compiledTrigger,
						properties);

			}
		}

		// The commit and project-name parameters are optional and get placeholders only when the
		// block declares them.
		fillCommitAttribute(compiledTrigger, processorSpecification, properties);

		fillProjectNameAttribute(compiledTrigger, processorSpecification,
				properties);

		// Runs after all storage accesses are registered, because unused renames are judged
		// against those accesses.
		checkForUnusedRenames(compiledTrigger);

		// Runs last, so that the placeholders for stores, commit and project name are already in
		// the properties.
		checkForMissingParameters(compiledTrigger, processorSpecification,
				properties);
	}

	/** Ensure no invalid renames have been configured. */
	private static void checkForUnusedRenames(BlockTrigger compiledTrigger)
			throws TriggerCompilationException {
		// Any rename key that matched no store parameter of the block fails compilation, and all
		// such names are listed.
		Set<String> unusedRenameStoreNames = compiledTrigger.getUnusedRenameStoreNames();
		if (!unusedRenameStoreNames.isEmpty()) {
			throw new TriggerCompilationException(
					"Rename map for trigger "
							+ compiledTrigger.getName()
							+ " contains entries for stores that are not used by the block: "
							+ StringUtils.concat(unusedRenameStoreNames, ", "));
		}
	}

	/**
	 * Check for missing parameters of processor. We include this check as we
	 * insert dummy elements so we assume every parameter has been set.
	 */
	private static void checkForMissingParameters(
			BlockTrigger compiledTrigger, ProcessorSpecification processorSpecification,
			ListMap<String, Object> properties)
			throws TriggerCompilationException {
		try {
			// The declaration is built only to validate the properties against the specification;
			// the instance is discarded.
			new ProcessorDeclaration(processorSpecification, properties);
		} catch (DriverException e) {
			throw new TriggerCompilationException("Incomplete parameters for trigger "
					+ compiledTrigger.getName() + ": " + e.getMessage(), e);
		}
	}

	/**
	 * This recognises whether a parameter refers to a store, and if so,
	 * registers the access and adds a dummy for the store.
	 */
	private void insertStoreAttribute(
			ProcessorSpecificationParameter parameter,
			ProcessorSpecificationAttribute attribute,
			BlockTrigger compiledTrigger,
			ListMap<String, Object> properties)
			throws TriggerCompilationException {

		String storeName = parameter.getName();
		String attributeName = attribute.getName();
		String qualifiedAttributeName = storeName + "." + attributeName;
		String triggerName = compiledTrigger.getName();

		// The attribute name alone decides whether this is a storage access and of which kind;
		// other attributes are ordinary block parameters.
		EStorageAccessAttribute accessAttribute = EStorageAccessAttribute
				.getByAttributeName(attributeName);
		if (accessAttribute == null) {
			// not a storage parameter, ignore
			return;
		}

		// Checked before anything is registered, so a multi-valued store parameter never leaves a
		// partial access behind.
		ensureUpperMultiplicityIsOne(parameter, storeName, triggerName);

		// From here on, the name returned by the trigger is used in place of the parameter name
		// for schema lookups. A null result means no placeholder is added.
		storeName = compiledTrigger.addStorageAccess(accessAttribute, storeName);
		if (storeName == null) {
			// no dummy required
			return;
		}

		checkAndAddStore(attribute, properties, storeName,
				qualifiedAttributeName, triggerName, accessAttribute);
	}

	/** Ensure that upper multiplicity of parameter is one */
	private static void ensureUpperMultiplicityIsOne(
			ProcessorSpecificationParameter parameter, String storeName,
			String triggerName) throws TriggerCompilationException {
		if (parameter.getMultiplicity().getUpper() != 1) {
			throw new TriggerCompilationException(
					"Index/store parameter " + storeName + " in trigger "
							+ triggerName
							+ " has invalid multiplicity (must be upper limit 1).");
		}
	}

	/**
	 * Checks the configured store and adds a dummy to the properties.
	 */
	private void checkAndAddStore(
			ProcessorSpecificationAttribute attribute,
			ListMap<String, Object> properties,
			String storeName,
			String qualifiedAttributeName,
			String triggerName,
			EStorageAccessAttribute accessAttribute)
			throws TriggerCompilationException, AssertionError {
		// The previous-revision index first checks that the store is historized, then falls
		// through to the same existence, type and placeholder steps as a current index.
		switch (accessAttribute) {
		case READ_ONLY_PREVIOUS_INDEX_ATTRIBUTE_NAME:
			checkStoreHistorized(storeName, triggerName);
			// fall through
		case READ_ONLY_INDEX_ATTRIBUTE_NAME:
		case READ_WRITE_INDEX_ATTRIBUTE_NAME:
			// Index attributes are checked against the declared attribute type, and their
			// placeholder is an index instance over an empty in-memory store.
			checkStoreExistenceAndType(storeName, attribute.getType(), triggerName, projectSchema);
			properties.add(qualifiedAttributeName,
					createDummyIndex(storeName, projectSchema));
			break;
		case READ_ONLY_ALL_PARENT_INDEXES_ATTRIBUTE_NAME:
			// No type is passed, so only existence is checked; the placeholder is an empty array
			// of the schema's index class.
			checkStoreExistenceAndType(storeName, null, triggerName, projectSchema);
			checkStoreHistorized(storeName, triggerName);
			properties.add(qualifiedAttributeName,
					createDummyIndexArray(storeName, projectSchema));
			break;
		case RAW_STORE_ATTRIBUTE_NAME:
			checkStoreExistenceAndType(storeName, null, triggerName, projectSchema);
			// A raw store attribute must be declared exactly as IStore and receives a fresh
			// in-memory store.
			checkAttributeType(attribute, IStore.class, triggerName);
			properties.add(qualifiedAttributeName, new InMemoryStore());
			break;
		case DELTA_ATTRIBUTE_NAME:
			checkStoreExistenceAndType(storeName, null, triggerName, projectSchema);
			// A delta attribute must be declared as KeyDelta and receives the shared empty delta.
			checkAttributeType(attribute, KeyDelta.class, triggerName);
			properties.add(qualifiedAttributeName, KeyDelta.EMPTY);
			break;
		case READ_ONLY_GLOBAL_STORE_ATTRIBUTE_NAME:
		case READ_WRITE_GLOBAL_STORE_ATTRIBUTE_NAME:
			// Global stores are looked up in the global schema instead of the project schema, both
			// for the check and for the placeholder.
			checkStoreExistenceAndType(storeName, attribute.getType(), triggerName, globalSchema);
			properties.add(qualifiedAttributeName,
					createDummyIndex(storeName, globalSchema));
			break;
		default:
			CCSMAssert.fail("Unsupported access attribute: "
					+ accessAttribute);
		}
	}

	/**
	 * Checks whether the attribute has the given class and throws an exception
	 * otherwise
	 */
	private static void checkAttributeType(
			ProcessorSpecificationAttribute attribute, Class<?> expectedClass,
			String triggerName) throws TriggerCompilationException {
		ClassType expectedTypeOfAttribute = new ClassType(expectedClass);

		// Compares with ClassType.equals against the type built from the expected class; any
		// mismatch reports the parameter, expected class and trigger.
		if (!attribute.getType().equals(expectedTypeOfAttribute)) {
			throw new TriggerCompilationException(
					"Found parameter "
							+ attribute.getParameter().getName() + "."
							+ attribute.getName() + " that is not of type "
							+ expectedClass.getName() + " in trigger "
							+ triggerName);
		}
	}

	/** Replace commit.value with a dummy */
	private static void fillCommitAttribute(BlockTrigger compiledTrigger,
			ProcessorSpecification processorSpecification, ListMap<String, Object> properties)
			throws TriggerCompilationException {
		// parameterPresent returns false only when the block has no commit parameter; a malformed
		// one throws instead.
		if (!parameterPresent(compiledTrigger, processorSpecification,
				TriggerConstants.COMMIT_PARAMETER_NAME,
				TriggerConstants.COMMIT_ATTRIBUTE_NAME, CommitDescriptor.class)) {
			return;
		}

		// The flag records that the block takes a commit, and the unbranched descriptor for 1L is
		// only a placeholder so declaration checking sees the parameter as set.
		compiledTrigger.setCommitParameterPresent(true);
		properties.add(TriggerConstants.FULL_COMMIT_PARAMETER_NAME,
				CommitDescriptor.createUnbranchedDescriptor(1L));
	}

	/** Replace projectname.autowired with a dummy */
	private static void fillProjectNameAttribute(BlockTrigger compiledTrigger,
			ProcessorSpecification processorSpecification, ListMap<String, Object> properties)
			throws TriggerCompilationException {
		if (!parameterPresent(compiledTrigger, processorSpecification,
				TriggerConstants.PROJECT_NAME_PARAMETER_NAME,
				TriggerConstants.PROJECT_NAME_ATTRIBUTE_NAME, String.class)) {
			return;
		}

		// Same pattern as the commit parameter, with an empty string as the placeholder project
		// name.
		compiledTrigger.setProjectNameParameterPresent(true);
		properties.add(TriggerConstants.PROJECT_NAME_FULL_NAME, "");
	}

	/**
	 * Check for a parameter with the given name and attribute name and verify
	 * its single attribute. Returns true if parameter is found, false
	 * otherwise.
	 */
	private static boolean parameterPresent(BlockTrigger compiledTrigger,
			ProcessorSpecification processorSpecification,
			String parameterName, String attributeName, Class<?> expectedClass)
			throws TriggerCompilationException {
		ProcessorSpecificationParameter parameter = processorSpecification
				.getParameter(parameterName);
		// Absence is allowed, but a parameter that exists under this name must match the expected
		// shape exactly.
		if (parameter == null) {
			return false;
		}

		// Exactly one attribute, with the expected name and the expected class, is required; each
		// violation throws with its own message.
		if (parameter.getAttributes().length != 1) {
			throw new TriggerCompilationException("Parameter " + parameterName
					+ " must have exactly one attribute!");
		}

		ProcessorSpecificationAttribute attribute = parameter.getAttributes()[0];
		if (!attribute.getName().equals(attributeName)) {
			throw new TriggerCompilationException("Attribute for parameter "
					+ parameterName + " must be named " + attributeName + "!");
		}
		checkAttributeType(attribute, expectedClass, compiledTrigger.getName());

		return true;
	}

	/** Create a dummy index for the given store name */
	private static Object createDummyIndex(String qualifiedStoreName, IndexSchema schema)
			throws TriggerCompilationException {
		// getEntry is not null-checked here; callers run checkStoreExistenceAndType on the same
		// store and schema before calling this.
		String indexClassName = schema.getEntry(qualifiedStoreName).getIndexClass();
		InMemoryStore dummyStore = new InMemoryStore();
		try {
			// The index class is loaded through the context class loader and must have a public
			// constructor taking a single IStore. Any reflective failure is wrapped with the class
			// name.
			Class<?> indexClass = Class.forName(indexClassName, true,
					Thread.currentThread().getContextClassLoader());
			Constructor<?> constructor = indexClass
					.getConstructor(IStore.class);
			return constructor.newInstance(dummyStore);
		} catch (Exception e) {
			throw new TriggerCompilationException("Could not create index "
					+ indexClassName
					+ ". Is the constructor of the index class public? ("
					+ e.getMessage() + ")", e);
		}
	}

	/**
	 * Creates an empty dummy index array whose component type is the index
	 * class of the given store.
	 */
	private static Object createDummyIndexArray(String qualifiedStoreName, IndexSchema schema)
			throws TriggerCompilationException {
		String indexClassName = schema.getEntry(qualifiedStoreName).getIndexClass();
		try {
			Class<?> indexClass = Class.forName(indexClassName, true,
					Thread.currentThread().getContextClassLoader());

			// A zero-length array is enough to give the parameter the right array type without
			// opening any real index.
			return Array.newInstance(indexClass, 0);
		} catch (Exception e) {
			throw new TriggerCompilationException("Could not create index array for "
					+ indexClassName + " (" + e.getMessage() + ")", e);
		}
	}

	/**
	 * Checks that the given store, if present in the project schema, has the
	 * option HISTORIZED or BRANCHED.
	 */
	private void checkStoreHistorized(String storeName, String triggerName)
			throws TriggerCompilationException {
		// A store missing from the project schema passes this check; its existence is verified
		// separately by checkStoreExistenceAndType.
		SchemaEntry schemaEntry = projectSchema.getEntry(storeName);
		if (schemaEntry != null) {
			// Either option is accepted; only a store with neither is rejected.
			if (!schemaEntry.usesOption(EStorageOption.HISTORIZED)
					&& !schemaEntry.usesOption(EStorageOption.BRANCHED)) {
				throw new TriggerCompilationException(
						"Store " + storeName + " is accessed by trigger "
								+ triggerName + " in the previous revision "
								+ "but is not historized!");
			}
		}
	}

	/**
	 * Checks whether there is an entry in the given schema for the given name
	 * and index type.
	 */
	private static void checkStoreExistenceAndType(String storeName, ClassType indexType,
			String triggerName, IndexSchema schema) throws TriggerCompilationException {

		// Missing entries are rejected for every access kind; the message says "project" even when
		// the global schema is searched.
		SchemaEntry schemaEntry = schema.getEntry(storeName);
		if (schemaEntry == null) {
			throw new TriggerCompilationException(
					"Store " + storeName + " required by trigger "
							+ triggerName + " not found in project");
		}

		if (indexType == null) {
			// meant for store access (that is it is only checked for existence)
			return;
		}

		// A parameter type that adds interfaces to its base class cannot be matched against a
		// single index class, so it is refused.
		if (indexType.hasInterfaces()) {
			throw new TriggerCompilationException(
					"Trigger " + triggerName + " has index parameter "
							+ storeName
							+ " that expects a store plus additional interfaces.");
		}

		String requiredIndexClass = indexType.getBaseClass().getName();
		// The declared base class name must equal the schema's index class name exactly.
		if (!schemaEntry.getIndexClass().equals(requiredIndexClass)) {
			throw new TriggerCompilationException(
					"Trigger " + triggerName + " required index " + storeName
							+ " to be of type " + requiredIndexClass
							+ ", but project provides type "
							+ schemaEntry.getIndexClass());
		}
	}

}
