package com.melnevo.index.simulink.content;

import static org.assertj.core.api.Assertions.assertThat;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.solmerio.engine.core.driver.instance.EInstanceState;
import org.solmerio.engine.index.core.KeyDelta;
import org.solmerio.engine.index.resource.BinaryElementIndex;
import org.solmerio.engine.index.resource.SimulinkDataDictionaryIndex;
import org.solmerio.engine.index.resource.SimulinkModelInfoIndex;
import org.solmerio.engine.persistence.store.mem.InMemoryStore;
import org.solmerio.lib.commons.collections.ListMap;
import org.solmerio.lib.simulink.builder.SimulinkBusElement;

import com.melnevo.index.ProcessorRun;

/**
 * The Simulink file synchronizer, run by the processor driver with the block parameters the trigger of the Simulink
 * analysis configuration gives it, fills the model info and data dictionary indexes that the dependency analysis, the
 * Simulink model service and the import of external findings read.
 */
class SimulinkFileSynchronizerTest {

	/** Directory for the temporary files of the runs. */
	@TempDir
	Path temp;

	/**
	 * Added models are found by model name and block id, an added data dictionary's bus by its name; a model changed
	 * into an unreadable one and a deleted dictionary are removed.
	 */
	@Test
	void indexesModelsAndDataDictionaries() throws Exception {
		BinaryElementIndex content = new BinaryElementIndex(new InMemoryStore());
		// The gain G in system demo has the block id demo/G.
		content.setValue("models/demo.mdl", ("Model {\n  Name \"demo\"\n  System {\n    Name \"demo\"\n"
				+ "    Block {\n      BlockType Gain\n      Name \"G\"\n    }\n  }\n}\n").getBytes(StandardCharsets.UTF_8));
		content.setValue("models/old.mdl", "Model {\n  Name \"old\"\n  System {\n    Name \"old\"\n  }\n}\n"
				.getBytes(StandardCharsets.UTF_8));
		// A data dictionary is a zip archive whose XML chunk holds the entries. Here that is bus
		// SensorBus with element speed of type double.
		ByteArrayOutputStream dictionary = new ByteArrayOutputStream();
		try (ZipOutputStream zip = new ZipOutputStream(dictionary)) {
			zip.putNextEntry(new ZipEntry("data/chunk0.xml"));
			zip.write(("<DataSource><Object Class=\"DD.ENTRY\"><P Name=\"Name\">SensorBus</P>"
					+ "<Object Class=\"Simulink.Bus\"><Object Class=\"Simulink.BusElement\"><P Name=\"Name\">speed</P>"
					+ "<P Name=\"DataType\">double</P></Object></Object></Object></DataSource>")
					.getBytes(StandardCharsets.UTF_8));
		}
		content.setValue("data/buses.sldd", dictionary.toByteArray());
		SimulinkModelInfoIndex models = new SimulinkModelInfoIndex(new InMemoryStore());
		SimulinkDataDictionaryIndex dictionaries = new SimulinkDataDictionaryIndex(new InMemoryStore());

		run(content, KeyDelta.fromStrings(List.of("models/demo.mdl", "models/old.mdl", "data/buses.sldd"), List.of()),
				models, dictionaries);
		assertThat(models.getUniformPathsForModelName("demo")).containsExactly("models/demo.mdl");
		assertThat(models.getUniformPathsForBlockId("demo/G")).containsExactly("models/demo.mdl");
		assertThat(models.getUniformPathsForModelName("old")).containsExactly("models/old.mdl");
		// A signal is named by bus, element and data type, as in SensorBus.speed(double).
		assertThat(dictionaries.getSignalsOnBus("SensorBus")).extracting(SimulinkBusElement::getName)
				.containsExactly("SensorBus.speed(double)");

		// Cut off after the name, the model no longer parses. The same run deletes the dictionary.
		content.setValue("models/old.mdl", "Model {\n  Name \"old\"\n".getBytes(StandardCharsets.UTF_8));
		run(content, KeyDelta.fromStrings(List.of("models/old.mdl"), List.of("data/buses.sldd")), models,
				dictionaries);
		// The unreadable model is dropped, while demo, which is not in the delta, stays.
		assertThat(models.getUniformPathsForModelName("old")).isEmpty();
		assertThat(models.getUniformPathsForModelName("demo")).containsExactly("models/demo.mdl");
		// With the dictionary gone, the bus is unknown and the lookup yields one element without a
		// data type.
		assertThat(dictionaries.getSignalsOnBus("SensorBus")).extracting(SimulinkBusElement::getDataType)
				.containsExactly((String) null);
	}

