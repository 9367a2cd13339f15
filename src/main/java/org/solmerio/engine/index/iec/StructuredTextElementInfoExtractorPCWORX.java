package org.solmerio.engine.index.iec;

import eu.galriro.check.framework.scanner.ELanguage;

import java.io.IOException;
import java.io.StringReader;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BiConsumer;

import org.solmerio.engine.core.logging.ISolmeRioLogger;
import org.solmerio.engine.index.repository.ITokenElementInfoExtractor;
import org.solmerio.engine.index.shared.BasicTokenElementInfo;
import org.solmerio.engine.index.shared.element_details.TokenElementDetailBase;
import org.solmerio.engine.index.shared.element_details.VariableDeclarationDetail;
import org.solmerio.engine.resource.text.filter.base.Deletion;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.io.ByteArrayUtils;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.xml.XMLUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Extracts structured text elements from PC WORX XML files.
 */
public class StructuredTextElementInfoExtractorPCWORX implements ITokenElementInfoExtractor {

	// The product name attribute of the ST document root element
	private static final Set<byte[]> PCWORX_PRODUCT_NAMES = new HashSet<>(Arrays.asList(new byte[][] {
			StringUtils.stringToBytes("productName=\"PC WORX\""),
			StringUtils.stringToBytes("productName=\"PC WorX\"")
	}));
	// The namespace of the PC WORX ST document root element
	private static final byte[] PCWORX_NAMESPACE = StringUtils.stringToBytes("/xml/PLCopen/TC6_XML_V10_KW.xsd");
	/** The tag of a file containing ST-specific types. */
	private static final String ST_TYPES_TAG = "<datatypeWorksheet>";

	/** Maps from TC6_XML_V10's POU types to IEC's POU types. */
	private static final Map<String, String> POU_TYPES = new HashMap<>();
	static { // standard IEC 61131 entries in type names mapping, found in TC6_XML_V10_KW
	POU_TYPES.put("function", "FUNCTION");
	POU_TYPES.put("functionBlock", "FUNCTION_BLOCK");
	POU_TYPES.put("program", "PROGRAM");
	}

	/** {@inheritDoc} */
	@Override
	public BasicTokenElementInfo getElementInfo(ELanguage elementLanguage, byte[] content, String uniformPath,
			ISolmeRioLogger logger) {
		// Callers must only pass XML content that has the PC WORX namespace and product name in
		// its first 600 bytes.
		CCSMAssert.isTrue(canExtractFromSourceFile(elementLanguage, content, uniformPath, logger), "Tried to extract embedded code with non-appliccable extractor.");

		return createStructuredTextElement(uniformPath, content, logger);
	}

	/**
	 * Creates a structured text (IEC-text) element by extracting it from an XML
	 * file.
	 */
	static BasicTokenElementInfo createStructuredTextElement(String uniformPath, byte[] data, ISolmeRioLogger logger) {

		String pouType, pouName, pouReturnType;
		pouType = pouName = pouReturnType = null;

		String structuredText = "";
		List<Deletion> deletions = new ArrayList<>();

		List<TokenElementDetailBase> details = new ArrayList<>();

		// The bytes are always decoded as UTF-8, and a leading byte order mark is stripped because
		// the parser rejects text before the XML declaration.
		String content = new String(data, Charset.forName("utf-8"));
		if(content.startsWith("\uFEFF")) {
			content = content.substring("\uFEFF".length());
		}
		try {
			// Surrounding whitespace is trimmed for the same reason, since content before the
			// prolog makes parsing fail.
			Document document = XMLUtils.parse(new InputSource(new StringReader(content.trim())));

			// The types test runs on the raw text, not the parsed document, so the literal tag
			// must appear exactly as written.
			if (containsTypesTag(content)) {
				String typesSection = extractTypes(uniformPath, document, logger);
				// A types element carries only the TYPES detail and returns early, so it never
				// gets the CODE detail added below.
				details = Collections.singletonList(STFileType.TYPES);
				return new BasicTokenElementInfo(uniformPath, ELanguage.IEC61131, typesSection, deletions, details);
			} else {
				structuredText = extractStructuredText(uniformPath, document, logger);
				// An unknown or missing pouType maps to null, which later suppresses the header
				// and footer around the body.
				pouType = POU_TYPES.get(extractPouAttribute(uniformPath, document, "pouType", logger));
				pouName = extractPouAttribute(uniformPath, document, "name", logger);
				
				// return type must be extracted for function elements
				if ("FUNCTION".equals(pouType)) {
					pouReturnType = extractPouReturnType(uniformPath, document, logger);
				}
				
				// This is added before the try can fail further, so a parse error after this point
				// still leaves the language detail in place.
				details.add(new IECLanguageDetail(extractPouBodyTypes(document)));
				//the body of a function block or function can contain various types of expressions, including
				//ladder logic, function block diagrams, sequential function charts and structured text (ST)
				//In Melnevo we only represent bodies which are written in Structured Text
				
				// only add the type(FUNCTION, FUNCTION_BLOCK, PROGRAM) and name to the body if it has a structured text 
				// (textual based body) and the typeName/ pouType is filled as well.
				if (!structuredText.isEmpty() && pouType != null && !pouName.isEmpty() && (!pouType.equals("FUNCTION") || pouReturnType != null)) {
					String prefix = pouType + " " + pouName;
					if (pouType.equals("FUNCTION")) {
						prefix += " : " + pouReturnType;
					}

					// For example, a function "Add" returning INT becomes "FUNCTION Add : INT",
					// then the body, then "END_FUNCTION".
					structuredText = prefix + "\n" + structuredText + "\n" + "END_" + pouType;
				}
				
				details.addAll(parseVariableDeclarations(uniformPath, document, logger));
			}
		} catch (IOException | SAXException e) {

			// On a parse failure the element is still returned, with empty text and no variable
			// details.
			logger.warn("Could not parse Structured Text from " + uniformPath, e);
		}

		// Non-types elements always end with the CODE detail, even when parsing failed.
		details.add(STFileType.CODE);
		return new BasicTokenElementInfo(uniformPath, ELanguage.IEC61131, structuredText, deletions, details);
	}

