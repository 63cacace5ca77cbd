/*
 * Holds one shared Gson Type for each response or message model in the web client, so code can
 * call Gson's fromJson(json, Type) with it. Each value is made by an anonymous TypeToken subclass,
 * the trailing braces, whose getType reads the type argument. That keeps generic arguments such as
 * Collection<StorageProviderDto> that a plain Class literal would lose. All values are built once,
 * when the class is first initialised.
 */
package com.syvovik.client.business.webclient.model;

import com.syvovik.client.business.webclient.model.dto.ClientConfigDto;
import com.syvovik.client.business.webclient.model.dto.SyvoVikProDto;
import com.syvovik.client.business.webclient.model.dto.ConvertToDto;
import com.syvovik.client.business.webclient.model.dto.CountDto;
import com.syvovik.client.business.webclient.model.dto.FileItemDto;
import com.syvovik.client.business.webclient.model.dto.FileOperationStatusDto;
import com.syvovik.client.business.webclient.model.dto.FilesListDto;
import com.syvovik.client.business.webclient.model.dto.ListProductsDto;
import com.syvovik.client.business.webclient.model.dto.LoginDto;
import com.syvovik.client.business.webclient.model.dto.NewFolderDto;
import com.syvovik.client.business.webclient.model.dto.NotesListDto;
import com.syvovik.client.business.webclient.model.dto.PaymentStatusDto;
import com.syvovik.client.business.webclient.model.dto.RecentFileDto;
import com.syvovik.client.business.webclient.model.dto.ShareStatusDto;
import com.syvovik.client.business.webclient.model.dto.StartOAuthProcessDto;
import com.syvovik.client.business.webclient.model.dto.StatusDto;
import com.syvovik.client.business.webclient.model.dto.StorageProvAuthLinkDto;
import com.syvovik.client.business.webclient.model.dto.StorageProviderDto;
import com.syvovik.client.business.webclient.model.dto.SupportedAppDto;
import com.syvovik.client.business.webclient.model.dto.SupportedAuthServicesDto;
import com.syvovik.client.business.webclient.model.dto.UserDetailsDto;
import com.syvovik.client.business.webclient.model.dto.UserProfileDto;
import com.syvovik.client.business.webclient.model.dto.ViewFileDto;
import com.syvovik.client.notification.model.Action;
import com.syvovik.client.notification.model.Event;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.Collection;

/**
 * A final class with only static fields, used as a lookup table of Types. It has no state of its
 * own beyond these constants.
 */
public final class DtoTypes {
    /**
     * StatusDto is also the superclass of several other DTOs here. Reading a body with this Type
     * keeps only the StatusDto fields, even if the JSON carries more.
     */
    public static final Type STATUS = new TypeToken<StatusDto>() {
    }.getType();
    public static final Type COUNT = new TypeToken<CountDto>() {
    }.getType();
    /**
     * A Collection Type means Gson builds a default Collection, an ArrayList, from a JSON array.
     * The element type comes from the token, so each element becomes a SupportedAppDto rather than
     * a generic map.
     */
    public static final Type SUPPORTED_APPS = new TypeToken<Collection<SupportedAppDto>>() {
    }.getType();
    public static final Type VIEW_FILE = new TypeToken<ViewFileDto>() {
    }.getType();
    /**
     * The same Collection rule applies here: a JSON array of recent files becomes a list of
     * RecentFileDto.
     */
    public static final Type RECENT_FILES = new TypeToken<Collection<RecentFileDto>>() {
    }.getType();
    public static final Type FILE_ITEM = new TypeToken<FileItemDto>() {
    }.getType();
    public static final Type LIST_FILES = new TypeToken<FilesListDto>() {
    }.getType();
    public static final Type NEW_FOLDER = new TypeToken<NewFolderDto>() {
    }.getType();
    public static final Type FILE_OPS = new TypeToken<FileOperationStatusDto>() {
    }.getType();
    /**
     * Like the other Collection Types, this expects the JSON body to be an array, not an object
     * wrapping one.
     */
    public static final Type SUPPORTED_PROVIDERS = new TypeToken<Collection<StorageProviderDto>>() {
    }.getType();
    public static final Type REQUEST_STORAGE_LINK = new TypeToken<StorageProvAuthLinkDto>() {
    }.getType();
    public static final Type LOGIN = new TypeToken<LoginDto>() {
    }.getType();
    public static final Type USER_DETAILS = new TypeToken<UserDetailsDto>() {
    }.getType();
    public static final Type NOTES_LIST = new TypeToken<NotesListDto>() {
    }.getType();

    public static final Type SUPPORTED_AUTH_SERVICES = new TypeToken<SupportedAuthServicesDto>() {
    }.getType();
    public static final Type USER_PROFILE = new TypeToken<UserProfileDto>() {
    }.getType();
    public static final Type CLIENT_CONFIG = new TypeToken<ClientConfigDto>() {
    }.getType();

    /**
     * From here on the fields are not final, unlike those above, so any code can reassign them. A
     * read after such a change gets the new Type.
     */
    public static Type START_OAUTH_PROCESS = new TypeToken<StartOAuthProcessDto>() {
    }.getType();
    public static Type LIST_PRODUCTS = new TypeToken<ListProductsDto>() {
    }.getType();
    public static Type SHARE_STATUS = new TypeToken<ShareStatusDto>() {
    }.getType();
    /**
     * Event and Action come from the notification model, not the dto package. This shows the same
     * table also serves messages that are not web responses.
     */
    public static Type NOTIFICATION = new TypeToken<Event>() {
    }.getType();
    public static Type ACTION = new TypeToken<Action>() {
    }.getType();
    public static Type GET_PAYMENT_STATUS = new TypeToken<PaymentStatusDto>() {
    }.getType();
    public static Type DIALOG_MONETIZATION_DATA = new TypeToken<SyvoVikProDto>() {
    }.getType();
    public static Type CONVERT_FILE = new TypeToken<ConvertToDto>() {
    }.getType();
}
