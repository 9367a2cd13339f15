package eu.galriro.check.xml;

import eu.galriro.check.framework.core.CheckException;
import eu.galriro.check.framework.core.CheckImplementationBase;
import eu.galriro.check.framework.core.phase.ECodeViewOption;

import java.io.IOException;
import java.util.Set;

import org.solmerio.lib.commons.xml.XMLUtils;
import org.xml.sax.SAXException;

/**
 * Base class for checks that need to operate on the XML structure. This check is based on a SAX handler.
 */
public abstract class XmlCheckBase extends CheckImplementationBase {

	@Override
	public void execute() throws CheckException {
		// The hook runs before getHandler, so a subclass can set up state that its handler depends
		// on.
		preProcess();

		XmlCheckHandlerBase handler = getHandler();
		try {
			// Only the filtered text content is parsed, so line numbers in findings refer to that
			// view of the file.
			XMLUtils.parseSAX(XMLUtils.toInputSource(context.getTextContent(ECodeViewOption.ETextViewOption.FILTERED_CONTENT)), handler);
		} catch (SAXException | IOException e) {
			throw new CheckException("Unable to parse " + context.getUniformPath(), e);
		}

		// Findings are copied only after parsing has finished; a parse error throws before any
		// finding is reported.
		copyFindingsToContext(handler.getFindings());
	}

	/**
	 * A line of -1 yields a file-level finding; any other value becomes a single-line finding
	 * whose start and end are the same line.
	 */
	private void copyFindingsToContext(Set<XmlCheckHandlerBase.XmlFinding> xmlFindings) throws CheckException {
		for (XmlCheckHandlerBase.XmlFinding xmlFinding : xmlFindings) {
			int line = xmlFinding.getLine();
			// Findings without lines (-1) are interpreted as "whole file" finding.
			if (line == -1) {
				createFinding(xmlFinding.getMessage());
			} else {
				createFinding(xmlFinding.getMessage(), line, line);
			}
		}
	}

	/** Subclasses must provide a handler for processing the XML structure. */
	public abstract XmlCheckHandlerBase getHandler();

	/** A hook called before parsing the records (default: no-op). */
	protected void preProcess() throws CheckException {
		// does nothing by default
	}
}
