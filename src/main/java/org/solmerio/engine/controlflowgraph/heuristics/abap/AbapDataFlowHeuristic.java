/*
 * Turns parsed ABAP shallow entities into named executables and supplies the control-flow rules
 * used to analyse them. A static table, filled once and shared by all instances, pairs entity
 * matchers with control-flow rules. extractExecutables walks the entity tree, recursing into
 * types, and collects method implementations and type attributes under dotted names built from
 * their parent chain. Attributes and start-of-selection methods get a synthetic START-OF-SELECTION
 * or _init_ name, so several of them gather in one executable. Database-procedure methods are then
 * dropped, and the rest are sorted with start-of-selection and init executables first.
 */
package org.solmerio.engine.controlflowgraph.heuristics.abap;

import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.TokenStreamUtils;
import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.util.tokens.TokenPattern;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BiFunction;

import org.solmerio.engine.controlflowgraph.heuristics.DataflowHeuristicBase;
import org.solmerio.engine.controlflowgraph.heuristics.abap.rules.AbapAtRule;
import org.solmerio.engine.controlflowgraph.heuristics.abap.rules.DoRule;
import org.solmerio.engine.controlflowgraph.heuristics.abap.rules.FunctionLikeRule;
import org.solmerio.engine.controlflowgraph.heuristics.abap.rules.LoopRule;
import org.solmerio.engine.controlflowgraph.heuristics.abap.rules.OnChangeRule;
import org.solmerio.engine.controlflowgraph.heuristics.abap.rules.SimpleAndChainStatementRule;
import org.solmerio.engine.controlflowgraph.heuristics.rules.AnonymousBlockRule;
import org.solmerio.engine.controlflowgraph.heuristics.rules.BreakRule;
import org.solmerio.engine.controlflowgraph.heuristics.rules.CaseLabelRule;
import org.solmerio.engine.controlflowgraph.heuristics.rules.ContinueRule;
import org.solmerio.engine.controlflowgraph.heuristics.rules.IControlFlowRule;
import org.solmerio.engine.controlflowgraph.heuristics.rules.IfWithoutParenthesesRule;
import org.solmerio.engine.controlflowgraph.heuristics.rules.IgnoreRule;
import org.solmerio.engine.controlflowgraph.heuristics.rules.ReturnRule;
import org.solmerio.engine.controlflowgraph.heuristics.rules.SwitchWithoutParenthesesRule;
import org.solmerio.engine.controlflowgraph.heuristics.rules.TryCatchFinallyRule;
import org.solmerio.engine.controlflowgraph.utils.matcher.IShallowEntityMatcher;
import org.solmerio.engine.controlflowgraph.utils.matcher.ShallowEntityOrMatcher;
import org.solmerio.engine.controlflowgraph.utils.matcher.ShallowEntityTypeMatcher;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.collections.UnmodifiableList;
import org.solmerio.lib.commons.logging.ILogger;

public class AbapDataFlowHeuristic extends DataflowHeuristicBase {

	/**
	 * Last name segment for the executable that collects type attributes and start-of-selection
	 * methods whose parent subtype is neither report nor program.
	 */
	private static final String INIT_METHOD_SUFFIX = "_init_";

	/**
	 * Used only to log entities for which no executable name can be built.
	 */
	private final ILogger logger;

	/**
	 * Filled once in the static block and returned as is by getRules, in the order added here.
	 */
	private static final PairList<IShallowEntityMatcher, IControlFlowRule> RULES = new PairList<>();
	/**
	 * Parent subtypes under which attributes and start-of-selection methods are named
	 * START-OF-SELECTION rather than _init_.
	 */
	private static final Set<String> START_OF_SELECTION_PARENTS;

