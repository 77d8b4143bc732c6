package food.togo.mecora.audio

/**
 * Only sets the flag; nothing here clears it.
 */
private suspend fun markVoiceQuotaHit() { AudioPlayer.voiceQuotaHit = true }
