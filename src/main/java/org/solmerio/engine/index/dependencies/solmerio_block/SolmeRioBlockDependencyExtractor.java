/*
 * Parses a block's XML text with a SAX handler that records the block name, as the type extractor
 * does, and also gathers referenced names from "processor" class attributes and "block" spec
 * attributes. When a block name was found, each gathered name is mapped to the text regions where
 * that exact string occurs in the source, and a single TypeDependencies entry for the block is
 * returned. Otherwise an error is logged and the list comes back empty. SAX and I/O failures are
 * rethrown wrapped in SolmeRioException.
 */
package org.solmerio.engine.index.dependencies.solmerio_block;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.solmerio.engine.commons.findings.location.TextRegionLocation;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.core.logging.ISolmeRioLogger;
import org.solmerio.engine.index.dependencies.IDependencyExtractor;
import org.solmerio.engine.index.dependencies.ITypeLookupEnvironment;
import org.solmerio.engine.index.dependencies.TypeDependencies;
import org.solmerio.engine.index.shared.TokenElementInfo;
import org.solmerio.lib.commons.collections.ListMap;
import org.solmerio.lib.commons.string.LineOffsetConverter;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.xml.XMLUtils;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/** Extracts dependencies in SolmeRio XML blocks */
public class SolmeRioBlockDependencyExtractor implements IDependencyExtractor {

	/** {@inheritDoc} */
	@Override
	public List<TypeDependencies> extractDependencies(TokenElementInfo tokenElementInfo,
			ITypeLookupEnvironment typeLookupEnvironment, boolean includeThirdPartyDependencies,
			ISolmeRioLogger logger) throws SolmeRioException {

		List<TypeDependencies> typeDependencies = new ArrayList<>();

		try {
			UnitDependencyHandler unitDependencyHandler = new UnitDependencyHandler();
			String code = tokenElementInfo.getText();
			// The handler fills its state while parsing, so getBlock and getDependencies give
			// meaningful values only after this call returns.
			XMLUtils.parseSAX(new InputSource(new StringReader(code)), unitDependencyHandler);

			String block = unitDependencyHandler.getBlock();
			String uniformPath = tokenElementInfo.getUniformPath();
			LineOffsetConverter offsetConverter = new LineOffsetConverter(code);

			// The block is null when no block-spec element was parsed.
			if (!StringUtils.isEmpty(block)) {
				// create the complete dependency list
				ListMap<String, TextRegionLocation> dependencies = new ListMap<>();
				for (String dependency : unitDependencyHandler.getDependencies()) {
					dependencies.addAll(dependency,
							getLocations(uniformPath, code, dependency, offsetConverter));
				}
				typeDependencies.add(new TypeDependencies(block, dependencies));
			} else {
				logger.error("Empty block name in file " + uniformPath);
			}

			return typeDependencies;

		} catch (SAXException | IOException e) {
			throw new SolmeRioException(e);
		}
	}

	/** Get a set of all locations for the given dependency */
	private static Set<TextRegionLocation> getLocations(String uniformPath, String code,
			String dependency, LineOffsetConverter offsetConverter) {
		Set<TextRegionLocation> locations = new HashSet<>();
		// Plain substring search, so a name such as "Foo" also matches inside "FooBar".
		int index = code.indexOf(dependency);
		while (index != -1) {
			int endOffset = (index + dependency.length());
			locations.add(new TextRegionLocation(uniformPath, uniformPath, index, endOffset,
					offsetConverter.getLine(index), offsetConverter.getLine(endOffset)));
			// Searching again from endOffset keeps matches from overlapping: "aa" in "aaa" yields
			// only the region 0 to 2.
			index = code.indexOf(dependency, endOffset);
		}
		return locations;
	}

	/** Local type that extends the basic extractor */
	public class UnitDependencyHandler extends SolmeRioBlockTypeExtractor.BlockExtractingHandler {

		/** The dependencies */
		private final Set<String> dependencies = new HashSet<>();

		/** {@inheritDoc} */
		@Override
		public void startElement(String uri, String localName, String qName, Attributes attributes) {
			// The super call must run first so that the block-spec name is still captured.
			super.startElement(uri, localName, qName, attributes);

			String to;
			switch (qName) {
			case "processor":
				to = attributes.getValue("class");
				dependencies.add(to);
				break;
			case "block":
				// The prefix matches what SolmeRioBlockTypeExtractor reports for block types, so
				// references resolve to those names.
				to = SolmeRioBlockTypeExtractor.BLOCK_TYPE_PREFIX + attributes.getValue("spec");
				dependencies.add(to);
				break;
			default:
				break;
			}
		}

		/** Return the collected dependencies */
		public Set<String> getDependencies() {
			return dependencies;
		}
	}
}
