package food.togo.mecora.ui.chat

/** One per-line field to speak, with its text and lazy key. */
internal data class V2Item(val field: String, val text: String, val lazyKey: String)
