package food.togo.mecora.ui.chat

/** One per-word example card. */
internal data class WordExample(val en: String, val cn: String, val scene: String, val explain: String)
