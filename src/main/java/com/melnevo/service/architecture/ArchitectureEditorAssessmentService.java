/*
 * Assesses an architecture definition posted from the editor against the project's type dependency
 * data and returns the result without storing it. The request body becomes an
 * ArchitectureDefinition. That definition is annotated in place with a scope built from the
 * TypeDependencyIndex, converted into an ArchitectureAssessmentInfo, and then given component and
 * finding data through static helpers of ArchitectureAssessmentServiceBase. The two index fields
 * are instance state filled by initializeIndices, so that call must come before getScope or any
 * use of typeIndex.
 */
package com.melnevo.service.architecture;

import com.melnevo.index.architecture.ArchitectureAssessmentInfoUtils;
import com.melnevo.index.architecture.ArchitectureEditorUtils;
import com.melnevo.index.architecture.ArchitectureInfo;
import com.melnevo.index.architecture.ITypeToFileLookup;
import com.melnevo.index.architecture.IndexBasedArchitectureAnalysis;
import com.melnevo.index.findings.calculation.FindingsServiceUtils;

import java.util.List;
import java.util.Map;

import org.solmerio.engine.architecture.assessment.ArchitectureAnnotater;
import org.solmerio.engine.architecture.scope.ArchitectureDefinition;
import org.solmerio.engine.commons.findings.location.ElementLocation;
import org.solmerio.engine.commons.util.JsonUtils;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.dependencies.TypeDependencyIndex;
import org.solmerio.engine.index.dependencies.TypeIndex;
import org.solmerio.engine.index.shared.ArchitectureAssessmentInfo;
import org.solmerio.engine.index.shared.TrackedFinding;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.service.base.SolmeRioServiceBase;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.core.HttpResult;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceMethodDoc;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;
import org.solmerio.engine.service.error.BadRequestException;
import org.solmerio.engine.service.error.InternalServiceException;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.shared.EHttpMethod;
import org.solmerio.lib.commons.collections.ListMap;
import org.solmerio.lib.commons.collections.PairList;

/** Returns the architecture assessment of the given architecture definition. */
@ASolmeRioService(id = ArchitectureEditorAssessmentService.ID, scopes = ESolmeRioServiceScope.PROJECT)
@ASolmeRioServiceDoc(description = "Returns the architecture assessment of the given architecture definition.")
@ASolmeRioServiceMethodDoc(method = EHttpMethod.POST, returnValue = "The assessment of the architecture", description = "Returns the architecture assessment of the given architecture definition."
		+ "The content must contain the architecture data. It should follow the type defintion of ArchtecureInfo.java")
public class ArchitectureEditorAssessmentService extends SolmeRioServiceBase {

	public static final String ID = "assess-editor-arch";

	/**
	 * Opened in initializeIndices and read by getScope, so it stays null until process has called
	 * that method.
	 */
	private TypeDependencyIndex typeDependencyIndex;
	private TypeIndex typeIndex;

	/** {@inheritDoc} */
	@Override
	public HttpResult process(HttpQuery query) throws ServiceException, StorageException {
		// Only POST is accepted because the architecture arrives in the request body, not in
		// parameters.
		query.checkMethod(EHttpMethod.POST);

		// If either index is missing, no scope can be built, so the request returns the empty
		// assessment instead of failing.
		if (projectIndexExists("dependencies") && projectIndexExists("type-dependencies")) {
			initializeIndices(query);
			try {
				ArchitectureInfo data = JsonUtils.deserializeFromJsonWithNullCheck(query.getContent(), ArchitectureInfo.class);
				ArchitectureDefinition architecture =  ArchitectureEditorUtils.writeArchitectureDefinition(data, getLogger());

				// Maps type names to the files that contain them; used both for a file-based scope
				// and for the ITypeToFileLookup below.
				ListMap<String, String> typeToFilesLookup = typeIndex.getTypeFileLookupMap();
				// getArchitectureDefinition annotates its argument in place and returns that same
				// object, so architecture and annotatedArchitecture refer to one instance from
				// here on.
				ArchitectureDefinition annotatedArchitecture = getArchitectureDefinition(architecture, typeToFilesLookup);
				ITypeToFileLookup typeToFileLookup = ITypeToFileLookup.create(architecture, typeToFilesLookup);
				ArchitectureAssessmentInfo info = ArchitectureAssessmentInfoUtils.convertToAssessmentInfo(annotatedArchitecture, typeToFileLookup);

				// Static helpers of the base class are called directly because this service
				// extends SolmeRioServiceBase rather than ArchitectureAssessmentServiceBase.
				ArchitectureAssessmentServiceBase.addInformationToAssessment(info, annotatedArchitecture, typeToFileLookup);
				HistoryAccessOption historyOption = determineHistoryOption(query);
				// Findings are loaded at the same history option as the indices, with the same
				// arguments ArchitectureComponentAssignmentService uses.
				PairList<String, List<TrackedFinding>> findingsByPath = FindingsServiceUtils.getFindingsArchitectureAware(
						getProjectStorageSystem(), historyOption, "", getLogger());
				ArchitectureAssessmentServiceBase.addFindingInformationToAssessment(info, architecture, getLogger(), findingsByPath);
				return serializeObjectToHttp(info, query);

			} catch (SolmeRioException e) {
				// Deserialization, annotation and scope errors surface as one internal service
				// error, while StorageException and ServiceException pass through unchanged.
				throw new InternalServiceException(e);
			}
		}
		// Reached only when a required index is absent; the request content is then never read.
		return serializeObjectToHttp(ArchitectureAssessmentServiceBase.EMPTY_ASSESSMENT, query);
	}

	private ArchitectureDefinition getArchitectureDefinition(ArchitectureDefinition architecture, ListMap<String, String> typeToFilesLookup)
			throws SolmeRioException {
		Map<String, ListMap<String, ElementLocation>> scope = getScope(architecture, typeToFilesLookup);
		ArchitectureAnnotater annotater = new ArchitectureAnnotater(architecture, scope);
		// Only the side effect on architecture is used; the value returned by
		// annotateArchitectureWithResult is discarded.
		annotater.annotateArchitectureWithResult();
		return architecture;
	}

	private Map<String, ListMap<String, ElementLocation>> getScope(ArchitectureDefinition architecture,
																   ListMap<String, String> typeToFilesLookup)
			throws StorageException, SolmeRioException {
		// A file-based scope is built from the dependency index together with the type-to-file
		// map, while a type-based scope needs only the dependency index.
		if (architecture.isFileBased()) {
			return IndexBasedArchitectureAnalysis.buildFileBasedScope(typeDependencyIndex, typeToFilesLookup);
		}
		return IndexBasedArchitectureAnalysis.buildTypeBasedScope(typeDependencyIndex);
	}

	/**
	 * Initializes members to open the indices with the given query.
	 *
	 * @param query The HTTP request query.
	 */
	private void initializeIndices(HttpQuery query) throws BadRequestException, StorageException {
		// Both indices are opened at the history option taken from this query, matching the
		// findings that process loads later.
		HistoryAccessOption historyAccessOption = determineHistoryOption(query);
		this.typeDependencyIndex = openProjectIndex(TypeDependencyIndex.class, historyAccessOption);
		this.typeIndex = openProjectIndex(TypeIndex.class, historyAccessOption);
	}
}
