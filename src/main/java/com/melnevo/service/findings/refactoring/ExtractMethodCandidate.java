package com.melnevo.service.findings.refactoring;

import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntityTraversalUtils;
import eu.galriro.check.framework.shallowparser.util.ShallowParsingUtils;

import java.util.EnumSet;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.solmerio.engine.controlflowgraph.ControlFlowNode;
import org.solmerio.engine.controlflowgraph.VariableReadWriteInfo;
import org.solmerio.engine.controlflowgraph.VariableWrite;

/**
 * A consecutive range of statements of a {@link Method} that could be extracted into a new method. From the data
 * flow of the method's control flow graph it determines the parameters the new method would need (variables read
 * in the range that are defined before it) and the values it would have to return (variables written in the range
 * that are read after it). The score rates how much the extraction helps: long ranges that take deep nesting out
 * of the method are good, many parameters are bad. Candidates are ordered by score.
 */
public class ExtractMethodCandidate implements Comparable<ExtractMethodCandidate> {

	/** Minimal number of statements of a candidate. */
	private static final int MIN_NUMBER_OF_STATEMENTS = 3;

	/** Maximal number of values a candidate may return (a method returns at most one). */
	private static final int MAX_RETURN_PARAMETERS = 1;

	/** Score weight of the share of the method's statements that the candidate takes. */
	private static final double LENGTH_WEIGHT = 1;

	/** Score weight of the share of the method's nesting area that the candidate takes. */
	private static final double NESTING_WEIGHT = 1;

	/** Score penalty per parameter (input or return). */
	private static final double PARAMETER_PENALTY = 0.1;

	/** Tokens that leave the enclosing loop or switch. */
	private static final Set<ETokenType> LOOP_JUMP_TOKENS = EnumSet.of(ETokenType.BREAK, ETokenType.CONTINUE);

	/** Subtypes of statements that catch breaks and continues. */
	private static final Set<String> LOOP_SUBTYPES = Set.of("for", "foreach", "while", "do", "switch");

	/** The statements of the candidate. */
	private final List<ShallowEntity> entities;

	/** First line of the candidate. */
	private final int startLine;

	/** Last line of the candidate. */
	private final int endLine;

	/** Number of statements (also nested ones) of the candidate. */
	private final int numberOfStatements;

	/** The variables the extracted method would take as parameters. */
	private final Set<String> inputParameters = new LinkedHashSet<>();

	/** The variables the extracted method would have to return. */
	private final Set<String> returnParameters = new LinkedHashSet<>();

	/** Whether the statements jump out of the range (return, goto, or break/continue without own loop). */
	private final boolean containsOutgoingJump;

	/** The score. */
	private final double score;

	/**
	 * Constructor.
	 *
	 * @throws RefactoringAnalysisException
	 *             if the statements are not part of the method's control flow graph
	 */
	public ExtractMethodCandidate(Method method, List<ShallowEntity> entities) throws RefactoringAnalysisException {
		if (entities.isEmpty()) {
			throw new RefactoringAnalysisException("No statements given.");
		}
		this.entities = entities;
		startLine = entities.get(0).getStartLine();
		endLine = entities.get(entities.size() - 1).getEndLine();
		numberOfStatements = ShallowEntityTraversalUtils
				.listEntitiesOfType(ShallowEntityTraversalUtils.getAllEntities(entities), EShallowEntityType.STATEMENT)
				.size();
		containsOutgoingJump = determineOutgoingJump();
		determineParameters(method);
		score = computeScore(method);
	}

	/** Determines input and return parameters from the data flow of the method. */
	private void determineParameters(Method method) throws RefactoringAnalysisException {
		Set<IToken> candidateTokens = new HashSet<>();
		for (ShallowEntity entity : entities) {
			candidateTokens.addAll(entity.includedTokens());
		}

		Set<ControlFlowNode> candidateNodes = new HashSet<>();
		Set<ControlFlowNode> nodesBefore = new HashSet<>();
		Set<ControlFlowNode> nodesAfter = new HashSet<>();
		for (Map.Entry<IToken, ControlFlowNode> entry : method.getTokenNodeMap().entrySet()) {
			int line = entry.getKey().getLineNumber() + 1;
			if (candidateTokens.contains(entry.getKey())) {
				candidateNodes.add(entry.getValue());
			} else if (line < startLine) {
				nodesBefore.add(entry.getValue());
			} else if (line > endLine) {
				nodesAfter.add(entry.getValue());
			}
		}
		if (candidateNodes.isEmpty()) {
			throw new RefactoringAnalysisException(
					"Statements in lines " + startLine + "-" + endLine + " are not in the control flow graph.");
		}
		// A node spanning the range (e.g. a loop head whose body is the candidate) is not outside of it.
		nodesBefore.removeAll(candidateNodes);
		nodesAfter.removeAll(candidateNodes);

		Set<String> globalVariables = new HashSet<>(method.getGlobalVariables());
		Set<String> readInCandidate = collectReads(candidateNodes);
		Set<String> writtenInCandidate = collectWrites(candidateNodes, false);
		Set<String> declaredInCandidate = collectWrites(candidateNodes, true);

		// Variables defined before the range include the method's parameters.
		Set<String> definedBefore = collectWrites(nodesBefore, false);
		for (IToken parameterToken : ShallowParsingUtils.extractParameterNameTokens(method.getEntity())) {
			definedBefore.add(parameterToken.getText());
		}
		for (String variable : readInCandidate) {
			if (definedBefore.contains(variable) && !declaredInCandidate.contains(variable)
					&& !globalVariables.contains(variable)) {
				inputParameters.add(variable);
			}
		}

		Set<String> readAfter = collectReads(nodesAfter);
		for (String variable : writtenInCandidate) {
			if (readAfter.contains(variable) && !globalVariables.contains(variable)) {
				returnParameters.add(variable);
			}
		}
	}

