package com.melnevo.index.audit.analysis.redundantliterals;

import static org.assertj.core.api.Assertions.assertThat;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.solmerio.engine.core.driver.instance.EInstanceState;
import org.solmerio.engine.index.core.KeyDelta;
import org.solmerio.engine.index.resource.TokenElementIndex;
import org.solmerio.engine.index.shared.TokenElementInfo;
import org.solmerio.engine.persistence.index.schema.IndexSchema;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.persistence.store.mem.InMemoryStorageSystem;
import org.solmerio.engine.persistence.store.mem.InMemoryStore;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.shared.EHttpMethod;
import org.solmerio.lib.commons.collections.ListMap;

import com.melnevo.index.ProcessorRun;
import com.melnevo.service.audit.RedundantLiteralService;
import com.melnevo.service.audit.RedundantLiteralService.RedundantLiteralInfo;

import eu.galriro.check.framework.scanner.ELanguage;

/**
 * The redundant literal updater, run by the processor driver with the parameters its trigger gets, stores each quoted
 * literal with its occurrences per file, as the redundant literal service reads it.
 */
class RedundantLiteralIndexUpdaterTest {

	/** Reads the head of the main branch. */
	private static final HistoryAccessOption HEAD = HistoryAccessOption.readHead("main");

	/** Directory for the temporary files of the runs. */
	@TempDir
	Path temp;

	/**
	 * The literals of two files are stored by literal with their counts per file (numbers are not stored) and the
	 * service finds the repeated one; after one file is deleted and the other changed, only the new literal is left.
	 */
	@Test
	void storesOccurrencesPerLiteral() throws Exception {
		IndexSchema schema = new IndexSchema();
		// The project storage can only open indexes entered in its schema.
		schema.updateProjectEntry(RedundantLiteralIndex.class);
		SchemaAwareStorageSystem project = new SchemaAwareStorageSystem(new InMemoryStorageSystem(1), schema);
		TokenElementIndex content = new TokenElementIndex(new InMemoryStore());
		// A holds "redundant" twice and a long number, which is not stored.
		put(content, "src/A.java", "class A { String a = \"redundant\"; String b = \"redundant\"; long n = 123456789; }");
		// Char literals are kept like string literals, quotes included.
		put(content, "src/B.java", "class B { String c = \"redundant\"; char d = 'x'; }");

		run(content, project, 1000, KeyDelta.fromStrings(List.of("src/A.java", "src/B.java"), List.of()));
		RedundantLiteralIndex literals = project.openProjectIndex(RedundantLiteralIndex.class, HEAD);
		// Keys are the literals with their quotes.
		assertThat(literals.getAllKeys()).containsExactlyInAnyOrder("\"redundant\"", "'x'");
		assertThat(literals.getValue("\"redundant\"").toMap()).isEqualTo(Map.of("src/A.java", 2, "src/B.java", 1));
		// With a minimum of 3, "redundant" qualifies by its total of 2 + 1 = 3 under path src;
		// 'x', with 1, does not.
		List<RedundantLiteralInfo> redundant = RedundantLiteralService.getRedundantLiterals(
				new HttpQuery(EHttpMethod.GET, "src", "", null, Map.of(RedundantLiteralService.MIN_OCCURRENCES,
						new String[] { "3" }), null, List.of()), HEAD, project, null);
		assertThat(redundant).extracting(RedundantLiteralInfo::getLiteral).containsExactly("\"redundant\"");
		assertThat(redundant.getFirst().getFiles()).containsExactlyInAnyOrder("src/A.java", "src/B.java");

		put(content, "src/A.java", "class A { String a = \"other\"; }");
		// Timestamp 2000 lies after 1000, so HEAD reads this run's state. A's old literals and all
		// of deleted B's go.
		run(content, project, 2000, KeyDelta.fromStrings(List.of("src/A.java"), List.of("src/B.java")));
		assertThat(project.openProjectIndex(RedundantLiteralIndex.class, HEAD).getAllKeys()).containsExactly("\"other\"");
	}

	/** Stores the Java text as the file's content. */
	private static void put(TokenElementIndex content, String path, String text) throws Exception {
		content.setValue(path, TokenElementInfo.createWithLocalPreprocessing(path, ELanguage.JAVA, text));
	}

	/** Runs the updater on the content delta, writing the project's index at the timestamp; it must succeed. */
	private void run(TokenElementIndex content, SchemaAwareStorageSystem project, long timestamp, KeyDelta delta)
			throws Exception {
		ListMap<String, Object> parameters = new ListMap<>();
		parameters.add("content.r-index", content);
		parameters.add("content.delta", delta);
		// Each run reads the head of main and writes at its own timestamp.
		parameters.add("redundantliterals.rw-index", project.openProjectIndex(RedundantLiteralIndex.class,
				HistoryAccessOption.readHeadWriteTimestamp("main", timestamp)));
		assertThat(ProcessorRun.run(RedundantLiteralIndexUpdater.class, parameters, temp.toFile()))
				.isEqualTo(EInstanceState.RUN_SUCCESSFULLY);
	}
}
