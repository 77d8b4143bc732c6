// Backend stand-in: an in-process HTTP server (the JDK's com.sun.net.httpserver) on 127.0.0.1 and
// a free port, serving the app's API under /api/ with its own state: e-mail codes and tokens,
// users (me / PUT me / DELETE me), uploads served back by URL, feedback, feed views and likes, the
// learner's own courses and their audio rounds, free asks and spoken lines, the users a test made
// paid. Catalogue, tutors, voices, feed, app profile, paywall copy, token packs and available
// languages come from stubs/backend-data.json.
// The AI, voice and billing parts are plain stand-ins: Tutoring.kt, Wav.kt, Billing.kt.
package food.togo.mecora.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.long
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartReader
import okio.Buffer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.net.URLEncoder
import java.security.SecureRandom
import java.util.UUID
import java.util.concurrent.Executors
import kotlin.concurrent.thread

/**
 * Each request runs on a daemon thread from a cached pool: it is parsed into a Req, then routed
 * under one shared lock, so every state map is read and changed one request at a time. A thrown
 * Fail becomes a JSON error body with ok=false, its message and any plan, sent with the Fail's
 * status code. Each route returns an Out: Js is sent as JSON, Bytes as raw data of the given type,
 * and Events as server-sent events with a 15 ms pause after each one. Audio and file URLs are
 * built from base, so ensureStarted must run before they are handed out. Free asks and spoken
 * lines are counted per "u<id>" key or a shared "guest" key against limits in the data file, and
 * paid users are not counted. A learner's new course queues its audio fields, and each POST to its
 * audio path turns up to four of them into clip URLs.
 */
object Backend {
    @Volatile private var base: String? = null

    /** Starts the server once, points Net at it (System property "mecora.api") and returns its base URL. */
    @Synchronized
    fun ensureStarted(): String {
        val url = base ?: start()
        System.setProperty("mecora.api", url)
        return url
    }

    /** Signs [email] in on the server side (creating the user) and returns a fresh token. */
    fun signIn(email: String): String = synchronized(lock) { issueToken(userFor(email.lowercase())) }

    /** For a test's own call only: puts the user of [email] on the paid plan. */
    fun makePaid(email: String) { synchronized(lock) { paid += userFor(email.lowercase()).id } }

    /** For a test's own call only: while true, the entitlement request fails as if the server were down. */
    @Volatile var entitlementDown = false

    private fun start(): String {
        val server = HttpServer.create(InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0)
        server.executor = Executors.newCachedThreadPool { r -> Thread(r, "backend-stand-in").apply { isDaemon = true } }
        server.createContext("/api/") { ex -> handle(ex) }
        // Started from a daemon thread so the server's own dispatcher thread is a daemon too and
        // never keeps the JVM alive.
        thread(isDaemon = true) { server.start() }.join()
        return "http://127.0.0.1:${server.address.port}/api/".also { base = it }
    }

    // ── Data file ────────────────────────────────────────────────────────
    private val data: JsonObject by lazy {
        // Read from the working directory (the project root); else from the class path.
        val text = File("stubs/backend-data.json").takeIf { it.exists() }?.readText()
            ?: Backend::class.java.getResource("/backend-data.json")!!.readText()
        Json.parseToJsonElement(text).jsonObject
    }
    private fun list(key: String) = (data[key] as? JsonArray).orEmpty().map { it.jsonObject }

    // ── State (guarded by lock) ──────────────────────────────────────────
    private class User(val id: Int, var name: String, var email: String, var avatar: String? = null)
    private class MyCourse(val owner: Int, val course: JsonObject, val audio: LinkedHashMap<String, String>, val pending: ArrayDeque<Pair<String, String>>, val total: Int)

    private val lock = Any()
    private val random = SecureRandom()
    private val codes = HashMap<String, String>()
    private val users = HashMap<Int, User>()
    private val tokens = HashMap<String, Int>()
    private val uploads = HashMap<String, Pair<String, ByteArray>>()
    private val feedback = ArrayList<Pair<Int, String>>()
    private val views = HashMap<String, Int>()
    private val likes = HashMap<String, Int>()
    private val myCourses = LinkedHashMap<Long, MyCourse>()
    private val asksUsed = HashMap<String, Int>()
    private val ttsUsed = HashMap<String, Int>()
    private val paid = HashSet<Int>()
    private var nextUser = 1
    private var nextCourse = 1001L

