package com.melnevo.index.dataflow.taintpropagation;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.tuple;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Set;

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
import org.solmerio.engine.persistence.store.util.ConvenientStore;
import org.solmerio.lib.commons.collections.ListMap;

import com.melnevo.index.LoadedBundles;
import com.melnevo.index.ProcessorRun;
import com.melnevo.index.configuration.ETaintAnalysisOptions;
import com.melnevo.index.configuration.TaintAnalysisConfiguration;
import com.melnevo.index.dataflow.taintpropagation.methodindex.MethodTaintGraphIndex;
import com.melnevo.index.dataflow.taintpropagation.methodindex.methodtaintgraph.ETaintSinkType;
import com.melnevo.index.dataflow.taintpropagation.methodindex.methodtaintgraph.MethodTaintGraph;
import com.melnevo.index.dataflow.taintpropagation.methodindex.methodtaintgraph.TaintGraphReferenceBase;
import com.melnevo.index.dataflow.taintpropagation.methodindex.methodtaintgraph.TaintGraphReferenceBase.EReferenceType;
import com.melnevo.index.dataflow.taintpropagation.methodindex.methodtaintgraph.TaintGraphSink;

import eu.galriro.check.framework.scanner.ELanguage;

/**
 * The method taint graph generation, run by the processor driver with the parameters the taint analysis
 * configuration's trigger gives it (behind its licence check), on the content of two changed ABAP files.
 */
class MethodTaintGraphGenerationAnalysisRunnerTest {

	/** A form that passes its input through a local variable to its CHANGING parameter, and stores a dead value. */
	private static final String COPY_FORM = "FORM copy USING iv_in TYPE string CHANGING cv_out TYPE string.\n"
			+ "  DATA lv_tmp TYPE string.\n  DATA lv_dead TYPE string.\n  lv_tmp = iv_in.\n  lv_dead = iv_in.\n"
			+ "  cv_out = lv_tmp.\nENDFORM.\n";

	/** Directory for the temporary files of the run. */
	@TempDir
	Path temp;

	/** The taint graphs the run writes. */
	private final MethodTaintGraphIndex graphs = new MethodTaintGraphIndex(new InMemoryStore());

	/** The store of the barrier the run modifies. */
	private final InMemoryStore barrierStore = new InMemoryStore();

	/** The findings the run writes. */
	private final FindingsIndex findings = new FindingsIndex(new InMemoryStore());

	/**
	 * The graph of a form stores the parameter reaching a dynamic table name (written in upper case, as ABAP allows)
	 * as an SQL injection sink; a method too large to analyze gets no graph but a finding in the runner's partition;
	 * the barrier records the commit. The graph of a form stores the taint leaving it through its CHANGING parameter.
	 */
	@Test
	void generatesTaintGraphsOfChangedAbapFiles() throws Exception {
		TokenElementIndex content = new TokenElementIndex(new InMemoryStore());
		// "LV_NAME" in upper case must resolve to the "lv_name" declared in lower case. Otherwise
		// "iv_table" would not reach the sink.
		content.setValue("zdemo.abap", TokenElementInfo.createWithLocalPreprocessing("zdemo.abap", ELanguage.ABAP,
				"REPORT zdemo.\n\nFORM run USING iv_table TYPE string.\n  DATA lv_name TYPE string.\n"
						+ "  lv_name = iv_table.\n  SELECT * FROM (LV_NAME) INTO TABLE @DATA(lt_rows).\nENDFORM.\n"
						+ COPY_FORM));
		// 5001 repeated assignments make the single form too complex to analyze.
		content.setValue("zbig.abap", TokenElementInfo.createWithLocalPreprocessing("zbig.abap", ELanguage.ABAP,
				"REPORT zbig.\n\nFORM run.\n  DATA lv TYPE i.\n" + "  lv = lv + 1.\n".repeat(5001) + "ENDFORM.\n"));
		generate(content, "zdemo.abap", "zbig.abap");

		Map<String, MethodTaintGraph> demoGraphs = graphs.getMethodTaintGraphs("zdemo.abap");
		// Keys are "path#class.method". Forms have an empty class part, so "copy" becomes
		// "zdemo.abap#.copy", while a class method becomes "zimp.abap#lcl_reader.read".
		assertThat(demoGraphs).containsOnlyKeys("zdemo.abap#.run", "zdemo.abap#.copy");
		assertSqlSinkReachedByParameter(demoGraphs.get("zdemo.abap#.run"), "iv_table");
		Map<TaintGraphReferenceBase, Set<TaintGraphReferenceBase>> copyInfluences = demoGraphs.get("zdemo.abap#.copy")
				.getInfluenceGraph();
		// Only "iv_in" influences "cv_out". The local "lv_tmp" in between is not in the set, and
		// "lv_dead" reaches no parameter.
		assertThat(copyInfluences.entrySet().stream().filter(entry -> entry.getKey().getType() == EReferenceType.PARAMETER
				&& entry.getKey().getReferenceName().equals("cv_out")).flatMap(entry -> entry.getValue().stream()))
				.extracting(TaintGraphReferenceBase::getType, TaintGraphReferenceBase::getReferenceName)
				.containsExactly(tuple(EReferenceType.PARAMETER, "iv_in"));
		assertThat(graphs.getMethodTaintGraphs("zbig.abap")).isEmpty();
		// The finding is filed under the runner's own partition, by path.
		assertThat(findings.getFindings(MethodTaintGraphGenerationAnalysisRunner.FINDINGS_PARTITION, "zbig.abap"))
				.extracting(IndexFinding::getMessage).singleElement().asString().startsWith("Method too complex");
		// The barrier key "last-generation" is what the later taint analysis reads as its delta.
		assertThat(new ConvenientStore(barrierStore).getWithString("last-generation")).isNotNull();
	}

