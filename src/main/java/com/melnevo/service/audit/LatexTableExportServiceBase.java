package com.melnevo.service.audit;

import com.melnevo.service.audit.latex.CloneMetricsTableCreator;
import com.melnevo.service.audit.latex.CommentTableCreator;
import com.melnevo.service.audit.latex.LatexTableCreatorBase;
import com.melnevo.service.audit.latex.ProjectDataAccessor;
import com.melnevo.service.audit.latex.StructureMetricAssessmentTableCreator;

import java.util.ArrayList;
import java.util.List;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.error.BadRequestException;
import org.solmerio.engine.service.error.InternalServiceException;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.enums.EnumUtils;
import org.solmerio.lib.commons.logging.ILogger;

/**
 * Abstract class representing a generate Latex tex table service.
 */
public abstract class LatexTableExportServiceBase extends AuditMetricServiceBase {

	/** The name of the table type parameter. */
	protected final static String TABLE_TYPE_PARAMETER = "tableTypes";

	/** The name of the language parameter. */
	protected final static String LANGUAGE_PARAMETER = "language";

	/** Returns the support export language from the query request, or throws a BadRequestException. */
	@SuppressWarnings("deprecation")
	protected EAuditExportLanguage getLanguage(HttpQuery query) throws BadRequestException {
		// requireParameter rejects the request before parsing when the parameter is absent.
		query.requireParameter(LANGUAGE_PARAMETER);
		String language = query.getStringParameter(LANGUAGE_PARAMETER);

		// Matching ignores case, so "german" and "GERMAN" both resolve.
		EAuditExportLanguage exportLanguage = EnumUtils.valueOfIgnoreCase(EAuditExportLanguage.class, language);

		if (exportLanguage != null) {
			return exportLanguage;
		} else {
			throw new BadRequestException("Unkonwn language: " + language);
		}
	}

	/** Returns the different audit table types from the query request, or throws a BadRequestException. */
	protected List<EAuditExportTable> getAuditExportTableTypes(HttpQuery query) throws BadRequestException {
		query.requireParameter(TABLE_TYPE_PARAMETER);
		List<String> tableTypes = query.getStringListParameter(TABLE_TYPE_PARAMETER);
		List<EAuditExportTable> auditTableTypes = new ArrayList<>();
		// Guards against a parameter that is present but has no list entries.
		if (tableTypes == null || tableTypes.isEmpty()) {
			throw new BadRequestException("No table types supplied.");
		}

		// Stops at the first unknown type, so no tables are built for a partly invalid list, and
		// duplicates give repeated tables.
		for (String tableType : tableTypes) {
			EAuditExportTable auditTableType = getAuditExportTableType(tableType);

			auditTableTypes.add(auditTableType);
		}

		return auditTableTypes;
	}

	/**
	 * The annotation sits before the Javadoc, so tools may not attach that comment to this method.
	 */
	@SuppressWarnings("deprecation")
	/** Returns an audit export table type from a string or throws a BadRequestException if not found. */
	private static EAuditExportTable getAuditExportTableType(String tableType) throws BadRequestException {
		EAuditExportTable auditTableType = EnumUtils.valueOfIgnoreCase(EAuditExportTable.class, tableType);

		if (auditTableType != null) {
			return auditTableType;
		} else {
			throw new BadRequestException("Unknown table type: " + tableType);
		}
	}

	/** Creates the latex table for the given table type and the given project index accessors. */
	protected String getLatexTable(EAuditExportTable tableType, EAuditExportLanguage language,
			ProjectDataAccessor mainProjectAccessor, ProjectDataAccessor... subProjectAccessors)
			throws InternalServiceException, StorageException {

		LatexTableCreatorBase tableCreator = getTableCreator(tableType, language, mainProjectAccessor,
				subProjectAccessors);

		return tableCreator.createTable();
	}

	/** Creates the table creator for the given table type and the given project index accessors. */
	private LatexTableCreatorBase getTableCreator(EAuditExportTable tableType, EAuditExportLanguage language,
			ProjectDataAccessor mainProjectAccessor, ProjectDataAccessor... subProjectAccessors)
			throws AssertionError {
		ILogger logger = getLogger();

		switch (tableType) {
		case FILE_SIZE:
			return new StructureMetricAssessmentTableCreator(logger, "File Size Assessment", "File Size", language,
					mainProjectAccessor, subProjectAccessors);

		case METHOD_LENGTH:
			return new StructureMetricAssessmentTableCreator(logger, "Method Length Assessment", "Method Length",
					language, mainProjectAccessor, subProjectAccessors);
		case NESTING_DEPTH:
			return new StructureMetricAssessmentTableCreator(logger, "Nesting Depth Assessment", "Nesting Depth",
					language, mainProjectAccessor, subProjectAccessors);
		case CLONING:
			return new CloneMetricsTableCreator(logger, language, mainProjectAccessor, subProjectAccessors);
		case COMMENT_COMPLETENESS:
			return new CommentTableCreator(logger, language, mainProjectAccessor, subProjectAccessors);

		default:
			// Reached only if a constant is added to EAuditExportTable without a case here.
			CCSMAssert.fail("Unknown table type: " + tableType);
			return null;
		}
	}

}
