/*
 * Runs the course maker through MainActivity as a newly signed-in user. The session rule signs a
 * unique e-mail in on Backend before the compose rule launches the activity. The tests then open
 * the maker from the Learn tab and press Generate. Results are checked on screen and through
 * Net.api.v2MyCourses, which uses the token Session holds. Only the first test upgrades the user
 * with Backend.makePaid; the second keeps the free plan so the refusal can be seen.
 */
package food.togo.mecora

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import food.togo.mecora.data.Session
import food.togo.mecora.net.Net
import food.togo.mecora.stubs.Backend
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Create a course from the Learn tab's card, through MainActivity against the stand-in. */
@RunWith(RobolectricTestRunner::class)
class CreateCourseTest {
    companion object {
        @BeforeClass @JvmStatic fun up() { Backend.ensureStarted() }
    }

    /**
     * The nanoTime suffix gives each test instance its own account, so courses created in one test
     * never appear in another's list.
     */
    private val email = "cc${System.nanoTime()}@example.com"

    /** Before MainActivity starts: onboarded, and signed in as a fresh user on the free plan. */
    @get:Rule(order = 0) val session = sessionBeforeLaunch { Session.token = Backend.signIn(email) }

    @get:Rule(order = 1) val rule = createAndroidComposeRule<MainActivity>()

    /**
     * Uses substring matching, so the multi-line error below can be found by its full text.
     */
    private fun has(text: String) = rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
    /**
     * Waits up to 15 s, longer than other waits, because generation covers the course and its
     * audio rounds.
     */
    private fun waitFor(text: String) = rule.waitUntil(15_000) { has(text) }
    /**
     * Indexes follow the order of the semantics tree; index 0 takes the title.
     */
    private fun field(i: Int) = rule.onAllNodes(hasSetTextAction())[i]

    private fun openCreate() {
        waitFor("Start creating")
        rule.onNodeWithText("Start creating").performScrollTo().performClick()
        waitFor("Create a course")
    }

    // Default voices shown, title required, Generate makes the course and its audio, then it opens in chat.
    @Test fun createCourse_opensInChat() {
        // Upgraded before the maker opens, so Generate is sent as a paid user.
        Backend.makePaid(email)
        openCreate()
        waitFor("Default · George · male")
        // No title: Generate does nothing.
        rule.onNodeWithText("Generate course").performClick()
        // Lets any effect of the click settle before checking that no progress text appeared.
        rule.waitForIdle()
        assertTrue(!has("Creating…") && !has("Writing lessons with AI"))

        field(0).performTextInput("Bakery visit")
        field(1).performTextInput("Buy fresh bread")
        rule.onNodeWithText("Generate course").performClick()
        // The new course's lesson shows in the chat screen.
        waitFor("A course made from your topic “Bakery visit”.")
        assertTrue(!has("Create a course"))
        val mine = runBlocking { Net.api.v2MyCourses() }
        // Audio rounds ran until none remained.
        assertEquals(listOf("Bakery visit" to 0), mine.map { it.title to it.audioRemaining })
    }

    // The free plan may not create courses: the server's refusal is shown under the generic error.
    @Test fun freePlan_refusalShown() {
        openCreate()
        field(0).performTextInput("Bakery visit")
        rule.onNodeWithText("Generate course").performClick()
        // The generic message and the server's reason are joined by a newline into one text node.
        waitFor("Couldn't create the course. Please try again.\nCreating your own courses is part of Premium.")
        // The refusal created nothing on the server.
        assertTrue(runBlocking { Net.api.v2MyCourses() }.isEmpty())
    }
}
