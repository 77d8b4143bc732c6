/*
 * Walks the Me tab's pages on MainActivity in a 400x1000 dp window. Before launch, the session
 * rule sets English as native and Spanish as learning language. It then either marks a guest or
 * signs a brand-new address in on Backend and stores its token and e-mail. Each test opens a page
 * through openPage, acts on the screen, then checks Session, AppState or the server through
 * Net.api with the same token. pickPhoto answers photo pickers: it registers bytes under a content
 * URI and returns that URI as the picker's result.
 */
package food.togo.mecora

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import food.togo.mecora.data.AppState
import food.togo.mecora.data.Session
import food.togo.mecora.net.Net
import food.togo.mecora.net.V2CreateCourseRequest
import food.togo.mecora.stubs.Backend
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.io.ByteArrayInputStream

/** The Me tab's pages, through MainActivity against the backend stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h1000dp")
class MeTest {
    companion object {
        @BeforeClass @JvmStatic fun up() { Backend.ensureStarted() }
    }

    /** Before MainActivity starts: onboarding done and, unless the test's name starts with
     *  "guest", a fresh user signed in on the stand-in. */
    @get:Rule(order = 0) val session = sessionBeforeLaunch { d ->
        Session.nativeLanguage = "🇺🇸 English"
        Session.learningLanguage = "🇪🇸 Español (Spanish)"
        // The method name picks guest mode; guest_signInNotices is the test that uses it.
        if (d.methodName.startsWith("guest")) Session.isGuest = true
        else {
            // The nanoTime suffix keeps every test's account distinct on the shared server.
            val email = "me${System.nanoTime()}@example.com"
            Session.token = Backend.signIn(email)
            Session.userEmail = email
        }
    }

    @get:Rule(order = 1) val rule = createAndroidComposeRule<MainActivity>()

    /**
     * Exact-text match, unlike the substring matching used in other test classes.
     */
    private fun has(text: String) = rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()
    private fun waitFor(text: String) = rule.waitUntil(10_000) { has(text) }

    private fun openPage(page: String) {
        rule.onNodeWithContentDescription("Me").performClick() // the bottom bar's tab
        // The entry is scrolled into view before the click, and waitForIdle lets the opened page
        // compose.
        rule.onNodeWithText(page).performScrollTo().performClick()
        rule.waitForIdle()
    }

    /** Answers the open photo picker with an image the content resolver serves. */
    private fun pickPhoto(name: String) {
        val uri = Uri.parse("content://me.test/$name.jpg")
        // Serves four bytes as the file's content for this URI through the shadow content
        // resolver.
        shadowOf(rule.activity.contentResolver).registerInputStream(uri, ByteArrayInputStream(byteArrayOf(1, 2, 3, 4)))
        val shadow = shadowOf(rule.activity)
        // Answers the last intent started for a result with RESULT_OK and the URI. The picker must
        // have just been launched, or nextStartedActivityForResult is null.
        shadow.receiveResult(shadow.nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(uri))
        rule.waitForIdle()
    }

    // Photo upload as the avatar, a refused e-mail shown, name saved through PUT me, sign out.
    @Test fun profile_photoNameSave_emailTaken_signOut() {
        // Registers this address to another account, so saving it later is refused.
        Backend.signIn("taken@example.com")
        openPage("Profile")
        rule.onNodeWithText("Change photo").performClick()
        pickPhoto("avatar")
        // The Photo content description appears only once the upload has finished.
        rule.waitUntil(10_000) { rule.onAllNodesWithContentDescription("Photo").fetchSemanticsNodes().isNotEmpty() }

        val fields = rule.onAllNodes(hasSetTextAction())
        // Fields are found by position: 0 is the name and 1 is the e-mail.
        fields[0].performTextReplacement("Ada Lovelace")
        fields[1].performTextReplacement("taken@example.com")
        rule.onNodeWithText("Save").performClick()
        waitFor("Couldn't save. That email may already be in use.")

        val email = "ada${System.nanoTime()}@example.com"
        fields[1].performTextReplacement(email)
        rule.onNodeWithText("Save").performClick()
        rule.waitUntil(10_000) { Session.userName == "Ada Lovelace" && !has("Change photo") } // saved, page closed
        // me() returns a raw response; its body and user are force-unwrapped, so a missing user
        // fails the test here.
        val user = runBlocking { Net.api.me().body()!!.user!! }
        assertEquals("Ada Lovelace" to email, user.name to user.email)
        // The stored avatar must be an absolute URL and the same value the server reports.
        assertTrue(user.avatar!!.startsWith("http") && Session.userAvatar == user.avatar)

        openPage("Profile")
        rule.onNodeWithText("Sign out").performClick()
        // Signing out returns to the sign-in screen.
        waitFor("Send code")
        assertNull(Session.token)
    }

    // DELETE me removes the account, so its token no longer works.
    @Test fun profile_deleteAccount() {
        // Kept aside because deleting the account clears Session.token.
        val token = Session.token
        openPage("Profile")
        rule.onNodeWithText("Delete account").performClick()
        rule.onNodeWithText("Delete").performClick()
        waitFor("Send code")
        assertNull(Session.token)
        // Restored so Net.api sends the deleted account's token; the 401 shows the server has
        // dropped it.
        Session.token = token
        assertEquals(401, runBlocking { Net.api.me() }.code())
    }

    // Plans and copy from the paywall; web checkout is refused by the unpaid stand-in.
    @Test fun premium_plans_checkoutUnpaid() {
        openPage("Premium")
        waitFor("$79.99 / year")
        assertTrue(has("Unlimited tutor chat") && has("Save 33%") && has("Cancel anytime."))
        waitFor("$4.99") // the token packs
        assertTrue(has("Top-up packs") && has("60 min"))
        rule.onNodeWithText("Continue").performScrollTo().performClick()
        waitFor("Payments are not available on this server.")
        // No intent was started, so no checkout page opened.
        assertNull(shadowOf(rule.activity).nextStartedActivity) // no checkout page opened
        // The refused checkout left the account unsubscribed.
        assertFalse(runBlocking { Net.api.entitlement() }.subscribed)
        assertTrue(has("Continue"))
    }

    // The learner's own courses listed, one deleted, one opened in chat, a recently studied
    // course opens its category, "create" opens the maker.
    @Test fun myCourses_listDeleteOpenCreate() {
        // The free plan may not create courses, so the user is upgraded first; Session.userEmail
        // was set by the session rule.
        Backend.makePaid(Session.userEmail)
        // This puts course v2-4 under Recently studied, where its title is tapped below.
        Session.addRecentCourse("v2-4")
        val req = V2CreateCourseRequest(native = "en", learning = "Spanish", title = "Ordering coffee", brief = "")
        // Both courses are created through the API, so the page lists them as soon as it opens.
        runBlocking { Net.api.v2CreateMyCourse(req); Net.api.v2CreateMyCourse(req.copy(title = "At the market")) }
        openPage("My courses")
        waitFor("At the market")
        // The first Delete icon belongs to "At the market", the later-created course, as the
        // assertions below show.
        rule.onAllNodesWithContentDescription("Delete").onFirst().performClick()
        // Confirms in the dialog that the icon opened.
        rule.onNodeWithText("Delete").performClick()
        rule.waitUntil(10_000) { !has("At the market") }
        // The remaining list, filtered by native and learning language, holds only the kept
        // course.
        assertEquals(listOf("Ordering coffee"), runBlocking { Net.api.v2MyCourses("en", "Spanish") }.map { it.title })

        rule.onNodeWithText("Ordering coffee").performClick()
        rule.waitUntil(10_000) { !has("Create a new course") && has("Ordering coffee") } // the course's chat over the tabs
        // The back dispatcher is called on the UI thread, where it must run.
        rule.activity.runOnUiThread { rule.activity.onBackPressedDispatcher.onBackPressed() }
        waitFor("My courses")
        rule.onNodeWithText("My courses").performClick()
        waitFor("Recently studied")
        rule.onNodeWithText("Pagar en la caja").performClick()
        // The recent course opens the lesson of the category that holds it, shown by that
        // category's first course.
        waitFor("Comprar fruta") // the lesson of the category that holds it
        rule.activity.runOnUiThread { rule.activity.onBackPressedDispatcher.onBackPressed() }
        waitFor("My courses")
        rule.onNodeWithText("My courses").performClick()
        rule.onNodeWithText("Create a new course").performClick()
        waitFor("Create a course")
    }

    // Voices listed, one picked as the app-wide voice, a sample spoken through the tts.
    @Test fun voice_pickAndSample() {
        openPage("Voice")
        waitFor("George")
        rule.onNodeWithText("Marin").performClick()
        // The pick updates Session at once, without a save step.
        assertEquals("oa-marin", Session.voiceId)
        rule.onAllNodesWithContentDescription("Play sample")[1].performClick()
        // Success is a non-empty tts- file in the activity's cache, where spoken text is written.
        rule.waitUntil(10_000) { rule.activity.cacheDir.listFiles()!!.any { it.name.startsWith("tts-") && it.length() > 0 } }
        rule.onNodeWithText("Default voice").performClick()
        // Choosing the default clears the stored voice to null.
        assertNull(Session.voiceId)
    }

    // Native and learning language changed in the sheet; UI language and content follow.
    @Test fun languages_changeBoth() {
        openPage("Languages")
        rule.onNodeWithText("🇪🇸 Español (Spanish)").performClick()
        waitFor("Coming soon") // languages without courses are greyed, once the server has named those with courses
        rule.onNode(hasSetTextAction()).performTextInput("Chin")
        rule.onNodeWithText("🇨🇳 中文 (Chinese)").performClick()
        // The picked flag label maps to this learning-language name.
        assertEquals("Chinese Simplified", food.togo.mecora.data.Lang.learningName())

        rule.onNodeWithText("🇺🇸 English").performClick()
        rule.onNodeWithText("🇫🇷 Français (French)").performClick()
        assertEquals("🇫🇷 Français (French)", Session.nativeLanguage)
        // Changing the native language also updates the UI language code in AppState.
        assertEquals("fr", AppState.nativeCode)
    }

    // A message with a photo: the photo uploaded, then the message sent.
    @Test fun feedback_sendWithPhoto() {
        openPage("Feedback")
        rule.onNodeWithContentDescription("add").performClick()
        pickPhoto("shot")
        // The label counts the attached photos against a limit of three.
        assertTrue(has("Photos  (1/3)"))
        rule.onNode(hasSetTextAction()).performTextInput("The lessons are great")
        rule.onNodeWithText("Send").performClick()
        waitFor("Sent — thank you!")
        // The counter resets to zero once the message is sent.
        assertTrue(has("Photos  (0/3)"))
    }

    // A guest gets sign-in notices instead of the pages that need an account.
    @Test fun guest_signInNotices() {
        openPage("Feedback")
        assertTrue(has("Sign in to send a message"))
        rule.onNodeWithContentDescription("Back").performClick()
        rule.onNodeWithText("Profile").performClick()
        assertTrue(has("Sign in to edit your profile"))
    }

    // Theme and translations switch and are persisted; the lesson's translation lines follow.
    @Test fun settings_themeAndTranslations_persist() {
        openPage("Settings")
        rule.onNodeWithText("Dark").performClick()
        // The translations switch is the page's only toggleable node.
        rule.onNode(isToggleable()).performClick()
        assertEquals("dark" to false, AppState.themeMode to AppState.showTranslations)
        // Session reads them back from the preferences file.
        assertEquals("dark" to false, Session.themeMode to Session.showTranslations)
        rule.onNodeWithContentDescription("Back").performClick()
        rule.onNodeWithContentDescription("Learn").performClick()
        rule.waitUntil(10_000) { runCatching { rule.onNode(hasScrollAction()).performScrollToNode(hasText("En el mercado")) }.isSuccess }
        rule.onNodeWithText("En el mercado").performClick()
        waitFor("naranja")
        // None of the English translation lines are shown in the lesson.
        assertFalse(has("orange") || has("How much are the oranges?") || has("I want a kilo of oranges."))
    }
}
