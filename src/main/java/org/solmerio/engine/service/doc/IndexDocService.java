/*
 * Renders an HTML page, after an administrative access check, that lists every schema entry of the
 * global storage system and then of each project's storage system, with its index class and
 * storage options. For each entry it looks for the index class's Java source under the directories
 * passed in the bc query parameter and prints that file's first documentation comment with tag
 * lines removed. addBody drives the page, writeStoreDocumentation writes one section per entry,
 * and extractSourceDoc with extractHeaderComment supplies the paragraph that closes each section.
 */
package org.solmerio.engine.service.doc;

import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.scanner.LanguageProperties;
import eu.galriro.check.framework.scanner.ScannerUtils;

import java.io.File;
import java.io.IOException;
import java.util.List;

import org.solmerio.engine.index.core.ProjectIndex;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.index.schema.IndexSchema;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.index.schema.SchemaEntry;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.base.HtmlPageServiceBase;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.error.InternalServiceException;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.error.ServiceNotFoundException;
import org.solmerio.engine.service.shared.EHttpMethod;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.filesystem.DirectoryOnlyFilter;
import org.solmerio.lib.commons.filesystem.FileSystemUtils;
import org.solmerio.lib.commons.html.EHTMLElement;
import org.solmerio.lib.commons.html.HTMLWriter;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * This service provides an overview of the indexes used in the current SolmeRio
 * server. For this to work, the bundle collections used in the installation
 * need to be passed as query parameters.
 */
@ASolmeRioService(id = "indexdoc.html",
		scopes = ESolmeRioServiceScope.GLOBAL)
@ASolmeRioServiceDoc(description = "Provides a readable documentation of the used indexes.")
@ASolmeRioServiceMethodDoc(method = EHttpMethod.GET, returnValue = "a HTML page", description = "Returns a HTML page explaining all indexes in use. This requires a source distribution, if documentation of the indexes should be included.")
@ASolmeRioServiceParameterDoc(methods = EHttpMethod.GET, name = IndexDocService.BUNDLE_COLLECTION_PARAMETER, description = "Paths to the bundle collections used for source lookup. If none are provided, or the source code for an index is not found in the provided bundles, no documentation for the index will be included.")
public class IndexDocService extends HtmlPageServiceBase {

	/** Name of the query parameter containing the bundle collections. */
	public static final String BUNDLE_COLLECTION_PARAMETER = "bc";

	/** {@inheritDoc} */
	@Override
	protected void addHead(HttpQuery query, HTMLWriter writer)
			throws ServiceException {
		super.addHead(query, writer);
		insertSolmeRioDocStyles(writer);
	}

	/** {@inheritDoc} */
	@Override
	protected String getTitle(HttpQuery query) {
		return "Index Documentation";
	}

	/** {@inheritDoc} */
	@Override
	protected void addBody(HttpQuery query, HTMLWriter writer)
			throws ServiceException {
		// Repeated bc parameters arrive as one array; a missing parameter becomes an empty array,
		// so the source lookup finds nothing and each entry reports that no source was found.
		String[] bundleCollections = query.getParameters().get(
				BUNDLE_COLLECTION_PARAMETER);
		if (bundleCollections == null) {
			bundleCollections = new String[0];
		}

		try {
			// The permission check runs before any body content is written or any storage is
			// opened.
			getPermissions().checkAccessAdministrativeServices();

			writer.addClosedTextElement(EHTMLElement.H1, "Global indexes");
			writeStoreDocumentation(getGlobalStorageSystem(),
					bundleCollections, writer);

			// Its keys are the project IDs whose storage systems are documented below; with no
			// keys, only the global section and a notice are written.
			ProjectIndex projectIndex = openGlobalIndex(ProjectIndex.class,
					null);
			List<String> projectIds = projectIndex.getAllKeys();
			if (projectIds.isEmpty()) {
				writer.addClosedTextElement(
						EHTMLElement.H1,
						"No projects found! Please add a project to get information on local indexes.");
			} else {
				for (String id : projectIds) {
					writer.addClosedTextElement(EHTMLElement.H1,
							"Project indexes for " + id);
					// Each project's storage system is wrapped in a SchemaAwareStorageSystem so
					// its schema is read the same way as the global one.
					writeStoreDocumentation(
							new SchemaAwareStorageSystem(
									getServiceInfo()
											.getRootStorageSystemProvider()
											.openStorageSystem(id)),
							bundleCollections, writer);
				}
			}

		} catch (StorageException e) {
			// Storage errors from reading schemas or opening project stores become an internal
			// error; ServiceNotFoundException from a bad bc path is not caught here and propagates
			// as is.
			throw new InternalServiceException(e);
		}
	}

