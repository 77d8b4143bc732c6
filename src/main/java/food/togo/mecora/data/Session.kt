package food.togo.mecora.data

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.runtime.mutableIntStateOf
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * Single home for the app's persisted preferences. Read live so changes propagate.
 */
object Session {
    /**
     * Only init assigns this. Reading it earlier throws.
     */
    lateinit var appContext: Context
        private set
    private lateinit var prefs: SharedPreferences

    /** Must be called once before any other member is used. */
    fun init(context: Context) {
        // The application context outlives any Activity that passes itself in.
        appContext = context.applicationContext
        prefs = appContext.getSharedPreferences("mecora", Context.MODE_PRIVATE)
    }

    // ── Auth ──────────────────────────────────────────────────────────────
    var token: String?
        get() = prefs.getString("auth_token", null)
        set(v) = prefs.edit().let { e -> if (v == null) e.remove("auth_token") else e.putString("auth_token", v); e.apply() }

    var isGuest: Boolean
        get() = prefs.getBoolean("auth_guest", false)
        set(v) = prefs.edit().putBoolean("auth_guest", v).apply()

    /**
     * A guest counts as authenticated without any token.
     */
    val isAuthenticated: Boolean get() = token != null || isGuest

    // The learner's own identity.
    var userName: String
        get() = prefs.getString("user_name", "") ?: ""
        set(v) = prefs.edit().putString("user_name", v).apply()

    var userEmail: String
        get() = prefs.getString("user_email", "") ?: ""
        set(v) = prefs.edit().putString("user_email", v).apply()

    var userAvatar: String
        get() = prefs.getString("user_avatar", "") ?: ""
        set(v) = prefs.edit().putString("user_avatar", v).apply()

    // Whether the pricing paywall is enforced. Off by default.
    var paywallEnabled: Boolean
        get() = prefs.getBoolean("cfg_paywall_enabled", false)
        set(v) = prefs.edit().putBoolean("cfg_paywall_enabled", v).apply()

    // The brand name + tagline from config.
    var appName: String
        get() = prefs.getString("app_name", "") ?: ""
        set(v) = prefs.edit().putString("app_name", v).apply()

    var appTagline: String
        get() = prefs.getString("app_tagline", "") ?: ""
        set(v) = prefs.edit().putString("app_tagline", v).apply()

    // The full paywall copy block, serialized.
    var paywallJson: String
        get() = prefs.getString("paywall_config", "") ?: ""
        set(v) = prefs.edit().putString("paywall_config", v).apply()

    /**
     * isGuest, remember-me entries and the gate booleans are kept. Only the freshness stamp is
     * removed, so gatesFresh reads false.
     */
    fun signOut() {
        token = null
        invalidateGates()
        prefs.edit().remove("user_name").remove("user_email").remove("user_avatar").apply()
    }

    // One-shot signal: bumped when a signed-in session expires. A version counter so repeats re-trigger.
    private val _invalidations = MutableStateFlow(0)
    /**
     * StateFlow drops a value equal to the current one, so a growing counter is what lets each
     * expiry reach collectors.
     */
    val invalidations: StateFlow<Int> = _invalidations
    /**
     * Returns early when there is no token, so guests and already signed-out sessions never bump
     * the counter. The counter is bumped last, so observers see the token, profile and remember-me
     * entries already cleared.
     */
    fun sessionExpired() { if (token == null) return; signOut(); forgetDevice(); _invalidations.value += 1 }

    // Liked feed items, kept locally so reopens show them at once.
    var feedLiked: Set<String>
        get() = prefs.getStringSet("feed_liked", emptySet()) ?: emptySet()
        set(v) = prefs.edit().putStringSet("feed_liked", v).apply()

