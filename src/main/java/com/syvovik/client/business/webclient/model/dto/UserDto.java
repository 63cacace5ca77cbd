package com.syvovik.client.business.webclient.model.dto;

import java.io.Serializable;

/**
 * A share owner or sharee. Being inside ShareInfoDto, it must stay Serializable.
 */
public class UserDto implements Serializable {

    private static final long serialVersionUID = 1L;

    public String userDisplayName;
    public String userEmail;

    /**
     * A sharee who has no account yet has no display name; such a share is still pending and is
     * shown by email.
     */
    public boolean isPendingShare() {
        return userDisplayName == null || userDisplayName.length() == 0;
    }
}
