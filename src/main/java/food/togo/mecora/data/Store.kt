package food.togo.mecora.data

import android.util.Log

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import food.togo.mecora.net.Net
import food.togo.mecora.net.PaywallDto
import food.togo.mecora.net.TokenPackDto

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

import retrofit2.HttpException

/** App-wide content and entitlement state. */
class Store : ViewModel() {
    private val _tutors = MutableStateFlow<List<Tutor>>(emptyList())
    val tutors = _tutors.asStateFlow()

    private val _categories = MutableStateFlow<List<Category>>(emptyList())
    val categories = _categories.asStateFlow()

    /** Learning languages that have content; left empty when the fetch fails. */
    private val _availableLearning = MutableStateFlow<Set<String>>(emptySet())
    val availableLearning = _availableLearning.asStateFlow()

    /** Complete course list, built from the v2 catalog in load(). */
    private val _courses = MutableStateFlow<List<Course>>(emptyList())
    val courses = _courses.asStateFlow()

    private val _loading = MutableStateFlow(false)
    val loading = _loading.asStateFlow()

    private val _error = MutableStateFlow<String?>(null)
    val error = _error.asStateFlow()

    private val _appName = MutableStateFlow(Session.appName)
    val appName = _appName.asStateFlow()
    private val _appTagline = MutableStateFlow(Session.appTagline)
    val appTagline = _appTagline.asStateFlow()

    /** Currently open category, or null. */
    private val _openCategory = MutableStateFlow<Category?>(null)
    val openCategory = _openCategory.asStateFlow()

    /** True when the open category is shown as a learning module. */
    private val _moduleMode = MutableStateFlow(false)
    val moduleMode = _moduleMode.asStateFlow()
    /** Detail of the open course; reset to null whenever a category opens or closes. */
    private val _detail = MutableStateFlow<CourseDetail?>(null)
    val detail = _detail.asStateFlow()
    /** Detail of the opened "v2-" course. A failed load keeps the previous
     *  value, except a 404, which clears it. */
    private val _v2Detail = MutableStateFlow<V2Course?>(null)
    val v2Detail = _v2Detail.asStateFlow()

    private val _detailLoading = MutableStateFlow(false)
    val detailLoading = _detailLoading.asStateFlow()

    /** True when the last detail load got a 404. */
    private val _detailMissing = MutableStateFlow(false)
    val detailMissing = _detailMissing.asStateFlow()

    // App-wide "create a course" sheet.
    private val _createCourseOpen = MutableStateFlow(false)
    val createCourseOpen = _createCourseOpen.asStateFlow()
    fun openCreateCourse() { _createCourseOpen.value = true }
    fun closeCreateCourse() { _createCourseOpen.value = false }
    /** A course to open directly in the chat; cleared once consumed. */
    private val _autoOpenCourseId = MutableStateFlow<String?>(null)
    val autoOpenCourseId = _autoOpenCourseId.asStateFlow()
    fun requestOpenCourseInChat(id: String) { _autoOpenCourseId.value = id }
    fun consumeAutoOpen() { _autoOpenCourseId.value = null }

    private val _ent = MutableStateFlow(EntState())
    val ent = _ent.asStateFlow()

    /** Global paywall overlay. */
    private val _showPaywall = MutableStateFlow(false)
    val showPaywall = _showPaywall.asStateFlow()
    /** Whether the paywall is enabled; cached in Session. */
    private val _paywallEnabled = MutableStateFlow(Session.paywallEnabled)
    val paywallEnabled = _paywallEnabled.asStateFlow()
    /** Everything the paywall renders. Restored from the last cached fetch,
     *  falling back to the defaults when that can't be decoded. */
    private val _paywall = MutableStateFlow(
        runCatching {
            // Any decode failure of the cached JSON falls back to PaywallDto().
            Net.json.decodeFromString(PaywallDto.serializer(), Session.paywallJson)
        }.getOrDefault(PaywallDto())
    )
    val paywall = _paywall.asStateFlow()
    /** Token packs; empty until load() fetches them. */
    private val _packs = MutableStateFlow<List<TokenPackDto>>(emptyList())
    val packs = _packs.asStateFlow()

    fun triggerPaywall() { _showPaywall.value = true }
    fun clearPaywall() { _showPaywall.value = false }

    /** Refreshes the entitlement in the background. */
    fun fetchEntitlement() {
        viewModelScope.launch { fetchEntitlementNow() }
    }

