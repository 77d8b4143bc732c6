/*
 * Drives MainActivity through Compose UI tests against a stub backend that starts once for the
 * class. Each test either uses the fresh first-run state or writes Session fields and recreates
 * the activity, so the app reads them as on a new start. It then waits for text that the backend's
 * content produces. Covered are onboarding language and saving, catalog search and course
 * creation, and the Explore feed with likes and the paywall sheet.
 */
package food.togo.mecora

import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.printToString
import androidx.test.ext.junit.runners.AndroidJUnit4
import food.togo.mecora.data.Session
import food.togo.mecora.stubs.Backend
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

/** Launch, onboarding, the Learn tab and Explore, through MainActivity. */
@RunWith(AndroidJUnit4::class)
class AppTest {
    /**
     * Launches MainActivity before each test; activityRule.scenario.recreate restarts it in place.
     */
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    companion object {
        // Runs once before any test in the class, so every activity launch finds the stub backend
        // up.
        @BeforeClass @JvmStatic fun up() { Backend.ensureStarted() }
    }

    /**
     * Polls for up to ten seconds. On a timeout it prints the whole semantics tree before
     * rethrowing, so the failure shows what was on screen.
     */
    private fun waitText(text: String, substring: Boolean = false) = try { rule.waitUntil(10_000) {
        rule.onAllNodesWithText(text, substring = substring).fetchSemanticsNodes().isNotEmpty()
    } } catch (e: Throwable) { println(rule.onRoot().printToString()); throw e }

    /** An onboarded guest learning Spanish, as the app reads it on its next start. */
    private fun startAsLearner(native: String = "🇺🇸 English") {
        // Session is written before recreate so the restarted activity skips onboarding and opens
        // as a guest.
        Session.nativeLanguage = native
        Session.learningLanguage = "🇪🇸 Español (Spanish)"
        Session.onboarded = true
        Session.isGuest = true
        rule.activityRule.scenario.recreate()
    }

    @Test fun newUserLandsOnOnboardingInTheirLanguage() {
        rule.onNodeWithText("Welcome to Mecora \uD83D\uDC4B").assertExists()
        // The UI follows the native language through assets/localization.json.
        Session.nativeLanguage = "🇨🇳 中文 (Chinese)"
        // Recreating makes the new native language take effect without restarting the process.
        rule.activityRule.scenario.recreate()
        rule.onNodeWithText("我会说").assertExists()
        rule.onNodeWithText("I speak").assertDoesNotExist()
    }

    @Test fun onboardingSavesBothLanguagesAndLoadsTheCatalog() {
        // Both sides start on English, so Start stays off until they differ.
        rule.onNodeWithText("Start learning").assertIsNotEnabled()
        // Index 1 is the second of the two English pickers, which the saved learning language
        // below shows is the learning side.
        rule.onAllNodesWithText("🇺🇸 English")[1].performClick()
        rule.onNodeWithText("Search languages").performTextInput("Spa")
        rule.onNodeWithText("Español (Spanish)", substring = true).performClick()
        rule.onNodeWithText("Start learning").assertIsEnabled().performClick()
        // A new user signs in next; as a guest (Terms ticked) the catalog is the Spanish one.
        rule.onNode(hasClickAction() and !hasSetTextAction() and !hasText("", substring = true) and
            SemanticsMatcher.keyNotDefined(SemanticsProperties.InvisibleToUser)).performClick()
        rule.onNodeWithText("Skip for now →").performClick()
        waitText("En el mercado")
        // The English course title must be absent, proving the catalog followed the chosen
        // language.
        rule.onNodeWithText("Coffee Shop").assertDoesNotExist()
        assertEquals("🇪🇸 Español (Spanish)", Session.learningLanguage)
        assertTrue(Session.onboarded)
    }

    @Test fun learnTabSearchesTheCatalog() {
        startAsLearner()
        waitText("En el mercado")
        // A query that matches nothing brings up the empty state, and clearing restores the list.
        rule.onNodeWithText("Search courses").performTextInput("zzz")
        rule.onNodeWithText("Nothing found").assertExists()
        rule.onNodeWithText("Clear search").performClick()
        rule.onNodeWithText("En el mercado").assertExists()
        // The Featured card opens course creation.
        rule.onNodeWithText("Start creating").performClick()
        // Waits because the creation screen appears after navigation rather than immediately.
        rule.waitUntil(5_000) { rule.onAllNodes(hasText("Create a course")).fetchSemanticsNodes().isNotEmpty() }
    }

    @Test fun exploreShowsTheFeedAndKeepsLikes() {
        startAsLearner()
        rule.onNodeWithText("Explore").performClick()
        waitText("El mercado del sábado")
        rule.onNodeWithText("My morning coffee").assertDoesNotExist()
        rule.onNodeWithContentDescription("Like").performClick()
        rule.onNodeWithContentDescription("Unlike").assertExists()
        // Likes are kept in Session by feed item id.
        assertEquals(setOf("mercado-sabado"), Session.feedLiked)
        // Its premium button opens the paywall sheet right here.
        rule.onNodeWithContentDescription("Go Premium").performClick()
        waitText("Unlimited tutor chat")
    }
}
