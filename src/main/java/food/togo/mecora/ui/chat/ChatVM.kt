package food.togo.mecora.ui.chat

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import food.togo.mecora.audio.AudioPlayer
import food.togo.mecora.data.Category
import food.togo.mecora.data.Course
import food.togo.mecora.data.L
import food.togo.mecora.data.Lang
import food.togo.mecora.data.LinkingRequest
import food.togo.mecora.data.Session
import food.togo.mecora.data.Tutor
import food.togo.mecora.data.TutorReply
import food.togo.mecora.net.HistoryItem
import food.togo.mecora.net.Net
import food.togo.mecora.net.TutorReplyRequest
import android.util.Log
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import retrofit2.HttpException
import java.io.File
import java.text.DateFormat
import java.util.Date
import java.util.Locale
import kotlin.math.floor

// ─── Chat view-model — for a category chat or a tutor chat ─

class ChatVM(
    private val category: Category?,
    private val tutor: Tutor?,
    private val lessonTitle: () -> String,
    private val scope: CoroutineScope,
    private val keepAllCards: Boolean = false,
) {
    private var warnedLowAi = false
    var messages by mutableStateOf<List<ChatMsg>>(emptyList())
        private set
    var draft by mutableStateOf("")
    var sending by mutableStateOf(false)
        private set
    /** Companion mode: text replies are spoken aloud. Session-only. */
    var companion by mutableStateOf(false); private set
    /** Latest tutor reply eligible to be auto-spoken. */
    var autoNarrateMsg by mutableStateOf<ChatMsg.Tutor?>(null)
        private set
    fun toggleCompanion(on: Boolean) {
        companion = on
        // Turning companion off also stops any speech in progress.
        if (!on) AudioPlayer.stop()
    }

    /**
     * A category chat takes precedence. A tutor-less, category-less chat shares the "x" key.
     */
    private val convoKey =
        if (category != null) "chat_history_cat_${category.id}"
        else "chat_history_tutor_${tutor?.id ?: "x"}"
    private var lastMsgMs = 0L

    init {
        // Restored from Session so the 10-minute divider rule spans reopenings of the chat.
        lastMsgMs = Session.chatStamp(convoKey)
        // Restore the saved thread before the welcome check — otherwise opening a
        // chat always starts blank and re-seeds the welcome on top of the history.
        // CourseCards are pruned within this category: only cards whose course is
        // still in the category survive, unless keepAllCards is set.
        val restored = Session.loadChat(convoKey)?.let {
            runCatching { Net.json.decodeFromString(ListSerializer(ChatMsg.serializer()), it) }
                .getOrNull()
        }?.filter { msg ->
            msg !is ChatMsg.CourseCard ||
                keepAllCards ||
                category == null ||
                category.courses.any { c -> c.id == msg.id }
        }
        // An empty or undecodable saved thread is treated like none, and the welcome is seeded
        // again.
        if (!restored.isNullOrEmpty()) {
            messages = restored
        } else {
            val welcome = category?.welcome ?: tutor?.welcome
            welcome?.trim()?.takeIf { it.isNotEmpty() }?.let { w ->
                set(listOf(ChatMsg.Time(nowLabel(System.currentTimeMillis())), ChatMsg.Tutor(w)))
                bumpTime()
                speakGreeting(w)
            }
        }
    }

    private fun bumpTime() {
        lastMsgMs = System.currentTimeMillis()
        Session.setChatStamp(convoKey, lastMsgMs)
    }
    private fun withStamp(list: List<ChatMsg>): List<ChatMsg> {
        val now = System.currentTimeMillis()
        if (list.lastOrNull() is ChatMsg.Time) return list
        if (lastMsgMs == 0L || now - lastMsgMs >= 10 * 60_000) return list + ChatMsg.Time(nowLabel(now))
        return list
    }
    private fun nowLabel(ms: Long): String {
        // Locale from the native-language code (e.g. "es" → Spanish format);
        // falls back to the device locale so time never throws on a bad tag.
        val loc = runCatching { Locale.forLanguageTag(Lang.nativeCode()) }
            .getOrNull()?.takeIf { it.language.isNotEmpty() }
            ?: Locale.getDefault()
        return DateFormat
            .getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT, loc)
            .format(Date(ms))
    }
    private fun speakGreeting(text: String) {
        scope.launch {
            // Waits 450 ms before speaking the greeting.
            delay(450)
            AudioPlayer.speakText("reply:${text.take(24)}", text, Session.voiceId, Lang.speechForText(text))
        }
    }

    val canSend: Boolean get() = draft.trim().isNotEmpty() && !sending

    fun addCourseCard(course: Course) {
        // Adding a course that already has a card is a no-op.
        if (messages.any { it is ChatMsg.CourseCard && it.id == course.id }) return
        set(messages + ChatMsg.CourseCard(course.id, course.title, course.subtitle, course.image, course.emoji, course.tint))
    }

    /**
     * Keep already-linked course cards in sync with the catalogue: when a course
     * now has a different, non-empty image, its card takes the course's title,
     * subtitle and image. No catalogue hit / no new image = no-op.
     */
    fun refreshCourseCards(courses: List<Course>) {
        if (courses.isEmpty()) return
        val fresh = courses.associateBy { it.id }
        var changed = false
        val updated = messages.map { m ->
            if (m is ChatMsg.CourseCard) {
                fresh[m.id]?.let { c ->
                    if (c.image.isNotEmpty() && c.image != m.image) {
                        changed = true
                        m.copy(title = c.title, subtitle = c.subtitle, image = c.image)
                    } else m
                } ?: m
            } else m
        }
        if (changed) set(updated)
    }

    fun removeCourseCard(id: String) {
        val updated = messages.filterNot { it is ChatMsg.CourseCard && it.id == id }
        // Saves only when a card was actually removed.
        if (updated.size != messages.size) set(stripOrphanTimes(updated))
    }

    /** Delete a single bubble. */
    fun deleteMessage(index: Int) {
        // Out-of-range indices are ignored.
        if (index !in messages.indices) return
        val updated = messages.filterIndexed { i, _ -> i != index }
        set(stripOrphanTimes(updated))
    }

    /**
     * Drops a Time entry that ends the list or is directly followed by another Time. For example,
     * [Time, Me, Time, Time, Tutor] loses index 2, and [Time] alone becomes empty.
     */
    private fun stripOrphanTimes(list: List<ChatMsg>): List<ChatMsg> =
        list.filterIndexed { i, m ->
            m !is ChatMsg.Time || (i != list.lastIndex && list.getOrNull(i + 1) !is ChatMsg.Time)
        }

    private fun set(list: List<ChatMsg>) {
        messages = list
        // Only the persisted copy is capped at the last 300 messages; the in-memory list keeps
        // everything.
        val capped = if (list.size > 300) list.takeLast(300) else list
        val json = runCatching { Net.json.encodeToString(ListSerializer(ChatMsg.serializer()), capped) }.getOrNull()
        // Null when encoding failed.
        Session.saveChat(convoKey, json)
    }

    /**
     * Send a text message. When chat is not allowed the send is blocked with a
     * prompt to subscribe instead.
     */
    fun send(text: String, canAsk: Boolean = true, onNeedPaywall: () -> Unit = {}) {
        val q = text.trim()
        if (q.isEmpty() || sending) return
        set(withStamp(messages) + ChatMsg.Me(q)); bumpTime()
        category?.id?.let { Session.markCategoryActivity(it) }
        draft = ""
        sending = true
        scope.launch {
            // Re-check the entitlement unless the cached gates are fresh; if the
            // check fails, fall back to [canAsk].
            var ask = canAsk
            // Fresh cached gates skip the network. A failed check keeps the caller's canAsk.
            if (!Session.gatesFresh) {
                try {
                    val e = Net.api.entitlement()
                    Session.setGates(e.canStudy, e.canCreate, e.canAsk); ask = e.canAsk
                } catch (_: Exception) {}
            }
            if (!ask) {
                // The user's bubble and divider stay in the thread; only the premium notice is
                // added.
                sending = false
                set(messages + ChatMsg.Tutor(
                    L("Chatting with the tutor is a Premium feature. Subscribe to ask anything and get instant replies."),
                    emptyList(),
                ))
                onNeedPaywall(); return@launch
            }
            sendNow(q, onNeedPaywall)
        }
    }

    private fun sendNow(q: String, onNeedPaywall: () -> Unit) {
        // Recent turns as context — last 12 messages, text only.
        val history = messages.takeLast(12).mapNotNull { m ->
            when (m) {
                is ChatMsg.Me -> HistoryItem("me", m.text)
                is ChatMsg.Tutor -> HistoryItem("tutor", m.text)
                else -> null
            }
        }
        scope.launch {
            val req = TutorReplyRequest(
                message = q,
                tutor = tutor?.name,
                category = category?.title?.takeIf { it.isNotEmpty() },
                categoryId = category?.id?.takeIf { it.isNotEmpty() },
                categorySub = category?.subtitle?.takeIf { it.isNotEmpty() },
                course = lessonTitle().takeIf { it.isNotEmpty() },
                native = Lang.nativeQuery(),
                learning = Lang.learningName(),
                history = history,
                mode = if (companion) "companion" else "",
            )
            // Stream the reply into a live tutor bubble and fill the target-language
            // line in as it arrives. A null stream result falls back to the one-shot
            // call; an exception ends the attempt.
            var streamStarted = false
            var quotaPlan: String? = null
            // A null from streamReply falls back to the one-shot tutorReply call, but an exception
            // from either call lands in catch and yields no reply. Partials may already have been
            // shown before a fallback.
            val reply: TutorReply? = try {
                streamReply(req) { tr, ne ->
                    val content = listOf(tr, ne).filter { it.isNotBlank() }.joinToString("\n")
                    val live = ChatMsg.Tutor(
                        content,
                        options = emptyList(),
                        targetReply = tr.takeIf { it.isNotBlank() },
                        mode = if (companion) "companion" else null,
                        nativeExplanation = ne.takeIf { it.isNotBlank() },
                        streaming = true,
                    )
                    // The first partial appends the live bubble. Every later partial replaces
                    // whatever is currently the last message, so sending stays set until the
                    // stream ends and nothing else is appended meanwhile.
                    if (!streamStarted) {
                        streamStarted = true
                        set(messages + live)
                    } else {
                        set(messages.dropLast(1) + live)
                    }
                } ?: Net.api.tutorReply(req)
            } catch (e: Exception) {
                // quotaPlan is non-null only for HTTP 402. Other failures are logged and leave
                // reply null, which produces the generic encouragement below.
                quotaPlan = quotaPlanOf(e)
                if (quotaPlan == null) Log.w("ChatVM", "tutor-reply failed", e)
                null
            }
            sending = false
            // Drop the live streaming bubble; the finished authoritative one (or
            // the error) replaces it below.
            if (streamStarted) set(messages.filterNot { it is ChatMsg.Tutor && it.streaming })
            // Server-enforced chat quota → tutor line-out + paywall.
            if (quotaPlan != null) { onQuotaExhausted(quotaPlan, onNeedPaywall); return@launch }
            val replyText = reply?.reply?.trim().orEmpty()
            val msg = when {
                replyText.isNotEmpty() || reply?.options?.isNotEmpty() == true ->
                    ChatMsg.Tutor(replyText, options = reply?.options ?: emptyList(),
                        targetReply = reply?.targetReply?.trim()?.takeIf { it.isNotEmpty() },
                        mode = if (companion) "companion" else null,
                        nativeExplanation = reply?.nativeExplanation?.trim()?.takeIf { it.isNotEmpty() })
                // Empty reply → generic encouragement.
                else -> ChatMsg.Tutor("Let's keep practising ${category?.title ?: "English"}. Try saying a sentence and I'll help!")
            }
            // Auto-speak candidate: only outside Companion mode, for replies with 1–20 options.
            autoNarrateMsg = when {
                companion -> null
                msg.options.isEmpty() -> null
                msg.options.size <= 20 -> msg
                else -> null
            }
            // In companion mode the target line is spoken in the learning voice. With no target
            // line the reply text is spoken in the native voice.
            if (companion && reply != null) {
                val sayNative = reply.targetReply?.trim().isNullOrEmpty()
                val toSpeak = reply.targetReply?.trim()?.ifEmpty { null } ?: replyText
                if (toSpeak.isNotEmpty()) {
                    AudioPlayer.speakText(
                        "reply:${replyText.take(24)}",
                        toSpeak, Session.voiceId,
                        if (sayNative) Lang.nativeSpeech() else Lang.learningSpeech(),
                    )
                }
            }
            // Order matters: reply tip, then the low-allowance note, then the free-ask count as
            // the final bubble.
            var updated = messages + msg
            // The reply's tip goes before the usage notes, so the "free AI messages
            // left" line stays the LAST bubble.
            reply?.tip?.trim()?.takeIf { it.isNotEmpty() }?.let { updated = updated + ChatMsg.Tip(it) }
            lowAiNote(reply)?.let { updated = updated + ChatMsg.Tip(it) }
            freeAskTip(reply?.freeAsksLeft)?.let { updated = updated + it }
            set(updated)
            bumpTime()
            // Called after set so msg is the instance held in messages, which the identity match
            // relies on.
            fetchLinking(msg)
        }
    }

    /**
     * Note with the number of free AI messages left; null when the reply carries
     * no count. Reaching zero closes the local ask gate right away.
     */
    private fun freeAskTip(left: Int?): ChatMsg.Tip? {
        val n = left ?: return null
        // Zero or fewer closes only the ask gate; the study and create gates keep their cached
        // values.
        if (n <= 0) Session.setGates(Session.canStudy, Session.canCreate, false) // stay in sync
        return ChatMsg.Tip(L("%d free AI messages left · Subscribe for more").replace("%d", n.toString()))
    }

    /** 402 on chat → which plan hit its allowance ("free" when none is named), else null. */
    private fun quotaPlanOf(e: Exception): String? {
        if (e is HttpException && e.code() == 402) {
            val body = try {
                e.response()?.errorBody()?.string()
            } catch (_: Exception) {
                null
            }.orEmpty()
            // The plan is taken from the 402 error body's "plan" field. A missing, blank or
            // unreadable body falls back to "free".
            return Regex("\"plan\"\\s*:\\s*\"([^\"]*)\"").find(body)?.groupValues?.get(1)
                ?.takeIf { it.isNotBlank() } ?: "free"
        }
        return null
    }

    /**
     * A one-time heads-up when the reply flags the AI allowance as low, shown as a
     * tip bubble — chat is never blocked. [warnedLowAi] guarantees a single note
     * per chat session.
     */
    private fun lowAiNote(reply: TutorReply?): String? {
        // warnedLowAi lives on this instance, so the note appears at most once until a new ChatVM
        // is built.
        val aiLow = reply?.aiLow ?: false
        if (!aiLow || warnedLowAi) return null
        warnedLowAi = true
        val minutesLeft = reply?.aiMinutesLeft ?: 0
        // Below 90 minutes the count stays in minutes. A missing count shows as "0 min".
        val minutes = if (minutesLeft < 90) {
            L("%d min").replace("%d", minutesLeft.toString())
        } else {
            // Rounds to tenths of an hour. For example, 135 min gives round(22.5) = 23, so 2.3
            // hours, while 120 min gives 2.0 and is shown as "2".
            val oneDecimal = Math.round(minutesLeft / 6.0) / 10.0
            val hoursText = if (oneDecimal == floor(oneDecimal)) {
                oneDecimal.toInt().toString()
            } else {
                String.format(Locale.US, "%.1f", oneDecimal)
            }
            L("%@ hours").replace("%@", hoursText)
        }
        // A missing plan is treated as "free" and gets the subscribe hint instead of the top-up
        // hint.
        val plan = reply?.plan ?: "free"
        val tail = L(
            if (plan != "free") "Top-up packs never expire if you need more."
            else "Subscribe for a bigger monthly allowance.",
        )
        return L("Heads up: about %@ of AI practice left this month.")
            .replace("%@", minutes) + " " + tail
    }

    /** A quiet note bubble. */
    fun addNote(text: String) { set(messages + ChatMsg.Tip(text)) }

    /** AI allowance used up → friendly tutor line + paywall. */
    private fun onQuotaExhausted(plan: String, onNeedPaywall: () -> Unit) {
        // Any named plan other than "free" gets the top-up wording.
        val top = plan != "free"
        val line = if (top) L("You've reached this month's AI limit. It resets next month — or top up now to keep going.")
            else L("You've used up this month's free AI messages. Upgrade to keep chatting.")
        set(messages + ChatMsg.Tutor(line, emptyList()))
        onNeedPaywall()
    }

    /**
     * Send a recorded voice message; the tutor's reply comes back with a
     * pronunciation verdict and is spoken via AudioPlayer. The uploaded [file]
     * is deleted.
     */
    fun sendVoice(file: File, canAsk: Boolean = true, onNeedPaywall: () -> Unit = {}) {
        // The recording is deleted on every exit: both early returns here, and the finally block
        // after the upload.
        if (sending) { file.delete(); return }
        if (!canAsk) {
            file.delete()
            set(messages + ChatMsg.Tutor(
                L("Chatting with the tutor is a Premium feature. Subscribe to ask anything and get instant replies."),
                emptyList(),
            ))
            onNeedPaywall(); return
        }
        sending = true
        // Built before the upload, so unlike text sends it does not contain the current utterance.
        val history = messages.takeLast(12).mapNotNull { m ->
            when (m) {
                is ChatMsg.Me -> HistoryItem("me", m.text)
                is ChatMsg.Tutor -> HistoryItem("tutor", m.text)
                else -> null
            }
        }
        scope.launch {
            var quotaPlan: String? = null
            val reply: TutorReply? = try {
                val part = MultipartBody.Part.createFormData(
                    "audio", file.name,
                    file.asRequestBody("audio/wav".toMediaType()),
                )
                fun tag(s: String) = s.toRequestBody("text/plain".toMediaType())
                Net.api.companionVoice(
                    part,
                    mapOf(
                        "native" to tag(Lang.nativeQuery() ?: ""),
                        "learning" to tag(Lang.learningName()),
                        "tutor" to tag(tutor?.name ?: ""),
                        "history" to tag(Net.json.encodeToString(ListSerializer(HistoryItem.serializer()), history)),
                    ),
                )
            } catch (e: Exception) {
                quotaPlan = quotaPlanOf(e)
                if (quotaPlan == null) Log.w("ChatVM", "companion-voice failed", e)
                null
            } finally {
                file.delete()
            }
            sending = false
            if (quotaPlan != null) { onQuotaExhausted(quotaPlan, onNeedPaywall); return@launch }
            val transcript = reply?.transcript?.trim().orEmpty()
            val replyText = reply?.reply?.trim().orEmpty()
            // Both the transcript and the reply must be non-empty; otherwise only a retry tip is
            // shown and no user bubble is added.
            if (transcript.isEmpty() || replyText.isEmpty()) {
                // Couldn't catch it — quiet tip, not a hard error.
                set(messages + ChatMsg.Tip(L("I couldn’t catch that — please try again.")))
                return@launch
            }
            val msg = ChatMsg.Tutor(
                text = replyText, options = emptyList(),
                targetReply = reply?.targetReply?.trim()?.ifEmpty { null },
                nativeExplanation = reply?.nativeExplanation?.trim()?.ifEmpty { null },
                mode = "companion",
                pronVerdict = reply?.pronunciation?.verdict?.ifEmpty { null },
                pronNote = reply?.pronunciation?.note?.ifEmpty { null },
            )
            val tip = freeAskTip(reply?.freeAsksLeft)
            set(withStamp(messages) + ChatMsg.Me(transcript, voice = true) + msg +
                listOfNotNull(tip)); bumpTime()
            category?.id?.let { Session.markCategoryActivity(it) }
            // Speak the target-language line in the learning voice; fall back to the
            // reply text in the native voice if none came back.
            val spoken = msg.targetReply ?: replyText
            AudioPlayer.speakText(
                "reply:${replyText.take(24)}", spoken, Session.voiceId,
                if (msg.targetReply != null) Lang.learningSpeech() else Lang.nativeSpeech(),
            )
            fetchLinking(msg)
        }
    }

    /**
     * Read the server's text/event-stream reply, dispatching `partial` snapshots
     * (target_reply / native_explanation fill in) as they arrive, and returning the
     * authoritative TutorReply from `done`. Returns null when no usable reply
     * arrives, so the caller falls back to the one-shot endpoint.
     */
    private suspend fun streamReply(
        req: TutorReplyRequest,
        onPartial: (target: String, native: String) -> Unit,
    ): TutorReply? {
        val body = Net.api.tutorReplyStream(req)
        return withContext(Dispatchers.IO) {
            body.use { rb ->
                val ct = rb.contentType()?.toString().orEmpty()
                // Any content type other than event-stream is read as one whole TutorReply. A
                // parse failure returns null and leads to the fallback call.
                if (!ct.contains("event-stream")) {
                    // Server didn't stream — parse the body as one JSON reply.
                    return@withContext runCatching {
                        Net.json.decodeFromString(TutorReply.serializer(), rb.string())
                    }.getOrNull()
                }
                val src = rb.source()
                while (true) {
                    val line = src.readUtf8Line() ?: break
                    // Only SSE "data:" lines are read. Event names, comments and blank separators
                    // are skipped, as are lines whose JSON does not parse or that have no "t"
                    // field.
                    if (!line.startsWith("data:")) continue
                    val obj = runCatching {
                        Net.json.parseToJsonElement(line.removePrefix("data:").trim()).jsonObject
                    }.getOrNull() ?: continue
                    when (obj["t"]?.jsonPrimitive?.content ?: continue) {
                        "partial" -> {
                            val tr = obj["target_reply"]?.jsonPrimitive?.content.orEmpty()
                            val ne = obj["native_explanation"]?.jsonPrimitive?.content.orEmpty()
                            // The callback writes Compose state, so it is switched back to Main
                            // from the IO read loop.
                            withContext(Dispatchers.Main) { onPartial(tr, ne) }
                        }
                        "done" -> {
                            // A "done" event without a payload counts as no reply, which also
                            // triggers the one-shot fallback.
                            val payload = obj["payload"] ?: return@withContext null
                            return@withContext runCatching {
                                Net.json.decodeFromJsonElement(TutorReply.serializer(), payload)
                            }.getOrNull()
                        }
                        "error" -> return@withContext null // caller falls back to the one-shot
                    }
                }
                // The stream ended without a "done" or "error" event, so the caller retries with
                // the one-shot endpoint.
                null
            }
        }
    }

    /** Fetch linking spans for a tutor message (cheap, degrades to a no-op on error). */
    private fun fetchLinking(msg: ChatMsg) {
        if (msg !is ChatMsg.Tutor) return
        // Fetch linking for the tutor reply AND each answer-choice (keyed by its
        // position in options).
        val texts = HashMap<String, String>()
        msg.targetReply?.takeIf { it.isNotBlank() }?.let { texts["reply"] = it }
        // Keys are "reply" plus each option's index as a string. Options with blank text are
        // skipped, so some indices may be absent.
        msg.options.forEachIndexed { i, a -> if (a.en.isNotBlank()) texts[i.toString()] = a.en }
        if (texts.isEmpty()) return
        scope.launch {
            val linking = try {
                Net.api.linking(LinkingRequest(Lang.learningName(), texts)).linking
            } catch (_: Exception) {
                emptyMap()
            }
            if (linking.isEmpty()) return@launch
            set(messages.map { if (it === msg) (it as ChatMsg.Tutor).copy(linking = linking) else it })
        }
    }

    /** Clear this chat's history and re-seed the tutor welcome if one exists. */
    fun clearHistory() {
        // Saving null clears the stored thread. The stamp reset to 0 makes the next message get a
        // divider.
        Session.saveChat(convoKey, null)
        messages = emptyList()
        lastMsgMs = 0L
        Session.setChatStamp(convoKey, 0L)
        (category?.welcome ?: tutor?.welcome)?.trim()?.takeIf { it.isNotEmpty() }?.let { w ->
            set(listOf(ChatMsg.Time(nowLabel(System.currentTimeMillis())), ChatMsg.Tutor(w)))
            bumpTime()
            speakGreeting(w)
        }
    }
}