    /** Fetches the entitlement into [ent] and records the gates in Session.
     *  Failures are ignored. */
    suspend fun fetchEntitlementNow() {
        try {
            val dto = Net.api.entitlement()
            _ent.value = EntState(
                dto.signedIn, dto.subscribed, dto.everSubscribed,
                dto.inTrial, dto.trialDaysLeft, dto.plan,
                dto.expiresAt, dto.aiMinutesLeft,
                dto.monthlyMinutesLeft, dto.topupMinutesLeft, dto.source,
                autoRenew = dto.autoRenew, paymentIssue = dto.paymentIssue,
            )
            // The gates go to Session only after the entitlement state is set. A failed request
            // leaves both unchanged.
            Session.setGates(dto.canStudy, dto.canCreate, dto.canAsk)
        } catch (_: Exception) {}
    }

    /** Checks a restored token against the server; errors are ignored. */
    fun validateSession() {
        // Without a stored token, no request is made.
        if (Session.token == null) return
        viewModelScope.launch {
            // The response is discarded. Only the call itself matters here.
            try { Net.api.me() } catch (_: Exception) {}
        }
    }

    /** Request for the app-wide sign-in sheet; cleared by [clearSignIn]. */
    private val _requestSignIn = MutableStateFlow(false)
    val requestSignIn = _requestSignIn.asStateFlow()
    fun requestSignIn() { _requestSignIn.value = true }
    fun clearSignIn() { _requestSignIn.value = false }

    /** The tutor opened full-screen, or null. */
    private val _openTutor = MutableStateFlow<Tutor?>(null)
    val openTutor = _openTutor.asStateFlow()
    fun openTutor(t: Tutor) { _openTutor.value = t }
    fun closeTutor() { _openTutor.value = null }

    /** A category's courses: its own live course refs, or, when it has none,
     *  every course tagged with the category's title. */
    fun coursesIn(category: Category): List<Course> {
        // With no refs, courses match on the category title alone.
        if (category.courses.isEmpty()) return _courses.value.filter { it.category == category.title }
        val byId = _courses.value.associateBy { it.id }
        // An empty status counts as live; any other status than "Live" hides the course.
        return category.courses.filter { it.status.isNullOrEmpty() || it.status.equals("Live", true) }.map { ref ->
            byId[ref.id] ?: Course(ref.id, ref.emoji, ref.tint, ref.title, tutorId = category.tutorId, category = category.title)
        }
    }

    /** Opens a category and loads the detail of its first course. */
    fun openCategory(cat: Category) {
        _moduleMode.value = false
        _openCategory.value = cat
        _detail.value = null
        val first = coursesIn(cat).firstOrNull()
        // An empty category opens without loading any detail.
        if (first != null) loadDetail(first.id)
    }

    /** Opens a category as a learning module. */
    fun openLearningModule(cat: Category) {
        _moduleMode.value = true
        _openCategory.value = cat
        _detail.value = null
    }

    /** A custom course opens like a learning module. */
    fun openCustomCourse(cat: Category) = openLearningModule(cat)

    /** Opens a course if the study gate allows it, otherwise shows the paywall. */
    fun openCourseInChat(id: String, fetched: Boolean = false) {
        // Gates not fetched yet: fetch the entitlement first, then try once more.
        if (!fetched && !Session.gatesFresh) {
            // Running openCourseInChat again repeats the gate check with whatever the fetch
            // recorded in Session; a failed fetch leaves the cached gates to decide.
            viewModelScope.launch { fetchEntitlementNow(); openCourseInChat(id, fetched = true) }
            return
        }
        // When blocked, the course is neither added to recents nor loaded.
        if (!Session.canStudy) { _showPaywall.value = true; return }
        // The course goes into recents and the open category gets its activity mark before the
        // detail request starts.
        Session.addRecentCourse(id)
        _openCategory.value?.id?.let { Session.markCategoryActivity(it) }
        loadDetail(id)
    }

    /** Recently opened courses, in Session's order; ids no longer in the
     *  course list are dropped. */
    fun recentCourses(): List<Course> {
        val byId = _courses.value.associateBy { it.id }
        // Ids keep Session's order. Unknown ids are skipped rather than failing.
        return Session.recentCourses.mapNotNull { byId[it] }
    }

    /** Opens the category holding the course: first by its course refs,
     *  then by the courses [coursesIn] resolves. */
    fun openCourseFromAnywhere(courseId: String) {
        // The ref pass runs first, so a category that lists the id directly wins over one that
        // only resolves it by title.
        val cat = _categories.value.firstOrNull { cat -> cat.courses.any { it.id == courseId } }
            ?: _categories.value.firstOrNull { cat -> coursesIn(cat).any { it.id == courseId } }
        if (cat != null) openCategory(cat)
    }

    private var detailJob: Job? = null