    // ── Remember me (with an absolute 7-day trust cap) ──
    private const val TRUST_MS = 7L * 24 * 60 * 60 * 1000
    /**
     * The deadline is fixed at save time (604,800,000 ms ahead) and only moves when this is called
     * again.
     */
    fun rememberDevice(email: String, token: String) = prefs.edit()
        .putString("remember_email", email).putString("remember_token", token)
        .putLong("remember_until", System.currentTimeMillis() + TRUST_MS).apply()
    fun forgetDevice() = prefs.edit().remove("remember_email").remove("remember_token").remove("remember_until").apply()
    /**
     * The email is offered only while a remembered token exists and the deadline has not passed.
     */
    fun rememberedEmail(): String? =
        if (prefs.getString("remember_token", null) != null && prefs.getLong("remember_until", 0L) > System.currentTimeMillis())
            prefs.getString("remember_email", null) else null
    /**
     * This does not check the remember_until deadline.
     */
    fun rememberedToken(): String? = prefs.getString("remember_token", null)

    // ── Entitlement gates ────────────────────────────────────────────────
    val canStudy: Boolean get() = prefs.getBoolean("ent_can_study", false)
    val canCreate: Boolean get() = prefs.getBoolean("ent_can_create", false)
    fun getCanAsk(): Boolean = prefs.getBoolean("ent_can_ask", false)

    // Freshness TTL (90 s) for the cached entitlement gates. Never set → not fresh. Cleared on sign-out.
    val gatesFresh: Boolean
        get() { val t = prefs.getLong("ent_fetched_at", 0L); return t > 0 && System.currentTimeMillis() - t < 90_000 }
    fun invalidateGates() { prefs.edit().remove("ent_fetched_at").apply() }

    fun setGates(study: Boolean, create: Boolean, ask: Boolean) {
        prefs.edit()
            .putBoolean("ent_can_study", study)
            .putBoolean("ent_can_create", create)
            .putBoolean("ent_can_ask", ask)
            .apply()
        // Written after the gate values, so a fresh stamp never exists before the gates it covers.
        prefs.edit().putLong("ent_fetched_at", System.currentTimeMillis()).apply()
    }

    // ── Onboarding + preferences ─────────────────────────────────────────
    var onboarded: Boolean
        get() = prefs.getBoolean("onboarded", false)
        set(v) = prefs.edit().putBoolean("onboarded", v).apply()

    var nativeLanguage: String
        get() = prefs.getString("native_language", "") ?: ""
        set(v) = prefs.edit().putString("native_language", v).apply()

    var learningLanguage: String
        get() = prefs.getString("learning_language", "🇺🇸 English") ?: "🇺🇸 English"
        set(v) = prefs.edit().putString("learning_language", v).apply()

    // ── Voice selection ──────────────────────────────────────────────────
    // App-wide TTS voice; null = system default. Realtime defaults to "marin".
    var voiceId: String?
        get() = prefs.getString("selectedVoiceID", null)
        set(v) = prefs.edit().putString("selectedVoiceID", v).apply()

    var realtimeVoiceId: String
        get() = prefs.getString("realtimeVoiceID", "marin") ?: "marin"
        set(v) = prefs.edit().putString("realtimeVoiceID", v).apply()

    // ── Chat metadata + messages ─────────────────────────────────────────
    fun flag(key: String): Boolean = prefs.getBoolean(key, false)
    /**
     * Caller keys share the file with every named key above, so a matching key overwrites that
     * setting.
     */
    fun setFlag(key: String, on: Boolean) = prefs.edit().putBoolean(key, on).apply()
    fun loadChat(key: String): String? = prefs.getString(key, null)
    /**
     * Null removes the entry, so loadChat then returns null.
     */
    fun saveChat(key: String, json: String?) = prefs.edit().let { e -> if (json == null) e.remove(key) else e.putString(key, json); e.apply() }

    // ── Theme + display preferences ──
    // themeMode: "system" | "light" | "dark".
    var themeMode: String
        get() = prefs.getString("theme_mode", "system") ?: "system"
        set(v) = prefs.edit().putString("theme_mode", v).apply()
    // showTranslations: show the translation line under a target language (on by default).
    var showTranslations: Boolean
        get() = prefs.getBoolean("show_translations", true)
        set(v) = prefs.edit().putBoolean("show_translations", v).apply()

