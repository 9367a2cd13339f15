package com.melnevo.ui.user.avatar;

import com.melnevo.ui.BundleContext;
import com.melnevo.ui.EMelnevoPerspective;

import java.awt.Rectangle;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.base.SolmeRioServiceBase;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.core.HttpResult;
import org.solmerio.engine.service.core.ICacheableService;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceMethodDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceMethodDocs;
import org.solmerio.engine.service.doc.ASolmeRioServiceParameterDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceParameterDocs;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;
import org.solmerio.engine.service.doc.ESolmeRioServiceType;
import org.solmerio.engine.service.error.BadRequestException;
import org.solmerio.engine.service.error.InternalServiceException;
import org.solmerio.engine.service.error.MethodNotSupportedException;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.error.ServiceNotFoundException;
import org.solmerio.engine.service.handler.HttpRequestUtils;
import org.solmerio.engine.service.shared.EHttpMethod;
import org.solmerio.engine.service.shared.EMimeType;
import org.solmerio.engine.service.shared.data.User;
import org.solmerio.engine.service.user.UserIndex;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.digest.Digester;
import org.solmerio.lib.commons.enums.EnumUtils;
import org.solmerio.lib.commons.filesystem.FileSystemUtils;

/**
 * Service for getting and setting user avatars. Uses request methods: GET:
 * Returns the image file that serves as the avatar for the user after the
 * slash. If the accept header is set and requests JSON or XML, the AvatarData
 * for the user after the slash will be returned. POST: Uploads the image
 * file given in the multipart called 'avatar' as the avatar of the user after
 * the slash. Returns a redirect to the user's profile edit page. PUT: Tries
 * to set new crop dimensions for the avatar of the user given after the
 * slash. Returns the string 'success'
 */
@ASolmeRioServiceDoc(description = "Service for getting and setting user avatars.")
@ASolmeRioService(id = "avatars/", scopes = { ESolmeRioServiceScope.GLOBAL }, type = ESolmeRioServiceType.WEB_UI)
@ASolmeRioServiceMethodDocs({
		@ASolmeRioServiceMethodDoc(method = EHttpMethod.GET, returnValue = "byte[]|AvatarData", description = "If the accept header is set and requests JSON or XML, the AvatarData for the user after "
				+ "the slash will be returned. Otherwise, returns the image file that serves as the avatar for the user after the slash."),
		@ASolmeRioServiceMethodDoc(method = EHttpMethod.PUT, returnValue = "the string 'success'", description = "Tries to set new crop dimensions for the avatar of the user given after the slash."),
		@ASolmeRioServiceMethodDoc(method = EHttpMethod.POST, returnValue = "A redirect to the user's profile edit page.", description = "Uploads the image file given in the multipart called"
				+ " 'avatar' as the avatar of the user after the slash.") })
@ASolmeRioServiceParameterDocs({
		@ASolmeRioServiceParameterDoc(name = UserAvatarService.AVATAR_PARAMETER, methods = { EHttpMethod.POST }, required = true, description = "A multi-part parameter that must contain the binary data of the uploaded image."),
		@ASolmeRioServiceParameterDoc(name = UserAvatarService.REDIRECT_FLAG_PARAMETER, required = false, methods = { EHttpMethod.POST }, description = "If set to true, forces a redirect to the admin user edit page, otherwise the redirect will be to the normal user edit page."),
		@ASolmeRioServiceParameterDoc(name = UserAvatarService.SIZE_PARAMETER, methods = { EHttpMethod.GET }, required = true, description = "Controls how big the image will be at least. If it is not passed, the original image will be returned."),
		@ASolmeRioServiceParameterDoc(name = UserAvatarService.AVATAR_SIZE_PARAMETER, required = true, methods = { EHttpMethod.PUT }, description = "Controls the size of the crop that is being cut out of the avatar image."),
		@ASolmeRioServiceParameterDoc(name = UserAvatarService.AVATAR_OFFSET_X_PARAMETER, required = true, methods = { EHttpMethod.PUT }, description = "Controls the x offset of the crop that is being cut out of the avatar image."),
		@ASolmeRioServiceParameterDoc(name = UserAvatarService.AVATAR_OFFSET_Y_PARAMETER, required = true, methods = { EHttpMethod.PUT }, description = "Controls the y offset of the crop that is being cut out of the avatar image."), })
public class UserAvatarService extends SolmeRioServiceBase implements ICacheableService {

	/** An optional boolean parameter that controls if the redirect is to the admin page. */
	protected static final String REDIRECT_FLAG_PARAMETER = "redirectToAdminPage";

	/** The size the avatar image should have at most. */
	protected static final String SIZE_PARAMETER = "size";

	/** The binary data of the avatar. */
	protected static final String AVATAR_PARAMETER = "avatar";

	/** x offset of the crop. */
	protected static final String AVATAR_OFFSET_X_PARAMETER = "avatarOffsetX";

	/** y offset of the crop. */
	protected static final String AVATAR_OFFSET_Y_PARAMETER = "avatarOffsetY";

