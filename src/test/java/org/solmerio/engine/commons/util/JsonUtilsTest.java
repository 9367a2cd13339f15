/*
 * Tests JsonUtils serialization of shared commit descriptors. Values must survive a round trip.
 * Lenient JSON must be read into the project's unmodifiable collections, and descriptors must go
 * to and from their compact string form. Malformed input must raise JsonSerializationException,
 * and canonical output must sort keys.
 */
package org.solmerio.engine.commons.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.ParentedCommitDescriptor;
import org.solmerio.engine.index.shared.UnresolvedCommitDescriptor;
import org.solmerio.lib.commons.collections.UnmodifiableList;
import org.solmerio.lib.commons.collections.UnmodifiableMap;

import tools.jackson.core.type.TypeReference;

/** JSON (de)serialization of shared DTOs with the project's mapper settings. */
class JsonUtilsTest {

	/** A commit with parents is written to JSON and read back equal. */
	@Test
	void commitDescriptorRoundTrips() throws Exception {
		// The commit is on main at 20, with parents main at 10 and feature at 15.
		ParentedCommitDescriptor commit = new ParentedCommitDescriptor(new CommitDescriptor("main", 20),
				new CommitDescriptor("main", 10), new CommitDescriptor("feature", 15));
		String json = JsonUtils.serializeToJSON(commit);
		ParentedCommitDescriptor read = JsonUtils.deserializeFromJson(json, ParentedCommitDescriptor.class);

		assertEquals(commit, read);
		// The parent lists are also compared on their own after the round trip.
		assertEquals(commit.getParentCommits(), read.getParentCommits());
		// JSON cut off after the first field cannot be parsed and raises the project exception.
		assertThrows(JsonSerializationException.class,
				() -> JsonUtils.deserializeFromJson("{\"branchName\": \"main\", ", CommitDescriptor.class));
	}

	/** Lenient JSON is read into unmodifiable collections of string-valued descriptors; canonical JSON is sorted. */
	@Test
	void readsLenientJsonIntoUnmodifiableCollections() throws Exception {
		// The input uses a comment, an unquoted key, single quotes and trailing commas; all must
		// be accepted.
		UnmodifiableMap<String, UnmodifiableList<UnresolvedCommitDescriptor>> releases = JsonUtils.deserializeFromJson(
				"{ /* comment */ releases: ['main:HEADp1', 'dev:123',], }",
				new TypeReference<UnmodifiableMap<String, UnmodifiableList<UnresolvedCommitDescriptor>>>() {
				});

		// 'main:HEADp1' is read as branch main with Long.MAX_VALUE and a third value of 1.
		// 'dev:123' is read as branch dev at 123.
		assertEquals(List.of(new UnresolvedCommitDescriptor("main", Long.MAX_VALUE, 1),
				new UnresolvedCommitDescriptor("dev", 123)), releases.get("releases"));
		// Writing turns each descriptor back into its string form, in compact JSON without spaces.
		assertEquals("{\"releases\":[\"main:HEADp1\",\"dev:123\"]}", JsonUtils.serializeToJSON(releases));
		// A text that is not a number after the colon is rejected.
		assertThrows(JsonSerializationException.class,
				() -> JsonUtils.deserializeFromJson("\"main:yesterday\"", UnresolvedCommitDescriptor.class));
		// Branch names may contain '/', '-' and '.'.
		assertEquals(new UnresolvedCommitDescriptor("feature/x-1.2", 123),
				JsonUtils.deserializeFromJson("\"feature/x-1.2:123\"", UnresolvedCommitDescriptor.class));
		// Keys come out sorted, so the map given as b, a is written a first. Whitespace is
		// stripped before comparing, so the layout is not fixed by the test.
		assertEquals("{\"a\":1,\"b\":2}",
				JsonUtils.serializeToJSONCanonical(Map.of("b", 2, "a", 1)).replaceAll("\\s", ""));
	}
}
