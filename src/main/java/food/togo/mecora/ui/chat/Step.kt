package food.togo.mecora.ui.chat

/** Progress step with its display label. */
internal enum class Step(val label: String) {
    /**
     * Declaration order sets the ordinals: Generate is 0, Audio is 1.
     */
    Generate("Writing lessons with AI"),
    Audio("Generating audio"),
}