	/** Size of the crop. */
	protected static final String AVATAR_SIZE_PARAMETER = "avatarSize";

	@Override
	public HttpResult process(HttpQuery query) throws StorageException, ServiceException {

		UserIndex userIndex = openGlobalIndex(UserIndex.class, null);
		AvatarIndex avatarIndex = openGlobalIndex(AvatarIndex.class, null);

		String username = query.getTarget();
		// An empty target after the slash means no user is addressed.
		if (username.isEmpty()) {
			throw new ServiceNotFoundException("No username given");
		}

		// The import pseudo-user is answered with the bundled logo before any user lookup, so it
		// needs no user index entry and gets the logo for every method, PUT and POST included.
		if ("Melnevo import".equals(username)) {
			return new HttpResult(EMimeType.SVG, readImageFile("images/melnevo-logo-without-text.svg"));
		}

		User user = userIndex.getValue(username);

		if (user == null) {
			// An unknown user still gets the default avatar image on GET, so image links never
			// fail. Data requests and all writes for an unknown user are rejected instead.
			if (query.getMethod() == EHttpMethod.GET && !isQueryForAvatarData(query)) {
				return new HttpResult(EMimeType.JPEG, getDefaultAvatar(getAvatarSize(query)));
			} else {
				throw new ServiceNotFoundException("No valid username given");
			}
		}

		AvatarData avatarData = avatarIndex.getAvatarData(username);

		return handleQuery(query, userIndex, avatarIndex, user, avatarData);
	}

	/**
	 * Handles a query depending on its request method.
	 */
	private HttpResult handleQuery(HttpQuery query, UserIndex userIndex, AvatarIndex avatarIndex, User user,
			AvatarData avatarData) throws StorageException, ServiceException {
		// GET needs no permission, while PUT and POST need edit rights on the target user.
		switch (query.getMethod()) {
		case GET:
			if (isQueryForAvatarData(query)) {
				return serializeObjectToHttp(avatarData, query);
			} else {
				return processGetImageRequest(query, avatarData, avatarIndex);
			}
		case PUT:
			getPermissions().checkUserEdit(getUser(), user);
			return processPutRequest(query, avatarData, avatarIndex);
		case POST:
			getPermissions().checkUserEdit(getUser(), user);
			return processPostRequest(query, user, avatarData, avatarIndex, userIndex);
		default:
			throw new MethodNotSupportedException(query);
		}
	}

	/**
	 * Processes a put request by changing the crop dimensions of the current
	 * avatar.
	 */
	private HttpResult processPutRequest(HttpQuery query, AvatarData avatarData, AvatarIndex avatarIndex)
			throws BadRequestException, StorageException, InternalServiceException {

		int size = query.getIntParameter(AVATAR_SIZE_PARAMETER, -1);
		// Width and height both take the one size value, so the crop is always square. Missing
		// offsets become 0 and a missing size becomes -1.
		Rectangle cropDimensions = new Rectangle(query.getIntParameter(AVATAR_OFFSET_X_PARAMETER, 0),
				query.getIntParameter(AVATAR_OFFSET_Y_PARAMETER, 0), size, size);
		try {
			updateCropDimensions(avatarData, avatarIndex, cropDimensions);
		} catch (IOException e) {
			throw new InternalServiceException("Unable to regenerate avatar thumbnails", e);
		}
		return createSuccessResult();
	}

	/** Updates the crop dimensions. */
	/* package */ void updateCropDimensions(AvatarData avatarData, AvatarIndex avatarIndex, Rectangle cropDimensions)
			throws StorageException, IOException {

		avatarData.changeCropDimensions(cropDimensions, avatarIndex);

		// The avatar data is stored only if the crop change did not throw.
		avatarIndex.putAvatarData(avatarData);
	}

	/** Determines if the query targets the avatar data display page. */
	private static boolean isQueryForAvatarData(HttpQuery query) {
		// A size parameter always forces the image response, even when the Accept header asks for
		// XML or JSON.
		if (query.getParameters().containsKey(SIZE_PARAMETER)) {
			return false;
		}
		return query.getAcceptedTypes().contains(EMimeType.XML) || query.getAcceptedTypes().contains(EMimeType.JSON);
	}

