/*
 * Serializable category record with display text, starters and course references.
 */
package food.togo.mecora.data

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so input missing any key still decodes, with null or empty values.
 */
@Serializable
data class V2Category(
    val id: String = "",
    val title: String = "",
    val subtitle: String? = null,
    val emoji: String? = null,
    val tint: String? = null,
    val image: String? = null,
    val level: String? = null,
    val welcome: String? = null,
    val starters: List<Starter> = emptyList(),
    val courses: List<V2CourseRef> = emptyList(),
)
