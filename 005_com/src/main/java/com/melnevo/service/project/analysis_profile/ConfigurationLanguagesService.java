/*
 * Lists the languages that analysis profiles may use, as a global GET service. It first checks
 * that the caller may create or edit analysis profiles. It then wraps each licensed language from
 * AnalysisProfileUtils in a Language element and serializes the list into the HTTP result. Each
 * element holds the language constant and its readable name, both fixed when it is built.
 */
package com.melnevo.service.project.analysis_profile;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.index.configuration.AnalysisProfileUtils;

import eu.galriro.check.framework.scanner.ELanguage;

import java.util.ArrayList;
import java.util.List;

import org.solmerio.engine.service.base.SolmeRioServiceBase;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.core.HttpResult;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceMethodDoc;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.shared.EHttpMethod;

/**
 * Service to query the languages that can be configured in analysis profiles.
 */
@ASolmeRioService(id = "config-languages", scopes = ESolmeRioServiceScope.GLOBAL)
@ASolmeRioServiceDoc(description = "Returns the languages available for analysis")
@ASolmeRioServiceMethodDoc(method = EHttpMethod.GET, returnValue = "List<Language>", description = "Returns the languages.")
public class ConfigurationLanguagesService extends SolmeRioServiceBase {

    /**
     * Result element for output
     */
    public static class Language implements Comparable<Language> {

        /**
         * Language.
         */
        @JsonProperty("language")
        private final ELanguage language;

        /**
         * Display name of language.
         */
        @JsonProperty("name")
        private final String name;

        /**
         * Constructor.
         */
        public Language(ELanguage language) {
            this.language = language;
            // The display name is read once here, so a null language fails at construction with a
            // NullPointerException.
            this.name = language.getReadableName();
        }

        @Override
        public int compareTo(Language o) {
            // Orders elements by display name using String.compareTo, which is case-sensitive; two
            // languages with the same readable name compare as 0.
            return name.compareTo(o.name);
        }

        public ELanguage getLanguage() {
            return language;
        }

        public String getName() {
            return name;
        }
    }

    public HttpResult process(HttpQuery query) throws ServiceException {
        // The permission check runs before any language is collected.
        getPermissions().checkCreateOrEditAnalysisProfiles();
        List<Language> result = new ArrayList<>();
        // The result keeps the order that getLicensedLanguages returns, because nothing here sorts
        // the list.
        for (ELanguage language : AnalysisProfileUtils.getLicensedLanguages()) {
            result.add(new Language(language));
        }

        // The @JsonProperty annotations on Language give each element the JSON keys "language" and
        // "name".
        return serializeObjectToHttp(result, query);
    }

}
