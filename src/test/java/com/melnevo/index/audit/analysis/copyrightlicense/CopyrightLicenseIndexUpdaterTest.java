package com.melnevo.index.audit.analysis.copyrightlicense;

import static org.assertj.core.api.Assertions.assertThat;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.solmerio.engine.core.driver.instance.EInstanceState;
import org.solmerio.engine.index.core.KeyDelta;
import org.solmerio.engine.index.resource.TokenElementIndex;
import org.solmerio.engine.index.shared.TokenElementInfo;
import org.solmerio.engine.persistence.store.mem.InMemoryStore;
import org.solmerio.lib.commons.collections.ListMap;

import com.melnevo.index.ProcessorRun;

import eu.galriro.check.framework.scanner.ELanguage;

/**
 * The copyright license updater, run by the processor driver with the parameters its trigger gets, stores by file the
 * first comment naming a copyright or license, with the license it names and its line, as the license services read
 * them.
 */
class CopyrightLicenseIndexUpdaterTest {

	/** Directory for the temporary files of the runs. */
	@TempDir
	Path temp;

	/**
	 * An Apache header and a plain copyright comment after another comment are stored; a file without one gets no
	 * entry. When the header is removed and the other file deleted, their entries go.
	 */
	@Test
	void storesLicenseCommentsByFile() throws Exception {
		TokenElementIndex content = new TokenElementIndex(new InMemoryStore());
		put(content, "src/A.java", "/*\n * Copyright 2020 ACME\n * Licensed under the Apache License, Version 2.0\n */\n"
				+ "class A {}\n");
		put(content, "src/B.java", "// Helper.\n/* Copyright ACME Corp. All rights reserved. */\nclass B {}\n");
		put(content, "src/C.java", "// Helper.\nclass C {}\n");
		CopyrightLicenseIndex licenses = new CopyrightLicenseIndex(new InMemoryStore());

		run(content, licenses, KeyDelta.fromStrings(List.of("src/A.java", "src/B.java", "src/C.java"), List.of()));
		assertThat(licenses.getAllKeys()).containsExactlyInAnyOrder("src/A.java", "src/B.java");
		LicenseInfoElement apache = licenses.getValue("src/A.java");
		assertThat(apache.getLicenseType()).isEqualTo(ELicenseType.APACHE);
		assertThat(apache.getLineNumber()).isEqualTo(1);
		// The stored comment is the text without its delimiters.
		assertThat(apache.getComment()).contains("Copyright 2020 ACME").doesNotContain("/*");
		LicenseInfoElement own = licenses.getValue("src/B.java");
		assertThat(own.getLicenseType()).isEqualTo(ELicenseType.UNDEFINED);
		assertThat(own.getLineNumber()).isEqualTo(2);
		assertThat(own.getUniformPath()).isEqualTo("src/B.java");

		put(content, "src/A.java", "class A {}\n");
		// A changed without its header and B deleted both lose their entries; C never had one.
		run(content, licenses, KeyDelta.fromStrings(List.of("src/A.java"), List.of("src/B.java")));
		assertThat(licenses.getAllKeys()).isEmpty();
	}

	/** Stores the Java text as the file's content. */
	private static void put(TokenElementIndex content, String path, String text) throws Exception {
		content.setValue(path, TokenElementInfo.createWithLocalPreprocessing(path, ELanguage.JAVA, text));
	}

	/** Runs the updater on the content delta, which must succeed. */
	private void run(TokenElementIndex content, CopyrightLicenseIndex licenses, KeyDelta delta) throws Exception {
		ListMap<String, Object> parameters = new ListMap<>();
		parameters.add("content.r-index", content);
		parameters.add("content.delta", delta);
		parameters.add("license.rw-index", licenses);
		assertThat(ProcessorRun.run(CopyrightLicenseIndexUpdater.class, parameters, temp.toFile()))
				.isEqualTo(EInstanceState.RUN_SUCCESSFULLY);
	}
}
