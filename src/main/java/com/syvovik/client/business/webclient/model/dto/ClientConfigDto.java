/*
 * Client settings read from JSON: a list of countries, each a code with a display name, and a
 * default text field length. Both toString methods print every field for logging.
 */
package com.syvovik.client.business.webclient.model.dto;

import java.util.List;

public class ClientConfigDto {
    public List<Country> countries;
    public int defaultTextFieldLength;

    /**
     * One entry of the countries list, with two strings filled by name from JSON.
     */
    public static class Country {
        public String code;
        public String displayName;

        @Override
        public String toString() {
            return "Country{" +
                    "code='" + code + '\'' +
                    ", displayName='" + displayName + '\'' +
                    '}';
        }
    }

    @Override
    public String toString() {
        return "ClientConfigDto{" +
                "countries=" + countries +
                ", defaultTextFieldLength=" + defaultTextFieldLength +
                '}';
    }
}
