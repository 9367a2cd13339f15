package com.melnevo.index.external.tools;

import static org.assertj.core.api.Assertions.assertThat;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

/** Tests the {@link RollbackLoopAnalyzer} command line tool on an event log export. */
class RollbackLoopAnalyzerTest {

	/** An event log naming rollback targets in the three forms the tool reads. */
	private static final String EVENT_LOG = """
			10:00 Rollback of project p to [main@300, main@100]
			10:05 Rollback requested to:
			[main@100 , dev@50]
			10:10 Rolling back to dev@50 after failure
			10:15 Rolling back to main@300 after failure
			10:20 Rollback of project p to [main@200]
			10:25 Switched to the next worker
			""";

	@Test
	void printsCommitsRolledBackToRepeatedlyOldestFirst() throws Exception {
		// Only commits that the log names at least twice are printed, oldest timestamp first;
		// main@200 is named once and is left out. At 10:05 the targets are on the following line,
		// but the 10:05 line is the one cited. "\s" keeps the trailing space that a text block
		// would otherwise strip.
		assertThat(runOnLog("-f")).isEqualTo("""
				Oldest loop commits:\s
				dev@50
					- 10:05 Rollback requested to:
					- 10:10 Rolling back to dev@50 after failure
				main@100
					- 10:00 Rollback of project p to [main@300, main@100]
					- 10:05 Rollback requested to:
				main@300
					- 10:00 Rollback of project p to [main@300, main@100]
					- 10:15 Rolling back to main@300 after failure
				""");
	}

	@Test
	void limitsPrintedCommitsToMaximum() throws Exception {
		// With a maximum of 1, only the oldest repeated commit, dev@50, is printed.
		assertThat(runOnLog("-c", "1", "-f")).isEqualTo("""
				Oldest loop commits:\s
				dev@50
					- 10:05 Rollback requested to:
					- 10:10 Rolling back to dev@50 after failure
				""");
	}

	/** Runs the tool's main with the given arguments followed by the path of the event log; returns its output. */
	private static String runOnLog(String... arguments) throws Exception {
		Path log = Files.createTempFile("events", ".log");
		Files.writeString(log, EVENT_LOG);
		String[] args = new String[arguments.length + 1];
		System.arraycopy(arguments, 0, args, 0, arguments.length);
		args[arguments.length] = log.toString();
		PrintStream originalOut = System.out;
		ByteArrayOutputStream output = new ByteArrayOutputStream();
		// Autoflush makes the tool's output reach the buffer before System.out is restored.
		System.setOut(new PrintStream(output, true, StandardCharsets.UTF_8));
		try {
			RollbackLoopAnalyzer.main(args);
		} finally {
			System.setOut(originalOut);
			Files.delete(log);
		}
		// Normalizes line separators so the expected text can use "\n" on every platform.
		return output.toString(StandardCharsets.UTF_8).replace(System.lineSeparator(), "\n");
	}
}
