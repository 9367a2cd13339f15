/*
 * Turns one HANA view XML document into a single TypeDependencies entry. The document is
 * SAX-parsed by HanaDependencyExtractionHandler, which collects resource URIs and table IDs. Each
 * of these is mapped to a qualified type name through HanaViewDependenciesUtils and paired with
 * the places in the raw text where that exact string occurs. The parse results are kept in
 * instance fields that each call overwrites, so parseXmlContent has to run before the loops read
 * them. The document's own type name is derived from its uniform path.
 */
package org.solmerio.engine.index.dependencies.hana_view;

import java.io.IOException;
import java.io.StringReader;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.solmerio.engine.commons.findings.location.ElementLocation;
import org.solmerio.engine.commons.findings.location.TextRegionLocation;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.core.logging.ISolmeRioLogger;
import org.solmerio.engine.index.dependencies.DependencyExtractionIndexes;
import org.solmerio.engine.index.dependencies.DependencyExtractionSettings;
import org.solmerio.engine.index.dependencies.IDependencyExtractor;
import org.solmerio.engine.index.dependencies.ITypeLookupEnvironment;
import org.solmerio.engine.index.dependencies.TypeDependencies;
import org.solmerio.engine.index.shared.TokenElementInfo;
import org.solmerio.lib.commons.collections.ListMap;
import org.solmerio.lib.commons.string.LineOffsetConverter;
import org.solmerio.lib.commons.xml.XMLUtils;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Extracts the dependencies of SAP HANA view models given as XML.
 */
public class HanaViewDependencyExtractor implements IDependencyExtractor {

	/**
	 * Allow attribute to end with a quotes or a text node with preceeding
	 * whitespaces.
	 */
	private static final String ATTRIBUTE_OR_TEXT_NODE_END = "(?:\"|\\s*<)";

	/** The in-model references found in the document. */
	private Set<String> refernecedResourceUris;

	/** The table ids used in the document. */
	private Set<String> referencedTableIds;

	/** {@inheritDoc} */
	@Override
	public List<TypeDependencies> extractDependencies(
			TokenElementInfo tokenElementInfo,
			DependencyExtractionIndexes dependencyExtractionIndexes,
			ITypeLookupEnvironment typeLookupEnvironment,
			DependencyExtractionSettings parameterObject, ISolmeRioLogger logger)
					throws SolmeRioException {

		String content = tokenElementInfo.getText();
		ListMap<String, ElementLocation> referencedTypes = new ListMap<>();
		LineOffsetConverter offsetConverter = new LineOffsetConverter(content);
		String uniformPath = tokenElementInfo.getUniformPath();

		// Must come first, because it fills refernecedResourceUris and referencedTableIds, which
		// the two loops below read.
		parseXmlContent(content);

		for (String resourceUri : refernecedResourceUris) {
			// A URI that does not fit the resource URI pattern throws SolmeRioException and aborts
			// the whole extraction. For example, "/pkg/calculationviews/V" gives path "pkg/" and
			// typeAndName "calculationviews/V", which become "pkg.calculationviews.V".
			String referencedTypeName = HanaViewDependenciesUtils
					.resourceUriToTypeName(resourceUri);

			// Resource URI references are kept only when third-party dependencies are requested or
			// the lookup environment knows the type.
			if (parameterObject.includeThirdPartyDependencies
					|| typeLookupEnvironment.isKnownType(referencedTypeName)) {
				referencedTypes.addAll(referencedTypeName,
						getLocations(uniformPath, content, resourceUri,
								offsetConverter));
			}
		}

		for (String tableId : referencedTableIds) {
			// For example, "proj.table::T" yields path "proj" and name "T", which become
			// "proj.table.T". IDs in any other form come back unchanged when third-party
			// dependencies are included, and as null otherwise.
			String referencedTypeName = HanaViewDependenciesUtils
					.tableIdToTypeName(tableId,
							parameterObject.includeThirdPartyDependencies);
			if (referencedTypeName == null) {
				continue;
			}

			// Unlike resource URIs, table references are not checked against the type lookup
			// environment.
			referencedTypes.addAll(referencedTypeName, getLocations(uniformPath, content,
					tableId, offsetConverter));
		}

		// For example, "src/V.calculationview" becomes "src.calculationviews.V". A path without a
		// slash or an extension throws SolmeRioException.
		String ownTypeName = HanaViewDependenciesUtils
				.uniformPathToTypeName(uniformPath);

		return Arrays.asList(new TypeDependencies(ownTypeName, referencedTypes));
	}

	/**
	 * Parses the document content and sets the fields {@link #refernecedResourceUris}
	 * and {@link #referencedTableIds}
	 */
	private void parseXmlContent(String content) throws SolmeRioException {
		try {
			HanaDependencyExtractionHandler handler = new HanaDependencyExtractionHandler();
			// SAX and reader errors are wrapped into SolmeRioException below, so callers see a
			// single exception type.
			XMLUtils.parseSAX(new InputSource(new StringReader(content)), handler);

			refernecedResourceUris = handler.getReferencedResourceUris();
			referencedTableIds = handler.getReferencedTableIds();
		} catch (SAXException | IOException e) {
			throw new SolmeRioException("Error while parsing XML content", e);
		}
	}

	/**
	 * Compute the text locations of a referenced type. The parameter
	 * rawDependencyReference is one of the strings read from the XML document.
	 */
	private static Set<TextRegionLocation> getLocations(String uniformPath,
			String content, String rawDependencyReference,
			LineOffsetConverter offsetConverter) {
		Set<TextRegionLocation> locations = new HashSet<>();

		// The quoted reference must be followed by a closing quote (an attribute value) or by
		// optional whitespace and "<" (element text). Without this suffix, a reference that is
		// only a prefix of a longer value would also be counted.
		String regexPattern = Pattern.quote(rawDependencyReference) + ATTRIBUTE_OR_TEXT_NODE_END;
		Matcher matcher = Pattern.compile(regexPattern)
				.matcher(content);
		while (matcher.find()) {
			int startOffset = matcher.start();
			// The end offset spans only the reference itself, leaving out the quote or "<" that
			// the pattern also matched.
			int endOffset = startOffset + rawDependencyReference.length();
			locations.add(new TextRegionLocation(uniformPath, uniformPath,
					startOffset, endOffset,
					offsetConverter.getLine(startOffset),
					offsetConverter.getLine(endOffset)));
		}
		return locations;
	}

}
