/*
 * Writes an architecture definition to a stream as an XML document with tab indentation. The
 * constructor opens a StAX writer on the stream, writeArchitecture emits the root element, then
 * the components recursively, then the explicit policies, then the constraints, and close releases
 * the writer and the stream. Indentation is handled by hand: startElement and endElement share the
 * depth counter and must be called in matching pairs. Callers are expected to call
 * writeArchitecture once and then close.
 */
package com.melnevo.index.architecture;

import static org.solmerio.engine.architecture.format.ArchitectureXmlFormat.ARCHITECTURE_ELEMENT;
import static org.solmerio.engine.architecture.format.ArchitectureXmlFormat.CODE_MAPPING_ELEMENT;
import static org.solmerio.engine.architecture.format.ArchitectureXmlFormat.COMMENT_ELEMENT;
import static org.solmerio.engine.architecture.format.ArchitectureXmlFormat.COMPONENT_ELEMENT;
import static org.solmerio.engine.architecture.format.ArchitectureXmlFormat.CONSTRAINT_ELEMENT;
import static org.solmerio.engine.architecture.format.ArchitectureXmlFormat.FILE_BASED_ATTRIBUTE;
import static org.solmerio.engine.architecture.format.ArchitectureXmlFormat.FINDING_CREATION_ATTRIBUTE;
import static org.solmerio.engine.architecture.format.ArchitectureXmlFormat.HEIGHT_ATTRIBUTE;
import static org.solmerio.engine.architecture.format.ArchitectureXmlFormat.NAME_ATTRIBUTE;
import static org.solmerio.engine.architecture.format.ArchitectureXmlFormat.POINT_ELEMENT;
import static org.solmerio.engine.architecture.format.ArchitectureXmlFormat.POLICY_ELEMENT;
import static org.solmerio.engine.architecture.format.ArchitectureXmlFormat.PROJECT_ATTRIBUTE;
import static org.solmerio.engine.architecture.format.ArchitectureXmlFormat.REGEX_ATTRIBUTE;
import static org.solmerio.engine.architecture.format.ArchitectureXmlFormat.SCOPE_EXCLUDE_ATTRIBUTE;
import static org.solmerio.engine.architecture.format.ArchitectureXmlFormat.SCOPE_INCLUDE_ATTRIBUTE;
import static org.solmerio.engine.architecture.format.ArchitectureXmlFormat.SOURCE_ATTRIBUTE;
import static org.solmerio.engine.architecture.format.ArchitectureXmlFormat.SOURCE_PATTERN_ATTRIBUTE;
import static org.solmerio.engine.architecture.format.ArchitectureXmlFormat.STEREOTYPE_ATTRIBUTE;
import static org.solmerio.engine.architecture.format.ArchitectureXmlFormat.TARGET_ATTRIBUTE;
import static org.solmerio.engine.architecture.format.ArchitectureXmlFormat.TARGET_PATTERN_ATTRIBUTE;
import static org.solmerio.engine.architecture.format.ArchitectureXmlFormat.TOLERATED_DEPENDENCY_ELEMENT;
import static org.solmerio.engine.architecture.format.ArchitectureXmlFormat.TYPE_ATTRIBUTE;
import static org.solmerio.engine.architecture.format.ArchitectureXmlFormat.WIDTH_ATTRIBUTE;
import static org.solmerio.engine.architecture.format.ArchitectureXmlFormat.X_ATTRIBUTE;
import static org.solmerio.engine.architecture.format.ArchitectureXmlFormat.Y_ATTRIBUTE;

import java.awt.Dimension;
import java.awt.Point;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import org.solmerio.engine.architecture.assessment.shared.ICodeMapping;
import org.solmerio.engine.architecture.assessment.shared.TypeDependency;
import org.solmerio.engine.architecture.scope.ArchitectureDefinition;
import org.solmerio.engine.architecture.scope.ComponentNode;
import org.solmerio.engine.architecture.scope.Constraint;
import org.solmerio.engine.architecture.scope.DependencyPolicy;