	/**
	 * A data dictionary changed so that its bus "Outer", whose element "inner" is of the bus type "InnerBus", is gone:
	 * the element's type goes with it, so "inner" is no longer resolved to the signals of "InnerBus".
	 */
	@Test
	void changedDataDictionaryDropsTypesOfRemovedElements() throws Exception {
		String innerBus = "<Object Class=\"DD.ENTRY\"><P Name=\"Name\">InnerBus</P><Object Class=\"Simulink.Bus\">"
				+ "<Object Class=\"Simulink.BusElement\"><P Name=\"Name\">x</P><P Name=\"DataType\">double</P>"
				+ "</Object></Object></Object>";
		String outerBus = "<Object Class=\"DD.ENTRY\"><P Name=\"Name\">Outer</P><Object Class=\"Simulink.Bus\">"
				+ "<Object Class=\"Simulink.BusElement\"><P Name=\"Name\">inner</P><P Name=\"DataType\">InnerBus</P>"
				+ "</Object></Object></Object>";
		BinaryElementIndex content = new BinaryElementIndex(new InMemoryStore());
		SimulinkModelInfoIndex models = new SimulinkModelInfoIndex(new InMemoryStore());
		SimulinkDataDictionaryIndex dictionaries = new SimulinkDataDictionaryIndex(new InMemoryStore());
		// Outer refers to InnerBus, which follows it in the same dictionary.
		content.setValue("data/buses.sldd", dictionary(outerBus + innerBus));
		run(content, KeyDelta.fromStrings(List.of("data/buses.sldd"), List.of()), models, dictionaries);
		// Looking up the element inner resolves it through its type InnerBus to that bus's signal
		// x.
		assertThat(dictionaries.getSignalsOnBus("inner")).extracting(SimulinkBusElement::getName)
				.containsExactly("InnerBus.x(double)");

		content.setValue("data/buses.sldd", dictionary(innerBus));
		// The changed dictionary is among the added keys, not the deleted ones, so its entries are
		// replaced.
		run(content, KeyDelta.fromStrings(List.of("data/buses.sldd"), List.of()), models, dictionaries);
		// With Outer gone, inner has no type and yields just an element named after itself.
		assertThat(dictionaries.getSignalsOnBus("inner")).extracting(SimulinkBusElement::getName)
				.containsExactly("inner");
	}

	/** Returns a data dictionary file holding the given entries. */
	private static byte[] dictionary(String entries) throws Exception {
		ByteArrayOutputStream dictionary = new ByteArrayOutputStream();
		try (ZipOutputStream zip = new ZipOutputStream(dictionary)) {
			zip.putNextEntry(new ZipEntry("data/chunk0.xml"));
			zip.write(("<DataSource>" + entries + "</DataSource>").getBytes(StandardCharsets.UTF_8));
		}
		// The bytes are read only after the try closes the stream, which writes the end of the zip
		// archive.
		return dictionary.toByteArray();
	}

	/** Runs the synchronizer on the delta of the binary content, which must succeed. */
	private void run(BinaryElementIndex content, KeyDelta delta, SimulinkModelInfoIndex models,
			SimulinkDataDictionaryIndex dictionaries) throws Exception {
		ListMap<String, Object> parameters = new ListMap<>();
		parameters.add("binary-content.r-index", content);
		parameters.add("binary-content.delta", delta);
		parameters.add("simulink-model-info.rw-index", models);
		parameters.add("simulink-data-dict.rw-index", dictionaries);
		assertThat(ProcessorRun.run(SimulinkFileSynchronizer.class, parameters, temp.toFile()))
				.isEqualTo(EInstanceState.RUN_SUCCESSFULLY);
	}
}
