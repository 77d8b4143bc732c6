/*
 * Compose screens for sign-in and for picking a native and a learning language at onboarding.
 * AuthScreen keeps the e-mail, code, error, loading, resend countdown and Terms state in
 * remembered state. It shows either the quick-login card, which checks a remembered token with
 * me(), or the form, which calls requestCode and then verifyCode. Both successful paths write the
 * token and user fields into Session, set isGuest to false, set onboarded from whether a learning
 * language is saved, then call onDone; skipping sets isGuest to true instead. OnboardingScreen
 * reloads the learning languages on offer whenever the native language changes, passes its state
 * holders to OnboardingContent, and opens LanguageSelectSheet while a picker is active.
 */
package food.togo.mecora.ui.auth

import android.util.Log
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckBox
import androidx.compose.material.icons.filled.CheckBoxOutlineBlank
import androidx.compose.material.icons.filled.Email
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.Language
import androidx.compose.material.icons.filled.LocalLibrary
import androidx.compose.material.icons.filled.Person
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.material3.LocalTextStyle
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.LinkAnnotation
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.withLink
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import food.togo.mecora.AppConfig
import food.togo.mecora.data.Lang
import food.togo.mecora.data.Languages
import food.togo.mecora.data.L
import food.togo.mecora.data.Session
import food.togo.mecora.net.AuthResponse
import food.togo.mecora.net.Net
import food.togo.mecora.net.RequestCodeRequest
import food.togo.mecora.net.VerifyCodeRequest
import food.togo.mecora.ui.me.LanguageSelectSheet
import food.togo.mecora.ui.theme.MecoraTheme
import food.togo.mecora.ui.theme.hex
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

