package com.melnevo.index.simulink.clones;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.tuple;

import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.IntStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.solmerio.engine.commons.findings.location.ElementLocation;
import org.solmerio.engine.core.driver.instance.EInstanceState;
import org.solmerio.engine.index.core.KeyDelta;
import org.solmerio.engine.index.findings.FindingsIndex;
import org.solmerio.engine.index.findings.FindingsSchemaIndex;
import org.solmerio.engine.index.resource.BinaryElementIndex;
import org.solmerio.engine.index.resource.metrics.MetricsIndex;
import org.solmerio.engine.index.shared.IndexFinding;
import org.solmerio.engine.persistence.store.mem.InMemoryStore;
import org.solmerio.engine.persistence.store.util.StorageKey;
import org.solmerio.lib.commons.collections.ListMap;
import org.solmerio.lib.commons.digest.MD5Digest;

import com.melnevo.index.ProcessorRun;
import com.melnevo.index.configuration.SimulinkCloneConfiguration;

/**
 * The triggers of the Simulink clone configuration, run by the processor driver in the order their deltas chain them:
 * the fragment synchronizer extracts the fragments and block counts of the models, the inverter groups the fragments by
 * hash, and the detector stores clone findings and the block metrics of the clone coverage.
 */
class SimulinkCloneDetectionTest {

	/** Directory for the temporary files of the runs. */
	@TempDir
	Path temp;

