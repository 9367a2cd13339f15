package org.solmerio.lib.simulink.builder;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.solmerio.lib.commons.logging.ILogger;
import org.solmerio.lib.commons.xml.XMLUtils;
import org.solmerio.lib.simulink.model.SimulinkModel;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Reads a Simulink model from a stream into a {@link SimulinkModel}. Both file formats are read:
 * text models (.mdl, including OPC text packages) and zip packages of XML parts (.slx). The
 * format is told from the content, so the file name need not be known. Close the builder to close
 * the stream.
 */
public class SimulinkModelBuilder implements AutoCloseable {

	/** The first bytes of a zip file. */
	private static final byte[] ZIP_MAGIC = { 'P', 'K', 3, 4 };

	/** Pattern of the encoding noted in .mdl files. */
	private static final Pattern SAVED_ENCODING_PATTERN = Pattern
			.compile("SavedCharacterEncoding\\s+\"([^\"]+)\"");

	/** Names of the sections that hold a model. */
	private static final List<String> MODEL_SECTION_NAMES = List.of("Model", "Library", "Subsystem");

	/** The stream to read. */
	private final InputStream inputStream;

	/** Logger for inconsistencies of the model file. */
	private final ILogger logger;

	/** Identifies the model file in messages. */
	private final String originId;

	/** Name (or path) of the model file; gives the model name. May be <code>null</code>. */
	private final String fileName;

	/**
	 * Constructor.
	 *
	 * @param originId
	 *            identifies the model file in messages (e.g. its uniform path).
	 * @param fileName
	 *            name or path of the model file, whose name without extension becomes the model
	 *            name; if <code>null</code>, the name stored in the file is used.
	 */
	public SimulinkModelBuilder(InputStream inputStream, ILogger logger, String originId, String fileName) {
		this(inputStream, null, logger, originId, fileName);
	}

	/**
	 * Constructor.
	 *
	 * @param modelResolver
	 *            resolves a model name to the model (or <code>null</code>). The builder keeps
	 *            library links as links (see
	 *            {@link org.solmerio.lib.simulink.model.SimulinkBlock#getReferencedBlockInfo()})
	 *            and never loads other models while building, so that models linking to each
	 *            other can be built; callers resolve the links with their own loader.
	 * @param originId
	 *            identifies the model file in messages (e.g. its uniform path).
	 * @param fileName
	 *            name or path of the model file, whose name without extension becomes the model
	 *            name; if <code>null</code>, the name stored in the file is used.
	 */
	public SimulinkModelBuilder(InputStream inputStream, Function<String, SimulinkModel> modelResolver,
			ILogger logger, String originId, String fileName) {
		this.inputStream = inputStream;
		this.logger = logger;
		this.originId = originId;
		this.fileName = fileName;
	}

	/** Builds the model with the default {@link ModelBuildingParameters}. */
	public SimulinkModel buildModel() throws SimulinkModelBuildingException, IOException {
		return buildModel(new ModelBuildingParameters());
	}

	/** Reads the stream and builds the model. */
	public SimulinkModel buildModel(ModelBuildingParameters parameters)
			throws SimulinkModelBuildingException, IOException {
		byte[] content = inputStream.readAllBytes();
		if (startsWith(content, ZIP_MAGIC)) {
			return buildFromPackage(SimulinkPackage.fromZip(content, originId), parameters);
		}
		return buildFromText(decode(content, parameters.isGuessMdlEncoding()), parameters);
	}

	/** Builds the model from the text of an .mdl file. */
	private SimulinkModel buildFromText(String text, ModelBuildingParameters parameters)
			throws SimulinkModelBuildingException {
		SimulinkPackage opcPackage = null;
		int packageStart = text.indexOf(SimulinkPackage.OPC_PACKAGE_BEGIN);
		if (packageStart >= 0) {
			opcPackage = SimulinkPackage.fromOpcText(text.substring(packageStart), originId);
			text = text.substring(0, packageStart);
		}

		List<MdlSection> sections = new MdlParser(text, originId).parse();
		MdlSection modelSection = null;
		MdlSection stateflowSection = null;
		for (MdlSection section : sections) {
			if (modelSection == null && MODEL_SECTION_NAMES.contains(section.getName())) {
				modelSection = section;
			} else if ("Stateflow".equals(section.getName())) {
				stateflowSection = section;
			}
		}

		if (modelSection == null) {
			if (opcPackage != null) {
				return buildFromPackage(opcPackage, parameters);
			}
			throw new SimulinkModelBuildingException("No model found in " + originId);
		}

		SimulinkModel model = new SimulinkModelAssembler(parameters.isPreserveUnconnectedLines(), logger, originId)
				.assemble(modelSection, new ArrayList<>(), determineModelName(modelSection.getParameter("Name")));
		if (stateflowSection != null) {
			new StateflowReader(model, logger, originId).readFlat(stateflowSection);
		} else if (opcPackage != null) {
			readPackageStateflow(opcPackage, model);
		}
		return model;
	}

