/*
 * Shows a form for a course title, an optional goal and three voice choices, then runs a server
 * pipeline that creates the course and generates its audio. An effect keyed on a retry counter
 * loads the voice catalogue and finds each role's backend default voice, so the dropdowns can name
 * it. generate() starts a coroutine that sends the create request, then requests audio in rounds,
 * and moves doneStep and activeStep forward; the progress panel reads those two values. On success
 * the course id goes to Store; on failure an error line appears, with the backend's own error text
 * when the error body has one. VoiceSlot, FieldLabel and fieldColors are the shared building
 * blocks of the form.
 */
package food.togo.mecora.ui.chat

import android.util.Log
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.AutoAwesome
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextFieldColors
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import food.togo.mecora.data.Category
import food.togo.mecora.data.CourseRef
import food.togo.mecora.data.L
import food.togo.mecora.data.Lang
import food.togo.mecora.data.Store
import food.togo.mecora.data.Voice
import food.togo.mecora.net.Net
import food.togo.mecora.net.V2CreateCourseRequest
import food.togo.mecora.ui.theme.MecoraColors
import food.togo.mecora.ui.theme.MecoraTheme
import kotlinx.coroutines.launch
import retrofit2.HttpException

/** Create-my-own-course screen. */
@Composable
fun CreateCourseScreen(store: Store, onBack: () -> Unit) {
    // Theme colours are read once per composition and passed down, for example to fieldColors.
    val c = MecoraTheme.current
    val scope = rememberCoroutineScope()

    // The voice catalogue, the flag for a failed load and the counter that restarts the load
    // effect; tapping the retry row increments the counter.
    var voices by remember { mutableStateOf<List<Voice>>(emptyList()) }
    var voicesFailed by remember { mutableStateOf(false) }
    var retry by remember { mutableStateOf(0) }

    // Title and goal are the raw user text; generate() trims them only when it builds the request.
    var title by remember { mutableStateOf("") }
    var goal by remember { mutableStateOf("") }
    // Empty = let the backend pick that role's default.
    var voiceEn by remember { mutableStateOf("") }
    var voiceZh by remember { mutableStateOf("") }
    var voiceDlg by remember { mutableStateOf("") }
    // The backend's actual default voice per role, resolved by id from the
    // voices list (missing when unresolved).
    var defaultNames by remember { mutableStateOf<Map<String, String>>(emptyMap()) }

    // running guards against a second generate() call and disables the inputs; errorMessage is
    // cleared at the start of each run.
    var running by remember { mutableStateOf(false) }
    var errorMessage by remember { mutableStateOf<String?>(null) }
    // Pipeline progress: the furthest step finished (-1 = none) and the step
    // in progress (-1 = none), so each row renders check / spinner / empty.
    var doneStep by remember { mutableStateOf(-1) }
    var activeStep by remember { mutableStateOf(-1) }

    // Keyed on retry, so each increment cancels any load still in progress and runs the load
    // again. A failed fetch keeps the previous voice list and the current selections.
    LaunchedEffect(retry) {
        voicesFailed = false
        val lang = Lang.nativeCode()
        val fetched = runCatching { Net.api.voicesAll(lang) }.getOrNull()
        // Returning early skips the default lookups too, so the slots keep showing whatever labels
        // they had before.
        if (fetched == null) {
            voicesFailed = true
            return@LaunchedEffect
        }
        // Concatenation order sets the dropdown order: all inworld voices first, then openai, then
        // elevenlabs.
        val all = fetched.inworld + fetched.openai + fetched.elevenlabs
        voices = all
        // Drop a previous selection that is no longer in the list.
        if (voiceEn.isNotBlank() && all.none { it.id == voiceEn }) voiceEn = ""
        if (voiceZh.isNotBlank() && all.none { it.id == voiceZh }) voiceZh = ""
        if (voiceDlg.isNotBlank() && all.none { it.id == voiceDlg }) voiceDlg = ""
        // Resolve the backend's actual default voice per role.
        val contentId = runCatching { Net.api.voiceDefault(lang) }.getOrNull()?.voiceId
        val narrationId = runCatching { Net.api.narrationVoice(lang) }.getOrNull()?.voiceId
        val dialogueId = runCatching { Net.api.dialogueVoice(lang) }.getOrNull()?.voiceId
        // Keys are the role names that generate() also sends. A role whose id matches no listed
        // voice is left out, so its slot shows plain "Default".
        defaultNames = buildMap {
            listOf("content" to contentId, "narration" to narrationId, "dialogue" to dialogueId)
                .forEach { (role, id) ->
                    all.firstOrNull { v -> v.id == id }?.let { put(role, voiceLabel(it)) }
                }
        }
    }

    // This local function reads the current state values when it is called, and it returns at once
    // for a blank title or a run already in progress. This matches the `ready` check on the
    // button.
    fun generate() {
        if (title.isBlank() || running) return
        running = true
        errorMessage = null
        doneStep = -1
        // Clearing doneStep to -1 hides the checks left from an earlier failed run before the
        // Generate row starts spinning.
        activeStep = Step.Generate.ordinal
        scope.launch {
            try {
                // Blank ids are dropped, so the request names only the roles the user chose.
                // Example: with only a dialogue voice picked, this map is {"dialogue" to thatId}.
                val voicesMap =
                    mapOf("content" to voiceEn, "narration" to voiceZh, "dialogue" to voiceDlg)
                        .filterValues { it.isNotBlank() }
                val course =
                    Net.api.v2CreateMyCourse(
                        V2CreateCourseRequest(
                            native = Lang.nativeCode(),
                            learning = Lang.learningName(),
                            title = title.trim(),
                            brief = goal.trim(),
                            voices = voicesMap,
                        )
                    )
                // After the create call returns, Generate shows a check and Audio shows a spinner.
                doneStep = Step.Generate.ordinal
                activeStep = Step.Audio.ordinal
                // Generate audio in rounds until nothing remains (at most 30 rounds).
                val audioParams = mapOf("native" to Lang.nativeCode(), "learning" to Lang.learningName())
                // Each round reports how many items are still left. Example: replies of 5, 2, then
                // 0 make three calls before the break. After 30 rounds the loop ends anyway, and
                // Audio is still marked done.
                for (i in 0 until 30) {
                    if (Net.api.v2MyCourseAudio(course.id, audioParams).remaining <= 0) break
                }
                // Setting activeStep to -1 with doneStep at Audio shows every row up to Audio with
                // a check and no spinner.
                doneStep = Step.Audio.ordinal
                activeStep = -1

                // Open the new course in chat. Made from the tabs, with no category open, it opens
                // as a custom course holding just itself.
                val id = "v2-" + course.id
                // A wrapper category is built only when no category is open. It holds just this
                // course, marked "Live", under the course's own title.
                if (store.openCategory.value == null) store.openCustomCourse(Category(id = id, title = course.title, courses = listOf(CourseRef(id, course.title, status = "Live"))))
                // The order matters: the wrapper category is set up, then the chat open is
                // requested, then this screen is closed.
                store.requestOpenCourseInChat(id)
                store.closeCreateCourse()
            } catch (e: Exception) {
                Log.w("CreateCourse", "generation failed", e)
                // Prefer the backend's message over the generic one.
                val backendMsg =
                    (e as? HttpException)
                        ?.response()
                        ?.errorBody()
                        ?.string()
                        ?.let {
                            // Pulls the string value of an "error" field out of the body text.
                            // Example: {"error":"Title too long"} gives "Title too long". The
                            // value stops at the first double quote, and a body without that field
                            // gives null.
                            Regex("""\"error\"\s*:\s*\"([^\"]+)\"""").find(it)?.groupValues?.getOrNull(1)
                        }
                // The backend text, when present, goes on its own line under the generic message.
                errorMessage =
                    L("Couldn't create the course. Please try again.") +
                        (backendMsg?.let { "\n" + it } ?: "")
                // Only this path resets running. The success path leaves it true while the screen
                // closes.
                running = false
                activeStep = -1
            }
        }
    }

    // imePadding lifts the whole column above the keyboard. Because the middle column is weighted,
    // the bottom button stays pinned just above the keyboard.
    Column(
        Modifier
            .fillMaxSize()
            .background(c.bg)
            .imePadding(),
    ) {
        // Top bar: back · title
        Row(
            Modifier
                .fillMaxWidth()
                .background(c.card)
                .statusBarsPadding()
                .padding(horizontal = 12.dp, vertical = 10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The clip gives the back arrow a round ripple when it is tapped.
            Icon(
                Icons.AutoMirrored.Filled.ArrowBack,
                contentDescription = "Back",
                tint = c.purple,
                modifier =
                    Modifier
                        .size(26.dp)
                        .clip(RoundedCornerShape(50))
                        .clickable(onClick = onBack),
            )
            Spacer(Modifier.width(10.dp))
            Text(
                L("Create a course"),
                color = c.ink,
                fontSize = 17.sp,
                fontWeight = FontWeight.Bold,
            )
        }

        // weight(1f) gives this column all the height between the top bar and the bottom button,
        // and its contents scroll inside that space.
        Column(
            Modifier
                .weight(1f)
                .fillMaxWidth()
                .verticalScroll(rememberScrollState())
                .padding(20.dp),
        ) {
            Text("🪄", fontSize = 40.sp)
            Spacer(Modifier.height(8.dp))
            Text(
                L("Tell the AI what you want to learn and it'll build a personalized course"),
                color = c.ink2,
                fontSize = 14.sp,
                fontWeight = FontWeight.Medium,
            )

            Spacer(Modifier.height(22.dp))
            FieldLabel(L("Course title"))
            // Disabled while running, so the title shown matches the one that was sent.
            OutlinedTextField(
                value = title,
                onValueChange = { title = it },
                placeholder = { Text(L("e.g. Ordering coffee"), color = c.ink3) },
                singleLine = true,
                enabled = !running,
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(14.dp),
                colors = fieldColors(c),
            )

            Spacer(Modifier.height(18.dp))
            FieldLabel(L("What do you want to learn? (optional)"))
            // A fixed 110 dp height lets the multi-line goal field scroll inside itself instead of
            // growing.
            OutlinedTextField(
                value = goal,
                onValueChange = { goal = it },
                placeholder = { Text(L("e.g. Order drinks, ask for the price, pay"), color = c.ink3) },
                singleLine = false,
                enabled = !running,
                modifier = Modifier.fillMaxWidth().height(110.dp),
                shape = RoundedCornerShape(14.dp),
                colors = fieldColors(c),
            )

            // The three voices a course is built with: content, narration
            // and dialogue.
            Spacer(Modifier.height(18.dp))
            // voiceEn holds the content-role voice id, and picking the default item writes "" back
            // to it.
            VoiceSlot(
                L("Content voice"),
                voices,
                voiceEn,
                defaultLabel(defaultNames["content"]),
                !running,
            ) { voiceEn = it }
            Spacer(Modifier.height(16.dp))
            // voiceZh holds the narration-role voice id; the label and the default name come from
            // the "narration" key.
            VoiceSlot(
                L("Explanation voice"),
                voices,
                voiceZh,
                defaultLabel(defaultNames["narration"]),
                !running,
            ) { voiceZh = it }
            Spacer(Modifier.height(16.dp))
            // voiceDlg holds the dialogue-role voice id.
            VoiceSlot(
                L("Dialogue voice"),
                voices,
                voiceDlg,
                defaultLabel(defaultNames["dialogue"]),
                !running,
            ) { voiceDlg = it }

            // The retry row shows only after a failed catalogue load, and clearing the flag at the
            // start of the effect hides it again during the retry.
            if (voicesFailed) {
                Spacer(Modifier.height(10.dp))
                Row(
                    Modifier.clickable { retry++ },
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Icon(
                        Icons.Filled.Refresh,
                        contentDescription = null,
                        modifier = Modifier.size(15.dp),
                        tint = c.purple,
                    )
                    Spacer(Modifier.width(6.dp))
                    Text(
                        L("Couldn't load voices — tap to retry"),
                        color = c.purple,
                        fontSize = 12.5.sp,
                        fontWeight = FontWeight.SemiBold,
                    )
                }
            }

            // Progress steps, shown once generation has started.
            if (running || doneStep >= 0) {
                Spacer(Modifier.height(24.dp))
                Column(
                    Modifier
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(16.dp))
                        .background(c.card)
                        .padding(16.dp),
                    verticalArrangement = Arrangement.spacedBy(12.dp),
                ) {
                    // Rows follow the order in which Step declares its entries. A row is done when
                    // doneStep has reached its ordinal, so every earlier step also counts as done.
                    Step.entries.forEach { s ->
                        val done = doneStep >= s.ordinal
                        val active = activeStep == s.ordinal
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Box(Modifier.size(20.dp), contentAlignment = Alignment.Center) {
                                // Done comes before active, so a step that is both done and active
                                // shows a check rather than a spinner.
                                when {
                                    done -> {
                                        Icon(
                                            Icons.Filled.Check,
                                            contentDescription = null,
                                            tint = c.purple,
                                            modifier = Modifier.size(18.dp),
                                        )
                                    }
                                    active -> {
                                        CircularProgressIndicator(
                                            strokeWidth = 2.dp,
                                            color = c.purple,
                                            modifier = Modifier.size(16.dp),
                                        )
                                    }
                                    else -> {
                                        Box(Modifier.size(8.dp).clip(CircleShape).background(c.line))
                                    }
                                }
                            }
                            Spacer(Modifier.width(12.dp))
                            Text(
                                L(s.label),
                                color = if (done || active) c.ink else c.ink3,
                                fontSize = 14.sp,
                                fontWeight = if (active) FontWeight.SemiBold else FontWeight.Medium,
                            )
                        }
                    }
                    // The hint shows only while running. After a failure the panel may stay up
                    // with its checks but without this text.
                    if (running) {
                        Text(
                            L("You can leave this page — the course keeps building in the background and will appear in My courses when it is ready."),
                            color = c.ink3,
                            fontSize = 12.sp,
                            lineHeight = 16.sp,
                        )
                    }
                }
            }

            errorMessage?.let {
                Spacer(Modifier.height(16.dp))
                Text(it, color = Color(0xFFE5484D), fontSize = 13.5.sp)
            }
        }

        // Bottom CTA
        Row(Modifier.fillMaxWidth().background(c.card).padding(16.dp), horizontalArrangement = Arrangement.Center) {
            // Uses the same condition as the guard at the top of generate(), so the button looks
            // disabled exactly when a tap would do nothing.
            val ready = title.isNotBlank() && !running
            Row(
                Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(50))
                    .background(if (ready) c.purple else c.line)
                    .clickable(enabled = ready) { generate() }
                    .padding(vertical = 15.dp),
                horizontalArrangement = Arrangement.Center,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // While running, the button shows a spinner and "Creating…" in place of the icon
                // and its label.
                if (running) {
                    CircularProgressIndicator(strokeWidth = 2.dp, color = Color.White, modifier = Modifier.size(18.dp))
                    Spacer(Modifier.width(10.dp))
                    Text(L("Creating…"), color = Color.White, fontSize = 15.sp, fontWeight = FontWeight.Bold)
                } else {
                    Icon(Icons.Filled.AutoAwesome, contentDescription = null, tint = Color.White, modifier = Modifier.size(18.dp))
                    Spacer(Modifier.width(8.dp))
                    Text(L("Generate course"), color = Color.White, fontSize = 15.sp, fontWeight = FontWeight.Bold)
                }
            }
        }
    }
}

