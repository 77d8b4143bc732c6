/*
 * Launches MainActivity once under Robolectric native graphics and lets it settle for a few
 * seconds. It then prints the Compose semantics tree as indented text and saves the window as a
 * PNG. findCompose locates the Compose root inside the activity's view tree, and printNode walks
 * the semantics nodes from that root. The screenshot step is wrapped in runCatching, so a drawing
 * or file failure is printed instead of failing the run.
 */
package food.togo.mecora

import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import food.togo.mecora.stubs.Backend
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowLooper
import java.io.File
import java.time.Duration

/** The start: MainActivity as a user opens it, with the backend stand-in serving. Prints what the
 *  screen shows and writes a PNG of it (target/screen.png). Run through the README's start command. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    @Test
    fun start() {
        println("backend stand-in: " + Backend.ensureStarted())
        ShadowChoreographer.setPaused(true)
        // Frames are tied to the main looper's clock and fall due every 16 ms as the looper is
        // idled.
        ShadowChoreographer.setFrameDelay(Duration.ofMillis(16))
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Forty rounds of a 50 ms real sleep plus 100 ms of looper time: about 2 s of wall time
        // and 4 s of looper time for loads and frames.
        repeat(40) { Thread.sleep(50); ShadowLooper.idleMainLooper(100, java.util.concurrent.TimeUnit.MILLISECONDS) }
        val root = activity.window.decorView
        val compose = findCompose(root) ?: error("no Compose view")
        println("== screen text ==")
        printNode(compose.semanticsOwner.unmergedRootSemanticsNode, "")
        runCatching {
            // Width and height are forced to at least 1 because createBitmap rejects zero sizes,
            // as for a view never laid out.
            val bmp = Bitmap.createBitmap(root.width.coerceAtLeast(1), root.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
            root.draw(Canvas(bmp))
            // The system property "screenshot" overrides the output path.
            val out = File(System.getProperty("screenshot", "target/screen.png"))
            out.outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("screenshot: ${out.absolutePath}")
        }.onFailure { println("no screenshot: $it") }
    }

    /**
     * Depth-first search; the first matching view wins, and null comes back if the tree holds
     * none.
     */
    private fun findCompose(v: View): ViewRootForTest? =
        v as? ViewRootForTest ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { findCompose(g.getChildAt(it)) } }

    private fun printNode(n: SemanticsNode, indent: String) {
        val words = (n.config.getOrNull(SemanticsProperties.Text)?.map { it.text } ?: emptyList()) +
            (n.config.getOrNull(SemanticsProperties.ContentDescription) ?: emptyList()) +
            listOfNotNull(n.config.getOrNull(SemanticsProperties.EditableText)?.text)
        // A node with no text prints nothing and adds no indent, so its children print at its own
        // depth.
        val next = if (words.isEmpty()) indent else { println(indent + words.joinToString(" | ")); "$indent  " }
        n.children.forEach { printNode(it, next) }
    }
}
