/*
 * Holds one vocabulary entry as a serializable record, where any key missing from the input
 * decodes to zero or an empty string.
 */
package food.togo.mecora.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonNames

/**
 * When decoding JSON, en also accepts target_text, and the keys meaning_cn and example_cn also
 * accept native_meaning and native_example.
 */
@Serializable
data class Word(
  val id: Int = 0,
  @JsonNames("target_text") val en: String = "",
  val ipa: String = "",
  val meaning: String = "",
  val example: String = "",
  val note: String = "",
  @SerialName("meaning_cn") @JsonNames("native_meaning") val meaningCn: String = "",
  @SerialName("example_cn") @JsonNames("native_example") val exampleCn: String = ""
)
