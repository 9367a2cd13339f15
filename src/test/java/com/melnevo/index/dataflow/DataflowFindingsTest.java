package com.melnevo.index.dataflow;

import static org.assertj.core.api.Assertions.assertThat;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.solmerio.engine.core.driver.instance.EInstanceState;
import org.solmerio.engine.index.core.KeyDelta;
import org.solmerio.engine.index.core.PathLookupIndex;
import org.solmerio.engine.index.findings.FindingsIndex;
import org.solmerio.engine.index.findings.FindingsSchemaIndex;
import org.solmerio.engine.index.resource.TokenElementIndex;
import org.solmerio.engine.index.shared.IndexFinding;
import org.solmerio.engine.index.shared.TokenElementInfo;
import org.solmerio.engine.persistence.store.mem.InMemoryStore;
import org.solmerio.lib.commons.collections.ListMap;

import com.melnevo.index.LoadedBundles;
import com.melnevo.index.ProcessorRun;

import eu.galriro.check.framework.scanner.ELanguage;

/**
 * The data-flow findings synchronizer, run by the processor driver with the parameters the data-flow configuration's
 * trigger gives it, on changed Java, C#, C++ and ABAP files.
 */
class DataflowFindingsTest {

	/** Directory for the temporary files of the run. */
	@TempDir
	Path temp;

	/**
	 * A real dead store and a dereference of a variable null on one path are reported in each language. Not reported:
	 * Java values read later (also after a rule case of a switch, which does not fall through), a dereference guarded
	 * by a null check in the same statement, the C# out and ref parameters and the C++ reference parameter a function
	 * writes, the C++ pointer parameter written through, and the ABAP CHANGING parameter a form writes.
	 */
	@Test
	void reportsDeadStoresAndNullDereferences() throws Exception {
		TokenElementIndex content = new TokenElementIndex(new InMemoryStore());
		// Java. "unused" is a dead store. The initial "b" is not, because it is returned when
		// "mode" matches no case. Rule cases do not fall through, so "b = 3" reaches the return.
		// "s" is null when "flag" is false. "t.isEmpty()" only runs after "t == null" is false.
		content.setValue("Demo.java", TokenElementInfo.createWithLocalPreprocessing("Demo.java", ELanguage.JAVA,
				"class Demo {\n  int twice(int a, int mode) {\n    int unused = a + 1;\n    int b = a * 2;\n"
						+ "    switch (mode) {\n      case 1 -> b = 3;\n      case 2 -> b = 4;\n    }\n    return b;\n  }\n"
						+ "  int length(boolean flag) {\n    String s = null;\n    if (flag) {\n      s = \"x\";\n    }\n"
						+ "    return s.length();\n  }\n  boolean blank(boolean flag) {\n    String t = null;\n"
						+ "    if (flag) {\n      t = \"x\";\n    }\n    return t == null || t.isEmpty();\n  }\n}\n"));
		// C#. The writes to "value" (out) and "x" (ref) reach the caller, so they are not dead
		// stores. "s" is null when "flag" is false.
		content.setValue("Demo.cs", TokenElementInfo.createWithLocalPreprocessing("Demo.cs", ELanguage.CS,
				"class Demo {\n  bool TryGet(int key, out int value) {\n    value = key + 1;\n    return true;\n  }\n"
						+ "  void Set(ref int x, int y) {\n    x = y;\n  }\n"
						+ "  int Length(bool flag) {\n    int unused = 1;\n    string s = null;\n    if (flag) {\n"
						+ "      s = \"x\";\n    }\n    return s.Length;\n  }\n}\n"));
		// C++. The writes through "out" and to "ref" reach the caller. "n" stays null when "flag"
		// is false.
		content.setValue("demo.cpp", TokenElementInfo.createWithLocalPreprocessing("demo.cpp", ELanguage.CPP,
				"void set(int *out, int &ref, int a) {\n  *out = a;\n  ref = a;\n}\n"
						+ "int first(Node *list, bool flag) {\n  int unused = 1;\n  Node *n = nullptr;\n  if (flag) {\n"
						+ "    n = list;\n  }\n  return n->value;\n}\n"));
		// ABAP. "lv_dead" is assigned and never read. The value in "lv_tmp" reaches the CHANGING
		// parameter "cv_out", so that write is kept.
		content.setValue("zcopy.abap", TokenElementInfo.createWithLocalPreprocessing("zcopy.abap", ELanguage.ABAP,
				"REPORT zcopy.\n\nFORM copy USING iv_in TYPE string CHANGING cv_out TYPE string.\n"
						+ "  DATA lv_tmp TYPE string.\n  DATA lv_dead TYPE string.\n  lv_tmp = iv_in.\n  lv_dead = iv_in.\n"
						+ "  cv_out = lv_tmp.\nENDFORM.\n"));
		FindingsIndex findings = new FindingsIndex(new InMemoryStore());
		ListMap<String, Object> parameters = new ListMap<>();
		parameters.add("content.r-index", content);
		// All four files are passed as changed, and the second list is empty.
		parameters.add("content.delta", KeyDelta.fromStrings(List.of("Demo.java", "Demo.cs", "demo.cpp", "zcopy.abap"), List.of()));
		parameters.add("findings.rw-index", findings);
		parameters.add("findings-schema.r-index", new FindingsSchemaIndex(new InMemoryStore()));
		parameters.add("path-lookup.r-index", new PathLookupIndex(new InMemoryStore()));
		// Both analyses are switched on here. The test below switches on only the dead-store
		// analysis.
		parameters.add("enable-null-pointer.processor", "true");
		parameters.add("enable-dead-store.processor", "true");
		LoadedBundles.load();

		assertThat(ProcessorRun.run(DataFlowFindingsSynchronizer.class, parameters, temp.toFile()))
				.isEqualTo(EInstanceState.RUN_SUCCESSFULLY);
		assertThat(findings.getFindings("dataflow-findings", "Demo.java")).extracting(IndexFinding::getMessage)
				.containsExactlyInAnyOrder("The value assigned to unused is never used",
						"The variable s may be null when it is dereferenced here");
		assertThat(findings.getFindings("dataflow-findings", "Demo.cs")).extracting(IndexFinding::getMessage)
				.containsExactlyInAnyOrder("The value assigned to unused is never used",
						"The variable s may be null when it is dereferenced here");
		assertThat(findings.getFindings("dataflow-findings", "demo.cpp")).extracting(IndexFinding::getMessage)
				.containsExactlyInAnyOrder("The value assigned to unused is never used",
						"The variable n may be null when it is dereferenced here");
		// containsExactly: the ABAP form yields only the dead store and no null finding.
		assertThat(findings.getFindings("dataflow-findings", "zcopy.abap")).extracting(IndexFinding::getMessage)
				.containsExactly("The value assigned to lv_dead is never used");
	}

