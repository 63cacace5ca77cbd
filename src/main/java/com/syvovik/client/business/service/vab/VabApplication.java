package com.syvovik.client.business.service.vab;

import java.io.Serializable;
import java.util.List;

/**
 * Represents a SyvoVik application.
 */
public class VabApplication implements Serializable {
    
    /**
     * The serial version uid.
     */
    private static final long serialVersionUID = 2932632195683593598L;
    
    /**
     * The application name.
     */
    private String mName;

    /**
     * The application id.
     */
    private String mId;

    /**
     * The list of file extensions supported by the application.
     */
    private List<String> mExtensions;

    /**
     * If users are able to create new content using this application.
     */
    private boolean mCanCreate;

    /**
     * @param id
     *            the app id
     * @param name
     *            the app name
     * @param canCreate
     *            if the app supports the creation of new content using this
     *            application.
     * @param extensions
     *            the list of extensions supported by this application.
     */
    public VabApplication(final String id, final String name,
            final boolean canCreate, final List<String> extensions) {
        super();
        this.mName = name;
        this.mId = id;
        this.mCanCreate = canCreate;
        // The list reference is kept as passed, so later changes by the caller show up here.
        this.mExtensions = extensions;
    }

    /**
     * @return true if users are allowed to create new content using this
     *         application.
     */
    public boolean canCreate() {
        return mCanCreate;
    }

    /**
     * @return the application id.
     */
    public String getId() {
        return mId;
    }

    /**
     * @return the icon name
     */
    public String getIconName() {
        // The icon name is always the application id.
        return mId;
    }

    /**
     * @return the application name.
     */
    public String getName() {
        return mName;
    }

    /**
     * @return the default extension to be used when creating new content using
     *         this application.
     */
    public String getDefaultExtension() {
        // The first extension in the list is the default. An empty list throws
        // IndexOutOfBoundsException and a null list throws NullPointerException.
        return mExtensions.get(0);
    }

    /**
     * @param extension
     *            the extension to be searched.
     * @return true if this application supports the extension.
     */
    public boolean supportsExtension(final String extension) {
        // Only the argument is lowercased, so stored extensions must already be lowercase to
        // match. "DOCX" matches a stored "docx" but never a stored "DOCX". A null argument throws.
        return mExtensions.contains(extension.toLowerCase());
    }

    @Override
    public String toString() {
        return "VabApplication [mCanCreate=" + mCanCreate + ", mId=" + mId
                + ", mExtensions=" + mExtensions + ", mName=" + mName + "]";
    }
}