// Sign-in: a quick-login card for a remembered device, otherwise the e-mail + code form.
// "Skip for now →" continues as a guest once the Terms are agreed to.
@Composable
fun AuthScreen(onDone: () -> Unit) {
    val C = MecoraTheme.current
    val scope = rememberCoroutineScope()

    var email by remember { mutableStateOf("") }
    var code by remember { mutableStateOf("") }

    var error by remember { mutableStateOf<String?>(null) }
    var loading by remember { mutableStateOf(false) }
    // Holds the devCode field of a successful requestCode reply; while it is non-null it is
    // printed under the code boxes.
    var devCode by remember { mutableStateOf<String?>(null) }
    // Seconds left before another code may be requested; any value above zero disables Send code
    // and replaces its label with the countdown.
    var resendSecs by remember { mutableStateOf(0) }
    var agreed by remember { mutableStateOf(false) } // Terms agreement, required before logging in

    // Read once, when the screen first composes; a non-null value selects the quick-login card
    // until useAnotherAccount becomes true.
    var rememberedEmail by remember { mutableStateOf(Session.rememberedEmail()) }
    var useAnotherAccount by remember { mutableStateOf(false) }
    // Captured at composition and used on both success paths to decide whether onboarding counts
    // as done.
    val learning = Session.learningLanguage

    // maxHeight from BoxWithConstraints becomes the column's minimum height, so Arrangement.Center
    // centres short content on screen while verticalScroll still allows scrolling once the
    // keyboard takes space.
    BoxWithConstraints(Modifier.fillMaxSize().background(C.bg)) {
        Column(
            Modifier.fillMaxWidth()
                .imePadding()
                .verticalScroll(rememberScrollState())
                .heightIn(min = maxHeight)
                .statusBarsPadding()
                .padding(24.dp),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.Start,
        ) {
            // Recomputed on every recomposition, so setting useAnotherAccount switches to the form
            // at once.
            val quickLogin = rememberedEmail != null && !useAnotherAccount
            Text(L("Sign in"), color = C.ink, fontSize = 30.sp, fontWeight = FontWeight.Black)
            Text(
                if (quickLogin) L("Welcome back")
                else L("Enter your email and the code we send you."),
                color = C.ink3, fontSize = 15.sp, fontWeight = FontWeight.Medium,
            )
            Box(
                Modifier.padding(top = 6.dp)
                    .size(44.dp, 5.dp)
                    .clip(RoundedCornerShape(50))
                    .background(C.purple)
            )
            Spacer(Modifier.height(26.dp))
            if (quickLogin) {
                QuickLoginCard(
                    email = rememberedEmail.orEmpty(),
                    loading = loading,
                    error = error,
                    onLogin = {
                        val token = Session.rememberedToken()
                        if (token == null) {
                            // With no stored token there is nothing to check with me(), so the
                            // form is shown.
                            useAnotherAccount = true
                        } else {
                            // Set before launching so the card's button shows a spinner and
                            // ignores taps until the check ends.
                            loading = true
                            error = null
                            scope.launch {
                                // The token is put in Session before calling me() and is cleared
                                // again below if the check fails.
                                Session.token = token
                                // A thrown exception and a non-2xx reply both lead to the
                                // failure branch.
                                val me = try { Net.api.me() } catch (_: Exception) { null }
                                // False both when me() threw (me is null) and when the reply was
                                // not 2xx.
                                val ok = me?.isSuccessful == true
                                loading = false
                                if (ok) {
                                    // If the reply has no user, the Session user fields keep
                                    // whatever they held before.
                                    me?.body()?.user?.let {
                                        Session.userName = it.name
                                        Session.userEmail = it.email
                                        Session.userAvatar = it.avatar.orEmpty()
                                    }
                                    // Falls back to the remembered address when the server sent a
                                    // blank or missing e-mail.
                                    if (Session.userEmail.isBlank()) Session.userEmail = rememberedEmail.orEmpty()
                                    // Saves the remembered address with the token just accepted,
                                    // as the form path does after verifyCode.
                                    Session.rememberDevice(rememberedEmail.orEmpty(), token)
                                    Session.isGuest = false
                                    // As on the form path, onboarding counts as done only when a
                                    // learning language is already saved.
                                    Session.onboarded = learning.isNotEmpty()
                                    onDone()
                                } else {
                                    // Drops the token, and the remembered device when the server
                                    // refused it (no reply or a server error keeps it), and
                                    // switches to the form. rememberedEmail itself stays set, so
                                    // useAnotherAccount is what keeps the card hidden.
                                    Session.token = null
                                    if (me != null && me.code() < 500) Session.forgetDevice()
                                    error = L("Please sign in again.")
                                    useAnotherAccount = true
                                }
                            }
                        }
                    },
                    onUseAnother = { error = null; useAnotherAccount = true },
                    onSkip = { Session.isGuest = true; onDone() },
                )
            } else {
                FieldLabel(L("Email Address"))
                OutlinedTextField(
                    value = email,
                    onValueChange = { email = it; error = null },
                    singleLine = true,
                    textStyle = LocalTextStyle.current.copy(fontSize = 15.sp),
                    placeholder = { Text("you@example.com", color = C.ink3) },
                    leadingIcon = { Icon(Icons.Filled.Email, null) },
                    keyboardOptions = KeyboardOptions(
                        keyboardType = KeyboardType.Email,
                        imeAction = ImeAction.Next,
                    ),
                    shape = RoundedCornerShape(16.dp),
                    colors = fieldColors(),
                    modifier = Modifier.fillMaxWidth(),
                )

                Spacer(Modifier.height(16.dp))
                Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                    FieldLabel(L("Verification code"))
                    Spacer(Modifier.weight(1f))
                    // Both conditions are needed: for example, a valid address while resendSecs is
                    // 42 still leaves the button disabled.
                    val canSend = email.isEmailValid() && resendSecs == 0
                    TextButton(
                        onClick = {
                            if (!email.isEmailValid()) {
                                error = L("Please enter a valid email address.")
                            } else {
                                // Normalised and captured before launching, so typing during the
                                // request does not change the address that is sent.
                                val emailToSend = email.trim().lowercase()
                                error = null
                                scope.launch {
                                    // A thrown exception is logged and mapped to null, which shows
                                    // the generic send error.
                                    val r = try {
                                        Net.api.requestCode(RequestCodeRequest(emailToSend))
                                    } catch (e: Exception) {
                                        Log.w("Auth", "request-code failed", e); null
                                    }
                                    if (r == null) error = L("Couldn't send the code. Please try again.")
                                    else if (!r.isSuccessful) {
                                        // A non-2xx reply shows the server's own message when
                                        // errorMessage can read one, otherwise the generic text.
                                        error = errorMessage(r.errorBody()?.string())
                                            ?: L("Couldn't send the code. Please try again.")
                                    } else {
                                        // Writes the normalised address back into the field, so it
                                        // shows the address the code went to.
                                        email = emailToSend
                                        devCode = r.body()?.devCode
                                        // The countdown runs in the same coroutine as the request.
                                        // Starting at 60, it drops by one about every second and
                                        // reaches 0 after roughly a minute, when canSend can turn
                                        // true again. Because the coroutine belongs to
                                        // rememberCoroutineScope, leaving the screen cancels it.
                                        resendSecs = 60
                                        while (resendSecs > 0) { delay(1000); resendSecs -= 1 }
                                    }
                                }
                            }
                        },
                        enabled = canSend,
                    ) {
                        Text(
                            if (resendSecs > 0) "${resendSecs}s" else L("Send code"),
                            color = if (canSend) C.purple else C.ink3,
                            fontSize = 14.sp, fontWeight = FontWeight.SemiBold,
                        )
                    }
                }

                // CodeBoxes only ever reports digits, at most six, and any edit clears the shown
                // error.
                CodeBoxes(code = code, onCodeChange = { code = it; error = null })
                devCode?.let {
                    Text("dev code: $it", color = C.purple, fontSize = 13.sp, modifier = Modifier.padding(top = 6.dp))
                }

                // One error slot serves every form action; editing either field resets it to null.
                error?.let {
                    Spacer(Modifier.height(10.dp))
                    Text(it, color = hex("E24C4C"), fontSize = 13.sp, fontWeight = FontWeight.Medium)
                }

                Spacer(Modifier.height(16.dp))
                // Tapping the checkbox flips agreed, which enables both the login button and the
                // skip link.
                AgreementRow(agreed) { agreed = !agreed }
                Spacer(Modifier.height(16.dp))

                // Login CTA, gated by the Terms agreement.
                val loginTitle = if (!loading) L("Log in") else ""
                // loginTitle is blank while loading because PrimaryButton then draws a spinner
                // instead of text.
                PrimaryButton(
                    text = loginTitle,
                    // Disabled (dimmed) until the Terms box is ticked.
                    enabled = agreed,
                    loading = loading,
                    onClick = {
                        // Defense-in-depth; unreachable while the disabled button stops taps.
                        if (!agreed) {
                            error = L("Please agree to the Terms of Service and Privacy Policy to continue.")
                        } else if (code.length < 6) {
                            // Since CodeBoxes caps input at six digits, only a full six-digit code
                            // gets past this check.
                            error = L("Enter the 6-digit code.")
                        } else {
                            // loading also makes PrimaryButton ignore taps, so a second verifyCode
                            // cannot start while one is running.
                            loading = true; error = null
                            scope.launch {
                                // Normalised again here, in case the field was edited after the
                                // code was sent.
                                val mail = email.trim().lowercase()
                                val r = try {
                                    Net.api.verifyCode(VerifyCodeRequest(mail, code))
                                } catch (e: Exception) {
                                    Log.w("Auth", "verify-code failed", e); null
                                }
                                loading = false
                                // Success needs a reply, a 2xx status and a token. A 2xx reply
                                // without a token has no error body, so errorMessage returns null
                                // and the generic verify error is shown.
                                val body = r?.body()
                                val token = body?.token
                                if (r != null && r.isSuccessful && token != null) {
                                    // Stored before the user fields and rememberDevice so the rest
                                    // of the app sees a signed-in token once onDone runs.
                                    Session.token = token
                                    body?.user?.let {
                                        Session.userName = it.name
                                        Session.userEmail = it.email
                                        Session.userAvatar = it.avatar.orEmpty()
                                    }
                                    Session.rememberDevice(mail, token)
                                    Session.isGuest = false
                                    Session.onboarded = learning.isNotEmpty()
                                    onDone()
                                } else {
                                    // With no reply at all, r?.errorBody() is null, errorMessage
                                    // returns null, and the fallback text applies.
                                    error = errorMessage(r?.errorBody()?.string())
                                        ?: L("Couldn't verify the code. Please try again.")
                                }
                            }
                        }
                    },
                )

                Spacer(Modifier.height(18.dp))
                Text(
                    L("Skip for now →"),
                    color = C.ink3, fontSize = 14.sp, fontWeight = FontWeight.SemiBold,
                    textAlign = TextAlign.Center,
                    modifier = Modifier.fillMaxWidth().clickable {
                        // Skipping also requires the Terms box to be ticked; otherwise show the red error.
                        if (!agreed) {
                            error = L("Please agree to the Terms of Service and Privacy Policy to continue.")
                        } else {
                            // A guest continues without calling any auth endpoint; no token is
                            // written.
                            Session.isGuest = true
                            onDone()
                        }
                    },
                )
            }
        }
    }
}