	static {
		RULES.add(new AbapShallowEntityMatcher("try"),
				new TryCatchFinallyRule(new AbapShallowEntityMatcher("catch"),
						new AbapShallowEntityMatcher("cleanup")));
		RULES.add(AbapShallowEntityMatcher.RETURN_MATCHER, new ReturnRule());
		RULES.add(new AbapShallowEntityMatcher("continue"), new ContinueRule());
		RULES.add(new AbapShallowEntityMatcher("exit"), new BreakRule());
		RULES.add(ShallowEntityTypeMatcher.METHOD_MATCHER, new FunctionLikeRule());
		RULES.add(new AbapShallowEntityMatcher("if"), new IfWithoutParenthesesRule(
				new AbapShallowEntityMatcher("elseif"), new AbapShallowEntityMatcher("else")));
		RULES.add(new AbapShallowEntityMatcher("on change"),
				new OnChangeRule(new AbapShallowEntityMatcher("else")));
		RULES.add(new AbapShallowEntityMatcher("do"), new DoRule());
		RULES.add(new AbapShallowEntityMatcher("when"),
				new CaseLabelRule(false, new AbapShallowEntityMatcher("when"),
						AbapShallowEntityMatcher.WHEN_OTHERS_MATCHER,
						IShallowEntityMatcher.NULL_MATCHER, AbapShallowEntityMatcher.RETURN_MATCHER,
						"when", "."));
		RULES.add(new AbapShallowEntityMatcher("case"), new SwitchWithoutParenthesesRule());
		RULES.add(
				new ShallowEntityOrMatcher(new AbapShallowEntityMatcher("while"),
						new AbapShallowEntityMatcher("loop"),
						new AbapShallowEntityMatcher("provide"),
						new AbapShallowEntityMatcher("select block")),
				new LoopRule());
		RULES.add(new AbapShallowEntityMatcher("AT"), new AbapAtRule());
		// A CATCH statement that starts with CATCH SYSTEM_EXCEPTIONS is treated as a plain block.
		// The pattern requires both tokens at the beginning of the stream, so this matcher is
		// separate from the try/catch handling above.
		RULES.add(
				new AbapShallowEntityMatcher("catch",
						new TokenPattern().beginningOfStream().sequence(ETokenType.CATCH,
								ETokenType.SYSTEM_EXCEPTIONS)),
				new AnonymousBlockRule());
		RULES.add(AbapShallowEntityMatcher.TRANSPARENT_ENTITIES, new AnonymousBlockRule());
		RULES.add(AbapShallowEntityMatcher.UNINTERESTING_ENTITIES, new IgnoreRule());
		RULES.add(AbapShallowEntityMatcher.SIMPLE_STATEMENT_MATCHER,
				new SimpleAndChainStatementRule());
		START_OF_SELECTION_PARENTS = CollectionUtils.asHashSet("report", "program");
	}

	public AbapDataFlowHeuristic(ILogger logger) {
		this.logger = logger;
	}

	@Override
	protected PairList<IShallowEntityMatcher, IControlFlowRule> getRules() {
		return RULES;
	}

	@Override
	public PairList<String, List<ShallowEntity>> extractExecutables(String uniformPath,
			List<ShallowEntity> entities) {
		// Top-level attributes are ignored because includeAttributes is false here; attributes are
		// only taken from inside types, where the recursion switches the flag on.
		PairList<String, List<ShallowEntity>> executables = new PairList<>(
				extractExecutablesMap(uniformPath, entities, false));
		executables = removeEmbeddedCode(executables);
		executables.sort(new ExecutableComparator());

		return executables;
	}

	/** Drops executables implemented as database procedures (BY DATABASE PROCEDURE). */
	private static PairList<String, List<ShallowEntity>> removeEmbeddedCode(
			PairList<String, List<ShallowEntity>> executables) {
		PairList<String, List<ShallowEntity>> executablesWithoutEmbeddedCode = new PairList<>();
		for (Pair<String, List<ShallowEntity>> executable : executables) {
			if (executable.getSecond().isEmpty()) {
				// executables without entities are skipped
				continue;
			}

			// Only the start tokens of the first entity, the method head, are searched for BY
			// DATABASE PROCEDURE.
			ShallowEntity methodHead = executable.getSecond().get(0);
			UnmodifiableList<IToken> tokens = methodHead.ownStartTokens();
			if (!TokenStreamUtils.containsSequence(tokens, 0, tokens.size(),
					ETokenType.BY, ETokenType.DATABASE, ETokenType.PROCEDURE)) {
				executablesWithoutEmbeddedCode.add(executable.getFirst(), executable.getSecond());
			}
		}
		return executablesWithoutEmbeddedCode;
	}

