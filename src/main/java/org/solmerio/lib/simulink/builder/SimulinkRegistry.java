package org.solmerio.lib.simulink.builder;

import java.io.File;
import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.lib.commons.xml.XMLUtils;
import org.solmerio.lib.simulink.model.SimulinkBlock;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;

/**
 * Registry of the block label lookup: for a block type, the parameter whose value is shown as the
 * label of blocks of that type (e.g. the "Value" of a Constant block). The lookup is read from XML
 * files of the form
 *
 * <pre>
 * &lt;blockLabelLookupMap&gt;
 *   &lt;block type="Constant" parameter="Value"/&gt;
 * &lt;/blockLabelLookupMap&gt;
 * </pre>
 *
 * A file loaded later overrides the entries of earlier ones for the same block type.
 */
public class SimulinkRegistry {

	/** Logger. */
	private static final Logger LOGGER = LogManager.getLogger();

	/** The singleton instance. */
	private static final SimulinkRegistry INSTANCE = new SimulinkRegistry();

	/** The label parameter by block type. */
	private final Map<String, String> labelParameters = new ConcurrentHashMap<>();

	private SimulinkRegistry() {
		// singleton
	}

	/** Returns the singleton instance. */
	public static SimulinkRegistry getInstance() {
		return INSTANCE;
	}

	/**
	 * Loads a block label lookup file. A file that does not exist is skipped (the user-defined
	 * lookup is optional); a file that cannot be read is logged and skipped.
	 */
	public void loadSimulinkFile(File file) {
		if (!file.isFile()) {
			LOGGER.debug("No Simulink block label lookup file " + file);
			return;
		}
		try {
			Element root = XMLUtils.parse(file).getDocumentElement();
			for (Element block : XMLUtils.getNamedChildren(root, "block")) {
				String type = block.getAttribute("type");
				String parameter = block.getAttribute("parameter");
				if (!type.isEmpty() && !parameter.isEmpty()) {
					labelParameters.put(type, parameter);
				}
			}
		} catch (SAXException | IOException e) {
			LOGGER.error("Cannot read Simulink block label lookup file " + file + ": " + e.getMessage(), e);
		}
	}

	/**
	 * Returns the label of the given block: the value of the label parameter of its type, or
	 * <code>null</code> if its type has none or the block does not set it.
	 */
	public String getLabel(SimulinkBlock block) {
		String parameter = labelParameters.get(block.getType());
		if (parameter == null) {
			return null;
		}
		return block.getParameter(parameter);
	}
}
