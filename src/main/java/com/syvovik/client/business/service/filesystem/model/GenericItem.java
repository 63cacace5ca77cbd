/*
 * Base for every entry in a folder listing, holding name, URI, parent, raw and formatted size, raw
 * and formatted date, type, sort option and permissions. Setting the size or date also fills its
 * display string, so the display value follows the last setter call. Equality is defined through
 * compareTo, which orders by date, then name, URI and permissions. Directory's TreeSet cache uses
 * this same order to sort and de-duplicate children.
 */
package com.syvovik.client.business.service.filesystem.model;

import com.syvovik.client.business.webclient.model.dto.PermissionsDto;
import com.syvovik.client.presentation.text.UnitFormatter;

import java.io.Serializable;
import java.math.BigInteger;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public abstract class GenericItem implements Serializable, Comparable<GenericItem> {

    private static final long serialVersionUID = -4883527611129142304L;

    protected String name = "";

    /**
     * Stays -1 until setDate is called, and is the first key compareTo uses.
     */
    protected long date = -1;

    protected String dateString = "";

    protected String formattedSize = "";

    protected UnitFormatter unitFormatter = new UnitFormatter();

    protected String iconName;

    protected String uri;

    protected Directory parent;

    protected String size;

    /**
     * Subclass constructors overwrite this with their own type.
     */
    protected ItemType type = ItemType.UNSUPPORTED;

    protected SortOption sortOption;

    protected PermissionsDto permissions;

    public static final String DATE_FORMAT = "MMMMMMMM dd yyyy, hh:mm aa";

    public static final String NO_TYPE_STR = "Unsupported file";

    public enum ItemType {
        UNSUPPORTED, STORAGE_PROVIDER, DIRECTORY, FILE, EMPTY_FOLDER, VIRTUAL
    }

    public GenericItem(PermissionsDto permissions) {
        this.permissions = permissions;
    }

    public PermissionsDto getPermissions() {
        return permissions;
    }

    public void setPermissions(PermissionsDto permissions) {
        this.permissions = permissions;
    }

    /**
     * Returns the name of the item's type.
     *
     * @return the type name
     */
    public String getTypeName() {
        String typeName = type.name();
        if (typeName == null) {
            typeName = NO_TYPE_STR;
        }
        return typeName;
    }

    /**
     * Returns the type of this item.
     *
     * @return the item type
     */
    public ItemType getItemType() {
        return type;
    }

    public void setType(ItemType type) {
        this.type = type;
    }

    public void setSize(String size) {
        // Parses the size as a long. A non-zero value is formatted by UnitFormatter, and zero
        // leaves formattedSize as it was (empty at first). Text that is not a number, including
        // null, is shown as given: for "abc" formattedSize becomes "abc", while for "0" it stays
        // unchanged.
        this.size = size;
        try {
            long intSize = Long.parseLong(size);
            if (intSize != 0) {
                formattedSize = unitFormatter.formatSize(intSize);
            }
        } catch (NumberFormatException e) {
            formattedSize = size;
        }
    }

    public String getSize() {
        return size;
    }

    public String getFormattedSize() {
        return formattedSize;
    }

    public BigInteger getSizeInBytes() {
        // Null or non-numeric sizes become -1, so an ascending size sort puts them before items of
        // 0 bytes.
        BigInteger integer;
        try {
            integer = new BigInteger(size);
        } catch (Exception e) {
            integer = BigInteger.valueOf(-1);
        }
        return integer;
    }

    public void setDate(long date) {
        this.date = date;
        try {
            // US locale fixes English month names regardless of the device language. Any
            // formatting error leaves an empty display string.
            SimpleDateFormat formatter = new SimpleDateFormat(DATE_FORMAT, Locale.US);
            dateString = formatter.format(new Date(date));
        } catch (Exception e) {
            dateString = "";
        }
    }

    public long getDate() {
        return date;
    }

    public String getFormattedDate() {
        return dateString;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setIconName(String iconName) {
        this.iconName = iconName;
    }

    public String getIconName() {
        return iconName;
    }

    public String getUri() {
        return uri;
    }

    public void setUri(String uri) {
        this.uri = uri;
    }

    public Directory getParent() {
        return parent;
    }

    public void setParent(Directory parent) {
        this.parent = parent;
    }

    public SortOption getSortOption() {
        return sortOption;
    }

    public void setSortOption(SortOption sortOption) {
        this.sortOption = sortOption;
    }

    @Override
    public boolean equals(Object o) {
        // Two items are equal only when compareTo returns 0, meaning date, name, URI and
        // permissions all match.
        return o instanceof GenericItem ? compareTo((GenericItem) o) == 0 : false;
    }

    @Override
    public int compareTo(GenericItem another) {
        int result = 0;
        if (another == this) {
            return result;
        }

        // Date decides first; a smaller value sorts before a larger one.
        result = Long.valueOf(this.date).compareTo(another.date);
        if (0 != result) {
            return result;
        }

        // A non-null name sorts before a null one. Two names compare by String.compareTo, which is
        // case-sensitive, so "B" sorts before "a".
        if (name != null || another.name != null) {
            if (name != null && another.name == null) {
                return -1;
            } else if (name != null) {
                result = name.compareTo(another.name);
                if (0 != name.compareTo(another.name)) {
                    return result;
                }
            }
            else if (another.name != null) {
                return 1;
            }
        }

        // URIs follow the same rule as names: non-null first, then String.compareTo.
        if (uri != null || another.uri != null) {
            if (uri != null && another.uri == null) {
                return -1;
            } else if (uri != null) {
                result = uri.compareTo(another.uri);
                if (0 != uri.compareTo(another.uri)) {
                    return result;
                }
            }
            else if (another.uri != null) {
                return 1;
            }
        }

        // Items with permissions sort before items without them
        if (this.permissions != null && another.permissions == null) {
            return -1;
        }
        else if (this.permissions != null) {
            // Ties on permissions are broken by PermissionsDto's own ordering.
            result = permissions.compareTo((another.permissions));
            if (0 != result) {
                return result;
            }
        }
        else if (another.permissions != null) {
            return 1;
        }

        return result;
    }

    @Override
    public int hashCode() {
        // Combines name, URI (null counted as empty), both 32-bit halves of the date and the
        // permissions, using the usual multiplier 31.
        int result = name.hashCode();
        result = 31 * result + (uri == null ? "".hashCode() : uri.hashCode());
        result = 31 * result + (int) (date ^ (date >>> 32));
        result = 31 * result + permissions.hashCode();
        return result;
    }

}
