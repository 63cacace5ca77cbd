/*
 * Wraps a status string and a nested profile of personal fields, with the birthdate held as
 * java.util.Date.
 */
package com.syvovik.client.business.webclient.model.dto;

import java.util.Date;

public class UserProfileDto {
    public String status;
    public ProfileDto profile;

    @Override
    public String toString() {
        // ProfileDto has no toString of its own, so profile prints as its class name and hash, not
        // its fields.
        return "UserProfileDto{" +
                "status='" + status + '\'' +
                ", profile=" + profile +
                '}';
    }

    public static class ProfileDto {
        public String firstName;
        public String lastName;
        public String title;
        public String company;
        public String country;
        public String imageUrl;
        public Date birthdate;
    }
}