	/**
	 * Two models with the same chain of three blocks (under other names) are clones of each other, with a finding
	 * naming the other as sibling and all their blocks cloned; once one is deleted, the other has neither finding nor
	 * cloned blocks and the deleted one's fragments, count, metrics and findings are gone.
	 */
	@Test
	void detectsClonesAcrossModels() throws Exception {
		BinaryElementIndex content = new BinaryElementIndex(new InMemoryStore());
		// The two models share the block types but no block names, so the clone is found by type
		// alone.
		content.setValue("a.mdl", model("a", "G", "S", "P"));
		content.setValue("b.mdl", model("b", "Gain", "Sum", "Product"));
		KeyDelta added = KeyDelta.fromStrings(List.of("a.mdl", "b.mdl"), List.of());
		SimulinkCloneFragmentIndex previous = new SimulinkCloneFragmentIndex(new InMemoryStore());
		SimulinkCloneFragmentIndex fragments = new SimulinkCloneFragmentIndex(new InMemoryStore());
		SimulinkCoverableBlockCountIndex counts = new SimulinkCoverableBlockCountIndex(new InMemoryStore());
		// Both indexes get the same added models. previous keeps this state for the inversion
		// after the deletion, which needs b's fragments as they were.
		for (SimulinkCloneFragmentIndex index : List.of(previous, fragments)) {
			run(SimulinkCloneFragmentSynchronizer.class, "binary-content.r-index", content, "binary-content.delta",
					added, "simulink-clone-fragments.rw-index", index, "simulink-coverable-block-count.rw-index",
					counts);
		}
		List<SimulinkCloneFragment> fragmentsOfA = fragments.getFragmentsOfModel("a.mdl");
		// The fragment holds only the three chain blocks, without inport and outport. Their names
		// come in the order G, P, S rather than the chain's G, S, P.
		assertThat(fragmentsOfA).extracting(SimulinkCloneFragment::getParentId, SimulinkCloneFragment::getBlockNames)
				.containsExactly(tuple("a", List.of("G", "P", "S")));
		// Three each, since the inport and the outport are not counted.
		assertThat(counts.getValues(List.of("a.mdl", "b.mdl"))).containsExactly(3, 3);
		// This is the one hash both models share, and both detector runs get it as changed.
		KeyDelta hashDelta = new KeyDelta(List.of(new StorageKey(fragmentsOfA.getFirst().getHash().getBytes())),
				List.of());

		InvertedSimulinkCloneFragmentIndex inverted = new InvertedSimulinkCloneFragmentIndex(new InMemoryStore());
		// Keys of the fragment delta join model path and system name with "#". An empty previous
		// index suits a delta that only adds.
		invert(inverted, new SimulinkCloneFragmentIndex(new InMemoryStore()), fragments,
				KeyDelta.fromStrings(List.of("a.mdl#a", "b.mdl#b"), List.of()));
		assertThat(inverted.getFragmentLists(List.of(fragmentsOfA.getFirst().getHash())).getFirst())
				.extracting(SimulinkCloneFragment::getUniformPath).containsExactly("a.mdl", "b.mdl");
		FindingsIndex findings = new FindingsIndex(new InMemoryStore());
		MetricsIndex metrics = new MetricsIndex(new InMemoryStore());
		// With a minimal size of three, the chain of three blocks is just large enough to count as
		// a clone.
		detect(hashDelta, counts, added, inverted, fragments, findings, metrics);
		List<IndexFinding> findingsOfA = findings.getFindings("simulink-clones", "a.mdl");
		assertThat(findingsOfA).extracting(IndexFinding::getMessage)
				.containsExactly("Clone of 3 blocks with 2 instances: G, P, S");
		assertThat(findingsOfA.getFirst().getSiblingLocations()).extracting(ElementLocation::getUniformPath)
				.containsExactly("b.mdl");
		assertThat(findings.getFindings("simulink-clones", "b.mdl")).hasSize(1);
		assertThat(metrics.getValue(SimulinkCloneConfiguration.NON_TRIVIAL_BLOCKS_METRIC_NAME, "a.mdl"))
				.isEqualTo(3d);
		assertThat(metrics.getValue(SimulinkCloneConfiguration.CLONED_BLOCKS_METRIC_NAME, "b.mdl")).isEqualTo(3d);

		KeyDelta deleted = KeyDelta.fromStrings(List.of(), List.of("b.mdl"));
		// Only fragments is synchronized again, so previous still holds b's fragment.
		run(SimulinkCloneFragmentSynchronizer.class, "binary-content.r-index", content, "binary-content.delta",
				deleted, "simulink-clone-fragments.rw-index", fragments, "simulink-coverable-block-count.rw-index",
				counts);
		assertThat(fragments.getFragmentsOfModel("b.mdl")).isEmpty();
		assertThat(counts.getValue("b.mdl")).isNull();
		// The inverter finds b's fragment in previous and takes it from the hash's list.
		invert(inverted, previous, fragments, KeyDelta.fromStrings(List.of(), List.of("b.mdl#b")));
		assertThat(inverted.getFragmentLists(List.of(fragmentsOfA.getFirst().getHash())).getFirst())
				.extracting(SimulinkCloneFragment::getUniformPath).containsExactly("a.mdl");
		detect(hashDelta, counts, deleted, inverted, fragments, findings, metrics);
		// a keeps an empty list of findings, while deleted b has none at all (null). Likewise a's
		// cloned blocks drop to 0, and b's metrics are gone.
		assertThat(findings.getFindings("simulink-clones", "a.mdl")).isEmpty();
		assertThat(findings.getFindings("simulink-clones", "b.mdl")).isNull();
		assertThat(metrics.getValue(SimulinkCloneConfiguration.CLONED_BLOCKS_METRIC_NAME, "a.mdl")).isEqualTo(0d);
		assertThat(metrics.getValue(SimulinkCloneConfiguration.NON_TRIVIAL_BLOCKS_METRIC_NAME, "b.mdl")).isNull();
	}