	/** Builds the model from the XML parts of a package. */
	private SimulinkModel buildFromPackage(SimulinkPackage simulinkPackage, ModelBuildingParameters parameters)
			throws SimulinkModelBuildingException {
		Document blockDiagram = simulinkPackage.parseXmlPart("simulink/blockdiagram.xml");
		if (blockDiagram == null) {
			throw new SimulinkModelBuildingException("No simulink/blockdiagram.xml found in " + originId);
		}
		Element modelElement = findModelElement(blockDiagram.getDocumentElement());
		if (modelElement == null) {
			throw new SimulinkModelBuildingException("No model found in " + originId);
		}
		MdlSection modelSection = simulinkPackage.toSection(modelElement);
		if (modelSection.getFirstSubSection("System") == null) {
			MdlSection rootSystem = simulinkPackage.readSectionPart("simulink/systems/system_root.xml");
			if (rootSystem != null) {
				modelSection.addSubSection(rootSystem);
			}
		}

		List<MdlSection> defaultSections = new ArrayList<>();
		MdlSection defaults = simulinkPackage.readSectionPart("simulink/bddefaults.xml");
		if (defaults != null) {
			defaultSections.add(defaults);
		}

		SimulinkModel model = new SimulinkModelAssembler(parameters.isPreserveUnconnectedLines(), logger, originId)
				.assemble(modelSection, defaultSections, determineModelName(modelSection.getParameter("Name")));
		readPackageStateflow(simulinkPackage, model);
		return model;
	}

	/** Reads the Stateflow part of a package, if any. */
	private void readPackageStateflow(SimulinkPackage simulinkPackage, SimulinkModel model)
			throws SimulinkModelBuildingException {
		MdlSection stateflow = simulinkPackage.readSectionPart("simulink/stateflow.xml");
		if (stateflow != null) {
			new StateflowReader(model, logger, originId).readNested(stateflow);
		}
	}

	/** Returns the element of the model (the given one or one of its children), or <code>null</code>. */
	private static Element findModelElement(Element element) {
		if (MODEL_SECTION_NAMES.contains(element.getTagName())) {
			return element;
		}
		for (Element child : XMLUtils.elementNodes(element.getChildNodes())) {
			if (MODEL_SECTION_NAMES.contains(child.getTagName())) {
				return child;
			}
		}
		return null;
	}

	/**
	 * Returns the model name: the name of the file without directories and extension if the file
	 * name is known, else the stored name, else the name of the origin.
	 */
	private String determineModelName(String storedName) {
		if (fileName != null) {
			return baseName(fileName);
		}
		if (storedName != null && !storedName.isEmpty()) {
			return storedName;
		}
		return baseName(originId);
	}

	/** Returns the name of a path without directories and extension. */
	private static String baseName(String path) {
		String name = path.substring(path.lastIndexOf('/') + 1);
		int dot = name.lastIndexOf('.');
		if (dot > 0) {
			name = name.substring(0, dot);
		}
		return name;
	}

	/**
	 * Decodes the bytes of an .mdl file: as UTF-8 unless guessing is asked for, in which case the
	 * noted "SavedCharacterEncoding" is used, or UTF-8 if the bytes are valid UTF-8, or
	 * windows-1252.
	 */
	private String decode(byte[] content, boolean guessEncoding) {
		if (!guessEncoding) {
			return new String(content, StandardCharsets.UTF_8);
		}
		String asciiView = new String(content, 0, Math.min(content.length, 64 * 1024), StandardCharsets.ISO_8859_1);
		Matcher matcher = SAVED_ENCODING_PATTERN.matcher(asciiView);
		if (matcher.find()) {
			try {
				return new String(content, Charset.forName(matcher.group(1)));
			} catch (IllegalArgumentException e) {
				logger.warn("Unknown encoding " + matcher.group(1) + " of " + originId);
			}
		}
		try {
			return StandardCharsets.UTF_8.newDecoder().onMalformedInput(CodingErrorAction.REPORT)
					.onUnmappableCharacter(CodingErrorAction.REPORT).decode(ByteBuffer.wrap(content)).toString();
		} catch (CharacterCodingException e) {
			return new String(content, Charset.forName("windows-1252"));
		}
	}

	/** Returns whether the content starts with the given prefix. */
	private static boolean startsWith(byte[] content, byte[] prefix) {
		if (content.length < prefix.length) {
			return false;
		}
		for (int i = 0; i < prefix.length; i++) {
			if (content[i] != prefix[i]) {
				return false;
			}
		}
		return true;
	}

	/** Closes the stream. */
	@Override
	public void close() {
		try {
			inputStream.close();
		} catch (IOException e) {
			logger.warn("Cannot close the stream of " + originId, e);
		}
	}
}