private fun String.isEmailValid(): Boolean {
    val t = trim().lowercase()
    return "@" in t && "." in t && !t.startsWith("@")
}

/**
 * Holds no state of its own: the address, loading flag, error and all three actions come from
 * AuthScreen. The login button stays enabled by default, and loading alone blocks repeat taps.
 */
@Composable
private fun QuickLoginCard(
    email: String,
    loading: Boolean,
    error: String?,
    onLogin: () -> Unit,
    onUseAnother: () -> Unit,
    onSkip: () -> Unit,
) {
    val C = MecoraTheme.current
    Column(Modifier.fillMaxWidth(), horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.Top) {
        Box(Modifier.size(66.dp).clip(CircleShape).background(C.purpleSoft), contentAlignment = Alignment.Center) {
            Icon(Icons.Filled.Person, null, tint = C.purple, modifier = Modifier.size(32.dp))
        }
        Spacer(Modifier.height(14.dp))
        Text(email, color = C.ink, fontSize = 16.sp, fontWeight = FontWeight.Bold)
        error?.let { Spacer(Modifier.height(10.dp)); Text(it, color = hex("E24C4C"), fontSize = 13.sp, fontWeight = FontWeight.Medium) }
        Spacer(Modifier.height(20.dp))
        PrimaryButton(if (loading) "" else L("Log in"), loading = loading, onClick = { onLogin() })
        Spacer(Modifier.height(16.dp))
        Text(L("Use a different email"), color = C.purple, fontSize = 14.sp, fontWeight = FontWeight.SemiBold, modifier = Modifier.clickable { onUseAnother() })
        Spacer(Modifier.height(14.dp))
        Text(L("Skip for now →"), color = C.ink3, fontSize = 14.sp, fontWeight = FontWeight.SemiBold, modifier = Modifier.clickable { onSkip() })
    }
}

