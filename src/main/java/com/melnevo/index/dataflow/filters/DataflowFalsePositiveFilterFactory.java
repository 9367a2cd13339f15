package com.melnevo.index.dataflow.filters;

import com.melnevo.index.dataflow.DataflowConfigurationParameters;
import com.melnevo.index.dataflow.EDataflowAnalysis;
import com.melnevo.index.dataflow.filters.cs.CsDeclaredOutVariablesDeadStoreFilter;
import com.melnevo.index.dataflow.filters.cs.CsDelegateParameterFilter;
import com.melnevo.index.dataflow.filters.cs.CsValueAssignedToVariableDeadStoreFilter;
import com.melnevo.index.dataflow.filters.cs.IsCastCheckDeadStoreFilter;
import com.melnevo.index.dataflow.filters.cs.OutRefParameterDeadStoreFilter;
import com.melnevo.index.dataflow.filters.java.JavaOverwrittenMethodDeadStoreFilter;

import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.TokenStreamTextUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.solmerio.engine.controlflowgraph.VariableWrite;

/**
 * Creates the false positive filters for an analysis of a language: the language's filters and the
 * ones given by the configuration (trivial values of dead stores; identifiers and null-safe methods
 * that show a null check for null pointers).
 */
public final class DataflowFalsePositiveFilterFactory {

	/** Not instantiable. */
	private DataflowFalsePositiveFilterFactory() {
	}

	/** Creates the filters for the analysis of elements of the language. */
	public static List<IFalsePositiveFilter> createFilters(EDataflowAnalysis analysis, ELanguage language,
			DataflowConfigurationParameters configuration) {
		List<IFalsePositiveFilter> filters = new ArrayList<>();
		if (analysis == EDataflowAnalysis.DEAD_STORE) {
			addDeadStoreFilters(language, configuration, filters);
		} else if (analysis == EDataflowAnalysis.NULL_POINTER && configuration != null) {
			Set<String> identifiers = configuration.getIdentifierBasedFilters();
			Set<String> nullSafeMethods = configuration.getNullSafeMethodsFilters();
			filters.add((variable, statement, cfg, entities, element) -> containsAny(statement.getTokens(),
					identifiers) || containsAny(statement.getTokens(), nullSafeMethods));
		}
		return filters;
	}

	/** Adds the filters of dead stores. */
	private static void addDeadStoreFilters(ELanguage language, DataflowConfigurationParameters configuration,
			List<IFalsePositiveFilter> filters) {
		if (language == ELanguage.JAVA && configuration != null && configuration.isIgnoreProtectedMethods()) {
			filters.add(new JavaOverwrittenMethodDeadStoreFilter());
		}
		if (language == ELanguage.CS) {
			filters.add(new CsDeclaredOutVariablesDeadStoreFilter());
			filters.add(new CsDelegateParameterFilter());
			filters.add(new CsValueAssignedToVariableDeadStoreFilter());
			filters.add(new IsCastCheckDeadStoreFilter());
			filters.add(new OutRefParameterDeadStoreFilter());
		}
		if (configuration != null && !configuration.getTrivialValues().isEmpty()) {
			List<String> trivialValues = configuration.getTrivialValues();
			filters.add((variable, statement, cfg, entities, element) -> {
				for (VariableWrite write : statement.getReadWriteInfo().getAllWrites()) {
					if (write.getChangedVariable().equals(variable) && trivialValues
							.contains(TokenStreamTextUtils.concatTokenTexts(write.getValueTokens(), ""))) {
						return true;
					}
				}
				return false;
			});
		}
	}

	/** Returns whether one of the tokens has one of the texts. */
	private static boolean containsAny(List<IToken> tokens, Set<String> texts) {
		return TokenStreamTextUtils.findFirst(tokens, texts) >= 0;
	}
}
