/*
 * Callback that receives a UserSession once one becomes available.
 */
package com.syvovik.client.business.service.user;

public interface OnSessionAvailableListener {
    void onSessionAvailable(UserSession session);
}
