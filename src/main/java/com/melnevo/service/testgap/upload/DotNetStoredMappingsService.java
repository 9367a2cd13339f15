/*
 * Serves a CSV download of the stored .NET method mappings for one program version. processSafe
 * resolves the version name through the version index to a commit descriptor, then opens the
 * method mapping index as it stood at that commit's branch and timestamp. createCsv turns every
 * entry of that index into one row. Each mapping key holds an assembly and a method token joined
 * by a separator; the two are split into separate columns and followed by the source location's
 * uniform path and region bounds.
 */
package com.melnevo.service.testgap.upload;

import com.melnevo.index.testgap.dotnet.DotNetMethodMappingIndex;
import com.melnevo.index.testgap.dotnet.DotNetVersionIndex;

import eu.galriro.solmerio.engine.testgap.melnevo.SourceLocation;

import java.io.IOException;
import java.io.StringWriter;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.core.HttpResult;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceParameterDoc;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;
import org.solmerio.engine.service.error.BadRequestException;
import org.solmerio.engine.service.error.InternalServiceException;
import org.solmerio.engine.service.shared.EHttpMethod;
import org.solmerio.engine.service.shared.EMimeType;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.PairList;
import org.supercsv.io.CsvListWriter;
import org.supercsv.prefs.CsvPreference;

/**
 * A service for returning the stored mappings as csv.
 */
@ASolmeRioService(id = DotNetStoredMappingsService.NAME, scopes = {ESolmeRioServiceScope.PROJECT})
@ASolmeRioServiceDoc(description = "Service that returns stored dot net method mappings (assembly method id to path and "
        + "method region) as a CSV file.")
@ASolmeRioServiceParameterDoc(name = "version", methods = {
        EHttpMethod.GET}, required = true, description = "Program version from which to retrieve the uploaded mappings.")
public class DotNetStoredMappingsService extends DotNetMappingServiceBase {

    /** Service name */
    public static final String NAME = "dot-net-stored-mappings.csv";

    @Override
    protected HttpResult processSafe(HttpQuery query)
            throws StorageException, BadRequestException, InternalServiceException {
        // The version is mandatory because every later step is keyed on it.
        query.requireParameter("version");

        // No history option is passed here, unlike the mapping index below, so the version lookup
        // is not tied to a branch or timestamp.
        DotNetVersionIndex versionIndex = openProjectIndex(DotNetVersionIndex.class, null);
        String version = query.getStringParameter("version");
        CommitDescriptor commitForVersion = versionIndex.getValue(version);
        // An unknown version name is treated as a client error, so no mapping index is opened for
        // it.
        if (commitForVersion == null) {
            throw new BadRequestException(
                    "The given program version '" + version + "' is not known to Melnevo!");
        }
        // Reading at the version's branch and timestamp returns the mappings as they were stored
        // for that version, not the latest ones.
        DotNetMethodMappingIndex mappingIndex = openProjectIndex(DotNetMethodMappingIndex.class,
                HistoryAccessOption.readTimestamp(commitForVersion.getBranchName(), commitForVersion.getTimestamp()));

        // The download header suggests the file name "dotnet-debug-info-mappings" with extension
        // "csv".
        return new HttpResult(EMimeType.CSV, createCsv(mappingIndex),
                HttpResult.getFileDownloadHeader("dotnet-debug-info-mappings", "csv"));
    }

    // Builds the whole CSV in memory, with one header row and then one row per mapping entry.
    private static String createCsv(DotNetMethodMappingIndex mappingIndex)
            throws StorageException, InternalServiceException {

        PairList<String, SourceLocation> mappings = mappingIndex.getAllEntries();

        // The north-European Excel preference separates columns with semicolons rather than
        // commas.
        try (StringWriter stringWriter = new StringWriter();
             CsvListWriter csvListWriter = new CsvListWriter(stringWriter, CsvPreference.EXCEL_NORTH_EUROPE_PREFERENCE)) {

            csvListWriter.writeHeader("Assembly", "AssemblyMethodId", "MelnevoUniformPath",
                    "MethodRegionStartInFile", "MethodRegionEndInFile");

            for (Pair<String, SourceLocation> currentMapping : mappings) {
                // Splits a key such as "Asm#!#123" into ["Asm", "123"]; only the first two parts
                // are written.
                String[] assemblyAndMethodToken = currentMapping.getFirst().split("#!#");
                SourceLocation methodSourceLocation = currentMapping.getSecond();
                csvListWriter.write(assemblyAndMethodToken[0], assemblyAndMethodToken[1],
                        methodSourceLocation.getUniformPath(),
                        methodSourceLocation.getRegion().getStart(),
                        methodSourceLocation.getRegion().getEnd());
            }
            // Read before the try block closes the writers; the CSV writer may buffer rows, so it
            // is flushed first to make the string complete.
            csvListWriter.flush();
            return stringWriter.toString();
        } catch (IOException e) {
            // Writer failures are reported as an internal error, not a bad request.
            throw new InternalServiceException("Unable to create CSV", e);
        }
    }

}