	/** Returns the variables read in the given nodes. */
	private static Set<String> collectReads(Set<ControlFlowNode> nodes) {
		Set<String> reads = new HashSet<>();
		for (ControlFlowNode node : nodes) {
			reads.addAll(node.getReadWriteInfo().getReads());
		}
		return reads;
	}

	/** Returns the variables written in the given nodes; only the declared (defined) ones if requested. */
	private static Set<String> collectWrites(Set<ControlFlowNode> nodes, boolean onlyDefinitions) {
		Set<String> writes = new HashSet<>();
		for (ControlFlowNode node : nodes) {
			VariableReadWriteInfo info = node.getReadWriteInfo();
			List<VariableWrite> relevantWrites = onlyDefinitions ? info.getDefinitions() : info.getAllWrites();
			for (VariableWrite write : relevantWrites) {
				writes.add(write.getChangedVariable());
			}
		}
		return writes;
	}

	/**
	 * Returns whether a statement of the candidate leaves it other than by its end: a return or goto, or a break or
	 * continue that is not inside a loop or switch of the candidate.
	 */
	private boolean determineOutgoingJump() {
		for (ShallowEntity entity : entities) {
			if (containsOutgoingJump(entity, false)) {
				return true;
			}
		}
		return false;
	}

	/** Returns whether the entity contains an outgoing jump; insideLoop tells whether a loop of the candidate encloses it. */
	private static boolean containsOutgoingJump(ShallowEntity entity, boolean insideLoop) {
		boolean loop = insideLoop || (entity.getSubtype() != null && LOOP_SUBTYPES.contains(entity.getSubtype()));
		if (entity.getChildren().isEmpty()) {
			for (IToken token : entity.includedTokens()) {
				if (token.getType() == ETokenType.RETURN || token.getType() == ETokenType.GOTO
						|| (!loop && LOOP_JUMP_TOKENS.contains(token.getType()))) {
					return true;
				}
			}
			return false;
		}
		for (IToken token : entity.ownStartTokens()) {
			if (token.getType() == ETokenType.RETURN || token.getType() == ETokenType.GOTO) {
				return true;
			}
		}
		for (ShallowEntity child : entity.getChildren()) {
			if (containsOutgoingJump(child, loop)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Computes the score: the share of the method's statements and of its nesting area the candidate takes (more is
	 * better, but taking nearly all of the method is no improvement), minus a penalty per parameter.
	 */
	private double computeScore(Method method) {
		int methodStatements = Math.max(1, ShallowEntityTraversalUtils.listEntitiesOfType(
				ShallowEntityTraversalUtils.getAllEntities(method.getEntity().getChildren()), EShallowEntityType.STATEMENT)
				.size());
		double lengthShare = (double) numberOfStatements / methodStatements;
		// The method keeps the other part, so the extraction pays off most when it splits the method evenly.
		double lengthScore = Math.min(lengthShare, 1 - lengthShare);

		double nestingScore = 0;
		if (method.getNestingArea() > 0) {
			nestingScore = Math.min(1, (double) ShallowParsingUtils.getNestingArea(entities) / method.getNestingArea());
		}
		if (method.getNestingDepth() > 0) {
			nestingScore += (double) (ShallowParsingUtils.getNestingDepth(entities) + 1) / (method.getNestingDepth() + 1);
		}

		return LENGTH_WEIGHT * lengthScore + NESTING_WEIGHT * nestingScore
				- PARAMETER_PENALTY * (inputParameters.size() + returnParameters.size());
	}

	/** Returns whether the candidate has enough statements to be worth a method of its own. */
	public boolean isLongEnough() {
		return numberOfStatements >= MIN_NUMBER_OF_STATEMENTS;
	}

	/**
	 * Returns whether the candidate can be extracted: it is left only by its end and returns at most one value.
	 */
	public boolean isExtractable() {
		return !containsOutgoingJump && returnParameters.size() <= MAX_RETURN_PARAMETERS;
	}

	/** Returns the score (higher is better; may be negative). */
	public double getScore() {
		return score;
	}

	/** Returns the first line. */
	public int getStartLine() {
		return startLine;
	}

	/** Returns the last line. */
	public int getEndLine() {
		return endLine;
	}

	/** Returns the variables the extracted method would take as parameters. */
	public Set<String> getInputParameters() {
		return inputParameters;
	}

	/** Returns the variables the extracted method would have to return. */
	public Set<String> getReturnParameters() {
		return returnParameters;
	}

	/** Orders by score; ties are broken in favor of the longer candidate. */
	@Override
	public int compareTo(ExtractMethodCandidate other) {
		int result = Double.compare(score, other.score);
		if (result != 0) {
			return result;
		}
		return Integer.compare(numberOfStatements, other.numberOfStatements);
	}

	@Override
	public String toString() {
		return "lines " + startLine + "-" + endLine + ", score " + score + ", in " + inputParameters + ", out "
				+ returnParameters;
	}
}