	/**
	 * Works on the method part from splitContainerAndMethodName, which keeps its leading dot. Both
	 * casings of start-of-selection are accepted.
	 */
	private static boolean isStartOfSelectionOrInit(String method) {
		return method.endsWith(".start-of-selection")
				|| method.endsWith(".START-OF-SELECTION") || method.endsWith("." + INIT_METHOD_SUFFIX);
	}

	/**
	 * Splits at the last dot. For example, "ZREP.CL.run" gives ("ZREP.CL", ".run"); "run" or
	 * ".run" gives ("", the whole string).
	 */
	private static Pair<String, String> splitContainerAndMethodName(String methodIdentifier) {
		int delimiterindex = methodIdentifier.lastIndexOf(".");
		if (delimiterindex <= 0) {
			return new Pair<>("", methodIdentifier);
		}
		String containerName = methodIdentifier.substring(0, delimiterindex);
		// The method part keeps the dot, which is why isStartOfSelectionOrInit tests for suffixes
		// beginning with a dot.
		String methodName = methodIdentifier.substring(delimiterindex);
		return new Pair<>(containerName, methodName);
	}

	private Map<String, List<ShallowEntity>> extractExecutablesMap(String uniformPath,
			List<ShallowEntity> entities, boolean includeAttributes) {
		Map<String, List<ShallowEntity>> executables = new HashMap<>();
		// Appends the second list to the first and returns the first. The list already stored in
		// executables therefore grows in place when a nested type yields a name that is already
		// present.
		BiFunction<List<ShallowEntity>, List<ShallowEntity>, List<ShallowEntity>> mergeEntityLists = new BiFunction<List<ShallowEntity>, List<ShallowEntity>, List<ShallowEntity>>() {
			@Override
			public List<ShallowEntity> apply(List<ShallowEntity> entities1,
					List<ShallowEntity> entities2) {
				entities1.addAll(entities2);
				return entities1;
			}
		};

		for (ShallowEntity entity : entities) {
			switch (entity.getType()) {
			case ATTRIBUTE:
				// An attribute is only taken when attributes are enabled and its direct parent is
				// a type; any other attribute is skipped.
				if (!includeAttributes || entity.getParent() == null
						|| entity.getParent().getType() != EShallowEntityType.TYPE) {
					break;
				}
				addStartOfSelectionExecutableForAttribute(uniformPath, executables, entity);
				break;
			case METHOD:
				addExecutableIfMethodImplementation(uniformPath, executables, entity);
				break;
			case TYPE:
				// Recursion into the type's children always enables attributes, so nested types
				// also collect their attributes.
				descendRecursivelyAndMergeResults(uniformPath, executables, mergeEntityLists,
						entity);
				break;
			default:
				break;
			}
		}

		return executables;
	}

	private void addStartOfSelectionExecutableForAttribute(String uniformPath,
			Map<String, List<ShallowEntity>> executables, ShallowEntity entity) {
		if (entity.getType() == EShallowEntityType.ATTRIBUTE) {
			putInExecutables(uniformPath, executables, entity);
		}
	}

	private void putInExecutables(String uniformPath,
			Map<String, List<ShallowEntity>> executables, ShallowEntity entity) {
		String executableName = getExecutableName(entity);
		if (executableName == null) {
			logger.debug("could not get name for " + entity.getType() + " in uniform path "
					+ uniformPath);
			return;
		}
		// Entities with the same name share one list. For example, several attributes of one class
		// all resolve to "CL._init_" and end up in a single executable.
		executables.putIfAbsent(executableName, new ArrayList<>());
		executables.get(executableName).add(entity);
	}

	private void descendRecursivelyAndMergeResults(String uniformPath,
			Map<String, List<ShallowEntity>> executables,
			BiFunction<List<ShallowEntity>, List<ShallowEntity>, List<ShallowEntity>> mergeEntityLists,
			ShallowEntity entity) {
		Map<String, List<ShallowEntity>> childExecutables = extractExecutablesMap(uniformPath,
				entity.getChildren(), true);
		for (Map.Entry<String, List<ShallowEntity>> childEntries : childExecutables
				.entrySet()) {
			executables.merge(childEntries.getKey(), childEntries.getValue(),
					mergeEntityLists);
		}
	}

