/*
 * Returns the licensed analysis languages to callers who may create or edit analysis profiles,
 * sorted by readable name. Each language is wrapped in a Language value that reads the readable
 * name once, at construction. That single stored name is used both as the JSON "name" field and as
 * the sort key, so the order and the output always agree.
 */
package com.melnevo.service.project.analysis_profile;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.index.configuration.AnalysisProfileUtils;

import eu.galriro.check.framework.scanner.ELanguage;

import java.util.ArrayList;
import java.util.Collections;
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
import org.solmerio.lib.commons.js_export.ExportToJavaScript;

/** Service to list all languages available in Melnevo */
@ASolmeRioService(id = "config-languages", scopes = ESolmeRioServiceScope.GLOBAL)
@ASolmeRioServiceDoc(description = "Returns the languages available for analysis, sorted by their readable name.")
@ASolmeRioServiceMethodDoc(method = EHttpMethod.GET, returnValue = "List<Language>", description = "Returns the languages.")
public class ConfigurationLanguagesService extends SolmeRioServiceBase {

	/**
	 * Represents a language by the ELanguage enum and its corresponding readable name.
	 */
	@ExportToJavaScript
	public static class Language implements Comparable<Language> {
	    @JsonProperty("language")
		private final ELanguage language;

        @JsonProperty("name")
		private final String name;

		/**
		 * The readable name is copied here, and later comparisons and serialization use only this
		 * copy.
		 */
		public Language(ELanguage language) {
			this.language = language;
			this.name = language.getReadableName();
		}

		@Override
		public int compareTo(Language o) {
			// Ordering is by readable name alone, using case-sensitive String order, so "Zeta"
			// sorts before "alpha" and two languages with equal names compare as 0.
			return name.compareTo(o.name);
		}

		public ELanguage getLanguage() {
			return language;
		}

		public String getName() {
			return name;
		}
	}

	/** {@inheritDoc} */
	@Override
	public HttpResult process(HttpQuery query) throws ServiceException {
		// The permission check runs before the list is built, so an unauthorized caller triggers
		// no language lookup.
		getPermissions().checkCreateOrEditAnalysisProfiles();

		List<Language> languages = new ArrayList<>();

		// Only licensed languages are included, and if none are licensed an empty JSON list is
		// returned.
		for (ELanguage language : AnalysisProfileUtils.getLicensedLanguages()) {
			languages.add(new Language(language));
		}

		// Sorting uses compareTo, that is, readable-name order rather than the order the languages
		// were returned in.
		Collections.sort(languages);

		return serializeObjectToHttp(languages, query);
	}

}
