package com.syvovik.client.business.persist;

import android.os.Environment;

import com.syvovik.client.business.exception.web.InvalidResponseException;
import com.syvovik.client.business.webclient.WebClient;
import com.syvovik.client.logging.Logger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;

/**
 * Shared singleton obtained through get(); the class keeps no per-call state.
 */
public class WebFileDownloader {

	private static final String LOCAL_DIRECTORY_NAME = "cod_files";
	private static final WebFileDownloader instance = new WebFileDownloader();
	private static final Logger LOGGER = Logger.getInstance(WebFileDownloader.class);

	public static WebFileDownloader get() {

		return instance;
	}

	/**
	 * Gets the size of a file at a given URL.
	 * 
	 * @param fileLocation
	 * @return The length of the file, or -1 if the size isn't available.
	 */
	public long getWebFileSize(String fileLocation) {

		LOGGER.i("getWebFileSize()");

		long fileSize = -1;

		try {
			URL url = new URL(fileLocation);
			URLConnection uc = url.openConnection();
			uc.connect();
			fileSize = uc.getContentLength();
			if (uc instanceof HttpURLConnection) {
				((HttpURLConnection) uc).disconnect();
			}
		} catch (MalformedURLException e) {} catch (IOException e) {}

		return fileSize;
	}

	/**
	 * Get a web resource given the url and filename
	 * 
	 * @param location
	 *            - url for the files location
	 * @param syvoVikId
	 *            - the syvoVikId for the file to be saved as
	 * 
	 * @return A path to the downloaded file.
	 * 
	 * @throws IOException
	 */
	public String getWebFile(String location, String syvoVikId) throws IOException {

		LOGGER.v("getWebFile()");

		HttpGet httpget = new HttpGet(location);
		String resPath = null;

		HttpClient client = WebClient.getInstance().getHttpClient();

		HttpResponse response = client.execute(httpget);

		if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
			if (response.getEntity() != null) {
				response.getEntity().consumeContent();
			}
			InvalidResponseException ex = new InvalidResponseException("The server returned an unknown status code: "
					+ response.getStatusLine().getStatusCode());
			ex.setStatusCode(response.getStatusLine().getStatusCode());
			throw ex;
		}

		HttpEntity entity = response.getEntity();
		if (entity == null) {
			throw new InvalidResponseException("The received HTTP response entity is empty.");
		}

		InputStream is = response.getEntity().getContent();
		try {
			resPath = persistFileOnDisk(syvoVikId, is);
		} finally {
			is.close();
		}

		return resPath;
	}

	/**
	 * Saves a file on the local device. The file will be located on the external storage folder under the 'cod_files'
	 * subfolder.
	 * 
	 * @param syvoVikId
	 *            - The FileId for syvoVik.
	 * @param response
	 *            - an inputStream containing the file data. This will be used to persist the file on the device
	 * 
	 * @return The absolute path of the new persisted file
	 * 
	 * @throws IOException
	 */
	private String persistFileOnDisk(String syvoVikId, InputStream response) throws IOException {

		LOGGER.i("persistFileOnDisk()");

		// Get the root of the external storage
		String rootLoc = Environment.getExternalStorageDirectory().toString();

		File outputDir = new File(rootLoc, LOCAL_DIRECTORY_NAME);

		// Create the directory if it doesn't exist
		boolean creationSuccessful = outputDir.mkdir() || outputDir.isDirectory();

		if (creationSuccessful == false) {
			// can't create directory
			throw new UnsupportedOperationException("The parent folder cannot be created.");

		} else {
			// directory created... remove all files contained in it
			String[] children = outputDir.list();
			for (String child : children) {
				new File(outputDir, child).delete();
			}

			// The file is named after syvoVikId alone, so the id must be usable as a single file
			// name.
			File outputFile = new File(outputDir, syvoVikId);

			if (outputFile.exists()) {
				outputFile.delete();
			}

			// Create the output File
			outputFile.createNewFile();
			FileOutputStream outputFileStream = new FileOutputStream(outputFile);

			// Copy the data.
			byte[] buffer = new byte[1024];
			int count;
			// read() returns -1 at end of stream; the loop copies whole chunks of up to 1024 bytes
			// until then.
			try {
				while ((count = response.read(buffer)) > 0) {
					outputFileStream.write(buffer, 0, count);
				}
			} finally {
				outputFileStream.close();
			}

			return outputFile.getAbsolutePath();
		}
	}
}
