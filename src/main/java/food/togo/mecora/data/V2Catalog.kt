/*
 * Serializable catalog holding categories and course references outside any category.
 */
package food.togo.mecora.data

import kotlinx.serialization.Serializable

/**
 * Both lists default to empty, so input missing either field still decodes.
 */
@Serializable
data class V2Catalog(
    val categories: List<V2Category> = emptyList(),
    val uncategorized: List<V2CourseRef> = emptyList(),
)