/**
 * Agreement row: a checkbox and a sentence whose Terms of Service and Privacy Policy segments
 * are links to their public pages.
 */
@Composable
private fun AgreementRow(agreed: Boolean, onToggle: () -> Unit) {
    val C = MecoraTheme.current
    val termsLabel = L("Terms of Service")
    val privacyLabel = L("Privacy Policy")
    // "%1$@" = Terms, "%2$@" = Privacy Policy; the surrounding text comes from the localized template.
    val template = L("I have read and agree to the %1\$@ and %2\$@.")
    val annotated = buildAnnotatedString {
        var cursor = 0
        // Matches only the two placeholders %1$@ and %2$@; any other percent sequence is left as
        // literal text.
        for (m in Regex("%[12]\\$@").findAll(template)) {
            append(template.substring(cursor, m.range.first))
            val isTerms = m.value == "%1\$@"
            val label = if (isTerms) termsLabel else privacyLabel
            val url = if (isTerms) AppConfig.termsUrl else AppConfig.privacyUrl
            withLink(LinkAnnotation.Url(url)) {
                withStyle(SpanStyle(color = C.purple, fontWeight = FontWeight.SemiBold)) { append(label) }
            }
            // range.last is inclusive, so adding one resumes right after the placeholder's final
            // '@'.
            cursor = m.range.last + 1
        }
        append(template.substring(cursor))
    }
    // Only the checkbox icon toggles agreement; taps on the text reach the link annotations
    // instead.
    Row(verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.Start) {
        Icon(
            if (agreed) Icons.Filled.CheckBox else Icons.Filled.CheckBoxOutlineBlank, null,
            tint = if (agreed) C.purple else C.ink3,
            modifier = Modifier.size(22.dp).clickable { onToggle() },
        )
        Spacer(Modifier.width(9.dp))
        Text(annotated, color = C.ink3, fontSize = 12.5.sp, lineHeight = 17.sp)
    }
}

