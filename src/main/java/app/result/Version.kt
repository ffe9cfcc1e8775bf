/*
 * Models a three-part version whose parts, each 0 to 255, are packed into one Int. That Int alone
 * drives comparison, equality and hashing, and current defaults to 1.6.10.
 */
package app.result

class Version(val major: Int, val minor: Int, val patch: Int): Comparable<Version> {

    // The components are packed into a single Int used for comparison and equality.
    val code = packVersion(major, minor, patch)

    override fun compareTo(other: Version): Int = code - other.code

    override fun toString(): String = "$major.$minor.$patch"

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is Version) return false

        return code == other.code
    }

    override fun hashCode(): Int {
        return code
    }

    private fun packVersion(major: Int, minor: Int, patch: Int): Int {
        require(major in 0..255 && minor in 0..255 && patch in 0..255) {
            "Version components are out of range: $major.$minor.$patch"
        }
        // Each part takes one byte, so 1.6.10 packs to 65536 + 1536 + 10 = 67082. Codes stay below
        // 2^24, so the subtraction in compareTo cannot overflow.
        return major.shl(16) + minor.shl(8) + patch
    }

    companion object {
        @JvmField
        val current: Version = defaultVersion()
    }
}