    private fun userFor(email: String): User =
        users.values.firstOrNull { it.email == email } ?: User(nextUser++, email.substringBefore('@'), email).also { users[it.id] = it }

    private fun issueToken(u: User): String = UUID.randomUUID().toString().also { tokens[it] = u.id }

    // ── Plumbing ─────────────────────────────────────────────────────────
    private class Fail(val code: Int, override val message: String, val plan: String? = null) : Exception(message)
    private sealed class Out {
        class Js(val code: Int, val body: JsonElement) : Out()
        class Bytes(val type: String, val body: ByteArray) : Out()
        class Events(val events: List<JsonElement>) : Out()
    }

    private class Req(val ex: HttpExchange) {
        val method: String = ex.requestMethod
        val path: String = ex.requestURI.rawPath.removePrefix("/api/")
        val query: Map<String, String> = (ex.requestURI.rawQuery ?: "").split('&').filter { '=' in it }
            .associate { URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('='), "UTF-8") }
        val bytes: ByteArray = ex.requestBody.readBytes()
        val token: String? = ex.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")?.trim()
        val json: JsonObject by lazy { runCatching { Json.parseToJsonElement(bytes.decodeToString()).jsonObject }.getOrDefault(JsonObject(emptyMap())) }

        /** Multipart parts by field name: (file name or null, bytes). */
        fun parts(): Map<String, ByteArray> {
            val boundary = ex.requestHeaders.getFirst("Content-Type")?.toMediaTypeOrNull()?.parameter("boundary") ?: return emptyMap()
            val out = HashMap<String, ByteArray>()
            MultipartReader(Buffer().write(bytes), boundary).use { r ->
                while (true) {
                    val part = r.nextPart() ?: break
                    val name = Regex("name=\"([^\"]*)\"").find(part.headers["Content-Disposition"].orEmpty())?.groupValues?.get(1) ?: continue
                    out[name] = part.body.readByteArray()
                }
            }
            return out
        }
    }

    private fun handle(ex: HttpExchange) {
        try {
            val out = try {
                val req = Req(ex)
                synchronized(lock) { route(req) }
            } catch (f: Fail) {
                Out.Js(f.code, buildJsonObject { put("ok", false); put("error", f.message); f.plan?.let { put("plan", it) } })
            }
            when (out) {
                is Out.Js -> send(ex, out.code, "application/json; charset=utf-8", out.body.toString().toByteArray())
                is Out.Bytes -> send(ex, 200, out.type, out.body)
                is Out.Events -> {
                    ex.responseHeaders.add("Content-Type", "text/event-stream")
                    ex.sendResponseHeaders(200, 0)
                    ex.responseBody.use { os ->
                        for (e in out.events) { os.write("data: $e\n\n".toByteArray()); os.flush(); Thread.sleep(15) }
                    }
                }
            }
        } catch (e: Exception) {
            runCatching { send(ex, 500, "application/json", buildJsonObject { put("error", e.toString()) }.toString().toByteArray()) }
        } finally {
            ex.close()
        }
    }

    private fun send(ex: HttpExchange, code: Int, type: String, body: ByteArray) {
        ex.responseHeaders.add("Content-Type", type)
        ex.sendResponseHeaders(code, if (body.isEmpty()) -1 else body.size.toLong())
        if (body.isNotEmpty()) ex.responseBody.use { it.write(body) }
    }

    private fun ok(body: JsonElement) = Out.Js(200, body)
    private fun obj(vararg pairs: Pair<String, Any?>) = buildJsonObject {
        for ((k, v) in pairs) when (v) {
            null -> {}
            is JsonElement -> put(k, v)
            is Number -> put(k, v)
            is Boolean -> put(k, v)
            else -> put(k, v.toString())
        }
    }

    /** The caller's user; null without a token; 401 for a token the server doesn't know. */
    private fun identity(req: Req): User? {
        val t = req.token ?: return null
        return tokens[t]?.let { users[it] } ?: throw Fail(401, "Your session has expired. Please sign in again.")
    }
    private fun signedIn(req: Req): User = identity(req) ?: throw Fail(401, "Please sign in first.")

    private fun clipUrl(text: String, voice: String = "") =
        "${base}clip?text=${URLEncoder.encode(text, "UTF-8")}" + if (voice.isEmpty()) "" else "&voice=${URLEncoder.encode(voice, "UTF-8")}"

    private fun matches(learning: String?, item: JsonObject) =
        learning.isNullOrBlank() || item.str("learning").let { it.isEmpty() || learning.lowercase().startsWith(it.lowercase()) }

    private fun isPaid(u: User?) = u != null && u.id in paid
    private fun asksLeft(u: User?): Int {
        val key = u?.let { "u${it.id}" } ?: "guest"
        val allowed = (data[if (u == null) "guest_free_asks" else "free_asks"] as? JsonPrimitive)?.content?.toIntOrNull() ?: 0
        return allowed - (asksUsed[key] ?: 0)
    }
    /** Uses one free ask, or answers 402 when none are left; the paid plan counts none (null). */
    private fun useAsk(u: User?): Int? {
        if (isPaid(u)) return null
        if (asksLeft(u) <= 0) throw Fail(402, "You've used your free AI messages.", plan = "free")
        val key = u?.let { "u${it.id}" } ?: "guest"
        asksUsed[key] = (asksUsed[key] ?: 0) + 1
        return asksLeft(u)
    }
    /** Uses one spoken line of the free plan's voice quota, or answers 402 when it is used up. */
    private fun useVoice(u: User?) {
        if (isPaid(u)) return
        val key = u?.let { "u${it.id}" } ?: "guest"
        val allowed = (data["free_tts"] as? JsonPrimitive)?.content?.toIntOrNull() ?: 0
        if ((ttsUsed[key] ?: 0) >= allowed) throw Fail(402, "You've used your free voice time.", plan = "free")
        ttsUsed[key] = (ttsUsed[key] ?: 0) + 1
    }

    private fun userJson(u: User) = obj("name" to u.name, "email" to u.email, "avatar" to u.avatar)

    // ── Routes ───────────────────────────────────────────────────────────
    private fun route(req: Req): Out {
        val seg = req.path.split('/')
        val m = req.method
        return when {
            // Sign-in
            m == "POST" && req.path == "request-code" -> requestCode(req)
            m == "POST" && req.path == "verify-code" -> verifyCode(req)
            req.path == "me" -> me(req)
            // Content from the data file
            m == "GET" && req.path == "app-profile" -> ok(data["app_profile"]!!)
            m == "GET" && req.path == "guest-limits" -> ok(data["guest_limits"]!!)
            m == "GET" && req.path == "paywall" -> ok(data["paywall"]!!)
            m == "GET" && req.path == "token-packs" -> ok(obj("packs" to data["token_packs"], "ai_minutes_left" to 0))
            m == "GET" && req.path == "available-languages" -> ok(obj("languages" to data["available_languages"]))
            m == "GET" && req.path == "tutors" -> ok(data["tutors"]!!)
            m == "GET" && req.path == "voices-all" -> voices()
            m == "GET" && req.path == "voice-default" -> ok(obj("voice_id" to data["default_voices"]!!.jsonObject.str("content")))
            m == "GET" && req.path == "narration-voice" -> ok(obj("voice_id" to data["default_voices"]!!.jsonObject.str("narration")))
            m == "GET" && req.path == "dialogue-voice" -> ok(obj("voice_id" to data["default_voices"]!!.jsonObject.str("dialogue")))
            m == "GET" && req.path == "v2/catalog" -> catalog(req)
            m == "GET" && req.path == "v2/course" -> course(req)
            m == "GET" && seg.size == 3 && seg[0] == "courses" && seg[2] == "audio-clips" -> audioClips(seg[1])
            m == "GET" && seg.size == 3 && seg[0] == "courses" && seg[2] == "narration" -> narration(seg[1])
            m == "GET" && req.path == "entitlement" -> if (entitlementDown) throw Fail(503, "Service unavailable") else identity(req).let { ok(Billing.entitlement(it != null, isPaid(it), asksLeft(it))) }
            // Feed
            m == "GET" && req.path == "feed" -> feed(req)
            m == "GET" && seg.size == 3 && seg[0] == "feed" && seg[2] == "audio.wav" ->
                Out.Bytes("audio/wav", Wav.tones(feedItem(seg[1]).lines(), feedItem(seg[1]).str("voice")).first)
            m == "POST" && seg.size == 3 && seg[0] == "feed" -> feedSocial(seg[1], seg[2])
            // Uploads and feedback
            m == "POST" && req.path == "upload" -> upload(req)
            m == "GET" && seg.size == 2 && seg[0] == "files" ->
                uploads[seg[1]]?.let { Out.Bytes(it.first, it.second) } ?: throw Fail(404, "No such file.")
            m == "POST" && req.path == "feedback" -> sendFeedback(req)
            // The learner's own courses
            req.path == "v2/my-courses" -> myCourses(req)
            seg.size >= 3 && seg[0] == "v2" && seg[1] == "my-courses" -> myCourse(req, seg)
            // AI and voice stand-ins
            m == "POST" && req.path == "tutor-reply" -> identity(req).let { ok(Tutoring.reply(req.json, useAsk(it))) }
            m == "POST" && req.path == "tutor-reply-stream" ->
                identity(req).let { Out.Events(Tutoring.streamEvents(Tutoring.reply(req.json, useAsk(it)))) }
            m == "POST" && req.path == "companion-voice" -> identity(req).let { u ->
                val audio = req.parts()["audio"] ?: throw Fail(400, "No audio.")
                ok(Tutoring.voiceReply(audio, useAsk(u)))
            }
            m == "POST" && req.path == "linking" -> ok(Tutoring.linking(req.json))
            m == "POST" && req.path == "answer-narration" -> ok(Tutoring.answerNarration(req.json))
            m == "POST" && req.path == "word-sentences" -> ok(Tutoring.wordSentences(req.json))
            m == "POST" && req.path == "tts" -> {
                val text = req.json.str("text")
                if (text.isBlank()) throw Fail(400, "Nothing to say.")
                useVoice(identity(req))
                Out.Bytes("audio/wav", Wav.tone(text, req.json.str("voice_id")))
            }
            // A clip of one or more lines (one tone per line), for the audio URLs handed out above.
            m == "GET" && req.path == "clip" -> Out.Bytes("audio/wav", Wav.tones(req.query["text"].orEmpty().split('\n'), req.query["voice"].orEmpty()).first)
            // Billing stand-ins: never paid
            m == "POST" && (req.path == "billing/verify" || req.path == "billing/topup") ->
                signedIn(req).let { Billing.verify().let { (c, b) -> Out.Js(c, b) } }
            m == "POST" && req.path.startsWith("billing/stripe/") ->
                signedIn(req).let { Billing.stripe().let { (c, b) -> Out.Js(c, b) } }
            else -> throw Fail(404, "Not found: $m ${req.path}")
        }
    }

    private val emailRe = Regex("^[^@\\s]+@[^@\\s.]+(\\.[^@\\s.]+)+$")

    private fun requestCode(req: Req): Out {
        val email = req.json.str("email").trim().lowercase()
        if (!emailRe.matches(email)) throw Fail(400, "That email address doesn't look right.")
        val code = (random.nextInt(900_000) + 100_000).toString()
        codes[email] = code
        return ok(obj("ok" to true, "expires_in" to 600, "dev_code" to code))
    }

    private fun verifyCode(req: Req): Out {
        val email = req.json.str("email").trim().lowercase()
        val code = req.json.str("code").trim()
        if (codes[email] == null || codes[email] != code) throw Fail(400, "That code is wrong or has expired.")
        codes.remove(email)
        val u = userFor(email)
        return ok(obj("ok" to true, "token" to issueToken(u), "user" to userJson(u)))
    }

    private fun me(req: Req): Out {
        val u = signedIn(req)
        return when (req.method) {
            "GET" -> ok(obj("user" to userJson(u)))
            "PUT" -> {
                val name = req.json.str("name").trim()
                val email = req.json.str("email").trim().lowercase()
                if (name.isEmpty()) throw Fail(400, "Name is required.")
                if (!emailRe.matches(email)) throw Fail(400, "That email address doesn't look right.")
                if (users.values.any { it.id != u.id && it.email == email }) throw Fail(409, "That email is already in use.")
                u.name = name; u.email = email; u.avatar = req.json.str("avatar").ifBlank { null }
                ok(obj("user" to userJson(u)))
            }
            "DELETE" -> {
                users.remove(u.id)
                tokens.values.removeAll { it == u.id }
                myCourses.values.removeAll { it.owner == u.id }
                ok(obj("ok" to true))
            }
            else -> throw Fail(405, "Method not allowed.")
        }
    }

    private fun voices(): Out = ok(buildJsonObject {
        data["voices"]!!.jsonObject.forEach { (provider, list) ->
            put(provider, buildJsonArray {
                list.jsonArray.forEach { v ->
                    val o = v.jsonObject
                    add(JsonObject(o + ("preview_url" to JsonPrimitive(clipUrl("Hi, I'm ${o.str("name")}.", o.str("id"))))))
                }
            })
        }
    })

    private fun catalog(req: Req): Out {
        val learning = req.query["learning"]
        val courses = list("courses").associateBy { it["id"]!!.jsonPrimitive.long }
        fun ref(c: JsonObject) = obj("id" to c["id"], "title" to c.str("title"), "subtitle" to c["subtitle"], "level" to c["level"])
        val cats = list("categories").mapNotNull { cat ->
            val refs = cat["courses"]!!.jsonArray.mapNotNull { courses[it.jsonPrimitive.long] }.filter { matches(learning, it) }
            if (refs.isEmpty()) null else JsonObject(cat + ("courses" to JsonArray(refs.map(::ref))))
        }
        return ok(obj("categories" to JsonArray(cats), "uncategorized" to JsonArray(emptyList())))
    }

    /** Audio fields of a v2 course in lesson order: (key, text). */
    private fun audioFields(c: JsonObject): List<Pair<String, String>> = buildList {
        fun add(key: String, text: String?) { if (!text.isNullOrBlank()) add(key to text) }
        fun arr(k: String) = (c[k] as? JsonArray).orEmpty().map { it.jsonObject }
        add("lesson_explanation_cn", c.str("lesson_explanation"))
        arr("words").forEachIndexed { i, w -> add("word_${i + 1}_en", w.str("target")); add("word_${i + 1}_explanation_cn", w.str("explanation")) }
        arr("sentences").forEachIndexed { i, s -> add("sentence_${i + 1}_en", s.str("target")); add("sentence_${i + 1}_explanation_cn", s.str("explanation")) }
        arr("dialogue").forEachIndexed { i, r ->
            for ((side, key) in listOf("you" to "you", "partner" to "me")) {
                val t = r[side] as? JsonObject ?: continue
                add("dialogue_${i + 1}_${key}_en", t.str("target")); add("dialogue_${i + 1}_${key}_explanation_cn", t.str("explanation"))
            }
        }
        add("dialogue_explanation_cn", c.str("dialogue_explanation"))
    }

    private fun course(req: Req): Out {
        val id = req.query["id"]?.toLongOrNull() ?: 0L
        val mine = myCourses[id]
        if (mine != null) {
            // Only its owner sees a learner's own course.
            if (req.token == null || tokens[req.token] != mine.owner) throw Fail(404, "Course not found.")
            return ok(obj("course" to JsonObject(mine.course + ("audio" to JsonObject(mine.audio.mapValues { JsonPrimitive(it.value) })))))
        }
        val all = list("courses")
        val c = (if (id == 0L) all.firstOrNull { matches(req.query["learning"], it) } else all.firstOrNull { it["id"]!!.jsonPrimitive.long == id })
            ?: throw Fail(404, "Course not found.")
        val audio = JsonObject(audioFields(c).associate { (k, t) -> k to JsonPrimitive(clipUrl(t)) })
        return ok(obj("course" to JsonObject(c - "learning" + ("audio" to audio))))
    }

    private fun catalogueCourse(id: String) =
        list("courses").firstOrNull { it["id"]!!.jsonPrimitive.long == id.removePrefix("v2-").toLongOrNull() } ?: throw Fail(404, "Course not found.")

    private fun audioClips(id: String): Out {
        val fields = audioFields(catalogueCourse(id))
        val clips = fields.map { (_, t) -> obj("text" to t, "url" to clipUrl(t)) }
        return ok(obj("clips" to JsonArray(clips), "total" to clips.size, "ready" to clips.size))
    }

    /** Narration of a course: its words as one clip, each dialogue round as another, with line start times. */
    private fun narration(id: String): Out {
        val c = catalogueCourse(id)
        fun seg(lines: List<String>) = obj(
            "text" to lines.joinToString(" "), "url" to clipUrl(lines.joinToString("\n")),
            "segments" to JsonArray(Wav.tones(lines).second.map { JsonPrimitive(it) }),
        )
        val words = (c["words"] as? JsonArray).orEmpty().map { it.jsonObject.str("target") }.filter { it.isNotBlank() }
        val rounds = (c["dialogue"] as? JsonArray).orEmpty().map { r ->
            listOf("you", "partner").mapNotNull { (r.jsonObject[it] as? JsonObject)?.str("target")?.ifBlank { null } }
        }
        return ok(obj("vocab" to (if (words.isEmpty()) null else seg(words)), "dialogue" to JsonArray(rounds.map(::seg))))
    }

    private fun JsonObject.lines() = (this["lines"] as? JsonArray).orEmpty().map { it.jsonPrimitive.content }
    private fun feedItem(slug: String) = list("feed").firstOrNull { it.str("slug") == slug } ?: throw Fail(404, "No such post.")

    private fun feed(req: Req): Out {
        val items = list("feed").filter { matches(req.query["learning"], it) }.map { f ->
            val slug = f.str("slug")
            val lines = f.lines()
            val times = Wav.tones(lines, f.str("voice")).second
            JsonObject(f - "learning" + mapOf(
                "text" to JsonPrimitive(lines.joinToString(" ")),
                "times" to JsonArray(times.map { JsonPrimitive(it) }),
                "views" to JsonPrimitive(views[slug] ?: f.str("views").toIntOrNull() ?: 0),
                "likes" to JsonPrimitive(likes[slug] ?: f.str("likes").toIntOrNull() ?: 0),
                "audio" to JsonPrimitive("${base}feed/$slug/audio.wav"),
            ))
        }
        return ok(obj("items" to JsonArray(items)))
    }

    private fun feedSocial(slug: String, action: String): Out {
        val f = feedItem(slug)
        when (action) {
            "view" -> views[slug] = (views[slug] ?: f.str("views").toIntOrNull() ?: 0) + 1
            "like" -> likes[slug] = (likes[slug] ?: f.str("likes").toIntOrNull() ?: 0) + 1
            "unlike" -> likes[slug] = ((likes[slug] ?: f.str("likes").toIntOrNull() ?: 0) - 1).coerceAtLeast(0)
            else -> throw Fail(404, "Not found.")
        }
        return ok(obj("ok" to true, "views" to views[slug], "likes" to likes[slug]))
    }

    private fun upload(req: Req): Out {
        signedIn(req)
        val bytes = req.parts()["file"] ?: throw Fail(400, "No file.")
        if (bytes.isEmpty()) throw Fail(400, "The file is empty.")
        val type = if (bytes.size > 3 && bytes[0] == 0x89.toByte() && bytes[1] == 'P'.code.toByte()) "image/png" else "image/jpeg"
        val id = UUID.randomUUID().toString()
        uploads[id] = type to bytes
        return ok(obj("url" to "${base}files/$id"))
    }

    private fun sendFeedback(req: Req): Out {
        val u = signedIn(req)
        val body = req.json.str("body").trim()
        // Refusals come back as 200 with ok=false, the shape the app reads its error text from.
        if (body.isEmpty()) return ok(obj("ok" to false, "error" to "Please write a message."))
        feedback += u.id to body
        return ok(obj("ok" to true, "id" to feedback.size))
    }

    private fun myCourseJson(id: Long, c: MyCourse) = obj(
        "id" to id, "title" to c.course.str("title"), "subtitle" to c.course["subtitle"], "level" to c.course["level"],
        "audio_remaining" to c.pending.size, "audio_total" to c.total,
    )

    private fun myCourses(req: Req): Out {
        val u = signedIn(req)
        return when (req.method) {
            "GET" -> ok(JsonArray(myCourses.filter { it.value.owner == u.id }.map { (id, c) -> myCourseJson(id, c) }.reversed()))
            "POST" -> {
                if (req.json.str("title").isBlank()) throw Fail(400, "Please give the course a title.")
                if (!isPaid(u)) throw Fail(402, "Creating your own courses is part of Premium.", plan = "free")
                val id = nextCourse++
                val course = Tutoring.course(req.json, id)
                val fields = audioFields(course)
                myCourses[id] = MyCourse(u.id, course, LinkedHashMap(), ArrayDeque(fields), fields.size)
                ok(obj("id" to id, "title" to course.str("title")))
            }
            else -> throw Fail(405, "Method not allowed.")
        }
    }

    private fun myCourse(req: Req, seg: List<String>): Out {
        val u = signedIn(req)
        val id = seg[2].toLongOrNull()
        val c = myCourses[id]?.takeIf { it.owner == u.id } ?: throw Fail(404, "Course not found.")
        return when {
            req.method == "DELETE" && seg.size == 3 -> { myCourses.remove(id); ok(obj("ok" to true)) }
            req.method == "POST" && seg.size == 4 && seg[3] == "audio" -> {
                // One round makes up to four clips.
                repeat(4) { c.pending.removeFirstOrNull()?.let { (k, t) -> c.audio[k] = clipUrl(t) } }
                ok(obj("remaining" to c.pending.size, "total" to c.total))
            }
            else -> throw Fail(404, "Not found.")
        }
    }
}
