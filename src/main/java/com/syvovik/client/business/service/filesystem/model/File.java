/*
 * Represents a stored file whose icon and type label come from its registered application, with
 * fallbacks when no application is set.
 */
package com.syvovik.client.business.service.filesystem.model;

import android.text.TextUtils;

import com.syvovik.client.business.service.filesystem.FileSystemRequests;
import com.syvovik.client.business.webclient.model.dto.PermissionsDto;

public class File extends ViewableItem {

    private static final long serialVersionUID = 3487780317824511291L;

    public File(PermissionsDto permissions) {
        super(permissions);
        // Fixes the type to FILE and marks the file's view origin as storage.
        type = ItemType.FILE;
        setFileOrigin(FileSystemRequests.ViewFileOrigin.STORAGE);
    }

    @Override
    public String getIconName() {
        // Without a registered app the icon is "unsupported". With one, a non-empty explicit
        // iconName wins; otherwise the app's default extension names the icon.
        return getRegisteredApp() == null ? "unsupported" :
            !TextUtils.isEmpty(iconName) ? iconName : getRegisteredApp().getDefaultExtension();
    }

    @Override
    public String getTypeName() {
        // Falls back to the enum constant name UNSUPPORTED when no app is registered.
        return getRegisteredApp() != null ? getRegisteredApp().getName() : ItemType.UNSUPPORTED.name();
    }

    @Override
    public String toString() {
        return new StringBuilder()
                .append("File [size=").append(size)
                .append(", date=").append(date)
                .append(", cachedDateString=").append(dateString)
                .append(", cachedSizeString=").append(formattedSize)
                .append(", name=").append(name)
                .append(", iconName=").append(iconName)
                .append(", uri=").append(uri)
                .append(", parentUri=").append(parent == null ? "" : parent.getUri())
                .append(", type=").append(type)
                .append(", permissions=").append(permissions)
                .append("]\n").toString();
    }
}