	private void addExecutableIfMethodImplementation(String uniformPath,
			Map<String, List<ShallowEntity>> executables, ShallowEntity entity) {
		if (entity.getSubtype().equals("method declaration")) {
			// we only want to detect implementations (definitions) here, not declarations
			return;
		}

		if (entity.getType() == EShallowEntityType.METHOD) {
			putInExecutables(uniformPath, executables, entity);
		}
	}

	/**
	 * Builds a dotted path by recursing up the parent chain. The root supplies the first segment:
	 * its name, prefixed with a dot when it is a method, or its subtype when it has no name.
	 */
	private String getExecutableName(ShallowEntity entity) {
		if (entity.getParent() == null) {
			if (entity.getName() != null) {
				if (entity.getType() == EShallowEntityType.METHOD) {
					// The leading dot makes a root method such as ".run" split into an empty
					// container, which the comparator sorts before every named container.
					return "." + entity.getName();
				}
				return entity.getName();
			}
			return entity.getSubtype();
		}
		ShallowEntity parent = entity.getParent();
		String parentName = getExecutableName(parent);

		// Relies on getSubtype returning non-null for methods, because equals is called on it
		// directly.
		if ((entity.getType() == EShallowEntityType.METHOD
				&& entity.getSubtype().equals("start-of-selection"))
				|| entity.getType() == EShallowEntityType.ATTRIBUTE) {
			// special handling for ABAP report start of selection and init methods that
			// are not declared like regular methods
			if (START_OF_SELECTION_PARENTS.contains(entity.getParent().getSubtype())) {
				// there are different parent types for start of selection
				return parentName + "." + "START-OF-SELECTION";
			}
			// For example, an attribute of a class named CL whose subtype is not report or program
			// becomes "CL._init_", while one under a report ZREP becomes
			// "ZREP.START-OF-SELECTION".
			return parentName + "." + INIT_METHOD_SUFFIX;
		}

		return parentName + "." + entity.getName();
	}

	/**
	 * This is the comparator used for finding executables in the ABAP dataflow
	 * heuristic.
	 *
	 * It sorts start of selection and initialization routines before all other
	 * executables, then orders containers before their nested containers.
	 */
	public static final class ExecutableComparator
			implements Comparator<Pair<String, List<ShallowEntity>>> {
		@Override
		public int compare(Pair<String, List<ShallowEntity>> executable1,
				Pair<String, List<ShallowEntity>> executable2) {

			Pair<String, String> executable1Names = AbapDataFlowHeuristic
					.splitContainerAndMethodName(executable1.getFirst());
			Pair<String, String> executable2Names = AbapDataFlowHeuristic
					.splitContainerAndMethodName(executable2.getFirst());

			String executable1MethodName = executable1Names.getSecond();
			String executable2MethodName = executable2Names.getSecond();

			boolean isStartOfSelection1 = isStartOfSelectionOrInit(executable1MethodName);
			boolean isStartOfSelection2 = isStartOfSelectionOrInit(executable2MethodName);

			// start of selection should always be first
			if (isStartOfSelection1 != isStartOfSelection2) {
				// return the startOfSelection that is true
				return isStartOfSelection1 ? -1 : 1;
			}

			String executable1ContainerName = executable1Names.getFirst();
			String executable2ContainerName = executable2Names.getFirst();

			// Within one container, ordering is by method name, dot included.
			if (executable1ContainerName.equals(executable2ContainerName)) {
				return executable1MethodName.compareTo(executable2MethodName);
			}

			// This is a plain string-prefix test. An empty container, as from a root method, is a
			// prefix of every name and so sorts first. Likewise "A" sorts before "A.B".
			if (executable2ContainerName.startsWith(executable1ContainerName)) {
				return -1;
			}

			if (executable1ContainerName.startsWith(executable2ContainerName)) {
				return 1;
			}

			// no special cases, sort normally
			return executable1.getFirst().compareTo(executable2.getFirst());
		}
	}
}
