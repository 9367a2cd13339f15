package org.solmerio.engine.index.repository.filesystem.svn.cmake;

import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.ShallowParserException;

import java.io.File;
import java.io.IOException;
import java.nio.file.InvalidPathException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Matcher;

import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.core.logging.ISolmeRioLogger;
import org.solmerio.engine.index.shared.RepositoryException;
import org.solmerio.engine.index.resource.IndexAwareCPreprocessor;
import org.solmerio.engine.sourcecode.preprocessor.c.CPreprocessor;
import org.solmerio.engine.sourcecode.preprocessor.c.ConditionalHandlingCPreprocessorBase;
import org.solmerio.engine.sourcecode.preprocessor.c.EmptyMacroProvider;
import org.solmerio.engine.sourcecode.preprocessor.c.IMacroProvider;
import org.solmerio.engine.sourcecode.preprocessor.c.OverlayMacroProvider;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.cache4j.ICache;
import org.solmerio.lib.commons.cache4j.SynchronizedCache;
import org.solmerio.lib.commons.cache4j.backend.ECachingStrategy;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.UnmodifiableList;
import org.solmerio.lib.commons.factory.ForwardingFactory;
import org.solmerio.lib.commons.factory.IFactory;
import org.solmerio.lib.commons.filesystem.FileSystemUtils;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * A class using a CMake compilation command file to extract all relevant file
 * paths from the command file. For the algorithm to work, the files need to be
 * available and readable in the file system at the paths given in the
 * compilation commands.
 */

public class CMakeCompileCommandReader {

	/**
	 * Shared by all callers and synchronized, so concurrent readers reuse lexed files. It keeps up
	 * to 5000 entries under LRU eviction. Keys include the modification time, so an edited file
	 * gets a fresh entry.
	 */
	private static final ICache<ObtainRawTokensKey, UnmodifiableList<IToken>, SolmeRioException> TOKEN_CACHE = new SynchronizedCache<>(
			"TOKEN-CACHE", ForwardingFactory.INSTANCE, ECachingStrategy.LRU.getBackend(5000));

	/**
	 * Creates the list of {@link CompileCommandDetails} for each compile
	 * command.
	 */
	public static List<CompileCommandDetails> createCompileCommandDetails(List<CompileCommand> commands)  {
		return CollectionUtils.map(commands, CompileCommandDetails::new);
	}

	/**
	 * Collects all file paths that are included in the compilation commands,
	 * after executing the preprocessor. This is slightly more complicated since
	 * it involves extracting the included file paths and searching them for
	 * includes again. Unfortunately, we need to perform multiple passes as the
	 * preprocessor needs to run before we can see the relevant
	 * include-lines.<br/>
	 * <br/>
	 * This is an over-approximation because we do not remove the preprocessor
	 * tokens that were defined by an #ifdef that has not been evaluated.
	 */
	public static List<File> collectIncludedFilesFromCMake(File cmakeCompilationFile, ISolmeRioLogger logger)
			throws RepositoryException {
        List<File> result = new ArrayList<>();
        try {
            Set<String> includedFiles = getReferencedFiles(cmakeCompilationFile, logger);
            for (String string : includedFiles) {
                File includedFile = new File(string);
                // Every path was checked to exist when collected, so a missing file here fails an
                // assertion rather than being skipped.
                if (!includedFile.isFile()) {
                    CCSMAssert.fail("File " + string + " does not exist. This should never happen.");
                }
                // Canonical form collapses spellings such as "a/../b.h" into one absolute path.
                result.add(includedFile.getCanonicalFile());
            }
        } catch (IOException e) {
            throw new RepositoryException(e);
        }
		return result;
	}
	
	private static Set<String> getReferencedFiles(File cmakeCompilationFile, ISolmeRioLogger logger) throws RepositoryException {
		Set<String> includedFiles;
		try {
			// Parse, I/O and lexing errors are all surfaced as one RepositoryException that keeps
			// the cause.
			includedFiles = findAllFiles(createCompileCommandDetails(CompileCommand.fromFile(cmakeCompilationFile)), logger);
		} catch (SolmeRioException | IOException | ShallowParserException  e) {
            throw new RepositoryException("Problem retrieving included files from the compilation command file: "
                    + e.getMessage(), e);
		}
		return includedFiles;
	}
	
