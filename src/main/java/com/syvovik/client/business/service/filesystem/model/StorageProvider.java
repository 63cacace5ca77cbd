/*
 * A storage provider acts as a top-level directory that carries an account name, id, registration
 * flag, account-creation flag and maximum filename length. Its icon comes from the id and its type
 * label from its name, not from the directory defaults. Equality adds account, id and registration
 * checks on top of the inherited compareTo-based check.
 */
package com.syvovik.client.business.service.filesystem.model;

import android.text.TextUtils;

import com.syvovik.client.business.webclient.model.dto.PermissionsDto;

public class StorageProvider extends Directory {

    private static final long serialVersionUID = -6998707461508278826L;

    private String accountName;

    private boolean canCreateAccount;

    private boolean isRegistered;

    private String id;

    private int maxFilenameSize;

    public StorageProvider() {
        this(new PermissionsDto());
    }

    public StorageProvider(PermissionsDto permissions) {
        super(permissions);
        // Replaces the DIRECTORY type set by Directory's constructor.
        // NavigationHistory.onProviderChanged checks for this type when deciding whether to clear
        // history.
        type = ItemType.STORAGE_PROVIDER;
    }

    public boolean canCreateAccount() {
        return canCreateAccount;
    }

    public void setCanCreateAccount(boolean canCreateAccount) {
        this.canCreateAccount = canCreateAccount;
    }

    public void setAccountName(String accountName) {
        this.accountName = accountName;
    }

    public String getAccountName() {
        return accountName;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setRegistered(boolean isRegistered) {
        this.isRegistered = isRegistered;
    }

    public boolean isRegistered() {
        return isRegistered;
    }

    @Override
    public String getIconName() {
        // A registered provider uses its id as the icon name; an unregistered one adds
        // "_inactive", so id "x" gives "x_inactive".
        return isRegistered ? getId() : getId() + "_inactive";
    }

    @Override
    public String getTypeName() {
        // The type label is the provider's own name.
        return getName();
    }

    public String getId() {
        return id;
    }

    public int getMaxFilenameSize() {
        return maxFilenameSize;
    }

    public void setmaxFilenameSize(int maxFilenameSize) {
        this.maxFilenameSize = maxFilenameSize;
    }

    @Override
    public boolean equals(Object o) {
        // Both checks must hold. First the inherited date, name, URI and permissions must match,
        // then the account name, id (compared null-safely, null equal to null) and registration
        // flag.
        boolean firstCheck = super.equals(o);
        boolean secondCheck = false;
        if (firstCheck && o instanceof StorageProvider) {
            StorageProvider sProvider = (StorageProvider) o;
            secondCheck = TextUtils.equals(sProvider.accountName, accountName) &&
                TextUtils.equals(sProvider.id, id) &&
                sProvider.isRegistered == isRegistered;
        }
        return firstCheck && secondCheck;
    }

    @Override
    public String toString() {
        return "StorageProvider [id=" + id + ", accountName=" + accountName
                + ", canCreateAccount=" + canCreateAccount + ", isRegistered=" + isRegistered
                + ", lastUpdate=" + lastUpdatedTimestamp + ", name=" + name + ", iconName=" + iconName
                + ", uri=" + uri + ", type=" + type + ", permissions=" + permissions
                + ", maxFilenameSize=" + maxFilenameSize + "]";
    }

}
