package fr.norranix.meetingrecorder

import android.app.Application
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

/**
 * Starts the app in its host, Robolectric, as the launcher would, and prints the texts of the main
 * screen once the connection test has answered. Not part of the test run: the README's start
 * command names it. -Dserver sets the server address (the stubs/ server by default), -Dkey the key.
 */
@RunWith(AndroidJUnit4::class)
class AppStart {

    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun start() {
        val prefs = AppPreferences(ApplicationProvider.getApplicationContext<Application>())
        prefs.serverUrl = System.getProperty("server") ?: "http://127.0.0.1:8765/api/chunk"
        prefs.apiKey = System.getProperty("key") ?: ""
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.waitUntil(60_000) { UploadStatus.state.value.ok != null }
            compose.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.Text))
                .fetchSemanticsNodes()
                .flatMap { it.config[SemanticsProperties.Text] }
                .forEach { println(it) }
        }
    }
}
