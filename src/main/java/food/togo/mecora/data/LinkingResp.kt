/*
 * Decoded response mapping string keys to lists of V2Link.
 */
package food.togo.mecora.data

import kotlinx.serialization.Serializable

/**
 * A missing linking field decodes to an empty map.
 */
@Serializable data class LinkingResp(val linking: Map<String, List<V2Link>> = emptyMap())
