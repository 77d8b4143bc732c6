// Stand-in for the AI endpoints (tutor-reply, tutor-reply-stream, companion-voice, linking,
// answer-narration, word-sentences and course generation). No model behind it: every answer is
// computed from the request itself (the learner's text tidied and echoed back, links between
// words found by a spelling rule, a course built from the topic's own words).
package food.togo.mecora.stubs

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.add
import kotlinx.serialization.json.addJsonObject
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject
import java.util.Locale

internal fun JsonObject.str(key: String): String =
    (this[key] as? JsonPrimitive)?.contentOrNull.orEmpty()

internal object Tutoring {
    private val punct = Regex("^\\p{P}+|\\p{P}+$")
    private fun words(text: String) = text.trim().split(Regex("\\s+")).filter { it.isNotEmpty() }
    private fun bare(word: String) = punct.replace(word, "")

    /** The learner's text with a capital first letter and an end mark. */
    private fun tidy(text: String): String {
        val t = text.trim().replace(Regex("\\s+"), " ")
        if (t.isEmpty()) return t
        val capped = t.replaceFirstChar { it.titlecase(Locale.ROOT) }
        return if (capped.last() in ".!?。！？") capped else "$capped."
    }

    /** A tutor reply to the request's message; [asksLeft] is the free-ask count after this one. */
    fun reply(req: JsonObject, asksLeft: Int?): JsonObject {
        val msg = req.str("message").trim()
        val target = tidy(msg)
        val ws = words(msg)
        val last = ws.lastOrNull()?.let(::bare)?.ifEmpty { null } ?: msg
        val turn = ((req["history"] as? JsonArray)?.size ?: 0) / 2 + 1
        val explanation = if (target != msg) "I tidied your sentence (turn $turn): capital letter and end mark."
            else "Well written (turn $turn): ${ws.size} words, nothing to fix."
        return buildJsonObject {
            put("reply", "$target\n$explanation")
            put("target_reply", target)
            put("native_explanation", explanation)
            if (msg.isNotEmpty() && msg.last() !in ".!?。！？") put("tip", "End a sentence with a full stop or a question mark.")
            putJsonArray("options") {
                addJsonObject {
                    put("kind", "ask"); put("en", "Tell me more about $last.")
                    put("cn", "More about “$last”"); put("explain", "Asks for more detail about “$last”.")
                }
                addJsonObject {
                    put("kind", "repeat"); put("en", target)
                    put("cn", "Say it again"); put("explain", "Your own sentence, tidied.")
                }
            }
            if (asksLeft != null) put("free_asks_left", asksLeft)
            put("plan", "free")
        }
    }

    /** SSE events for a reply: the target line word by word, then the explanation, then done. */
    fun streamEvents(reply: JsonObject): List<JsonElement> {
        val target = reply.str("target_reply")
        val ws = words(target)
        val partials = ws.indices.map { k ->
            buildJsonObject { put("t", "partial"); put("target_reply", ws.take(k + 1).joinToString(" ")); put("native_explanation", "") }
        }
        val withExplanation = buildJsonObject {
            put("t", "partial"); put("target_reply", target); put("native_explanation", reply.str("native_explanation"))
        }
        return partials + withExplanation + buildJsonObject { put("t", "done"); put("payload", reply) }
    }

    /** A tutor reply to a voice message, from the recording's length and loudness. */
    fun voiceReply(audio: ByteArray, asksLeft: Int?): JsonObject {
        val (secs, rms) = Wav.analyse(audio)
        // Nothing audible: an empty transcript, which the app answers with "please try again".
        if (secs < 0.2 || rms < 0.002) return buildJsonObject { put("transcript", ""); put("reply", "") }
        val heard = String.format(Locale.US, "%.1f", secs)
        val loud = rms > 0.05
        return buildJsonObject {
            put("transcript", "(voice message, $heard s)")
            put("reply", "I heard $heard seconds from you. Say it once more!")
            put("target_reply", "Say it once more!")
            put("native_explanation", "Your message was $heard seconds long.")
            putJsonObject("pronunciation") {
                put("verdict", if (loud) "good" else "quiet")
                put("note", if (loud) "Clear and loud enough." else "Speak a little louder.")
            }
            if (asksLeft != null) put("free_asks_left", asksLeft)
        }
    }