	/** A C++ parameter whose name follows a double-underscore attribute (e.g. __unused) is still declared. */
	@Test
	void keepsCppParameterAfterAttribute() throws Exception {
		TokenElementIndex content = new TokenElementIndex(new InMemoryStore());
		// "__unused" sits between the type and the name. A dead-store finding on "limit" shows
		// that "limit" was still taken as a declared parameter.
		content.setValue("limit.cpp", TokenElementInfo.createWithLocalPreprocessing("limit.cpp", ELanguage.CPP,
				"int reset(int __unused limit) {\n  limit = 0;\n  return 1;\n}\n"));
		FindingsIndex findings = new FindingsIndex(new InMemoryStore());
		ListMap<String, Object> parameters = new ListMap<>();
		parameters.add("content.r-index", content);
		parameters.add("content.delta", KeyDelta.fromStrings(List.of("limit.cpp"), List.of()));
		parameters.add("findings.rw-index", findings);
		parameters.add("findings-schema.r-index", new FindingsSchemaIndex(new InMemoryStore()));
		parameters.add("path-lookup.r-index", new PathLookupIndex(new InMemoryStore()));
		parameters.add("enable-dead-store.processor", "true");
		LoadedBundles.load();

		assertThat(ProcessorRun.run(DataFlowFindingsSynchronizer.class, parameters, temp.toFile()))
				.isEqualTo(EInstanceState.RUN_SUCCESSFULLY);
		// contains, not containsExactly: only this finding matters here.
		assertThat(findings.getFindings("dataflow-findings", "limit.cpp")).extracting(IndexFinding::getMessage)
				.contains("The value assigned to limit is never used");
	}
}
