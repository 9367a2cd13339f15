/*
 * Converts architectures in both directions. One way writes an ArchitectureDefinition as an XML
 * string through ArchitectureXMLWriter into an in-memory buffer. The other way reads
 * ArchitectureInfo JSON and rebuilds a definition from it: first the scalar settings and
 * constraints, then the component tree recursively, and last the policies. Components must exist
 * before the policies, because each policy finds its source and target by name.
 */
package com.melnevo.index.architecture;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;

import org.solmerio.engine.architecture.assessment.shared.TypeDependency;
import org.solmerio.engine.architecture.format.ECodeMappingType;
import org.solmerio.engine.architecture.scope.ArchitectureDefinition;
import org.solmerio.engine.architecture.scope.ComponentNode;
import org.solmerio.engine.architecture.scope.DependencyPolicy;
import org.solmerio.engine.commons.util.JsonUtils;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.core.logging.ISolmeRioLogger;
import org.solmerio.engine.index.shared.ArchitectureAssessmentInfo;
import org.solmerio.lib.commons.filesystem.FileSystemUtils;
import org.solmerio.lib.commons.logging.ILogger;

/** Offers utils to deserialize Architecture Infos into Architecture Definition and serialize Architecture Definitions
 * into Architecture XMLs.
 */
public class ArchitectureEditorUtils {

	/** Writes an Architecture Definition to a xml string. */
	public static String architectureDefinitionToXML(ArchitectureDefinition architecture, ILogger logger,
													 String projectName) {
		// The XML goes into memory and is read out only after the writer has written the
		// architecture and been closed.
		ByteArrayOutputStream stream = new ByteArrayOutputStream();
		ArchitectureXMLWriter writer = new ArchitectureXMLWriter(stream, architecture, projectName);
		writer.writeArchitecture();
		writer.close();

		String xmlStr;
		try {
			// Decodes the bytes as UTF-8. If that encoding name is rejected, the error is logged
			// and the platform default charset is used.
			xmlStr = stream.toString(FileSystemUtils.UTF8_ENCODING);
		} catch (UnsupportedEncodingException e) {
			logger.error(FileSystemUtils.UTF8_ENCODING + " encoding not supported", e);
			xmlStr = stream.toString();
		}
		return xmlStr;
	}

	/** Deserializes an Architecture Info from a json and creates an Architecture Definition from it. */
	public static ArchitectureDefinition deserializeArchitectureDefinition(String architectureInfoJson, ILogger logger)
			throws SolmeRioException {
		// Binds the JSON to ArchitectureInfo, then passes the result to
		// writeArchitectureDefinition.
		ArchitectureInfo architectureData = JsonUtils.deserializeFromJsonWithNullCheck(architectureInfoJson,
				ArchitectureInfo.class);
		return writeArchitectureDefinition(architectureData, logger);
	}

	/** Creates the Architecture Definition from the Architecture Info. */
	public static ArchitectureDefinition writeArchitectureDefinition(ArchitectureInfo data, ILogger logger)
			throws SolmeRioException {
		ArchitectureDefinition architecture = new ArchitectureDefinition(data.getName(), data.isFileBased(),
				data.getFindingCreation(), data.getScopeIncludePattern(), data.getScopeExcludePattern());
		architecture.addConstraints(data.getConstraints());

		// The whole component tree is added first, because the policy loop below calls
		// getComponentByName for both ends of each policy.
		for (ArchitectureComponentInfo componentData : data.getComponents()) {
			architecture.addSubComponent(createComponent(componentData, logger));
		}

		for (ArchitecturePolicyInfo policyData : data.getPolicies()) {
			ComponentNode from = architecture.getComponentByName(policyData.getSource());
			ComponentNode to = architecture.getComponentByName(policyData.getTarget());
			// Tolerated dependencies are attached to the policy before it is registered.
			DependencyPolicy policy = new DependencyPolicy(from, to, policyData.getPolicyType(), policyData.getPoints());
			for (ArchitectureAssessmentInfo.TypeDependencyInfo toleratedDependency : policyData.getToleratedDependencies()) {
				policy.addToleratedTypeDependency(
						new TypeDependency(toleratedDependency.getFrom(), toleratedDependency.getTo()));
			}
			// In this method the policy is kept in a local variable only, so registering it with
			// its components is what links it into the architecture.
			policy.registerWithComponents();
		}

		return architecture;
	}

	/** Creates the Component with Code Mappings and Sub-Components from the Architecture Component Info. */
	public static ComponentNode createComponent(ArchitectureComponentInfo data, ILogger logger) throws SolmeRioException {
		ComponentNode component = new ComponentNode(data.getName(), data.getPosition(), data.getDimension(),
				data.getStereotype());

		component.setDescription(data.getComment());

		for (String[] mappingData : data.getCodeMappings()) {
			// Each mapping is a pair of kind and regex. The kind is upper-cased before valueOf, so
			// "include" maps to INCLUDE. Any other valid constant is treated as an exclude, and an
			// unknown name makes valueOf throw IllegalArgumentException.
			if (ECodeMappingType.valueOf(mappingData[0].toUpperCase()) == ECodeMappingType.INCLUDE) {
				component.addIncludeRegex(mappingData[1], logger);
			} else {
				component.addExcludeRegex(mappingData[1], logger);
			}
		}

		// Sub-components are built by the same method, so nesting in the info is kept to any
		// depth.
		for (ArchitectureComponentInfo subComponent : data.getSubComponents()) {
			component.addSubComponent(createComponent(subComponent, logger));
		}
		return component;
	}
}