	/**
	 * Extracts the types from an XML element
	 * 
	 * @param uniformPath
	 *            the path to the xml-file
	 * @param document
	 *            a Document representing the content of the xml-file
	 * @param logger
	 * @return a String containing the content of the datatypeWorksheet element
	 */
	private static String extractTypes(String uniformPath, Document document, ISolmeRioLogger logger) {

		String structuredText = "";

		// Only the first datatypeWorksheet is used, and its full text content is taken, including
		// all nested text.
		NodeList stNodes = document.getElementsByTagName("datatypeWorksheet");
		if (stNodes.getLength() < 1) {
			logger.warn("No structured text found in " + uniformPath);
		} else {
			if (stNodes.getLength() > 1) {
				logger.warn("More than one <ST> node in " + uniformPath);
			}

			Element stNode = XMLUtils.elementNodes(stNodes).get(0);
			structuredText = stNode.getTextContent();
		}

		return structuredText;
	}

	/** Returns the value of the given attribute in the pou element */
	private static String extractPouAttribute(String uniformPath, Document document, String attribute,
			ISolmeRioLogger logger) {

		// Only the first pou is read; with no pou the result is an empty string, which makes the
		// POU_TYPES lookup return null.
		NodeList pouNodes = document.getElementsByTagName("pou");

		if (pouNodes.getLength() < 1) {
			return "";
		}
		if (pouNodes.getLength() > 1) {
			logger.warn("More than one <pou> node in " + uniformPath);
		}

		Element pouNode = (Element) pouNodes.item(0);
		return pouNode.getAttribute(attribute);
	}

	/**
	 * Returns the return type of the pou element, an empty string if there is no
	 * return type node, or null if the type could not be determined
	 */
	private static String extractPouReturnType(String uniformPath, Document document,
			ISolmeRioLogger logger) {

		NodeList pouReturnTypeNodes = document.getElementsByTagName("returnType");

		// An empty string means there is no returnType node, while null means a returnType node
		// exists but has no leaf type element.
		if (pouReturnTypeNodes.getLength() < 1) {
			return "";
		}
		if (pouReturnTypeNodes.getLength() > 1) {
			logger.warn("More than one <returnType> node in " + uniformPath);
		}

		return getTypeNameFromChildElement(uniformPath,  (Element) pouReturnTypeNodes.item(0) , logger);
	}
	
	/** Returns the names of the direct child elements of all pou bodies. */
	private static Set<String> extractPouBodyTypes(Document document) {
		Set<String> types = new HashSet<>();
		
		NodeList pouNodes = document.getElementsByTagName("pou");
		
		// This throws if a pou has no body child, because body is then dereferenced without a
		// check.
		for(Element pou : XMLUtils.elementNodes(pouNodes)) {
			Element body = XMLUtils.getNamedChild(pou, "body");
			// Only direct children of the body are counted, such as the element holding Structured
			// Text or any other language.
			List<Element> depthOneNodes = XMLUtils.elementNodes(body.getChildNodes());
			for(Element n : depthOneNodes) {
				types.add(n.getNodeName());
			}
		}
		return types;
	}

	/**
	 * Extracts the structured text from an XML element
	 * 
	 * @param uniformPath
	 *            the path to the xml-file
	 * @param document
	 *            a Document representing the content of the xml-file
	 * @param logger
	 * @return a String representing the structured text that is concentrated in
	 *         this file
	 */
	private static String extractStructuredText(String uniformPath, Document document, ISolmeRioLogger logger) {

		String structuredText = "";

		NodeList stNodes = document.getElementsByTagName("ST");
		if (stNodes.getLength() < 1) {
			logger.warn("No structured text found in " + uniformPath);
		} else {
			if (stNodes.getLength() > 1) {
				logger.warn("More than one <ST> node in " + uniformPath);
			}

			Element stNode = XMLUtils.elementNodes(stNodes).get(0);
			// All p elements under the first ST node are joined with no separator, in document
			// order.
			List<Element> pNodes = XMLUtils.elementNodes(stNode.getElementsByTagName("p"));
			for (Element pNode : pNodes) {
				structuredText += pNode.getTextContent();
			}
		}

		return structuredText;
	}

