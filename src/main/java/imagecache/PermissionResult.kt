/*
 * Holds a permission name and a granted flag, and compares, hashes and prints by both.
 */
package imagecache

class PermissionResult(val granted: Boolean, val permission: String) {
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is PermissionResult) return false
        if (permission != other.permission) return false
        return granted == other.granted
    }

    /**
     * The hash is the permission's hash times 31, plus 1 when granted, so equal objects always
     * hash equally.
     */
    override fun hashCode(): Int = permission.hashCode() * 31 + (if (granted) 1 else 0)

    override fun toString(): String = "PermissionResult(permission=$permission, granted=$granted)"
}
