/*
 * Exercises e-mail sign-in on MainActivity with Backend serving. A code is requested, the dev code
 * shown on screen is read back and typed in, then Terms are ticked and Log in is pressed. The
 * RuleChain runs the Session setup before the compose rule launches the activity. As a result, the
 * activity starts with onboarding done and, for one test picked by method name, a token already
 * set. Fields are found by position among nodes with a set-text action: index 0 is the e-mail box
 * and index 1 is the code box.
 */
package food.togo.mecora

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import food.togo.mecora.data.Session
import food.togo.mecora.stubs.Backend
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.junit.runners.model.Statement

/** E-mail code sign-in on AuthScreen, and a token the server no longer knows. */
@RunWith(AndroidJUnit4::class)
class AuthTest {
    /**
     * Not annotated as a rule itself. It runs only through the chain's around call, which places
     * it inside the Session setup.
     */
    private val compose = createAndroidComposeRule<MainActivity>()

    // Before the activity starts: onboarding is done, and the expiry test holds a stale token.
    @get:Rule val rule: RuleChain = RuleChain.outerRule { base, description ->
        object : Statement() {
            override fun evaluate() {
                Session.init(ApplicationProvider.getApplicationContext())
                Session.onboarded = true
                // Only this test starts with a token; the others start signed out.
                if (description.methodName == "unknownTokenReturnsToSignIn") Session.token = "token-the-server-never-issued"
                base.evaluate()
            }
        }
    }.around(compose)

    companion object {
        @BeforeClass @JvmStatic fun up() { Backend.ensureStarted() }
    }

    /**
     * Indexes follow the order of the semantics tree. The code field counts only once the screen
     * shows it.
     */
    private fun field(i: Int) = compose.onAllNodes(hasSetTextAction())[i]
    /**
     * Waits up to 10 s. Substring matching is needed for labels that carry the code after a fixed
     * prefix.
     */
    private fun waitForText(text: String, substring: Boolean = false) =
        compose.waitUntil(10_000) { compose.onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty() }

    /** Sends a code to [email] and returns the dev code the screen shows. */
    private fun sendCode(email: String): String {
        field(0).performTextInput(email)
        compose.onNodeWithText("Send code").performClick()
        waitForText("dev code:", substring = true)
        val shown = compose.onAllNodesWithText("dev code:", substring = true)[0].fetchSemanticsNode()
        // Reads the first Text entry of the label and strips the prefix, which must be exactly
        // "dev code: " or the code comes back with extra text.
        return shown.config[SemanticsProperties.Text].first().text.removePrefix("dev code: ")
    }

    private fun tickTermsAndLogIn() {
        // The Terms checkbox is the one visible clickable without any text.
        compose.onNode(
            hasClickAction() and !hasSetTextAction() and !hasText("", substring = true) and
                SemanticsMatcher.keyNotDefined(SemanticsProperties.InvisibleToUser),
        ).performScrollTo().performClick()
        // Scrolled into view before the click because the form can run past the visible area.
        compose.onNodeWithText("Log in").performScrollTo().performClick()
    }

    @Test fun signInWithEmailCode() {
        // The address is mixed case; the assertions below expect Session to hold it in lower case.
        val code = sendCode("Ann@Example.com")
        // Six characters: the length the screen's code must have.
        assertEquals(6, code.length)
        field(1).performTextInput(code)
        tickTermsAndLogIn()
        waitForText("Explore")
        compose.onNodeWithText("Me").assertExists()
        assertNotNull(Session.token)
        assertEquals("ann@example.com", Session.userEmail)
        // The remembered address is lower-cased as well.
        assertEquals("ann@example.com", Session.rememberedEmail())
    }

    @Test fun badAddressRefused() {
        // Without "@" and "." the button stays off; an address the server rejects shows its reason.
        field(0).performTextInput("abc")
        compose.onNodeWithText("Send code").assertIsNotEnabled()
        field(0).performTextClearance()
        // Contains both "@" and "." so the button is enabled, but the server refuses the address.
        field(0).performTextInput("me@mail.")
        compose.onNodeWithText("Send code").performClick()
        waitForText("That email address doesn't look right.")
        compose.onNodeWithText("dev code:", substring = true).assertDoesNotExist()
    }

    @Test fun wrongCodeShowsServerError() {
        val code = sendCode("bob@example.com")
        // Changes only the last digit. For example, code 123459 gives (9 + 1) % 10 = 0 and becomes
        // 123450, which always differs from the real code. This expects the last character to be a
        // digit.
        field(1).performTextInput(code.dropLast(1) + ((code.last() - '0' + 1) % 10))
        tickTermsAndLogIn()
        waitForText("That code is wrong or has expired.")
        // A failed log-in leaves Session without a token.
        assertNull(Session.token)
    }

    @Test fun unknownTokenReturnsToSignIn() {
        // The resume check (me) answers 401, Net ends the session and RootScreen shows sign-in.
        waitForText("Send code")
        // The token set before launch has been cleared.
        assertNull(Session.token)
        compose.onNodeWithText("Explore").assertDoesNotExist()
    }
}
