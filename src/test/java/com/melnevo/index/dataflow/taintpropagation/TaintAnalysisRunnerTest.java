package com.melnevo.index.dataflow.taintpropagation;

import static org.assertj.core.api.Assertions.assertThat;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.solmerio.engine.core.driver.instance.EInstanceState;
import org.solmerio.engine.index.core.KeyDelta;
import org.solmerio.engine.index.findings.FindingsIndex;
import org.solmerio.engine.index.findings.FindingsSchemaIndex;
import org.solmerio.engine.index.resource.TokenElementIndex;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.IndexFinding;
import org.solmerio.engine.index.shared.TokenElementInfo;
import org.solmerio.engine.persistence.store.mem.InMemoryStore;
import org.solmerio.lib.commons.collections.ListMap;

import com.melnevo.index.LoadedBundles;
import com.melnevo.index.ProcessorRun;
import com.melnevo.index.configuration.ETaintAnalysisOptions;
import com.melnevo.index.configuration.TaintAnalysisConfiguration;
import com.melnevo.index.dataflow.taintpropagation.methodindex.EnrichedMethodTaintGraphIndex;
import com.melnevo.index.dataflow.taintpropagation.methodindex.MethodCallIndex;
import com.melnevo.index.dataflow.taintpropagation.methodindex.MethodCallIndexSynchronizer;
import com.melnevo.index.dataflow.taintpropagation.methodindex.MethodIndex;
import com.melnevo.index.dataflow.taintpropagation.methodindex.MethodIndexSynchronizer;
import com.melnevo.index.dataflow.taintpropagation.methodindex.MethodTaintGraphIndex;

import eu.galriro.check.framework.scanner.ELanguage;

/**
 * The taint analysis across calls, run by the processor driver after the method and call indexes and the method taint
 * graphs of a changed ABAP file were built, each with the parameters the taint analysis configuration's triggers give.
 */
class TaintAnalysisRunnerTest {

	/**
	 * HTTP request data leaves a method only as its RETURNING value, passes a form through its USING and CHANGING
	 * parameters and reaches a dynamic table name in another form, passed there by PERFORM.
	 */
	private static final String PROGRAM = "REPORT ztaint.\n\nCLASS lcl_util DEFINITION.\n  PUBLIC SECTION.\n"
			+ "    METHODS get_table RETURNING VALUE(rv_table) TYPE string.\nENDCLASS.\n\n"
			+ "CLASS lcl_util IMPLEMENTATION.\n  METHOD get_table.\n"
			+ "    rv_table = server->request->get_form_field( 'table' ).\n  ENDMETHOD.\nENDCLASS.\n\n"
			+ "FORM copy USING iv_in TYPE string CHANGING cv_out TYPE string.\n  cv_out = iv_in.\nENDFORM.\n\n"
			+ "FORM read_all USING iv_table TYPE string.\n"
			+ "  SELECT * FROM (iv_table) INTO TABLE @DATA(lt_rows).\nENDFORM.\n\n"
			+ "FORM run.\n  DATA lo_util TYPE REF TO lcl_util.\n  DATA lv_table TYPE string.\n"
			+ "  DATA lv_copy TYPE string.\n  CREATE OBJECT lo_util.\n  lv_table = lo_util->get_table( ).\n  PERFORM copy USING lv_table CHANGING lv_copy.\n"
			+ "  PERFORM read_all USING lv_copy.\nENDFORM.\n";

	/** The configuration whose triggers give the parameters. */
	private TaintAnalysisConfiguration configuration;

	/** Directory for the temporary files of the runs. */
	@TempDir
	Path temp;

	/** The taint reaches the sink of the called form only if it crosses the RETURNING value and the form parameters. */
	@Test
	void taintCrossesReturningValueAndFormParameters() throws Exception {
		// One finding, and only if taint crosses the RETURNING value, the USING to CHANGING copy,
		// and the PERFORM into "read_all".
		assertThat(analyze(PROGRAM)).containsExactly("Tainted data from 'HTTP request data in `rv_table`' "
				+ "reaches: `iv_table` may be tainted in dynamic OpenSQL statement.");
	}

	/** A variable passed to a CHANGING parameter that the called form leaves alone keeps its taint. */
	@Test
	void taintStaysOnChangingParameterTheCalleeLeavesUnchanged() throws Exception {
		// "keep" only reads "cv_value", so "lv_table" keeps its taint up to the SELECT.
		assertThat(analyze("REPORT ztaint.\n\nFORM keep CHANGING cv_value TYPE string.\n  WRITE cv_value.\nENDFORM.\n\n"
				+ "FORM run.\n  DATA lv_table TYPE string.\n  lv_table = server->request->get_form_field( 'table' ).\n"
				+ "  PERFORM keep CHANGING lv_table.\n  SELECT * FROM (lv_table) INTO TABLE @DATA(lt_rows).\nENDFORM.\n"))
				.containsExactly("Tainted data from 'HTTP request data in `lv_table`' "
						+ "reaches: `lv_table` may be tainted in dynamic OpenSQL statement.");
	}

