package com.syvovik.client.business.service.application;

import com.syvovik.client.business.exception.SyvoVikException;
import com.syvovik.client.business.exception.web.InvalidResponseException;
import com.syvovik.client.business.service.user.UserSession;
import com.syvovik.client.business.service.vab.VabApplication;
import com.syvovik.client.business.webclient.WebClient;
import com.syvovik.client.business.webclient.model.DtoTypes;
import com.syvovik.client.business.webclient.model.dto.SupportedAppDto;
import com.syvovik.client.logging.Logger;
import com.syvovik.client.presentation.SyvoVikApplication;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * Holds the supported-apps list, cached in memory and mirrored to persisted storage under
 * "apps_list".
 */
public class ApplicationsManager {

	private static final Logger LOGGER = Logger.getInstance(ApplicationsManager.class);

	private List<VabApplication> applications;

	/**
	 * Defines all applications available to the client obtained from the supported apps REST service.
	 */
	public ApplicationsManager() {

		this.applications = Collections.synchronizedList(new ArrayList<VabApplication>());
	}

	/**
	 * The server request runs before the list is cleared, so if it throws, the previous list stays
	 * in memory and on disk.
	 */
	public void loadApps() throws InvalidResponseException, IOException, SyvoVikException {

		LOGGER.i("loadApps()");

		// initialize the request parameters
		UserSession userSession = UserSession.getCurrentSession();
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("sessionId", userSession.getSessionId()));
		params.add(new BasicNameValuePair("sessionSecret", userSession.getSessionSecret()));

		List<SupportedAppDto> supApps = WebClient.getInstance().performApiHttp("/supportedApps",
				WebClient.HttpType.HTTP_GET, params, DtoTypes.SUPPORTED_APPS);

		synchronized (this.applications) {
			// clear the existing applications list
			this.applications.clear();

			// iterate a list containing all applications (from the server) and extract only necessary information
			for (SupportedAppDto sApp : supApps) {

				VabApplication app = new VabApplication(sApp.getId(), sApp.getName(), sApp.getLaunch(), sApp.getExt());
				this.applications.add(app);
			}
		}

		// stores the applications list to the persistent space
		SyvoVikApplication.getInstance().getConfiguration().persistObject(this.applications, "apps_list");
	}

	/**
	 * Clears the persisted apps list from the local disk.
	 */
	public void invalidateApplications() {

		LOGGER.i("invalidateApplications()");

		this.applications.clear();
		persistApplications();
	}

	/**
	 * Persists the internal apps list private member into the persisted disk space.
	 */
	private void persistApplications() {

		LOGGER.v("persistApplications()");

		SyvoVikApplication.getInstance().getConfiguration().persistObject(this.applications, "apps_list");
	}

	/**
	 * Returns an unmodifiable list containing all the apps available to the client (supported by the client and
	 * supported apps). In case the list hasn't been loaded into the private field, it tries to load it from the
	 * persistance space (disk). If the list is still empty, it returns it as empty and the application should try to
	 * load the restRequest again, since that should result in a valid list.
	 * 
	 * @return
	 */
	public List<VabApplication> getApplications() {

		// check if the applications are empty and they should be loaded from the local storage
		if (this.applications.isEmpty()) {
			this.applications = SyvoVikApplication.getInstance().getConfiguration().getPersistedList("apps_list");
		}
		return Collections.unmodifiableList(this.applications);
	}
	
	/**
	 * Returns the first app whose id matches ignoring case, or null when none does.
	 */
	public VabApplication getVabApplicationById(String id){
		List<VabApplication> availableApps = getApplications();
		
		for(VabApplication application : availableApps){
			if(application.getId().equalsIgnoreCase(id)){
				return application;
			}
		}
		
		return null;
	}

	/**
	 * Returns an application that's capable of opening a file with the given file name, based on its extension.
	 * 
	 * @param fileName
	 *            The name of the file whose extension is searched in the application list.
	 * @return A {@link VabApplication} object of the application capable of opening the file.
	 */
	public VabApplication getApplicationByFileName(String fileName) {

		// extracts the file extension from the file name
		String fileExtension = null;

		if (fileName.contains(".")) {

			// extract a substring starting from the index of the last dot (.) found in the string
			fileExtension = fileName.substring(fileName.lastIndexOf("."));

			// validates that something follows the dot
			if (fileExtension.length() > 1) {
				fileExtension = fileExtension.substring(1);
			}
			else {
				return null;
			}
		}
		else {
			return null;
		}

		// iterate the apps list and try to find the app which supports the file extension
		List<VabApplication> apps = getApplications();
		synchronized (this.applications) {
			for (VabApplication app : apps) {

				if (app.supportsExtension(fileExtension)) {
					return app;
				}
			}
		}

		return null;
	}
}
