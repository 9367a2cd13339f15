/*
 * Runs the bundled StyleCopExecutor.exe through the .NET executor base on a fixed list of token
 * elements, and returns the text of the report it writes. process sets the executable path.
 * analyzeFiles then has writeFilesListing write each element's text to a temporary location via
 * the extractor and list those files in a temporary listing file. It passes the settings, output
 * and listing paths to the tool as arguments. The output parameters and the extractor must be set
 * before process, because analyzeFiles reads outputFile and writeFilesListing calls the extractor.
 */
package com.melnevo.index.findings;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.solmerio.engine.commons.util.FileToDiskWriter;
import org.solmerio.engine.core.core.ASolmeRioAttribute;
import org.solmerio.engine.core.core.ASolmeRioFieldParameter;
import org.solmerio.engine.core.core.ASolmeRioParameter;
import org.solmerio.engine.core.core.ASolmeRioProcessor;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.dotnet.BundleContext;
import org.solmerio.engine.dotnet.DotnetExecutorBase;
import org.solmerio.engine.index.shared.TokenElementInfo;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.filesystem.CanonicalFile;
import org.solmerio.lib.commons.filesystem.FileSystemUtils;

/**
 * This processor executes the StyleCopExecutor command line tool on {@link TokenElementInfo} resources.
 */
@ASolmeRioProcessor(description = "This processor executes the StyleCopExecutor command line tool.")
public class StyleCopExecutor extends DotnetExecutorBase {

	/** Templating for temp dir */
	public static final String TMPDIR_VALUE = "<tmp-dir>";

	/** Input resource list. */
	private final List<TokenElementInfo> input;

	/** The stylecop settings file to use. */
	@ASolmeRioFieldParameter(parameter = "settings-file", attribute = "file", description = "The StyleCop.settings file to be used.", optional = true)
	public String settingsFile = null;

	/** File extractor to use. */
	@ASolmeRioFieldParameter(parameter = "file-extractor", attribute = "ref", description = "File extractor used to extract the scope if it is in a non-readable location.")
	public FileToDiskWriter extractor;

	/** Constructor. */
	public StyleCopExecutor(List<TokenElementInfo> input) {
		// The list is kept as passed in and is read only in writeFilesListing.
		this.input = input;
	}

	/** Setter */
	@ASolmeRioParameter(name = "output", minOccurrences = 1, maxOccurrences = 1, description = "Output where the reports are written to.")
	public void addOutputParameters(
			@ASolmeRioAttribute(name = "filename", description = "The output filename template") String filename,
			@ASolmeRioAttribute(name = "dir", defaultValue = TMPDIR_VALUE, description = "The output directory. Default is to use SolmeRio's temporary directory.") String dir) throws SolmeRioException {
		// The template value, which is also the default for dir, selects a temp file from the
		// processor info, so the processor must be initialized first. Any other value is joined
		// with the file name: dir "out" and "r.xml" give out/r.xml where / is the separator.
		if (TMPDIR_VALUE.equals(dir)) {
			this.outputFile = getProcessorInfo().getTempFile("", filename).getCanonicalPath();
		} else {
			this.outputFile = new File(dir, filename).getPath();
		}
	}

	/** {@inheritDoc} */
	@Override
	public String process() throws SolmeRioException {
		setExecutable(BundleContext.getInstance().getResourceManager()
				.getAbsoluteResourcePath("StyleCopExecutor/StyleCopExecutor.exe"));

		// IOExceptions from writing the sources or reading the report are rethrown as
		// SolmeRioException with the cause kept.
		try {
			return analyzeFiles();
		} catch (IOException e) {
			throw new SolmeRioException("Could not execute process: " + e.getMessage(), e);
		}
	}

	/** Analyze the set of input file and write results from analyzer to disk. */
	protected String analyzeFiles() throws IOException, SolmeRioException {
		List<String> arguments = new ArrayList<>();

		if (settingsFile != null) {
			getLogger().info("Using settings file: " + settingsFile);
			CanonicalFile settings = new CanonicalFile(settingsFile);
			// An unreadable settings file fails the run before the tool is started.
			if (!settings.isReadableFile()) {
				throw new SolmeRioException(
						"StyleCop settings file " + settings.getCanonicalPath() + " is not a readable file.");
			}
			arguments.add("-s");
			arguments.add(settings.getCanonicalPath());
		} else {
			getLogger().info("No settings file specified");
		}

		// The arguments end up as an optional -s with the settings path, then -o with the report
		// path and -l with the listing path.
		CanonicalFile outFile = new CanonicalFile(outputFile);
		arguments.add("-o");
		arguments.add(outFile.getCanonicalPath());
		arguments.add("-l");
		CanonicalFile sources = writeFilesListing();
		arguments.add(sources.getCanonicalPath());

		execute(arguments);

		// The result is the file named after -o, read as UTF-8 once execute returns.
		return FileSystemUtils.readFileUTF8(outFile);
	}

	/** Write sources listing to disk and return the corresponding file. */
	private CanonicalFile writeFilesListing() throws IOException, SolmeRioException {
		PairList<String, String> uniformPathsAndContents = new PairList<>();
		for (TokenElementInfo element : input) {
			uniformPathsAndContents.add(element.getUniformPath(), element.getText());
		}

		// Returns the names of the written files, which form the listing; the extractor field must
		// be set or this call fails.
		List<String> fileNames = extractor.writeFilesToTemporaryLocation(uniformPathsAndContents);

		getLogger().info("Analyzing " + fileNames.size() + " source files with stylecop");

		CanonicalFile sources = getProcessorInfo().getTempFile("sources", ".lst");
		FileSystemUtils.writeLines(sources, fileNames);
		return sources;
	}
}
