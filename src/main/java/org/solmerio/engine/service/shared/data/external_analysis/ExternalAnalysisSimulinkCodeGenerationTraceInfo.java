package org.solmerio.engine.service.shared.data.external_analysis;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.Map;

import org.solmerio.engine.commons.findings.location.QualifiedNameLocation;
import org.solmerio.engine.service.shared.data.ExternalAnalysisImportInfo;

/**
 * Import info for traces that link generated code to Simulink model locations. The creator takes
 * the uniform path under the name uri.
 */
public class ExternalAnalysisSimulinkCodeGenerationTraceInfo
		extends ExternalAnalysisImportInfo<ExternalAnalysisSimulinkCodeGenerationTraceInfo.SimulinkCodeGenerationTraces> {

	/**
	 * ID for identifying the class across code versions during
	 * deserialization.
	 */
	private static final long serialVersionUID = 1L;
	private static final String CODE_GENERATION_TRACES_PROPERTY_NAME = "codeGenerationTraces";

	/**
	 * The field and the creator parameter share one constant, so the JSON name stays the same for
	 * reading and writing.
	 */
	@JsonProperty(CODE_GENERATION_TRACES_PROPERTY_NAME)
	private final SimulinkCodeGenerationTraces codeGenerationTraces;

	/**
	 * Constructor
	 *
	 * @param uri
	 *            the URI that identifies this report
	 * @param codeGenerationTraces
	 *            the code generation traces
	 */
	@JsonCreator
	public ExternalAnalysisSimulinkCodeGenerationTraceInfo(@JsonProperty("uniformPath") String uri,
			@JsonProperty(CODE_GENERATION_TRACES_PROPERTY_NAME) SimulinkCodeGenerationTraces codeGenerationTraces) {
		super(uri);

		this.codeGenerationTraces = codeGenerationTraces;
	}

	@Override
	public SimulinkCodeGenerationTraces getData() {
		return codeGenerationTraces;
	}

	/**
	 * The result gets the same traces instance that this info holds.
	 */
	@Override
	public ExternalAnalysisResult<?> createAnalysisResult() {
		return new ExternalAnalysisResultSimulinkCodeGeneration(codeGenerationTraces);
	}

	/**
	 * This must be Serializable because it is stored in Serializable import infos and results.
	 */
	public static class SimulinkCodeGenerationTraces implements Serializable {

		/**
		 * ID for identifying the class across code versions during
		 * deserialization.
		 */
		private static final long serialVersionUID = 1L;

		/**
		 * This is a public final field with no accessor. The map is kept exactly as it is passed
		 * to the constructor.
		 */
		public final Map<String, QualifiedNameLocation> codeToSimulinkLocationLinks;

		/**
		 * Create a {@link SimulinkCodeGenerationTraces}
		 *
		 * @param codeToSimulinkLocationLinks
		 *            a mapping from all generated methods to their location in the Simulink model
		 */
		public SimulinkCodeGenerationTraces(Map<String, QualifiedNameLocation> codeToSimulinkLocationLinks) {
			this.codeToSimulinkLocationLinks = codeToSimulinkLocationLinks;
		}
	}
}
