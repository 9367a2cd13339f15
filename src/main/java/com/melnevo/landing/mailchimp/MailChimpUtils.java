/*
 * Sends MailChimp API requests: a request object is serialized to JSON and posted to a URL whose
 * host comes from the API key and whose path is the request's endpoint. subscribeUser is the entry
 * point; it builds a SubscribeRequest and discards the response text. A non-200 reply becomes an
 * IOException unless the error body names List_AlreadySubscribed, which counts as success.
 */
package com.melnevo.landing.mailchimp;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.solmerio.engine.commons.util.JsonUtils;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.lib.commons.filesystem.FileSystemUtils;

public class MailChimpUtils {

	/**
	 * Sends a POST request with the given JSON data.
	 * 
	 * @return the response body as a string in UTF-8 encoding.
	 */
	private static String sendPostRequest(String requestUrl, String data) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(requestUrl).openConnection();
		try {
			connection.setDoOutput(true);
			connection.setRequestMethod("POST");
			connection.setRequestProperty("Content-Type", "application/json");

			try (OutputStream os = connection.getOutputStream()) {
				os.write(data.getBytes());
				os.flush();
			}

			if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
				return FileSystemUtils.readStreamUTF8(connection.getInputStream());
			}

			String errorContent = FileSystemUtils.readStream(connection.getErrorStream());
			try {
				MailchimpErrorMessage errorStruct = JsonUtils
						.deserializeFromJsonWithNullCheck(errorContent, MailchimpErrorMessage.class);

				// An already subscribed address counts as success, so registering with an address
				// already on the list does not fail.
				if (!errorStruct.name.equals("List_AlreadySubscribed")) {
					throw new IOException("Received error from MailChimp API:" + errorStruct.error);
				}
				return "Already Subscribed";
			} catch (SolmeRioException e) {
				throw new IOException("Failed : HTTP error code : " + connection.getResponseCode());
			}
		} finally {
			connection.disconnect();
		}
	}

	/** Executes a mail chimp API request and returns the response. */
	private static String executeRequest(MailChimpRequestBase request) throws IOException {
		// The data center is the text after the first dash, e.g. a key "abc-us6" splits into "abc"
		// and "us6", giving the host us6.api.mailchimp.com; a key without a dash throws
		// ArrayIndexOutOfBoundsException.
		String serverEndPoint = request.apikey.split("-")[1];

		String requestUrl = " https://" + serverEndPoint + ".api.mailchimp.com/2.0/" + request.getAPIEndPoint();
		return sendPostRequest(requestUrl, JsonUtils.serializeToJSON(request));
	}

	/** Subscribes the given user to the newsletter. */
	public static void subscribeUser(String apiKey, String listId, String email, MailChimpGrouping... groupings)
			throws IOException {
		executeRequest(new SubscribeRequest(apiKey, listId, email, groupings));
	}

}