/**
 * Writes an {@link ArchitectureDefinition} in the XML format of <code>.architecture</code> files (see
 * {@link org.solmerio.engine.architecture.format.ArchitectureXmlFormat}), encoded as UTF-8. Policies
 * created by an assessment (implicit policies) are not part of the definition and not written.
 * Write errors are reported as {@link UncheckedIOException}.
 */
public class ArchitectureXMLWriter {

	/** The string used for one level of indentation. */
	private static final String INDENT = "\t";

	/** The architecture to write. */
	private final ArchitectureDefinition architecture;

	/** The project the architecture is written for. */
	private final String projectName;

	/** The stream written to. */
	private final OutputStream stream;

	/** The XML writer on {@link #stream}. */
	private final XMLStreamWriter writer;

	/** The current nesting depth of elements, for indentation. */
	private int depth = 0;

	/** Constructor. */
	public ArchitectureXMLWriter(OutputStream stream, ArchitectureDefinition architecture, String projectName) {
		this.stream = stream;
		this.architecture = architecture;
		this.projectName = projectName;
		try {
			// The writer is given the UTF-8 encoding name so the bytes it produces match the
			// encoding declared by writeStartDocument.
			this.writer = XMLOutputFactory.newInstance().createXMLStreamWriter(stream,
					StandardCharsets.UTF_8.name());
		} catch (XMLStreamException e) {
			// The writer field is final, so a failure here must abort construction; it is rethrown
			// unchecked.
			throw wrap(e);
		}
	}

	/** Writes the whole architecture as XML document. */
	public void writeArchitecture() {
		try {
			// The declared encoding must match the one given to the writer in the constructor, or
			// readers would decode the bytes wrongly.
			writer.writeStartDocument(StandardCharsets.UTF_8.name(), "1.0");
			// startElement first writes a newline, so the root element starts on the line after
			// the declaration; with depth 0 it gets no tabs and depth becomes 1.
			startElement(ARCHITECTURE_ELEMENT);
			writer.writeAttribute(FILE_BASED_ATTRIBUTE, String.valueOf(architecture.isFileBased()));
			writer.writeAttribute(FINDING_CREATION_ATTRIBUTE, architecture.getFindingCreation().name());
			writer.writeAttribute(SCOPE_INCLUDE_ATTRIBUTE, architecture.getScopeIncludePattern());
			writer.writeAttribute(SCOPE_EXCLUDE_ATTRIBUTE, architecture.getScopeExcludePattern());
			// The project attribute is optional and left out entirely when no project name is
			// given.
			if (projectName != null) {
				writer.writeAttribute(PROJECT_ATTRIBUTE, projectName);
			}

			// Components are written before policies and constraints.
			for (ComponentNode component : architecture.getSubComponents()) {
				writeComponent(component);
			}
			for (DependencyPolicy policy : architecture.getSortedPolicies()) {
				if (!policy.isImplicit()) {
					writePolicy(policy);
				}
			}
			for (Constraint constraint : architecture.getConstraints()) {
				startElement(CONSTRAINT_ELEMENT);
				writer.writeAttribute(SOURCE_PATTERN_ATTRIBUTE, constraint.getSourcePattern());
				writer.writeAttribute(TARGET_PATTERN_ATTRIBUTE, constraint.getTargetPattern());
				// Constraints have no child elements, so the end tag stays on the same line as the
				// start tag.
				endElement(false);
			}

			// Depth drops back to 0, so the root end tag sits unindented on its own line; the
			// following newline ends the file with a line break.
			endElement(true);
			writer.writeCharacters("\n");
			writer.writeEndDocument();
			// Flushing pushes buffered output to the stream but leaves it open; close must still
			// be called.
			writer.flush();
		} catch (XMLStreamException e) {
			throw wrap(e);
		}
	}