    // ── Study-set progress ───────────────────────────────────────────────
    // Recently-opened course codes, most-recent-first (capped). Stored as a single comma-joined string.
    val recentCourses: List<String> get() =
        (prefs.getString("recent_courses", "") ?: "").split(",").filter { it.isNotEmpty() }
    /**
     * Ids must not contain commas, or they split into several entries on read.
     */
    private fun setRecentCourses(v: List<String>) = prefs.edit().putString("recent_courses", v.joinToString(",")).apply()

    // Record `id` as the most-recently opened course: de-dupe, newest first, keep at most 30.
    fun addRecentCourse(id: String) {
        if (id.isEmpty()) return
        // Moves an existing id to the front instead of duplicating it. For example, [b, a, c] plus
        // a becomes [a, b, c].
        setRecentCourses((listOf(id) + recentCourses.filter { it != id }).take(30))
    }

    // Per-set studied reading-section ids.
    private fun studiedSections(courseId: String): Set<String> =
        (prefs.getString("studied_$courseId", "") ?: "").split(",").filter { it.isNotEmpty() }.toSet()

    // Mark a reading section studied and re-derive the device-side %: studied unique sections over
    // the total section estimate, capped at 100.
    fun markSection(courseId: String, section: String, totalSections: Int) {
        if (courseId.isEmpty()) return
        val set = studiedSections(courseId) + section
        // Integer division truncates. For example, 3 unique sections out of 8 gives 37. A total of
        // zero or less gives 0 instead of dividing by zero. This shares the pct_ key with
        // markItemPlayed, so whichever runs last sets the stored percent.
        val pct = if (totalSections <= 0) 0 else minOf(100, set.size * 100 / totalSections)
        prefs.edit()
            .putString("studied_$courseId", set.joinToString(","))
            .putInt("pct_$courseId", pct)
            .apply()
    }

    // Session-ephemeral bump that fires whenever an item is newly marked played — lets composables
    // re-read coursePercent() (a plain read can't observe a prefs write on its own).
    private val _progressTick = mutableIntStateOf(0)
    val progressTick: Int get() = _progressTick.intValue

    // Device-local play-completion progress: mark an item played, idempotently, and re-derive that
    // course's %.
    fun markItemPlayed(courseId: String, item: String, totalItems: Int) {
        // An empty id or item, or a non-positive total, is ignored. This also guards the division
        // below.
        if (courseId.isEmpty() || item.isEmpty() || totalItems <= 0) return
        val set = (prefs.getString("played_$courseId", "") ?: "")
            .split(",").filter { it.isNotEmpty() }.toMutableSet()
        // A repeat call makes no write and no tick.
        if (!set.add(item)) return // already marked this item — idempotent, no re-trigger
        val pct = minOf(100, set.size * 100 / totalItems)
        prefs.edit()
            .putString("played_$courseId", set.joinToString(","))
            .putInt("pct_$courseId", pct)
            .apply()
        _progressTick.intValue += 1
    }

    // Device-derived progress for a course, by its code (0 when untouched).
    fun coursePercent(courseId: String): Int {
        // Reading the snapshot state makes Compose callers recompose when markItemPlayed bumps it,
        // even though the percent itself comes from prefs.
        progressTick // read so Compose callers observe later marks
        return prefs.getInt("pct_$courseId", 0)
    }

    // Category (group) last-activity — ms epoch, 0 = never. Device-local.
    fun markCategoryActivity(id: String) {
        if (id.isEmpty()) return
        prefs.edit().putLong("cat_activity_$id", System.currentTimeMillis()).apply()
    }
    fun categoryActivity(id: String): Long = prefs.getLong("cat_activity_$id", 0L)

    // Conversation updated-at stamp (ms epoch) keyed per conversation.
    fun chatStamp(convoKey: String): Long = prefs.getLong("stamp_$convoKey", 0L)
    fun setChatStamp(convoKey: String, ms: Long) = prefs.edit().putLong("stamp_$convoKey", ms).apply()
}