	/** A changed file whose method is no longer too complex loses the finding of its earlier content. */
	@Test
	void changedFileLosesFindingOfEarlierContent() throws Exception {
		TokenElementIndex content = new TokenElementIndex(new InMemoryStore());
		content.setValue("zbig.abap", TokenElementInfo.createWithLocalPreprocessing("zbig.abap", ELanguage.ABAP,
				"REPORT zbig.\n\nFORM run.\n  DATA lv TYPE i.\n" + "  lv = lv + 1.\n".repeat(5001) + "ENDFORM.\n"));
		// Both runs write to the same findings index, so the second run sees the first run's
		// finding.
		generate(content, "zbig.abap");
		content.setValue("zbig.abap", TokenElementInfo.createWithLocalPreprocessing("zbig.abap", ELanguage.ABAP,
				"REPORT zbig.\n\n" + COPY_FORM));
		generate(content, "zbig.abap");

		// Null or empty: the path may have no entry left at all.
		assertThat(findings.getFindings(MethodTaintGraphGenerationAnalysisRunner.FINDINGS_PARTITION, "zbig.abap"))
				.isNullOrEmpty();
	}

	/** A method implemented in a changed file gets the parameters that the class definition in another file declares. */
	@Test
	void takesParametersFromClassDefinitionInOtherFile() throws Exception {
		TokenElementIndex content = new TokenElementIndex(new InMemoryStore());
		content.setValue("zdef.abap", TokenElementInfo.createWithLocalPreprocessing("zdef.abap", ELanguage.ABAP,
				"CLASS lcl_reader DEFINITION.\n  PUBLIC SECTION.\n    METHODS read IMPORTING iv_table TYPE string.\n"
						+ "ENDCLASS.\n"));
		content.setValue("zimp.abap", TokenElementInfo.createWithLocalPreprocessing("zimp.abap", ELanguage.ABAP,
				"CLASS lcl_reader IMPLEMENTATION.\n  METHOD read.\n"
						+ "    SELECT * FROM (iv_table) INTO TABLE @DATA(lt_rows).\n  ENDMETHOD.\nENDCLASS.\n"));
		// Only "zimp.abap" is in the delta. The definition in "zdef.abap" is found through the
		// content index alone.
		generate(content, "zimp.abap");

		assertSqlSinkReachedByParameter(graphs.getMethodTaintGraphs("zimp.abap").get("zimp.abap#lcl_reader.read"),
				"iv_table");
	}

	/**
	 * Runs the graph generation, with the options the taint analysis configuration gives it, on the content with the
	 * given paths changed.
	 */
	private void generate(TokenElementIndex content, String... changedPaths) throws Exception {
		ListMap<String, Object> parameters = new ListMap<>();
		parameters.add("commit.value", new CommitDescriptor("default", 1000));
		parameters.add("content.r-index", content);
		parameters.add("content.delta", KeyDelta.fromStrings(List.of(changedPaths), List.of()));
		parameters.add(MethodTaintGraphIndex.INDEX_NAME + ".rw-index", graphs);
		// The barrier is backed by a field store, so the test can read what the run wrote.
		parameters.add(MethodTaintGraphBarrierIndex.INDEX_NAME + ".rw-index", new MethodTaintGraphBarrierIndex(barrierStore));
		parameters.add("findings.rw-index", findings);
		parameters.add("findings-schema.r-index", new FindingsSchemaIndex(new InMemoryStore()));
		LoadedBundles.load();
		// Only the options the default configuration assigns to this runner are passed, one value
		// per option name.
		for (ETaintAnalysisOptions option : ETaintAnalysisOptions.filterOptionsFor(
				MethodTaintGraphGenerationAnalysisRunner.class, new TaintAnalysisConfiguration().configurationOptions)) {
			parameters.add("taint-analysis-option.values", option.name());
		}

		assertThat(ProcessorRun.run(MethodTaintGraphGenerationAnalysisRunner.class, parameters, temp.toFile()))
				.isEqualTo(EInstanceState.RUN_SUCCESSFULLY);
	}

	/** Asserts that the graph has an SQL injection sink that only the given parameter reaches. */
	private static void assertSqlSinkReachedByParameter(MethodTaintGraph graph, String parameter) {
		Map<TaintGraphReferenceBase, Set<TaintGraphReferenceBase>> influences = graph.getInfluenceGraph();
		// The first sink found is taken. orElseThrow fails the test if the graph has no sink.
		TaintGraphSink sink = (TaintGraphSink) influences.keySet().stream()
				.filter(reference -> reference.getType() == EReferenceType.SINK).findFirst().orElseThrow();
		assertThat(sink.getSinkType()).isEqualTo(ETaintSinkType.SQL_INJECTION);
		// containsExactly: the local "lv_name" between the parameter and the sink must not appear.
		assertThat(influences.get(sink)).extracting(TaintGraphReferenceBase::getType,
				TaintGraphReferenceBase::getReferenceName).containsExactly(tuple(EReferenceType.PARAMETER, parameter));
	}
}
