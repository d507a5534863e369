/*
 * Shows two radio rows bound to prefs.useAi, with a local copy that drives recomposition; setMode
 * writes both together. Picking raw text while AI is on only opens a dialog, and the preference
 * changes only on its confirm button. Back, a tap outside or the keep-AI button leave AI on.
 * Picking AI, or picking raw when raw is already chosen, takes effect at once with no dialog.
 */
package fr.norranix.meetingrecorder

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role

/**
 * Choix du compte rendu, avant la réunion : rédigé par l'IA ou texte brut.
 * Passer au texte brut demande confirmation ; revenir à l'IA, non.
 */
@Composable
fun ReportModeChoice(prefs: AppPreferences) {
    var useAi by remember { mutableStateOf(prefs.useAi) }
    var asking by remember { mutableStateOf(false) }
    val setMode = { ai: Boolean ->
        prefs.useAi = ai
        useAi = ai
    }

    Column(Modifier.selectableGroup()) {
        ModeOption("Compte rendu rédigé par l'IA", selected = useAi) { setMode(true) }
        ModeOption("Transcription brute", selected = !useAi) { if (useAi) asking = true }
    }
    if (asking) {
        AlertDialog(
            onDismissRequest = { asking = false },
            confirmButton = {
                TextButton(onClick = { setMode(false); asking = false }, content = ReportModeChoiceSingletons.rawText)
            },
            dismissButton = {
                TextButton(onClick = { asking = false }, content = ReportModeChoiceSingletons.keepAi)
            },
            title = ReportModeChoiceSingletons.rawTextQuestion,
            text = ReportModeChoiceSingletons.rawTextExplanation,
        )
    }
}

/**
 * The whole row is the selectable target with a radio-button role, and the RadioButton's onClick
 * is null. A tap anywhere on the row therefore selects it, and accessibility services see a single
 * control.
 */
@Composable
private fun ModeOption(label: String, selected: Boolean, onClick: () -> Unit) {
    Row(
        Modifier.selectable(selected = selected, onClick = onClick, role = Role.RadioButton),
        verticalAlignment = Alignment.CenterVertically
    ) {
        RadioButton(selected = selected, onClick = null)
        Text(label)
    }
}