	/** Tries to create a new thumbnail for the user */
	private HttpResult processPostRequest(HttpQuery query, User user, AvatarData avatarData, AvatarIndex avatarIndex,
			UserIndex userIndex) throws StorageException, ServiceException {

		getPermissions().checkUserEdit(getUser(), user);

		byte[] avatarPicture = HttpRequestUtils.getFirstValueOfMultipartDataForParameter(AVATAR_PARAMETER, query)
				.asByteArray();
		// A missing or empty upload is rejected before the avatar index or the user is touched.
		if (avatarPicture == null || avatarPicture.length == 0) {
			throw new InternalServiceException("No valid image file upload given");
		}

		try {
			updateThumbnail(avatarData, avatarIndex, avatarPicture);

			// The Gravatar flag is cleared and the user saved only after the thumbnails were
			// created, so a failed upload leaves the user's avatar setting as it was.
			user.setUsesGravatar(false);
			userIndex.setUser(user, getServiceInfo().getMessageBroker());
		} catch (IOException e) {
			throw new InternalServiceException("Unable to generate avatar thumbnails.", e);
		}

		// after upload redirect to the edit user profile page
		PairList<String, String> arguments = new PairList<>();
		arguments.add("username", user.getUsername());
		String redirectTarget = EMelnevoPerspective.USER.createLink("edit", arguments);

		// if redirectToAdminPage flag is set to true
		// redirect to admin user edit
		byte[] redirectFlagBytes = HttpRequestUtils
				.getFirstValueOfMultipartDataForParameter(REDIRECT_FLAG_PARAMETER, query).asByteArray();
		// Any value other than "true", ignoring case, means false, so the normal profile page is
		// the default.
		boolean redirectFlag = Boolean.parseBoolean(new String(redirectFlagBytes));

		if (redirectFlag) {
			// The action argument is added after the user link was built, so only the admin link
			// carries it.
			arguments.add("action", "show");
			redirectTarget = EMelnevoPerspective.ADMIN.createLink("users", arguments);
		}
		return redirectIfInteractive(query, redirectTarget);
	}

	/** Creates and saves the thumbnail images. */
	/* package */ void updateThumbnail(AvatarData avatarData, AvatarIndex avatarIndex, byte[] avatarPicture)
			throws IOException, StorageException {
		avatarData.changeImage(avatarPicture, avatarIndex);
		avatarIndex.putAvatarData(avatarData);
	}

	/**
	 * Gets the image from the avatar index depending on the size parameter. If
	 * the no image for the user is available, a default image is returned.
	 */
	private static HttpResult processGetImageRequest(HttpQuery query, AvatarData avatarData, AvatarIndex avatarIndex)
			throws ServiceException, StorageException {
		byte[] image = getImage(avatarIndex, avatarData.getUsername(), getAvatarSize(query));
		return new HttpResult(EMimeType.JPEG, image);
	}

	/**
	 * Gets the given size as an enumeration value. Fails if the size is missing
	 * or unknown.
	 */
	private static EAvatarSize getAvatarSize(HttpQuery query) throws InternalServiceException {
		String size = query.getStringParameter(SIZE_PARAMETER);
		// A result of null, from a missing or unrecognised size, fails the request. The error is
		// internal, not a bad request.
		EAvatarSize result = EnumUtils.valueOfIgnoreCase(EAvatarSize.class, size);
		if (result == null) {
			throw new InternalServiceException("Invalid size given: " + size);
		}
		return result;
	}

	/** Gets the image with the given size or a default image if no image is available. */
	private static byte[] getImage(AvatarIndex avatarIndex, String username, EAvatarSize size)
			throws InternalServiceException, StorageException {
		byte[] image = avatarIndex.getImage(username, size);
		// A null image means none is stored for this size, and the default avatar is served
		// instead.
		if (image != null) {
			return image;
		}
		return getDefaultAvatar(size);
	}

	/** Returns the default avatar. */
	private static byte[] getDefaultAvatar(EAvatarSize size) throws InternalServiceException {
		// ORIGINAL and null both fall back to the large default. LARGE, for example, reads
		// "images/default_avatar_large.png".
		if (size == null || size == EAvatarSize.ORIGINAL) {
			size = EAvatarSize.LARGE;
		}
		String sizeName = size.name().toLowerCase();
		return readImageFile("images/default_avatar_" + sizeName + ".png");
	}

	/** Reads an image file from a given path. */
	private static byte[] readImageFile(String imagePath)
			throws InternalServiceException {
		InputStream stream;
		try {
			stream = BundleContext.getInstance().getResourceManager().getResourceAsStream(imagePath);
		} catch (FileNotFoundException e) {
			throw new InternalServiceException("Could not locate default avatar", e);
		}

		try {
			return FileSystemUtils.readStreamBinary(stream);
		} catch (IOException e) {
			throw new InternalServiceException("Failed to read default avatar", e);
		} finally {
			// The stream is closed whether reading succeeds or fails.
			FileSystemUtils.close(stream);
		}
	}

	@Override
	public String generateContentHash(HttpQuery query) throws ServiceException, StorageException {
		// Only image GETs get a content hash. It is taken over the exact bytes served, including
		// the default avatar, so replacing the upload or changing the crop changes the hash.
		if (query.getMethod() != EHttpMethod.GET || isQueryForAvatarData(query)) {
			return null;
		}
		AvatarIndex avatarIndex = openGlobalIndex(AvatarIndex.class, null);
		byte[] imageData = UserAvatarService.getImage(avatarIndex, query.getTarget(), getAvatarSize(query));
		return Digester.createMD5Digest(imageData);
	}

	@Override
	public int getMaxCacheSeconds(HttpQuery query) {
		// No caching period is granted, so caching of image responses rests on the content hash
		// alone.
		return 0;
	}

}