	/**
	 * Parses variable declarations in an element. These are relevant for proper
	 * type guessing during CIL extraction and thus should be included in the
	 * element.
	 */
	private static List<TokenElementDetailBase> parseVariableDeclarations(String uniformPath, Document document,
			ISolmeRioLogger logger) {

		List<TokenElementDetailBase> details = new ArrayList<>();
		VariableDeclarationDetail detail = new VariableDeclarationDetail();
		details.add(detail);

		// Only these three variable sections are read, and in this order, so each kind goes to its
		// own detail list.
		parseNodes(uniformPath, document, "inputVars", detail::addInputVariable, logger);
		parseNodes(uniformPath, document, "localVars", detail::addLocalVariable, logger);
		parseNodes(uniformPath, document, "externalVars", detail::addExternalVariable, logger);

		return details;
	}

	/**
	 * Parses nodes in an element.
	 * 
	 * @param uniformPath
	 *            the path to the file
	 * @param document
	 *            a Document representing the content of the ST-File
	 * @param nameOfHead
	 *            the local name of the variables head element (e.g., "localVars")
	 * @param add
	 *            a custom BiConsumer
	 * 
	 */
	private static void parseNodes(String uniformPath, Document document,
			String nameOfHead, BiConsumer<String, String> add, ISolmeRioLogger logger) {

		NodeList nodes = document.getElementsByTagName(nameOfHead);
		if (nodes.getLength() == 0) {
			return;
		}
		for (Element head : XMLUtils.elementNodes(nodes)) {
			// Every variable below the head is matched, not only direct children.
			for (Element e : XMLUtils.elementNodes(head.getElementsByTagName("variable"))) {
				String name = e.getAttribute("name");
				String type = "";

				NodeList typeNodes = e.getElementsByTagName("type");
				if (typeNodes.getLength() < 1) {
					logger.error("Declararation of variable '" + name + "' in element '" + uniformPath
							+ "' has no nested element <type>. Ignoring the declaration.");
					// A variable with no type is skipped so that one bad declaration does not stop
					// the rest.
					continue;
				}

				type = getTypeNameFromChildElement(uniformPath, (Element) typeNodes.item(0), logger);
				if (type == null) {
					continue;
				}

				add.accept(name, type);
			}
		}
	}
	
	/**
	 * Takes an XML element associated with a data type (e.g., <returnType>OPSTRING</returnType>). 
	 * If the type is user defined, the variable "name" is read (e.g., <returnType><derived name="OPSTRING"/></returnType>)
	 * 
	 * @param uniformPath
	 *            the path to the file
	 * @param parent
	 *            the parent Element of the desried type name(e.g., a <returnType> or <type>Element)
	 * @param logger 
	 */
	private static String getTypeNameFromChildElement(String uniformPath, Element parent, ISolmeRioLogger logger) {
		
		// The first leaf decides the type, so for a nested type such as an array the innermost
		// first element is used.
		List<Element> leaves = XMLUtils.leafElementNodes(parent);
		if (leaves.size() < 1) {
			logger.error("No nested element specifying the actual type in " + uniformPath);
			return null;
		}
		Element typeElementChild = leaves.get(0);

		// Comparing by local name ignores the namespace prefix.
		if ("derived".equals(typeElementChild.getLocalName())) {
			// get user defined type
			return typeElementChild.getAttribute("name");
		} else {
			return typeElementChild.getLocalName();
		}
	}

	/**
	 * Checks whether the file contains embedded structure text code
	 * 
	 * @return <code>true</code> if file is XML and contains embedded PC WORX code;
	 *         <code>false</code> otherwise
	 */
	public static boolean isStructuredTextCodeEmbeddedInXML(ELanguage elementLanguage, byte[] content) {
		// Both markers must lie in the first 600 bytes; a root element that starts later is not
		// detected.
		return elementLanguage == ELanguage.XML
				&& (ByteArrayUtils.indexOf(PCWORX_NAMESPACE, content, 0, 600) != -1)
				&& PCWORX_PRODUCT_NAMES.stream().anyMatch(productName ->
				 (ByteArrayUtils.indexOf(productName, content, 0, 600) != -1));
	}
	
	/** Checks whether the content of a file contains types. */
	public static boolean containsTypesTag(String content) {
		// Plain substring test; a tag with attributes or other spacing does not match.
		return content.contains(ST_TYPES_TAG);
	}

	@Override
	public boolean canExtractFromSourceFile(ELanguage elementLanguage, byte[] content, String uniformPath,
			ISolmeRioLogger logger) {
		return isStructuredTextCodeEmbeddedInXML(elementLanguage, content);
	}
}
