/*
 * Keeps French labels for choosing a raw transcript over AI as composable lambdas in an object, so
 * each read returns one shared instance.
 */
package fr.norranix.meetingrecorder

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal object ReportModeChoiceSingletons {
    /**
     * The RowScope receiver matches a Material3 button's content slot, so these two can be passed
     * straight in as button content.
     */
    val rawText: @Composable RowScope.() -> Unit =
        @Composable { Text("Texte brut") }
    val keepAi: @Composable RowScope.() -> Unit =
        @Composable { Text("Garder l'IA") }

    val rawTextQuestion: @Composable () -> Unit =
        @Composable { Text("Texte brut, sans IA ?") }

    val rawTextExplanation: @Composable () -> Unit =
        @Composable {
            Text(
                "Le compte rendu sera la transcription telle quelle, sans correction ni synthèse : " +
                    "il risque de contenir des mots mal reconnus, voire des passages incompréhensibles. " +
                    "En échange, aucun texte n'est transmis à une IA sur Internet.",
            )
        }
}