// Server error text from an error body, or null when it is missing or blank.
private fun errorMessage(body: String?): String? {
    // A missing body means the caller falls back to its own message.
    if (body == null) return null
    // Any decode failure, such as an HTML error page, becomes null through runCatching. For
    // example, {"error":"Invalid code"} yields "Invalid code".
    val message = runCatching { Net.json.decodeFromString(AuthResponse.serializer(), body).error }.getOrNull()
    // A blank message such as " " is treated as absent, so the caller's fallback text is shown.
    return if (message != null && message.isNotBlank()) message else null
}

@Composable
internal fun FieldLabel(text: String) {
    Text(text, color = MecoraTheme.current.ink, fontSize = 14.sp, fontWeight = FontWeight.Bold, modifier = Modifier.padding(bottom = 8.dp))
}

/**
 * A single text field holds the code, and its decorationBox draws six boxes from the value. The
 * lambda never invokes the inner text field, so only the boxes display digits, and the transparent
 * cursor brush keeps any caret hidden.
 */
@Composable
private fun CodeBoxes(code: String, onCodeChange: (String) -> Unit) {
    val C = MecoraTheme.current
    val focus = remember { FocusRequester() }
    var focused by remember { mutableStateOf(false) }
    // Keyed on Unit, so focus is requested once when the boxes first appear and typing can start
    // at once.
    LaunchedEffect(Unit) { focus.requestFocus() }
    BasicTextField(
        value = code,
        onValueChange = { v -> onCodeChange(v.filter(Char::isDigit).take(6)) },
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword, imeAction = ImeAction.Done),
        singleLine = true,
        cursorBrush = SolidColor(Color.Transparent),
        modifier = Modifier.fillMaxWidth().focusRequester(focus).onFocusChanged { focused = it.isFocused },
        decorationBox = {
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                repeat(6) { i ->
                    val ch = code.getOrNull(i)?.toString() ?: ""
                    // Highlights the next empty slot, or the last box once all six are filled. For
                    // example, with code "12" box 2 is active; with "123456" box 5 is. No box is
                    // highlighted without focus.
                    val active = focused && (i == code.length || (code.length == 6 && i == 5))
                    Box(
                        Modifier
                            .weight(1f)
                            .height(56.dp)
                            .clip(RoundedCornerShape(14.dp))
                            .background(C.card)
                            .border(if (active) 2.dp else 1.dp, if (active) C.purple else C.line, RoundedCornerShape(14.dp)),
                        contentAlignment = Alignment.Center,
                    ) { Text(ch, color = C.ink, fontSize = 22.sp, fontWeight = FontWeight.Bold) }
                }
            }
        },
    )
}

@Composable
private fun IconBox(icon: ImageVector) {
    val C = MecoraTheme.current
    // Shared square icon tile used at the start of each LanguageField row.
    Box(Modifier.size(38.dp).clip(RoundedCornerShape(11.dp)).background(C.purpleSoft), contentAlignment = Alignment.Center) {
        Icon(icon, null, tint = C.purple, modifier = Modifier.size(18.dp))
    }
}

/**
 * Taps are ignored whenever the button is disabled or loading, and both states dim the fill to 40%
 * alpha. While loading, a white spinner replaces the text.
 */
@Composable
internal fun PrimaryButton(text: String, enabled: Boolean = true, loading: Boolean = false, onClick: () -> Unit) {
    val C = MecoraTheme.current
    Box(
        Modifier
            .fillMaxWidth()
            .height(54.dp)
            .clip(RoundedCornerShape(15.dp))
            .background(if (enabled && !loading) C.purple else C.purple.copy(alpha = 0.4f))
            .clickable(enabled = enabled && !loading) { onClick() },
        contentAlignment = Alignment.Center,
    ) {
        if (loading) CircularProgressIndicator(Modifier.size(22.dp), color = Color.White)
        else Text(text, color = Color.White, fontSize = 17.sp, fontWeight = FontWeight.Bold)
    }
}

/**
 * Both containers use the card colour and both indicator colours are transparent, so the text
 * fields draw no outline or underline.
 */