	/** Writes the documentation for a specific store. */
	private static void writeStoreDocumentation(
			SchemaAwareStorageSystem storageSystem,
			String[] bundleCollections, HTMLWriter writer)
			throws ServiceNotFoundException, StorageException {
		IndexSchema schema = storageSystem.getSchema();
		// Entry names are sorted so the page order does not depend on the schema's own ordering.
		for (String name : CollectionUtils.sort(schema.getEntryNames())) {

			writer.addClosedTextElement(EHTMLElement.H2, name);
			writer.openElement(EHTMLElement.UL);

			SchemaEntry entry = schema.getEntry(name);
			writer.addClosedTextElement(EHTMLElement.LI,
					"Class: " + entry.getIndexClass());
			// Each storage option becomes its own bullet, shown by its enum constant name.
			for (EStorageOption option : entry.getStorageOptions()) {
				writer.addClosedTextElement(EHTMLElement.LI, option.name());
			}

			writer.closeElement(EHTMLElement.UL);
			// The source lookup runs once per entry and rescans all bundle directories each time.
			writer.addClosedTextElement(EHTMLElement.P,
					extractSourceDoc(entry.getIndexClass(), bundleCollections));
		}
	}

	/**
	 * Tries to find the source file for the given index in the provided bundle
	 * collections. If it is contained, the class level documentation is
	 * returned. Otherwise a message indicating a missing source file.
	 */
	private static String extractSourceDoc(String indexClass,
			String[] bundleCollections) throws ServiceNotFoundException {
		// Turns a fully qualified class name into a relative path, e.g. a.b.MyIndex becomes
		// src/a/b/MyIndex.java, which is then tried inside each bundle directory.
		String suffix = "src/" + indexClass.replace('.', '/') + ".java";
		for (String bundleCollection : bundleCollections) {
			File file = new File(bundleCollection);
			// A path that is not a directory aborts the whole page rather than being skipped, even
			// if a later collection would hold the source.
			if (!file.isDirectory()) {
				throw new ServiceNotFoundException("Not a directory: "
						+ bundleCollection);
			}

			// Only direct subdirectories of a collection are tried as bundles; the first readable
			// match wins, in collection order and then in the order listFiles returns.
			for (File bundleDirectory : file
					.listFiles(new DirectoryOnlyFilter())) {
				File sourceFile = new File(bundleDirectory, suffix);
				if (sourceFile.canRead()) {
					return extractHeaderComment(sourceFile);
				}
			}
		}
		return "No source code found!";
	}

	/**
	 * Extracts the first documentation comment from the given file, without
	 * lines starting with a tag.
	 */
	private static String extractHeaderComment(File sourceFile) {
		List<IToken> tokens;
		try {
			tokens = ScannerUtils.getTokens(FileSystemUtils.readFile(sourceFile),
					ELanguage.JAVA);
		} catch (IOException e) {
			// A read error becomes the paragraph text instead of failing the page.
			return "I/O error: " + e.getMessage();
		}

		for (IToken token : tokens) {
			// Only the first documentation comment token in the file is used, whatever declaration
			// it precedes.
			if (token.getType() == ETokenType.DOCUMENTATION_COMMENT) {
				String text = LanguageProperties.of(ELanguage.JAVA)
						.getCommentContent(token.getText());
				List<String> lines = StringUtils.splitLinesAsList(text);
				// Lines whose trimmed text starts with @ are dropped, which removes block tags
				// such as @author from the output.
				lines = CollectionUtils.filter(lines,
						line -> !line.trim().startsWith("@"));
				return StringUtils.concat(lines);
			}
		}
		return "No documentation found!";
	}

}