	/** A fragment of more than 127 blocks (the most one byte counts) reads back with all its blocks. */
	@Test
	void storesFragmentsOfManyBlocks() throws Exception {
		InvertedSimulinkCloneFragmentIndex inverted = new InvertedSimulinkCloneFragmentIndex(new InMemoryStore());
		MD5Digest hash = new MD5Digest(new byte[MD5Digest.MD5_BYTES]);
		// There are 200 block names, more than one byte counts.
		List<String> blocks = IntStream.range(0, 200).mapToObj(i -> "Block" + i).toList();
		inverted.updateFragmentLists(List.of(hash),
				List.of(new ArrayList<>(List.of(new SimulinkCloneFragment("a.mdl", "a", blocks, hash)))));
		assertThat(inverted.getFragmentLists(List.of(hash)).getFirst().getFirst().getBlockNames())
				.isEqualTo(blocks);
	}

	/** Returns a model whose system holds an inport, the chain of a gain, a sum and a product, and an outport. */
	private static byte[] model(String name, String gain, String sum, String product) {
		StringBuilder text = new StringBuilder("Model {\n Name \"" + name + "\"\n System {\n  Name \"" + name + "\"\n");
		String[][] blocks = { { "Inport", "In" }, { "Gain", gain }, { "Sum", sum }, { "Product", product },
				{ "Outport", "Out" } };
		for (String[] block : blocks) {
			text.append("  Block {\n   BlockType ").append(block[0]).append("\n   Name \"").append(block[1])
					.append("\"\n  }\n");
		}
		// Each block feeds the next, so five blocks give four lines: In to G to S to P to Out.
		for (int i = 0; i < blocks.length - 1; i++) {
			text.append("  Line {\n   SrcBlock \"").append(blocks[i][1]).append("\"\n   SrcPort 1\n   DstBlock \"")
					.append(blocks[i + 1][1]).append("\"\n   DstPort 1\n  }\n");
		}
		return text.append(" }\n}\n").toString().getBytes(StandardCharsets.UTF_8);
	}

	/** Runs the inverter on the delta of the fragments by system. */
	private void invert(InvertedSimulinkCloneFragmentIndex inverted, SimulinkCloneFragmentIndex previous,
			SimulinkCloneFragmentIndex fragments, KeyDelta delta) throws Exception {
		run(SimulinkCloneFragmentInverter.class, "inverted-simulink-clone-fragments.rw-index", inverted,
				"simulink-clone-fragments.r-index", fragments, "simulink-clone-fragments.r-prev-index", previous,
				"simulink-clone-fragments.delta", delta);
	}

	/** Runs the detector, with the minimal clone size of three blocks, on the deltas of hashes and models. */
	private void detect(KeyDelta hashDelta, SimulinkCoverableBlockCountIndex counts, KeyDelta modelDelta,
			InvertedSimulinkCloneFragmentIndex inverted, SimulinkCloneFragmentIndex fragments, FindingsIndex findings,
			MetricsIndex metrics) throws Exception {
		run(SimulinkCloneDetector.class, "min-size.value", "3", "simulink-clone-fragments.r-index", fragments,
				"findings.rw-index", findings, "findings-schema.r-index", new FindingsSchemaIndex(new InMemoryStore()),
				"metrics.rw-index", metrics, "inverted-simulink-clone-fragments.r-index", inverted,
				"inverted-simulink-clone-fragments.delta", hashDelta, "simulink-coverable-block-count.r-index", counts,
				"simulink-coverable-block-count.delta", modelDelta);
	}

	/** Runs the processor with the parameters (names and values alternating), which must succeed. */
	private void run(Class<?> processor, Object... namesAndValues) throws Exception {
		ListMap<String, Object> parameters = new ListMap<>();
		// Names and values alternate. An odd count throws ArrayIndexOutOfBoundsException, and a
		// name that is not a String throws ClassCastException.
		for (int i = 0; i < namesAndValues.length; i += 2) {
			parameters.add((String) namesAndValues[i], namesAndValues[i + 1]);
		}
		assertThat(ProcessorRun.run(processor, parameters, temp.toFile())).isEqualTo(EInstanceState.RUN_SUCCESSFULLY);
	}
}
