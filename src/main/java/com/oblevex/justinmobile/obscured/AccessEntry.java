package com.oblevex.justinmobile.obscured;

import java.util.Arrays;
import java.util.List;

/**
 * Represents an entry in the access information for a given access profile
 * 
 */
public class AccessEntry {

    /**
     * The File key
     */
    private FileId key;
    /**
     * The file content
     */
    private byte[] value;
    /**
     * The associated permissions
     */
    private List<Permission> permissions;
    private boolean secure;

    
    /**
     * One entry in the access settings for a mobile key
     * 
     * @param key
     *        The key identifier associated with the entry.
     * @param value
     *        The value associated with the entry.
     * @param permissions
     *        The list of permissions that define the operations allowed for that key.
     * @param secure
     *        Whether the entry is secure
     * 
     */
    public AccessEntry(FileId key, byte[] value, List<Permission> permissions, boolean secure) {
        this.key = key;
        this.value = value;
        this.permissions = permissions;
        this.secure = secure;
    }

    public FileId getKey() {
        return key;
    }

    public byte[] getValue() {
        return value;
    }

    public void setValue(byte[] value) {
        this.value = value;
    }

    /**
     * @return The hexadecimal string representing the entry value
     */
    public String getValueHex() {
        return ByteUtils.bytesToHex(this.value);
    }

    public List<Permission> getPermissions() {
        return permissions;
    }

    public boolean isSecure() {
        return secure;
    }

    /**
     * equals is overridden without hashCode, so equal entries may hash differently in hash-based
     * collections.
     */
    @Override
    public boolean equals(Object o) {
        if (o == null)
            return false;
        if (!(o instanceof AccessEntry))
            return false;
        // Keys are compared by reference, so two entries whose FileIds hold equal bytes but are
        // distinct objects are not equal.
        if (this.key != ((AccessEntry) o).getKey())
            return false;
        if (!Arrays.equals(this.value, ((AccessEntry) o).getValue()))
            return false;
        // Permissions must both be null or both non-null with equal content;
        // ListUtils.contentEquals decides whether order matters.
        if ((this.permissions == null && ((AccessEntry) o).getPermissions() != null)
            || (this.permissions != null && ((AccessEntry) o).getPermissions() == null)
            || (this.permissions != null && ((AccessEntry) o).getPermissions() != null && !ListUtils.contentEquals(
                this.permissions, ((AccessEntry) o).getPermissions())))
            return false;
        if (this.secure != ((AccessEntry) o).isSecure())
            return false;
        return true;
    }

    @Override
    public String toString() {
        // A null value prints as an empty hex part, but a null key or null permissions list throws
        // here.
        StringBuilder result = new StringBuilder(this.key.toString() + "-" + (this.value == null ? "" : ByteUtils.bytesToHex(this.value)));
        for (Permission permission : this.permissions) {
            result.append(" (").append(permission.name()).append(")");
        }
        return result.toString();
    }

    /**
     * Each mask is a distinct single bit, so several permissions can be OR-ed into one byte, e.g.
     * WRITABLE | READABLE = 12.
     */
    public enum Permission {
        WRITE_WITHOUT_SECURITY((byte) 32),
        READ_WITHOUT_SECURITY((byte) 16),
        WRITABLE((byte) 8),
        READABLE((byte) 4),
        REMOVE_IF_ABSENT((byte) 2),
        OVERWRITE_IF_PRESENT((byte) 1);

        public byte mask;

        Permission(byte b) {
            this.mask = b;
        }
    }
}
