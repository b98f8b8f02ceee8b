package framework.helper

/**
 * Compares the running app's version with the versions the server names: below the required
 * version the app is deprecated (it must be updated), below the current one it is outdated (an
 * update is offered). Versions are dot-separated numbers; a missing or non-numeric part counts
 * as 0, so "1.2" equals "1.2.0". Call init() before reading the results.
 */
class VersionChecker(val currentVersion: String, val requiredVersion: String) {

    var isDeprecated: Boolean = false
        private set
    var isOutdated: Boolean = false
        private set

    fun init(): VersionChecker {
        isDeprecated = compare(appVersion, requiredVersion) < 0
        isOutdated = compare(appVersion, currentVersion) < 0
        return this
    }

    private fun compare(a: String, b: String): Int {
        val left = a.split(".").map { it.trim().toIntOrNull() ?: 0 }
        val right = b.split(".").map { it.trim().toIntOrNull() ?: 0 }
        for (i in 0 until maxOf(left.size, right.size)) {
            val difference = left.getOrElse(i) { 0 } - right.getOrElse(i) { 0 }
            if (difference != 0) return difference
        }
        return 0
    }
}
