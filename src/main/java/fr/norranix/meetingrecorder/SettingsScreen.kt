/*
 * Edits the instructions, server address and key in local copies loaded once from prefs. Save
 * writes all three and starts a new connection test, while Back drops the edits. The report
 * template is handled apart from that: a picked file goes through ReportTemplate.load and store,
 * and its display name is saved as soon as storing succeeds, whichever button is pressed
 * afterwards. Default model removes the stored file and clears the name, and template problems
 * show as a red line under the name.
 */
package fr.norranix.meetingrecorder

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import java.io.IOException

/**
 * Réglages : consigne, adresse du serveur et clé secrète, gardées par « Enregistrer »
 * seulement. Le modèle Word, lui, est remplacé dès qu'il est choisi.
 */
@Composable
fun SettingsScreen(modifier: Modifier, onDone: () -> Unit) {
    val context = LocalContext.current
    val prefs = remember { AppPreferences(context) }
    var instructions by remember { mutableStateOf(prefs.instructions) }
    var serverUrl by remember { mutableStateOf(prefs.serverUrl) }
    var apiKey by remember { mutableStateOf(prefs.apiKey) }
    var templateName by remember { mutableStateOf(prefs.templateName) }
    // null means there is no error to show. A new pick or a successful reset replaces it.
    var templateError by remember { mutableStateOf<String?>(null) }

    val pickTemplate = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        if (uri != null) {
            // The try yields the error text: null when the file is stored, a fixed message when
            // store returns false, or the IOException's message. A rejected file leaves the
            // previous template and name in place, as the test checks after a too-big pick.
            templateError = try {
                if (ReportTemplate.store(context, ReportTemplate.load(context, uri))) {
                    // The name comes from the picked URI and goes straight to prefs, so Back does
                    // not undo it.
                    templateName = ReportTemplate.displayName(context, uri)
                    prefs.templateName = templateName
                    null
                } else {
                    "enregistrement du modèle impossible"
                }
            } catch (e: IOException) {
                e.message
            }
        }
    }

    Column(
        modifier = modifier
            .fillMaxSize()
            .padding(24.dp)
            .verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        Text("Réglages", style = MaterialTheme.typography.headlineSmall)
        OutlinedTextField(
            instructions, { instructions = it },
            label = SettingsScreenSingletons.writingInstructions,
            modifier = Modifier.fillMaxWidth()
        )
        OutlinedTextField(
            serverUrl, { serverUrl = it },
            label = SettingsScreenSingletons.serverAddress,
            singleLine = true,
            modifier = Modifier.fillMaxWidth()
        )
        OutlinedTextField(
            apiKey, { apiKey = it },
            label = SettingsScreenSingletons.secretKey,
            singleLine = true,
            modifier = Modifier.fillMaxWidth()
        )

        // An empty name means no template is stored here, so the screen names the server's own
        // model.
        Text("Modèle de compte rendu : " + templateName.ifEmpty { "celui du serveur" })
        templateError?.let { Text("⚠ $it", color = MaterialTheme.colorScheme.error) }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            OutlinedButton(
                onClick = { pickTemplate.launch(arrayOf(ReportTemplate.MIME_TYPE)) },
                content = SettingsScreenSingletons.chooseDocx
            )
            // The name and error are cleared only when removing the stored file succeeds;
            // otherwise the screen stays as it was.
            OutlinedButton(
                onClick = {
                    if (ReportTemplate.store(context, null)) {
                        prefs.templateName = ""
                        templateName = ""
                        templateError = null
                    }
                },
                content = SettingsScreenSingletons.defaultModel
            )
        }

        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            OutlinedButton(onClick = onDone, content = SettingsScreenSingletons.back)
            // Save is the only path that writes the three text fields, and it puts them in prefs
            // before the test reads them back.
            Button(
                onClick = {
                    prefs.instructions = instructions
                    prefs.serverUrl = serverUrl
                    prefs.apiKey = apiKey
                    // The test reads the saved values, which AppPreferences has trimmed.
                    ConnectionTest(prefs.serverUrl, prefs.apiKey).start()
                    onDone()
                },
                content = SettingsScreenSingletons.save
            )
        }
    }
}