	/** Writes a component with its code mappings and sub-components. */
	private void writeComponent(ComponentNode component) throws XMLStreamException {
		// Each nesting level adds one tab: a top-level component starts at depth 1 with one tab,
		// its code mappings get two and a sub-component's start tag also gets two.
		startElement(COMPONENT_ELEMENT);
		writer.writeAttribute(NAME_ATTRIBUTE, component.getName());
		writer.writeAttribute(STEREOTYPE_ATTRIBUTE, component.getStereotype().name());
		// Position and size are optional; when either is null its pair of attributes is omitted.
		Point position = component.getPosition();
		if (position != null) {
			writer.writeAttribute(X_ATTRIBUTE, String.valueOf(position.x));
			writer.writeAttribute(Y_ATTRIBUTE, String.valueOf(position.y));
		}
		Dimension dimension = component.getDimension();
		if (dimension != null) {
			writer.writeAttribute(WIDTH_ATTRIBUTE, String.valueOf(dimension.width));
			writer.writeAttribute(HEIGHT_ATTRIBUTE, String.valueOf(dimension.height));
		}

		if (component.getDescription() != null) {
			startElement(COMMENT_ELEMENT);
			writer.writeCharacters(component.getDescription());
			endElement(false);
		}
		for (ICodeMapping mapping : component.getCodeMappings()) {
			startElement(CODE_MAPPING_ELEMENT);
			// Locale.ROOT keeps the lowercasing independent of the default locale, so a constant
			// named INCLUDE always becomes "include".
			writer.writeAttribute(TYPE_ATTRIBUTE, mapping.getType().name().toLowerCase(Locale.ROOT));
			writer.writeAttribute(REGEX_ATTRIBUTE, mapping.getRegex());
			endElement(false);
		}
		for (ComponentNode subComponent : component.getSubComponents()) {
			writeComponent(subComponent);
		}
		// A component's end tag always goes on its own line, even when it has no comment, mappings
		// or sub-components.
		endElement(true);
	}

	/** Writes a policy with its points and tolerated dependencies. */
	private void writePolicy(DependencyPolicy policy) throws XMLStreamException {
		startElement(POLICY_ELEMENT);
		// Source and target are written as component names, so they refer to the name attributes
		// written by writeComponent.
		writer.writeAttribute(SOURCE_ATTRIBUTE, policy.getSource().getName());
		writer.writeAttribute(TARGET_ATTRIBUTE, policy.getTarget().getName());
		// Unlike the code mapping type, the policy type is written as the enum name unchanged.
		writer.writeAttribute(TYPE_ATTRIBUTE, policy.getType().name());
		for (Point point : policy.getPoints()) {
			startElement(POINT_ELEMENT);
			writer.writeAttribute(X_ATTRIBUTE, String.valueOf(point.x));
			writer.writeAttribute(Y_ATTRIBUTE, String.valueOf(point.y));
			endElement(false);
		}
		for (TypeDependency dependency : policy.getToleratedDependencies()) {
			startElement(TOLERATED_DEPENDENCY_ELEMENT);
			writer.writeAttribute(SOURCE_ATTRIBUTE, dependency.getSource());
			writer.writeAttribute(TARGET_ATTRIBUTE, dependency.getTarget());
			endElement(false);
		}
		endElement(true);
	}

	/** Starts an element on a new, indented line. */
	private void startElement(String name) throws XMLStreamException {
		// The indentation is written as character data before the tag, using the depth before
		// incrementing, so an element at nesting level n gets n tabs.
		writer.writeCharacters("\n" + INDENT.repeat(depth));
		writer.writeStartElement(name);
		depth++;
	}

	/**
	 * Ends the current element; if it has child elements, the end tag goes on a new, indented line.
	 */
	private void endElement(boolean hasChildElements) throws XMLStreamException {
		// Decrementing before writing the indentation aligns the end tag with its start tag.
		depth--;
		if (hasChildElements) {
			writer.writeCharacters("\n" + INDENT.repeat(depth));
		}
		writer.writeEndElement();
	}

	/** Closes the XML writer and the stream. */
	public void close() {
		try {
			// XMLStreamWriter.close does not close the underlying stream, so the stream is closed
			// separately, after the writer.
			writer.close();
			stream.close();
		} catch (XMLStreamException e) {
			throw wrap(e);
		} catch (IOException e) {
			// Stream close failures are wrapped as they are, without the message prefix that wrap
			// adds.
			throw new UncheckedIOException(e);
		}
	}

	/** Wraps an XML write error. */
	private static UncheckedIOException wrap(XMLStreamException e) {
		// The prefixed message names the operation while the original exception is kept as the
		// cause.
		return new UncheckedIOException(new IOException("Writing the architecture failed: " + e.getMessage(), e));
	}
}