@Composable
internal fun fieldColors() = TextFieldDefaults.colors(
    focusedContainerColor = MecoraTheme.current.card, unfocusedContainerColor = MecoraTheme.current.card,
    cursorColor = MecoraTheme.current.purple,
    focusedIndicatorColor = Color.Transparent, unfocusedIndicatorColor = Color.Transparent,
)

// ───────────────────────── Onboarding (native → learning → enter) ─────────────────────────

@Composable
fun OnboardingScreen(onDone: () -> Unit) {
    val C = MecoraTheme.current
    // Falls back to the device's default language when Session has no native language saved.
    val nativeState = remember { mutableStateOf(Session.nativeLanguage.ifEmpty { Languages.deviceDefault() }) }
    var nativeLanguage by nativeState
    // The state objects are kept, not just their delegated values, so the same holders can be
    // passed to OnboardingContent and stay shared with this function.
    val learningState = remember { mutableStateOf(Session.learningLanguage) }
    var learningLanguage by learningState
    // A non-null value opens the selection sheet for that side; null hides it.
    val pickingState = remember { mutableStateOf<String?>(null) } // "native" | "learning"
    var selecting by pickingState
    val availState = remember { mutableStateOf<Set<String>>(emptySet()) }
    var available by availState

    // Learning languages offered for the chosen native language, as English names; empty when unknown.
    LaunchedEffect(nativeLanguage) {
        // Re-runs, cancelling any previous load, each time nativeLanguage changes. The request
        // uses the native language's English name, and the results are turned into English names
        // for comparison. Any exception leaves the set empty.
        available = try {
            Net.api.availableLanguages(Lang.englishName(nativeLanguage)).languages.map { Lang.englishName(it) }.toSet()
        } catch (_: Exception) { emptySet() }
    }
    // An empty set means availability is unknown, so every language is allowed. For example, with
    // the set {"Spanish"}, a language whose English name is "Spanish" passes and others fail.
    fun availOK(lang: String) = available.isEmpty() || Lang.englishName(lang) in available

    BoxWithConstraints(Modifier.fillMaxSize().background(C.bg)) {
        // The state holders created above are handed over here, so changes made inside Content
        // show up in this function's state.
        with(OnboardingContent(C, onDone, nativeState, pickingState, learningState, availState)) { Content() }
    }

    // The sheet is composed outside the BoxWithConstraints, so it stays independent of the
    // content's layout.
    selecting?.let { which ->
        val isNative = which == "native"
        // The other side's current language is passed as excluded. Search and the full list are
        // enabled only for the learning picker, and selecting writes the matching state and clears
        // selecting to close the sheet.
        LanguageSelectSheet(
            title = L(if (isNative) "I speak" else "I want to learn"),
            selected = if (isNative) nativeLanguage else learningLanguage,
            excluded = if (isNative) learningLanguage else nativeLanguage,
            showSearch = which == "learning",
            showAll = which == "learning",
            isAvailable = { availOK(it) },
            onSelect = { lang ->
                if (isNative) nativeLanguage = lang else learningLanguage = lang
                selecting = null
            },
            onDismiss = { selecting = null },
        )
    }
}

@Composable
internal fun LanguageField(icon: ImageVector, value: String, onClick: () -> Unit) {
    val C = MecoraTheme.current
    Row(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(15.dp)).background(C.card).clickable { onClick() }.padding(12.dp),
        verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start,
    ) {
        IconBox(icon)
        Spacer(Modifier.width(12.dp))
        Text(value, color = C.ink, fontSize = 16.sp, fontWeight = FontWeight.SemiBold, modifier = Modifier.weight(1f))
        Icon(Icons.Filled.KeyboardArrowDown, null, tint = C.ink3, modifier = Modifier.size(20.dp))
    }
}

@Composable
private fun LanguageDropdown(icon: ImageVector, value: String, options: List<String>, onChange: (String) -> Unit) {
    val C = MecoraTheme.current
    var open by remember { mutableStateOf(false) }
    Box {
        LanguageField(icon, value) { open = true }
        DropdownMenu(
            expanded = open,
            onDismissRequest = { open = false },
            modifier = Modifier.heightIn(max = 360.dp).background(C.card),
        ) {
            options.forEach { opt ->
                DropdownMenuItem(text = { Text(opt, color = C.ink) }, onClick = { onChange(opt); open = false })
            }
        }
    }
}