    /** Links between a word ending in a consonant and a next word starting with a vowel. */
    fun links(text: String): JsonArray = buildJsonArray {
        val ws = words(text)
        for (i in 0 until ws.size - 1) {
            val a = ws[i]; val b = bare(ws[i + 1])
            if (a.isEmpty() || !a.last().isLetter() || b.isEmpty()) continue
            if (a.last().lowercaseChar() !in "aeiou" && b.first().lowercaseChar() in "aeiou")
                addJsonObject { put("i", i); put("j", i + 1); put("t", "link") }
        }
    }

    fun linking(req: JsonObject): JsonObject = buildJsonObject {
        putJsonObject("linking") {
            (req["texts"] as? JsonObject)?.forEach { (key, v) ->
                put(key, links((v as? JsonPrimitive)?.contentOrNull.orEmpty()))
            }
        }
    }

    /** Narration of an answer: the explanation as opening, then each option from "from" on. */
    fun answerNarration(req: JsonObject): JsonObject {
        val from = (req["from"] as? JsonPrimitive)?.contentOrNull?.toIntOrNull() ?: 0
        val opening = (req["opening"] as? JsonPrimitive)?.contentOrNull != "false"
        val options = (req["options"] as? JsonArray).orEmpty().filterIsInstance<JsonObject>()
        return buildJsonObject {
            put("opening", if (opening) req.str("explanation").trim() else "")
            putJsonArray("segments") {
                options.drop(from).forEach { o ->
                    val en = o.str("en").ifEmpty { o.str("target_text") }
                    val cn = o.str("cn").ifEmpty { o.str("native_translation") }
                    add(listOf(en, cn).filter { it.isNotBlank() }.joinToString(" — "))
                }
            }
        }
    }

    /** Example sentences built around the requested word. */
    fun wordSentences(req: JsonObject): JsonObject {
        val w = req.str("word").trim()
        val meaning = req.str("meaning").trim().ifEmpty { w }
        return buildJsonObject {
            putJsonArray("sentences") {
                listOf("I use “$w” every day.", "Can you say “$w” in a sentence?").forEachIndexed { k, en ->
                    addJsonObject {
                        put("en", en)
                        put("cn", "$meaning (${k + 1})")
                        put("scene_cn", if (k == 0) "Daily life" else "Practice")
                        put("explain_cn", "“$w” means $meaning.")
                    }
                }
            }
        }
    }

    /** A v2 course made from the request's title and brief. */
    fun course(req: JsonObject, id: Long): JsonObject {
        val title = req.str("title").trim()
        val brief = req.str("brief").trim()
        val native = req.str("native").ifEmpty { "en" }
        val picked = words("$title $brief").map { bare(it).lowercase(Locale.ROOT) }
            .filter { it.length >= 3 }.distinct().take(4).ifEmpty { listOf(title) }
        fun text(target: String, native: String, explanation: String? = null) = buildJsonObject {
            put("target", target); put("native", native); if (explanation != null) put("explanation", explanation)
        }
        return buildJsonObject {
            put("id", id)
            put("title", title)
            if (brief.isNotEmpty()) put("subtitle", brief)
            put("level", req.str("level").ifEmpty { "beginner" })
            put("lesson_explanation", "A course made from your topic “$title”.")
            put("words_explanation", "Words taken from your topic.")
            putJsonArray("words") {
                picked.forEach { w ->
                    addJsonObject {
                        put("target", w); put("native", "$w ($native)"); put("ipa", "/$w/")
                        put("explanation", "“$w” comes from your topic “$title”.")
                    }
                }
            }
            put("sentences_explanation", "Sentences that use your topic's words.")
            putJsonArray("sentences") {
                picked.take(2).forEach { w ->
                    val s = "Let's talk about $w."
                    addJsonObject {
                        put("target", s); put("native", "$w — $title ($native)")
                        put("explanation", "“Let's talk about …” opens a topic.")
                        put("linking", links(s))
                    }
                }
            }
            putJsonArray("dialogue") {
                addJsonObject {
                    put("you", text("Can we practise $title?", "$title? ($native)", "A polite way to ask."))
                    put("partner", text(brief.ifEmpty { "Sure, let's start with ${picked.first()}." }.let(::tidy), "OK ($native)"))
                }
            }
            put("dialogue_explanation", "A short talk about “$title”.")
        }
    }
}
