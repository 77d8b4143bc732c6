package food.togo.mecora.ui.chat

/** In-memory cache of narration items per text, plus which texts were already auto-played. */
internal object NarrationCache {
    private val map = LinkedHashMap<String, List<Pair<String, String>>>()
    private val autoPlayed = LinkedHashSet<String>()
    fun get(text: String): List<Pair<String, String>>? = map[text]
    fun put(text: String, items: List<Pair<String, String>>) { map[text] = items }
    /**
     * Returns true only the first time a text is claimed, so each text auto-plays once.
     */
    fun claimAutoPlay(text: String): Boolean = autoPlayed.add(text)
}
