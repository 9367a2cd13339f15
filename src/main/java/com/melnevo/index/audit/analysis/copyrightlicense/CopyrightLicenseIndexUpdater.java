package com.melnevo.index.audit.analysis.copyrightlicense;

import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;

import java.util.List;
import java.util.Locale;

import org.solmerio.engine.core.core.ASolmeRioFieldParameter;
import org.solmerio.engine.core.core.ASolmeRioProcessor;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.resource.ContentIndexInputProcessorBase;
import org.solmerio.engine.index.shared.TokenElementInfo;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.PairList;

/**
 * Finds the copyright or license comment of each changed file (the first comment mentioning a copyright or a
 * license), determines the license it names and stores it in the {@link CopyrightLicenseIndex}. Files without such a
 * comment get no entry.
 */
@ASolmeRioProcessor(description = "Finds the copyright and license comments of the files.")
public class CopyrightLicenseIndexUpdater extends ContentIndexInputProcessorBase {

	/** The index of the license comments. */
	@ASolmeRioFieldParameter(parameter = CopyrightLicenseIndex.INDEX_NAME, attribute = "rw-index", description = "The index of the license comments.")
	public CopyrightLicenseIndex licenseIndex;

	/** {@inheritDoc} */
	@Override
	public Object process() throws SolmeRioException {
		try {
			licenseIndex.removeValues(contentDelta.getDeletedKeysAsStrings());

			List<String> changedPaths = contentDelta.getAddedOrChangedKeysAsStrings();
			List<TokenElementInfo> elements = contentIndex.getValues(changedPaths);
			PairList<String, LicenseInfoElement> licenseInfos = new PairList<>();
			for (int i = 0; i < changedPaths.size(); i++) {
				TokenElementInfo element = elements.get(i);
				if (element == null) {
					continue;
				}
				LicenseInfoElement licenseInfo = findLicenseComment(element);
				if (licenseInfo == null) {
					licenseIndex.removeValue(changedPaths.get(i));
				} else {
					licenseInfos.add(changedPaths.get(i), licenseInfo);
				}
			}
			licenseIndex.setValues(licenseInfos);
		} catch (StorageException e) {
			throw new SolmeRioException(e);
		}
		return null;
	}

	/** Returns the first comment of the element mentioning a copyright or license, or null if there is none. */
	private static LicenseInfoElement findLicenseComment(TokenElementInfo element) {
		for (IToken token : element.getRawTokens()) {
			if (token.getType().getTokenClass() != ETokenType.ETokenClass.COMMENT) {
				continue;
			}
			String comment = element.getLanguage().getCommentContent(token.getText());
			String lowerCaseComment = comment.toLowerCase(Locale.ROOT);
			if (lowerCaseComment.contains("copyright") || lowerCaseComment.contains("licen")) {
				return new LicenseInfoElement(element.getUniformPath(), comment,
						ELicenseType.determineLicenseType(comment), token.getLineNumber() + 1);
			}
		}
		return null;
	}
}
