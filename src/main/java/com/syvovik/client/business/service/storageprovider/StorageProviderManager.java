/*
 * Keeps a list of storage providers in memory and stores it in the app configuration under
 * "provs_list". A load from the server replaces the list, an update changes fields of the matching
 * entry in place, and an invalidate empties it; each of these then stores the list again. Requests
 * to the server go through WebClient with the current session id and secret as parameters. The
 * filename limit comes from the home directory in the navigation history, and isStorageUri checks
 * a URI against the listed providers.
 */
package com.syvovik.client.business.service.storageprovider;

import android.text.TextUtils;

import com.syvovik.client.business.SyvoVikLogic;
import com.syvovik.client.business.exception.SyvoVikException;
import com.syvovik.client.business.exception.web.InvalidResponseException;
import com.syvovik.client.business.service.filesystem.model.Directory;
import com.syvovik.client.business.service.filesystem.model.GenericItem;
import com.syvovik.client.business.service.filesystem.model.StorageProvider;
import com.syvovik.client.business.service.user.UserSession;
import com.syvovik.client.business.webclient.WebClient;
import com.syvovik.client.business.webclient.model.DtoTypes;
import com.syvovik.client.business.webclient.model.dto.StatusDto;
import com.syvovik.client.business.webclient.model.dto.StorageProvAuthLinkDto;
import com.syvovik.client.business.webclient.model.dto.StorageProviderDto;
import com.syvovik.client.logging.Logger;
import com.syvovik.client.presentation.SyvoVikApplication;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class StorageProviderManager {

    /**
     * Code that iterates this list must hold its lock, as updateProviderData does.
     * getSupportedStorageProviders can replace the reference with the list loaded from
     * configuration.
     */
    private List<StorageProvider> storageProviders = Collections.synchronizedList(new ArrayList<StorageProvider>());

    private WebClient mWebClient;
    public static final String BOX = "box";
    private static final Logger LOGGER = Logger.getInstance(StorageProviderManager.class);
    private static final int DEFAULT_MAX_FILENAME_LENGTH = 250;

    public StorageProviderManager() {
        mWebClient = WebClient.getInstance();
    }

    /**
     * Returns the supported storage providers, loading the persisted list
     * when the cached list is empty.
     * 
     * @return Supported provider list
     */
    public List<StorageProvider> getSupportedStorageProviders() {
        // The stored list is loaded only when the list in memory is empty, and the field is then
        // reassigned. A stored list that is also empty leads to another read on the next call.
        // Callers get a read-only view, so they cannot add or remove providers.
        if (storageProviders.isEmpty()) {
            storageProviders = SyvoVikApplication.getInstance().getConfiguration()
                    .getPersistedList("provs_list");
        }
        return Collections.unmodifiableList(storageProviders);
    }

    /**
     * Clears the cached provider list and persists the empty list.
     */
    public void invalidateProviders() {
        LOGGER.d("invalidateProviders()");
        // After this, getSupportedStorageProviders finds the list empty and reloads the
        // just-stored empty list. The list therefore stays empty until loadStorageProviders runs.
        storageProviders.clear();
        persistProviders();
    }

    /**
     * The limit of a storage provider is used only when the home directory is one. A missing home
     * directory or any other item type gives 250.
     */
    public int getCurrentMaxFilenameSize() {
        Directory home = SyvoVikLogic.getInstance().getNavigationHistory()
                .getHomeDirectory();
        if (home != null
                && home.getItemType() == GenericItem.ItemType.STORAGE_PROVIDER) {
            return ((StorageProvider) home).getMaxFilenameSize();
        }
        return DEFAULT_MAX_FILENAME_LENGTH;
    }

    /**
     * Will update the existing info about the provider with the same id
     */
    public void updateProviderData(StorageProvider storageProvider) {
        LOGGER.d("updateProviderData()");
        // Matches by id and copies each field onto the existing object instead of replacing it, so
        // other references to that object see the new values. Only the first match is changed and
        // stored. When no id matches, nothing is changed or stored, and the provider is not added.
        synchronized (storageProviders) {
            Iterator<StorageProvider> iterator = storageProviders.iterator();
            while (iterator.hasNext()) {
                StorageProvider provider = iterator.next();
                if (provider.getId().equals(storageProvider.getId())) {
                    provider.setAccountName(storageProvider.getAccountName());
                    provider.setCanCreateAccount(storageProvider
                            .canCreateAccount());
                    provider.setmaxFilenameSize(storageProvider
                            .getMaxFilenameSize());
                    provider.setRegistered(storageProvider.isRegistered());
                    provider.setDate(storageProvider.getDate());
                    provider.setLastUpdatedTimestamp(storageProvider
                            .getLastUpdatedTimestamp());
                    provider.setIconName(storageProvider.getIconName());
                    provider.setName(storageProvider.getName());
                    provider.setPermissions(storageProvider.getPermissions());
                    provider.setSize(storageProvider.getSize());
                    provider.setSortOption(storageProvider.getSortOption());
                    provider.setType(storageProvider.getItemType());
                    provider.setUri(storageProvider.getUri());
                    provider.setHash(storageProvider.getHash());
                    provider.setRoot(storageProvider.isRoot());
                    this.persistProviders();
                    break;
                }
            }
        }
    }

    /**
     * Will persist the providers info
     */
    private void persistProviders() {
        SyvoVikApplication.getInstance().getConfiguration()
                .persistObject(storageProviders, "provs_list");
    }

    /**
     * Loads the supported storage providers from the server and persists them
     */
    public void loadStorageProviders() throws InvalidResponseException, IOException, SyvoVikException {
        LOGGER.i("loadStorageProviders()");


        List<NameValuePair> params = new ArrayList<NameValuePair>();
        UserSession currentSession = UserSession.getCurrentSession();
        params.add(new BasicNameValuePair("sessionId", currentSession.getSessionId()));
        params.add(new BasicNameValuePair("sessionSecret", currentSession.getSessionSecret()));

        List<StorageProviderDto> providersDto = mWebClient.performApiHttp("/supportedStorageProviders", WebClient.HttpType.HTTP_GET, params, DtoTypes.SUPPORTED_PROVIDERS);

        // The clear runs only after the request returns. If the request throws, the list in memory
        // is left as it was.
        storageProviders.clear();

        // Each DTO provides only the id, the name, the create-account flag and the filename limit.
        // All other fields of the new providers keep their defaults.
        for (StorageProviderDto provider : providersDto) {
            StorageProvider sProvider = new StorageProvider();
            sProvider.setId(provider.getId());
            sProvider.setName(provider.getName());
            sProvider.setCanCreateAccount(provider.canCreateNewAccount());
            sProvider.setmaxFilenameSize(provider.getmaxFilenameSize());
            storageProviders.add(sProvider);
        }

        this.persistProviders();
    }

    /**
     * Asks the server for a provider's auth link. The flag is sent as "true" or "false" to choose
     * the create-account link, and the server's DTO is returned as is.
     */
    public StorageProvAuthLinkDto getStorageProviderAuthLink(boolean retrieveCreateAccountLink, String storageProviderId) throws InvalidResponseException, IOException, SyvoVikException {

        LOGGER.i("getStorageProviderAuthLink()");

        UserSession currentSession = UserSession.getCurrentSession();
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("sessionId", currentSession.getSessionId()));
        params.add(new BasicNameValuePair("sessionSecret", currentSession.getSessionSecret()));
        params.add(new BasicNameValuePair("storageProviderType", storageProviderId));
        params.add(new BasicNameValuePair("createNewAccount", String.valueOf(retrieveCreateAccountLink)));


        StorageProvAuthLinkDto reqDto = mWebClient.performApiHttp("/requestStorageProviderAuthLink", WebClient.HttpType.HTTP_GET, params, DtoTypes.REQUEST_STORAGE_LINK);

        return reqDto;
    }

    /**
     * Posts the session credentials together with the user's name and password, the redirect link
     * and the payload. logMsg is called whenever the request returns without throwing, and the
     * returned status is not checked first.
     */
    public StatusDto registerStorageProvider(String storageProviderName, String storageProviderId, String redirectLink, String payload) throws InvalidResponseException, IOException, SyvoVikException {
        LOGGER.i("registerStorageProvider()");
        UserSession currentSession = UserSession.getCurrentSession();

        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("sessionId", currentSession.getSessionId()));
        params.add(new BasicNameValuePair("sessionSecret", currentSession.getSessionSecret()));
        params.add(new BasicNameValuePair("storageProviderType", storageProviderId));
        params.add(new BasicNameValuePair("syvovikUsername", currentSession.getUsername()));
        params.add(new BasicNameValuePair("syvovikPass", currentSession.getPassword()));
        params.add(new BasicNameValuePair("redirectLink", redirectLink));
        params.add(new BasicNameValuePair("payload", payload));

        StatusDto registerDto = mWebClient.performApiHttp("/registerStorageProvider", WebClient.HttpType.HTTP_POST, params, DtoTypes.STATUS);
        mWebClient.logMsg(currentSession.getSessionId(), "New " + storageProviderName + " account created", SyvoVikLogic.LOG_CODE__USER_CREATED_ACCOUNT, "info");

        return registerDto;
    }

    /**
     * Uses the same lazy loading as getSupportedStorageProviders, so calling it can read the
     * stored list.
     */
    public boolean isStorageUri(String uri) {

        List<StorageProvider> storageProviderList = this.getSupportedStorageProviders();

        for (StorageProvider provider : storageProviderList) {
            // && binds tighter than ||, so the id test runs even when the provider has no URI.
            // With id "box", "box:/docs" matches whatever the URI check gives.
            if (!TextUtils.isEmpty(provider.getUri())
                    && uri.startsWith(provider.getUri()) ||
                    uri.startsWith(provider.getId() + ":")) {
                return true;
            }
        }

        return false;
    }

}
