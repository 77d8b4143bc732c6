/*
 * Builds a JUnit rule that runs init, onboarding and prepare before the wrapped statement. Each
 * test passes its own Description, so prepare can branch on the method name. An exception from
 * prepare stops the test before MainActivity launches.
 */
package food.togo.mecora

import androidx.test.core.app.ApplicationProvider
import food.togo.mecora.data.Session
import org.junit.rules.TestRule
import org.junit.runner.Description
import org.junit.runners.model.Statement

/** Prepares Session before MainActivity starts (order it before the compose rule): onboarding
 *  done, then [prepare] with the test's description. */
fun sessionBeforeLaunch(prepare: (Description) -> Unit) = TestRule { base, d ->
    object : Statement() {
        override fun evaluate() {
            Session.init(ApplicationProvider.getApplicationContext())
            Session.onboarded = true
            prepare(d)
            base.evaluate()
        }
    }
}