	static Set<String> findAllFiles(List<CompileCommandDetails> details, ISolmeRioLogger logger)
			throws IOException, SolmeRioException, ShallowParserException {
		Set<String> includedFiles = new HashSet<>();
		for (CompileCommandDetails compileCommandDetails : details) {
			// Missing source files only log a warning. A relative path resolves against this
			// process's working directory, not CompileCommand.directory.
			if (!new File(compileCommandDetails.getFile()).exists()) {
				logger.warn("Could not find included file in cmake compile commands: "
						+ compileCommandDetails.getFile());
				continue;
			}
			includedFiles.add(compileCommandDetails.getFile());
			// Each compile command gets a fresh provider, so defines from one command never apply
			// to another command's files.
			OverlayMacroProvider provider = new OverlayMacroProvider(new EmptyMacroProvider());
			for (Map.Entry<String, String> macro : compileCommandDetails.getPreprocessorCommands().entrySet()) {
				// The provider takes the full definition text, name first. For example, -DFOO=1
				// becomes define("FOO", "FOO 1"), and a bare -DBAR becomes define("BAR", "BAR ").
				provider.define(macro.getKey(), macro.getKey() + " " + macro.getValue());
			}
			ConditionalHandlingCPreprocessorBase preProcessor = new IncludeRetainingPreprocessor(provider);
			findIncludes(includedFiles, compileCommandDetails, compileCommandDetails.getFile(), preProcessor, logger);
		}
		return includedFiles;
	}

	private static void findIncludes(Set<String> includedFiles, CompileCommandDetails compileCommandDetails,
			String file, ConditionalHandlingCPreprocessorBase preProcessor, ISolmeRioLogger logger)
			throws IOException, SolmeRioException, ShallowParserException {
		for (IToken token : preProcessor.preprocess(null,
				TOKEN_CACHE.obtain(new ObtainRawTokensKey(file)))) {
			if (token.getType() != ETokenType.PREPROCESSOR_INCLUDE) {
				continue;
			}

			// Includes the pattern does not match, such as macro-built ones, are skipped silently.
			// Group 1 holds the bare file name.
			Matcher matcher = CPreprocessor.INCLUDE_PATTERN.matcher(token.getText());
			if (!matcher.matches()) {
				continue;
			}
			String includeFileName = matcher.group(1);

			if (StringUtils.isEmpty(includeFileName)) {
				logger.warn("Found empty include in: " + file + ". Meta: " + token);
				continue;
			}
			// A compiler stops at the first match, but this search adds the file from every search
			// path where it exists. That is part of the over-approximation.
			List<String> searchPaths = new ArrayList<>();
			// first, we always search the current directory
			searchPaths.add(new File(file).getParent());

			// then, we search the paths specified in the compile command
			searchPaths.addAll(compileCommandDetails.getIncludePaths());

			for (String include : searchPaths) {
				String potentialPath;
				try {
					potentialPath = FileSystemUtils.concatenatePaths(include, includeFileName);
				} catch (InvalidPathException e) {
					logger.error("Invalid include: " + includeFileName + ". Trying to attach to: " + include
							+ "Original Meta: " + token);
					continue;
				}

				// Paths are compared as strings. The set check stops endless recursion on cyclic
				// includes, but two spellings of one file are scanned twice. Recursion depth
				// follows include nesting depth.
				if (!includedFiles.contains(potentialPath) && new File(potentialPath).isFile()) {
					includedFiles.add(potentialPath);
					findIncludes(includedFiles, compileCommandDetails, potentialPath, preProcessor, logger);
				}
			}
		}
	}

	private static class IncludeRetainingPreprocessor extends ConditionalHandlingCPreprocessorBase {

		protected IncludeRetainingPreprocessor(IMacroProvider macroProvider) {
			super(macroProvider);
		}

		/**
		 * Includes are kept as tokens rather than expanded, so findIncludes can resolve and
		 * recurse into them itself.
		 */
		protected void handleInclude(String uniformPath, IToken token, List<IToken> result, int inclusionLimit,
				Set<String> seenPaths) {
			// we simply keep the include around so we can read it later
			result.add(token);
		}

	}

	/**
	 * Key for the token cache, which represents a request to obtain the lexed
	 * tokens of a file, assuming it hasn't been modified since the recorded
	 * modification time.
	 */
	protected static class ObtainRawTokensKey implements IFactory<UnmodifiableList<IToken>, SolmeRioException>{
		/** The file name to read and lex. */
		private final String fileName;

		/** Used to ensure cache safety. */
		private final Long lastModified;

		/** Creates the key. */
		protected ObtainRawTokensKey(String fileName) {
			this.fileName = fileName;
			// File.lastModified returns 0 for a missing file. Together with the name, this makes
			// an edited file miss the cache.
			lastModified = new File(fileName).lastModified();
		}

		@Override
		public UnmodifiableList<IToken> create() throws SolmeRioException {
			try {
				String content = FileSystemUtils.readFile(new File(fileName));
				// The list is wrapped as unmodifiable because cached instances are handed to every
				// caller.
				return CollectionUtils.asUnmodifiable(IndexAwareCPreprocessor.extractPrepocessorTokens(fileName, content)); 
			} catch (IOException e) {
				throw new SolmeRioException(e);
			}
		}

		@Override
		public boolean equals(Object obj) {
			if (!(obj instanceof ObtainRawTokensKey)) {
				return false;
			}
			ObtainRawTokensKey other = (ObtainRawTokensKey) obj;
			return fileName.equals(other.fileName) && lastModified.equals(other.lastModified);
		}

		@Override
		public int hashCode() {
			// Uses the same two fields as equals, keeping hash and equality consistent.
			return Objects.hash(lastModified, fileName);
		}

	}

}
