/*
 * Provides the shared steps for services that build exception-inheritance graphs from findings
 * whose type is TYPE_ID. processQuery resolves the project's storage system and history option
 * into fields and returns the project languages. processExceptionsNames then opens the findings
 * index, keeps the findings of that type in files of the given language, and turns each into a
 * (subclass, superclass) pair. The subclass comes from the type entity starting at the finding's
 * line, and the superclass from the finding message, qualified through the type index. Because the
 * index methods read the fields, processQuery must be called first.
 */
package com.melnevo.service.audit;

import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntityTraversalUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.solmerio.engine.commons.findings.location.TextRegionLocation;
import org.solmerio.engine.index.configuration.instance.AnalysisProfile;
import org.solmerio.engine.index.configuration.instance.ProjectConfiguration;
import org.solmerio.engine.index.dependencies.TypeIndex;
import org.solmerio.engine.index.findings.FindingsIndex;
import org.solmerio.engine.index.resource.TokenElementIndex;
import org.solmerio.engine.index.shared.IndexFinding;
import org.solmerio.engine.persistence.index.MetaIndex;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.service.base.SolmeRioServiceBase;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.core.HttpResult;
import org.solmerio.engine.service.error.BadRequestException;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.UnmodifiableList;

public abstract class ExceptionsHierarchyServiceBase extends SolmeRioServiceBase {

    /**
     * Null until processQuery runs; every method that opens a project index reads it.
     */
    protected SchemaAwareStorageSystem storageSystem;
    /**
     * Set together with storageSystem in processQuery and passed when opening the findings, type
     * and token element indexes.
     */
    protected HistoryAccessOption historyOption;
    /**
     * Findings are selected by exact equality with this id.
     */
    protected static final String TYPE_ID = "Code Anomalies/Custom Exception Definition.";

    public abstract HttpResult process(HttpQuery query)
            throws StorageException, ServiceException;

    /**
     * Retrieve project languages and set corresponding fields.
     */
    protected Set<ELanguage> processQuery(HttpQuery query)
            throws StorageException, BadRequestException {
        // The project comes from the service info, not from a query parameter; the query only
        // determines the history option.
        String projectId = getServiceInfo().getProjectName();
        storageSystem = getProjectStorageSystem(projectId);
        historyOption = determineHistoryOption(query);
        return getProjectLanguages(storageSystem);
    }

    protected static Set<ELanguage> getProjectLanguages(SchemaAwareStorageSystem storageSystem)
            throws StorageException {
        // The meta index is opened with a null history option, unlike the other indexes here,
        // which use historyOption.
        MetaIndex projectMetaIndex = storageSystem.openProjectIndex(MetaIndex.class,
                null);
        ProjectConfiguration projectConfiguration = projectMetaIndex
                .getValue(ProjectConfiguration.class);
        // The languages are those of the project's embedded analysis profile.
        AnalysisProfile profile = projectConfiguration.getEmbeddedProfile();
        return profile.getLanguages();
    }

    /**
     * Find all findings associated with exceptions hierarchy that appeared in the given {@code hierarchyLanguage} files.
     */
    protected static ArrayList<IndexFinding> collectMatchingFindings(FindingsIndex findingsIndex, ELanguage hierarchyLanguage, String typeId)
            throws StorageException {
        ArrayList<IndexFinding> result = new ArrayList<>();
        // Each entry pairs a key with its findings; null or empty finding lists are skipped.
        for (Pair<String, ArrayList<IndexFinding>> findingsIndexEntry : findingsIndex.getAllFindings()) {
            if (CollectionUtils.isNullOrEmpty(findingsIndexEntry.getSecond())) {
                continue;
            }
            for (IndexFinding finding : findingsIndexEntry.getSecond()) {
                // The language is derived from the finding's uniform path, and a finding is kept
                // only when both that language and its type id match.
                ELanguage findingInLanguage = ELanguage.fromPath(finding.getLocation().getUniformPath());
                if (finding.getTypeId().equals(typeId) && findingInLanguage == hierarchyLanguage) {
                    result.add(finding);
                }
            }
        }
        return result;
    }

