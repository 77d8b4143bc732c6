package food.togo.mecora.ui.me

/**
 * Binds one language to onPick, so it works as a no-argument handler.
 */
private class LanguagePick(private val onPick: (String) -> Unit, private val lang: String) : () -> Unit {
    override fun invoke() = pick()

    fun pick() = onPick(lang)
}
