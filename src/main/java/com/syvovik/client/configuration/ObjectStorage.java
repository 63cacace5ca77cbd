/*
 * Contract for saving any object under a string key and reading it back as a type the caller
 * chooses.
 */
package com.syvovik.client.configuration;

public interface ObjectStorage {
    void persistObject(Object object, String key);

    <T> T getPersistedObject(String key);
}
