/*
 * Gson deserializer that turns one JSON action object into an Action or one of its subclasses,
 * chosen by the case-insensitive "type" string. File-bearing actions read params.fileResource into
 * a FileItemDto with a plain Gson and convert it through FileFactory. Any type not matched yields
 * a bare Action marked UNKNOWN with id -1 instead of an exception.
 */
package com.syvovik.client.notification.gson;

import com.syvovik.client.business.service.filesystem.FileFactory;
import com.syvovik.client.business.service.filesystem.model.File;
import com.syvovik.client.business.webclient.model.DtoTypes;
import com.syvovik.client.business.webclient.model.dto.FileItemDto;
import com.syvovik.client.notification.model.Action;
import com.syvovik.client.notification.model.ActionType;
import com.syvovik.client.notification.model.OpenURLAction;
import com.syvovik.client.notification.model.ShareInfoChangedAction;
import com.syvovik.client.notification.model.ViewFileAction;
import com.google.gson.Gson;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;

import java.lang.reflect.Type;

public class ActionDeserializer implements JsonDeserializer<Action> {

	public static final String UNKNOWN = "unknown";
	
	@Override
	public Action deserialize(JsonElement json,
			Type typeOfT, JsonDeserializationContext jContext)
			throws JsonParseException {
		JsonObject actionJson = json.getAsJsonObject();
		// The type key is required: if it is absent, getAsJsonPrimitive returns null and
		// getAsString throws a NullPointerException.
		String type = actionJson.getAsJsonPrimitive("type").getAsString();
		Action action;
		// viewFile and fileNotExist share one branch because both carry a file resource; only the
		// ActionType differs, and it is chosen again below.
		if ("viewFile".equalsIgnoreCase(type) ||
				"fileNotExist".equalsIgnoreCase(type)){
			ViewFileAction viewFileAction = new ViewFileAction();
			JsonObject params = actionJson.getAsJsonObject("params");
			JsonElement fileResourceJson = params.get("fileResource");
			// A fresh Gson without custom adapters parses the file DTO, with DtoTypes.FILE_ITEM
			// supplying the target type.
			Gson gson = new Gson();
			FileItemDto fileItem = gson.fromJson(fileResourceJson, DtoTypes.FILE_ITEM);
			File file = FileFactory.createFromDto(fileItem);
			viewFileAction.setFileResource(file);
			viewFileAction.setId(actionJson.getAsJsonPrimitive("id").getAsInt());
			if ("viewFile".equalsIgnoreCase(type)) {
				viewFileAction.setType(ActionType.VIEW_FILE);
			} else {
				viewFileAction.setType(ActionType.FILE_NOT_EXISTS);
			}
			// automatic is optional; when it is missing, the action keeps the default that Action
			// gives it.
			JsonPrimitive automatic = actionJson.getAsJsonPrimitive("automatic");
			if (automatic != null) {
				viewFileAction.setAutomatic(automatic.getAsBoolean());
			}
			action = viewFileAction;
		} else if (type.equalsIgnoreCase("openUrl")){
			OpenURLAction openURLAction = new OpenURLAction();
			openURLAction.setType(ActionType.OPEN_URL);
			openURLAction.setId(actionJson.getAsJsonPrimitive("id").getAsInt());
			JsonPrimitive automatic = actionJson.getAsJsonPrimitive("automatic");
			if (automatic != null) {
				openURLAction.setAutomatic(automatic.getAsBoolean());
			}
			JsonObject params = actionJson.getAsJsonObject("params");
			JsonElement urlObj = params.get("url");
			JsonElement openInAppObj = params.get("openInApp");
			// url and openInApp are required here; a missing one leaves a null element, and the
			// getAsString or getAsBoolean call on it fails.
			openURLAction.setUrl(urlObj.getAsString());
			openURLAction.setOpenInApp(openInAppObj.getAsBoolean());
			action = openURLAction;
		} else if ("shareInfoChanged".equalsIgnoreCase(type)) {
			// params.resourceId and params.fileResource are both required, as for the file actions.
			ShareInfoChangedAction shareInfoChangedAction = new ShareInfoChangedAction();
			shareInfoChangedAction.setType(ActionType.SHARE_INFO_CHANGED);
			shareInfoChangedAction.setId(actionJson.getAsJsonPrimitive("id").getAsInt());
			JsonPrimitive automatic = actionJson.getAsJsonPrimitive("automatic");
			if (automatic != null) {
				shareInfoChangedAction.setAutomatic(automatic.getAsBoolean());
			}
			JsonObject params = actionJson.getAsJsonObject("params");
			shareInfoChangedAction.setResourceId(params.get("resourceId").getAsString());
			FileItemDto fileItem = new Gson().fromJson(params.get("fileResource"), DtoTypes.FILE_ITEM);
			shareInfoChangedAction.setFileResource(FileFactory.createFromDto(fileItem));
			action = shareInfoChangedAction;
		} else {
			// Example: type "dismissVisibleNotification" matches no branch, so it becomes a bare
			// Action with type UNKNOWN and id -1, even though ActionType has a constant with that
			// name.
			action = new Action();
			action.setType(ActionType.UNKNOWN);
			action.setId(-1);
		}
		return action;
	}

}