/**
 * Joins the name and gender that are neither null nor blank with " · ". Example: "Ava" and
 * "female" give "Ava · female", a blank gender gives "Ava", and both blank give "".
 */
private fun voiceLabel(v: Voice): String = listOf(v.name, v.gender).filter { !it.isNullOrBlank() }.joinToString(" · ")

/** The label for the backend default slot. */
private fun defaultLabel(name: String?): String = if (name != null) "${L("Default")} · $name" else L("Default")

/** One voice slot: a dropdown with an "auto-selected default" option followed
 *  by the concrete voices. `autoLabel` names the backend's actual default
 *  voice for that slot when it's resolved. */
@Composable
private fun VoiceSlot(
    label: String,
    voices: List<Voice>,
    selectedId: String,
    autoLabel: String?,
    enabled: Boolean,
    onPick: (String) -> Unit,
) {
    // Each slot keeps its own open flag, so the three dropdowns open separately.
    val c = MecoraTheme.current
    var open by remember { mutableStateOf(false) }
    val selected = voices.firstOrNull { it.id == selectedId }
    // Falls back in three steps: the chosen voice's label, then autoLabel, then a generic default
    // label. An id not in the list, for example before the catalogue loads, also falls back.
    val shown = selected?.let { voiceLabel(it) } ?: autoLabel ?: L("Default voice")
    FieldLabel(label)
    Box {
        Row(
            Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(14.dp))
                .background(c.card)
                .clickable(enabled = enabled && voices.isNotEmpty()) { open = true }
                .padding(horizontal = 16.dp, vertical = 15.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(shown, color = c.ink, fontSize = 15.sp, modifier = Modifier.weight(1f))
            Icon(Icons.Filled.KeyboardArrowDown, contentDescription = null, tint = c.ink3)
        }
        DropdownMenu(expanded = open, onDismissRequest = { open = false }) {
            // The backend default, picked by sending an empty id.
            if (autoLabel != null) {
                DropdownMenuItem(
                    text = { Text(autoLabel) },
                    onClick = {
                        onPick("")
                        open = false
                    },
                    trailingIcon = {
                        if (selectedId.isBlank()) {
                            Icon(Icons.Filled.Check, contentDescription = null, tint = c.purple)
                        }
                    },
                )
            }
            // A voice is checked when its id equals selectedId, so at most one concrete voice is
            // checked unless the list has duplicate ids.
            voices.forEach { v ->
                DropdownMenuItem(
                    text = { Text(voiceLabel(v)) },
                    onClick = {
                        onPick(v.id)
                        open = false
                    },
                    trailingIcon = {
                        if (v.id == selectedId) {
                            Icon(Icons.Filled.Check, contentDescription = null, tint = c.purple)
                        }
                    },
                )
            }
        }
    }
}

/**
 * Label text followed by a fixed 8 dp gap, shared by the text fields and the voice slots.
 */
@Composable
private fun FieldLabel(text: String) {
    Text(text, color = MecoraTheme.current.ink2, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
    Spacer(Modifier.height(8.dp))
}

/**
 * Colours for both text fields. The unfocused indicator is transparent, so the outline appears, in
 * purple, only while the field has focus.
 */
@Composable
private fun fieldColors(c: MecoraColors): TextFieldColors =
    TextFieldDefaults.colors(
        focusedTextColor = c.ink,
        unfocusedTextColor = c.ink,
        focusedContainerColor = c.card,
        unfocusedContainerColor = c.card,
        focusedIndicatorColor = c.purple,
        unfocusedIndicatorColor = Color.Transparent,
        cursorColor = c.purple,
    )
