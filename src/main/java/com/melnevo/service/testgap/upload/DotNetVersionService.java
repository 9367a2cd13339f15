/*
 * Web UI service that reports .NET program versions known from uploaded PDBs, either all of them
 * or a single named one. process checks read permission on the project and then branches on the
 * request target: an empty target lists every version, otherwise the named version's info is
 * returned. Both lookups first check that the "dot-net-program-versions" project index exists. A
 * project without uploads therefore yields an empty list or null without the index being opened.
 */
package com.melnevo.service.testgap.upload;

import com.melnevo.index.testgap.dotnet.DotNetVersionIndex;
import com.melnevo.index.testgap.dotnet.DotNetVersionInfo;

import java.util.ArrayList;
import java.util.List;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.base.SolmeRioServiceBase;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.core.HttpResult;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceMethodDoc;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;
import org.solmerio.engine.service.doc.ESolmeRioServiceType;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.shared.EHttpMethod;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Provides information about versions which have debug info uploaded already.
 */
@ASolmeRioService(id = DotNetVersionService.NAME, scopes = {ESolmeRioServiceScope.PROJECT}, type = ESolmeRioServiceType.WEB_UI)
@ASolmeRioServiceDoc(description = "Service that returns a list of all versions of a project known by uploaded PDBs. "
        + "In case no version is known, an empty list is returned.")
@ASolmeRioServiceMethodDoc(method = EHttpMethod.GET, returnValue = "List<DotNetVersionInfo>", description = "Returns a list of all versions of a project known by uploaded PDBs. "
        + "In case no version is known, an empty list is returned.")
public class DotNetVersionService extends SolmeRioServiceBase {

    /** Service id. */
    public static final String NAME = "dot-net-versions";

    @Override
    public HttpResult process(HttpQuery query) throws StorageException, ServiceException {
        String versionName = query.getTarget();
        // The permission check runs before any index is touched, so unauthorized callers learn
        // nothing about stored versions.
        getPermissions().checkReadCurrentProject();

        // An empty or missing target selects the full list; any other target is taken as a version
        // name.
        if (StringUtils.isEmpty(versionName)) {
            return serializeObjectToHttp(getVersionInfos(), query);
        }

        // The serialized value is null when the version or the index is unknown.
        return serializeObjectToHttp(getVersionInfo(versionName), query);
    }

    private DotNetVersionInfo getVersionInfo(String versionName) throws StorageException {
        // Without this guard a project that never received PDB uploads would have its version
        // index opened anyway; null signals "no such version".
        if (!projectIndexExists("dot-net-program-versions")) {
            return null;
        }

        DotNetVersionIndex index = openProjectIndex(DotNetVersionIndex.class, null);
        // getValue yields null for a name that was never stored, which is handled below.
        CommitDescriptor dotNetVersionCommit = index.getValue(versionName);
        if (dotNetVersionCommit == null) {
            return null;
        }
        return new DotNetVersionInfo(versionName, dotNetVersionCommit);
    }

    /**
     * @see DotNetVersionInfo
     * @return A list of all versions of a project known by uploaded PDBs.
     */
    public List<DotNetVersionInfo> getVersionInfos() throws StorageException {
        if (!projectIndexExists("dot-net-program-versions")) {
            // Projects without the index get an empty list rather than an error, matching the
            // service documentation.
            return CollectionUtils.emptyList();
        }

        DotNetVersionIndex index = openProjectIndex(DotNetVersionIndex.class, null);
        List<DotNetVersionInfo> result = new ArrayList<>();
        // Each stored pair of version name and commit becomes one info object, in the order the
        // index returns them.
        for (Pair<String, CommitDescriptor> entry : index.getAllEntries()) {
            result.add(new DotNetVersionInfo(entry.getFirst(), entry.getSecond()));
        }
        return result;
    }
}
