package org.solmerio.engine.index.configuration.project;

import java.util.Collection;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.solmerio.engine.core.core.ISolmeRioProcessor;
import org.solmerio.engine.index.core.trigger.ESchedulingParameter;
import org.solmerio.engine.index.core.trigger.ETriggerConcurrency;
import org.solmerio.engine.index.core.trigger.ETriggerCost;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * (Global) builder for a trigger (block) specification.
 */
public class TriggerBuilder {

	/** Block name */
	private final String blockName;

	/** Block parameters */
	private final PairList<String, String> blockParameters = new PairList<>();

	/** Scheduling parameters */
	private final Map<ESchedulingParameter, String> schedulingParameters = new EnumMap<>(
			ESchedulingParameter.class);

	/** @see #renameIndex(String, String) */
	private final Map<String, String> indexRenameMap = new HashMap<>();

	/** @see #hideOptionalIndex(String) */
	private final Set<String> hiddenIndexes = new HashSet<>();

	/** Constructor. */
	public TriggerBuilder(String blockName) {
		this.blockName = blockName;
	}

	/**
	 * Constructor with concurrency.
	 */
	public TriggerBuilder(String blockName, ETriggerConcurrency concurrency) {
		this.blockName = blockName;
		// Concurrency is stored as the enum constant name and written as a scheduling line in the
		// description.
		setSchedulingParameter(ESchedulingParameter.CONCURRENCY, concurrency.name());
	}

	/**
	 * Constructor for processor classes.
	 */
	public TriggerBuilder(Class<? extends ISolmeRioProcessor> processorClass) {
		// The fully qualified class name is used as block name; the trigger name later uses only
		// its simple part.
		this(processorClass.getName());
	}

	/**
	 * Constructor for processor classes with concurrency.
	 */
	public TriggerBuilder(Class<? extends ISolmeRioProcessor> processorClass, ETriggerConcurrency concurrency) {
		this(processorClass.getName(), concurrency);
	}

	/**
	 * Adds a block parameter to this trigger.
	 */
	public void addBlockParameter(String name, String value) {
		blockParameters.add(name, value);
	}

	/**
	 * Adds a block parameter to this trigger, using the form parameter.attribute=value.
	 */
	public void addBlockParameter(String parameter, String attribute, String value) {
		// For example parameter "dir" and attribute "path" give the key "dir.path".
		blockParameters.add(parameter + '.' + attribute, value);
	}

	/**
	 * Adds a block parameters (with repeated name) to this trigger.
	 */
	public void addBlockParameters(String name, Collection<String> values) {
		for (String value : values) {
			addBlockParameter(name, value);
		}
	}

	/**
	 * Adds a block parameters to this trigger. This uses the form parameter.attribute=value.
	 */
	public void addBlockParameters(String parameter, String attribute, Collection<String> values) {
		addBlockParameters(parameter + '.' + attribute, values);
	}

	/**
	 * Adds a block parameter from a pair list representation.
	 */
	public void addPairListBlockParameter(String namePart1, String namePart2,
			PairList<String, String> values) {
		// Each pair adds two parameters in order, so the first and second values stay adjacent in
		// the description.
		for (int i = 0; i < values.size(); ++i) {
			addBlockParameter(namePart1, values.getFirst(i));
			addBlockParameter(namePart2, values.getSecond(i));
		}
	}

	/**
	 * Sets a scheduling parameter for this trigger.
	 */
	public TriggerBuilder setSchedulingParameter(ESchedulingParameter parameter, String value) {
		// A later call for the same parameter replaces the earlier value.
		schedulingParameters.put(parameter, value);
		return this;
	}

	/**
	 * Sets the cost of this trigger
	 */
	public TriggerBuilder setCost(ETriggerCost cost) {
		return setSchedulingParameter(ESchedulingParameter.COST, cost.name());
	}

	/**
	 * Renames the index produced by this trigger.
	 */
	public TriggerBuilder renameIndex(String fromName, String toName) {
		indexRenameMap.put(fromName, toName);
		return this;
	}

	/**
	 * Hides the given optional index.
	 */
	public TriggerBuilder hideOptionalIndex(String name) {
		hiddenIndexes.add(name);
		return this;
	}

	/**
	 * Creates the domain-specific trigger description string.
	 */
	public String toTriggerDescription() {
		StringBuilder trigger = new StringBuilder();
		// The first line names the block, followed by one "name=value" line per block parameter in
		// insertion order.
		trigger.append("#!" + blockName + "\n");
		for (int i = 0; i < blockParameters.size(); ++i) {
			trigger.append(blockParameters.getFirst(i) + "=" + blockParameters.getSecond(i) + "\n");
		}
		// EnumMap iterates in enum declaration order, so scheduling lines come out in a fixed
		// order.
		for (Map.Entry<ESchedulingParameter, String> parameter : schedulingParameters.entrySet()) {
			trigger.append("#!scheduling:" + parameter.getKey().getParameterName() + "="
					+ parameter.getValue() + "\n");
		}
		// Renames and hidden indices are sorted so the description text does not depend on hash
		// set order.
		for (String fromName : CollectionUtils.sort(indexRenameMap.keySet())) {
			trigger.append("#!rename:" + fromName + "=" + indexRenameMap.get(fromName) + "\n");
		}
		for (String index : CollectionUtils.sort(hiddenIndexes)) {
			trigger.append("#!hide:" + index + "\n");
		}
		return trigger.toString();
	}

	/** {@inheritDoc} */
	@Override
	public String toString() {
		return toTriggerDescription();
	}

	/**
	 * Returns the simple name of the block, i.e. the part after the last dot.
	 */
	public String getSimpleBlockName() {
		// For "a.b.Foo" this returns "Foo".
		return StringUtils.getLastPart(blockName, '.');
	}

}
