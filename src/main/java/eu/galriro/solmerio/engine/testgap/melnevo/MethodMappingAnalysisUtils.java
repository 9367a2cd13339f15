package eu.galriro.solmerio.engine.testgap.melnevo;

import com.fasterxml.jackson.annotation.JsonProperty;

import eu.galriro.solmerio.engine.testgap.BundleContext;

import java.util.List;
import java.util.Optional;

import org.solmerio.engine.commons.util.JsonUtils;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.io.ProcessUtils;
import org.solmerio.lib.commons.region.LineBasedRegion;

/** Contains utilities required in determining the source location for a method */
public class MethodMappingAnalysisUtils {

	/**
	 * Path relative to the bundle's resources; it is resolved to an absolute path on every call.
	 */
	private static final String METHOD_MAPPING_ANALYZER_NAME = "Bummer/Bummer.exe";

	/**
	 * Passed as the process timeout to executeOrThrow below.
	 */
	private static final int ANALYZER_TIMEOUT = 120;

	/**
	 * Analyze a pdb file (given by its path) and return the contained mappings
	 * from tokens to methods
	 */
	public static MethodMappingContainer analyzeSymbolFile(String debugInfoContainerPath, String assemblyName)
			throws SolmeRioException {

		String executablePath = BundleContext.getInstance().getResourceManager().getAbsoluteResourcePath(
				METHOD_MAPPING_ANALYZER_NAME);

		// Each option and its value form a single argument, for example "-a:" followed directly by
		// the assembly name.
		ProcessBuilder builder = ProcessUtils.createDotNetProcessBuilder(new String[] { executablePath,
				"-f:" + debugInfoContainerPath, "-a:" + assemblyName });

		// A failing run is reported as SolmeRioException through the given constructor, so stdout is
		// read only after success.
		ProcessUtils.ExecutionResult result = ProcessUtils.executeOrThrow(builder, null, ANALYZER_TIMEOUT,
				SolmeRioException::new);

		String json = result.getStdout();

		// the "Bummer" executable is designed to handle multiple assemblies, but we
		// can only invoke it for single assemblies
		MethodMappingContainer[] mappings = JsonUtils.deserializeFromJson(json, MethodMappingContainer[].class);
		// An empty array or more than one container fails the assertion; the raw JSON goes into
		// the message.
		CCSMAssert.isTrue(mappings.length == 1, "Expected to get exactly one mapping but was: " + json);
		return mappings[0];
	}

	/** Based on the structure of the output of the .dll created for its analysis */
	public static class MethodMappingContainer {
		/**
		 * Jackson fills these final fields reflectively from the capitalized JSON keys; a field
		 * stays null when its key is absent.
		 */
		@JsonProperty("MethodMappings")
		private final List<MethodMapping> methodMappings = null;

		@JsonProperty("AssemblyName")
		private final String assemblyName = null;

		public List<MethodMapping> getMethodMappings() {
			return methodMappings;
		}

		public String getAssemblyName() {
			return assemblyName;
		}

	}

	/**
	 * Represents information about the source location for a single method
	 */
	public static class MethodMapping {
		/**
		 * Identifier of a section of code which has been hidden by the compiler and is
		 * therefore not in the original source
		 */
		public static final int COMPILER_HIDDEN_LINE = 0xfeefee;

		@JsonProperty("MethodToken")
		private final Integer methodToken = null;

		@JsonProperty("SourceFile")
		private final String sourceFile = null;

		@JsonProperty("StartLine")
		private final Integer startLine = null;

		@JsonProperty("EndLine")
		private final Integer endLine = null;

		/**
		 * Returns the token in decimal form.
		 */
		public String getMethodToken() {
			return Integer.toString(methodToken);
		}

		public Optional<String> getSourceFile() {
			return Optional.ofNullable(sourceFile);
		}

		/**
		 * Both line numbers are unboxed here, so StartLine and EndLine must be present in the
		 * JSON.
		 */
		public LineBasedRegion getRegion() {
			return new LineBasedRegion(startLine, endLine);
		}
	}

}