	/**
	 * Runs the method and call indexes, the graph generation and the taint analysis on the program as the changed
	 * file ztaint.abap and returns the messages of the taint findings.
	 */
	private List<String> analyze(String program) throws Exception {
		LoadedBundles.load();
		// The configuration is created anew for each analysis, and run() reads its options.
		configuration = new TaintAnalysisConfiguration();
		TokenElementIndex content = new TokenElementIndex(new InMemoryStore());
		content.setValue("ztaint.abap",
				TokenElementInfo.createWithLocalPreprocessing("ztaint.abap", ELanguage.ABAP, program));
		KeyDelta contentDelta = KeyDelta.fromStrings(List.of("ztaint.abap"), List.of());
		MethodIndex methods = new MethodIndex(new InMemoryStore());
		MethodCallIndex calls = new MethodCallIndex(new InMemoryStore());
		// The calls and the inverse calls are kept in separate stores.
		MethodCallIndex inverseCalls = new MethodCallIndex(new InMemoryStore());
		MethodTaintGraphIndex graphs = new MethodTaintGraphIndex(new InMemoryStore());
		FindingsIndex findings = new FindingsIndex(new InMemoryStore());
		FindingsSchemaIndex schema = new FindingsSchemaIndex(new InMemoryStore());
		CommitDescriptor commit = new CommitDescriptor("default", 1000);

		// Order matters: each processor reads indexes that the one before it wrote.
		run(MethodIndexSynchronizer.class, parameters("content.r-index", content, "content.delta", contentDelta,
				"methods.rw-index", methods));
		// The call synchronizer's delta names methods as "method:" followed by the method.
		List<String> methodKeys = methods.getAllMethods().stream().map(method -> "method:" + method).toList();
		run(MethodCallIndexSynchronizer.class, parameters("methods.r-index", methods, "methods.delta",
				KeyDelta.fromStrings(methodKeys, List.of()), "method-calls.rw-index", calls,
				"inverse-method-calls.rw-index", inverseCalls, "content.r-index", content));
		run(MethodTaintGraphGenerationAnalysisRunner.class, parameters("commit.value", commit, "content.r-index",
				content, "content.delta", contentDelta, MethodTaintGraphIndex.INDEX_NAME + ".rw-index", graphs,
				MethodTaintGraphBarrierIndex.INDEX_NAME + ".rw-index",
				new MethodTaintGraphBarrierIndex(new InMemoryStore()), "findings.rw-index", findings,
				"findings-schema.r-index", schema));
		// The path limit is passed as text, for example "10" for a limit of 10.
		ListMap<String, Object> analysis = parameters("commit.value", commit, "path-limit.value",
				String.valueOf(configuration.getMaxPathsBetweenStatements()),
				MethodTaintGraphBarrierIndex.INDEX_NAME + ".delta",
				KeyDelta.fromStrings(List.of("last-generation"), List.of()), "method-calls.r-index", calls,
				"inverse-method-calls.r-index", inverseCalls, EnrichedMethodTaintGraphIndex.INDEX_NAME + ".rw-index",
				new EnrichedMethodTaintGraphIndex(new InMemoryStore()), "findings.rw-index", findings,
				"findings-schema.r-index", schema, MethodTaintGraphIndex.INDEX_NAME + ".r-index", graphs,
				MethodTaintGraphIndex.INDEX_NAME + ".delta", contentDelta);
		// Each sanitizer pattern is added as a separate value under the same name.
		configuration.sanitizerPatterns.forEach(pattern -> analysis.add("sanitizer-patterns.values", pattern));
		run(TaintAnalysisRunner.class, analysis);
		return findings.getFindings(TaintAnalysisRunner.FINDINGS_PARTITION, "ztaint.abap").stream()
				.map(IndexFinding::getMessage).toList();
	}

	/** Runs the processor with the parameters and the options the configuration gives it. */
	private void run(Class<?> processor, ListMap<String, Object> parameters) throws Exception {
		// The options are appended to the caller's parameters, so the same map must not be passed
		// to two runs.
		for (ETaintAnalysisOptions option : ETaintAnalysisOptions.filterOptionsFor(processor,
				configuration.configurationOptions)) {
			parameters.add("taint-analysis-option.values", option.name());
		}
		assertThat(ProcessorRun.run(processor, parameters, temp.toFile())).isEqualTo(EInstanceState.RUN_SUCCESSFULLY);
	}

	/** Returns the parameters (names and values alternating). */
	private static ListMap<String, Object> parameters(Object... namesAndValues) {
		ListMap<String, Object> parameters = new ListMap<>();
		// An odd count throws on the missing value, and a name that is not a String fails the
		// cast.
		for (int i = 0; i < namesAndValues.length; i += 2) {
			parameters.add((String) namesAndValues[i], namesAndValues[i + 1]);
		}
		return parameters;
	}
}
