/*
 * Prepares the app's shared state when the activity is created: it initializes the session, loads
 * localization, saved app state and the audio cache directory, then shows the root screen in a
 * theme chosen by AppState.isDark().
 */
package food.togo.mecora

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import food.togo.mecora.audio.AudioPlayer
import food.togo.mecora.data.AppState
import food.togo.mecora.data.Localizer
import food.togo.mecora.data.Session
import food.togo.mecora.ui.RootScreen
import food.togo.mecora.ui.theme.MecoraAppTheme

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Session.init(this)
        Localizer.load(this)
        AppState.load()
        AudioPlayer.setCacheDir(cacheDir)
        enableEdgeToEdge()
        // The setup calls above run before setContent, so the first composition sees their
        // results.
        setContent {
            MecoraAppTheme(AppState.isDark()) { RootScreen() }
        }
    }
}