    /**
     * Extract names of the subclass and superclass for every finding.
     */
    protected ArrayList<Pair<String, String>> retrieveExceptionNames(ArrayList<IndexFinding> findings)
            throws StorageException {
        // The type index is opened once and reused for every finding.
        TypeIndex typeIndex = storageSystem.openProjectIndex(TypeIndex.class, historyOption);
        ArrayList<Pair<String, String>> result = new ArrayList<>();
        for (IndexFinding finding : findings) {
            String uniformPath = finding.getLocation().getUniformPath();
            // Findings of this type must carry a TextRegionLocation, otherwise the cast throws
            // ClassCastException.
            TextRegionLocation regionLocation = (TextRegionLocation) finding.getLocation();
            String subclass = getClassNameDefinedAtLine(uniformPath, regionLocation.getRawStartLine());
            // The prefix is 49 characters, so the message "Custom Exception Definition which
            // inherits from: IOException" yields "IOException". Messages shorter than the prefix
            // make substring throw.
            int prefixLength = "Custom Exception Definition which inherits from: ".length();
            String unqualifiedSuperclass = finding.getMessage().substring(prefixLength);
            String superclass = getQualifiedNameOfClass(unqualifiedSuperclass, typeIndex);
            result.add(new Pair<>(subclass, superclass));
        }
        return result;
    }

    protected String getClassNameDefinedAtLine(String uniformPath, int lineNumber) throws StorageException {
        TokenElementIndex tokenElementIndex = storageSystem.openProjectIndex(TokenElementIndex.class, "content",
                historyOption);
        UnmodifiableList<ShallowEntity> entities = tokenElementIndex.getValue(uniformPath)
                .getShallowEntitiesWithoutPreprocessorTokens();
        // Matches TYPE entities whose start line equals the finding's raw start line.
        List<ShallowEntity> visitorResults = ShallowEntityTraversalUtils.selectEntities(entities,
                entity -> entity.getType() == EShallowEntityType.TYPE && entity.getStartLine() == lineNumber);
        // At least one match is required; if several types start on that line, the first one
        // selected is used.
        CCSMAssert.isTrue(!visitorResults.isEmpty(), "A class name derived from Exception could not be found at line " + lineNumber);
        return visitorResults.get(0).getName();
    }

    protected String getQualifiedNameOfClass(String unqualifiedClassName, TypeIndex typeIndex)
            throws StorageException {
        ArrayList<String> qualifiedNames = new ArrayList<>();
        // The leading dot makes "MyException" match "a.b.MyException" but not
        // "a.OtherMyException", and no name without a package can match.
        String suffix = "." + unqualifiedClassName;
        Set<String> typeNames = typeIndex.getAllTypeNames();
        for (String typeName : typeNames) {
            if (typeName.endsWith(suffix)) {
                qualifiedNames.add(typeName);
            }
        }
        // No match returns the name unqualified; several matches log a warning and return the
        // first in the set's iteration order.
        switch (qualifiedNames.size()) {
            case 0:
                return unqualifiedClassName;
            case 1:
                return qualifiedNames.get(0);
            default:
                getLogger()
                        .warn("Multiple exceptions end with the same suffix. One of them: " + qualifiedNames.get(0));
                return qualifiedNames.get(0);
        }
    }

    /**
     * For the given language, extract custom exceptions names and their superclasses from respective findings.
     */
    protected ArrayList<Pair<String, String>> processExceptionsNames(ELanguage language) throws StorageException {
        // The history option set by processQuery decides which findings are read.
        FindingsIndex findingsIndex = storageSystem.openProjectIndex(FindingsIndex.class, historyOption);
        ArrayList<IndexFinding> findings = collectMatchingFindings(findingsIndex, language, TYPE_ID);
        return retrieveExceptionNames(findings);
    }
}
