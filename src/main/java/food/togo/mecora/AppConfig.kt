package food.togo.mecora

/**
 * Centralized app endpoints.
 *  - API_BASE : application backend
 *  - HOST     : the public site
 *  - termsUrl / privacyUrl : legal pages
 */
object AppConfig {
    /**
     * No trailing slash, so paths joined onto HOST must start with "/", as API_BASE does.
     */
    const val HOST = "https://portal.example"
    const val API_BASE = "$HOST/api/"

    val termsUrl = "$HOST/terms.html"
    val privacyUrl = "$HOST/privacy.html"

    /** Resolve a possibly-relative asset path to an absolute URL. */
    fun absolute(path: String): String =
        if (path.startsWith("http")) path else "$HOST$path"
}
