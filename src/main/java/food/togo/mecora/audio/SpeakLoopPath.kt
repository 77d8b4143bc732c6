package food.togo.mecora.audio

/**
 * TTS failo kelias [text] tekstui (arba `null`).
 */
suspend fun speakLoopPath(
    text: String,
    voiceId: String,
    lang: String?,
): String? =
    AudioPlayer.ttsFile(
        text,
        voiceId,
        lang,
    )