    /** Loads the v2 course detail for ids of the form "v2-<number>"; ids
     *  that don't parse load nothing. */
    private fun loadDetail(id: String) {
        // A newer load cancels the one still running, so an older reply never lands over it.
        detailJob?.cancel()
        detailJob = viewModelScope.launch {
            _detailLoading.value = true
            _detailMissing.value = false
            try {
                // removePrefix only strips a leading "v2-", so "v2-42" loads course 42, a bare
                // "42" also loads 42, and "abc" loads nothing. In every case the loading flag
                // still turns on and then off.
                val v2Id = id.removePrefix("v2-").toLongOrNull()
                if (v2Id != null) {
                    _v2Detail.value = Net.api.v2Course(Lang.nativeCode(), Lang.learningName(), v2Id).course
                }
            } catch (e: Exception) {
                if (e is CancellationException) throw e
                Log.w("Store", "course detail load failed", e)
                // A 404 means the server doesn't know this course.
                if (e is HttpException && e.code() == 404) {
                    _detailMissing.value = true
                    _v2Detail.value = null
                }
            }
            // This runs after both success and failure, so the loading flag never stays set; a
            // cancelled load leaves it to the load that replaced it.
            _detailLoading.value = false
        }
    }

    fun closeCategory() {
        _moduleMode.value = false
        _openCategory.value = null
        _detail.value = null
        _v2Detail.value = null
        _detailMissing.value = false
    }

    fun load() {
        // The entitlement refresh runs in its own coroutine, alongside the content load.
        fetchEntitlement()
        viewModelScope.launch {
            // Clearing the error here drops any message from the previous load before the new one
            // starts.
            _loading.value = true; _error.value = null
            val native = Lang.nativeQuery()
            val target = Lang.learningName()
            // Each fetch has its own try, so one failure doesn't skip the rest. Only a catalog
            // failure sets the error.
            try { _tutors.value = Net.api.tutors() } catch (_: Exception) {}
            try {
                val prof = Net.api.appProfile()
                // A blank name or tagline is ignored, so the cached value stays.
                if (prof.appName.isNotBlank()) { _appName.value = prof.appName; Session.appName = prof.appName }
                if (prof.appTagline.isNotBlank()) { _appTagline.value = prof.appTagline; Session.appTagline = prof.appTagline }
            } catch (_: Exception) {}
            try {
                val on = Net.api.guestLimits().paywallEnabled
                // Session is written first, so the cached value and the flow agree once this line
                // runs.
                Session.paywallEnabled = on; _paywallEnabled.value = on
            } catch (_: Exception) {}
            try {
                val fresh = Net.api.paywall()
                _paywall.value = fresh
                // Cache the fetch so the next cold start can restore it.
                Session.paywallJson = Net.json.encodeToString(PaywallDto.serializer(), fresh)
            } catch (_: Exception) {}
            try { _packs.value = Net.api.tokenPacks().packs } catch (_: Exception) {}
            // On failure the set stays empty.
            try { _availableLearning.value = Net.api.availableLanguages(native).languages.toSet() } catch (_: Exception) {}
            // The v2 catalog supplies both the categories and the complete course list.
            try {
                val v2cat = Net.api.v2Catalog(native = Lang.nativeCode(), learning = target)
                val v2Categories = v2cat.categories.map { c ->
                    Category(
                        id = "v2c-${c.id}", emoji = c.emoji ?: "", tint = c.tint ?: "EEEBFF",
                        title = c.title, subtitle = c.subtitle ?: "", image = c.image ?: "",
                        level = c.level ?: "Beginner", welcome = c.welcome ?: "",
                        starters = c.starters,
                        courses = c.courses.map { ref ->
                            CourseRef(id = "v2-${ref.id}", title = ref.title, status = "Live")
                        },
                    )
                }.toMutableList()
                // Uncategorized courses get a category of their own at the end.
                if (v2cat.uncategorized.isNotEmpty()) {
                    v2Categories += Category(
                        id = "v2c-uncat", title = L("Courses"), emoji = "📚",
                        courses = v2cat.uncategorized.map { ref ->
                            CourseRef(id = "v2-${ref.id}", title = ref.title, status = "Live")
                        },
                    )
                }
                // Categories are published before courses. Until the next assignment, coursesIn
                // builds courses from the refs alone.
                _categories.value = v2Categories
                // Each course carries its category's title; uncategorized ones get "".
                _courses.value = (v2cat.categories.flatMap { c -> c.courses.map { it to c.title } } +
                        v2cat.uncategorized.map { it to "" }).map { (ref, catTitle) ->
                    Course(
                        id = "v2-${ref.id}", title = ref.title, subtitle = ref.subtitle ?: "",
                        image = ref.image ?: "", category = catTitle, level = ref.level ?: "Beginner",
                    )
                }
            } catch (e: Exception) {
                // An exception without a message still gets a text to show.
                _error.value = e.message ?: "Couldn't load content"
                Log.w("Store", "content load failed", e)
            }
            // This runs whether the catalog succeeded or not.
            _loading.value = false
        }
    }

    /**
     * Returns null when no tutor has this id, including before tutors load.
     */
    fun tutor(id: String) = _tutors.value.firstOrNull { it.id == id }
}
