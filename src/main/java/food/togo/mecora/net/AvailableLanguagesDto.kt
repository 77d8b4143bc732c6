package food.togo.mecora.net

import kotlinx.serialization.Serializable

/**
 * Learning languages offered for a native language, as English names; absent means none.
 */
@Serializable
data class AvailableLanguagesDto(
    val languages: List<String> = emptyList(),
)
