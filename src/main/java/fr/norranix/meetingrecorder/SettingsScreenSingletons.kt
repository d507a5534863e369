/*
 * Keeps French labels for a settings screen as composable lambdas in an object, so each read
 * returns the same instance; RowScope ones fit button content, the rest plain slots.
 */
package fr.norranix.meetingrecorder

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal object SettingsScreenSingletons {
    val chooseDocx: @Composable RowScope.() -> Unit =
        @Composable { Text("Choisir un .docx") }
    val defaultModel: @Composable RowScope.() -> Unit =
        @Composable { Text("Modèle par défaut") }

    val writingInstructions: @Composable () -> Unit =
        @Composable { Text("Consigne de rédaction pour l'IA") }

    val serverAddress: @Composable () -> Unit =
        @Composable { Text("Adresse du serveur") }

    /**
     * The label tells the user to leave the field empty when there is no key.
     */
    val secretKey: @Composable () -> Unit =
        @Composable { Text("Clé secrète (vide si aucune)") }

    val back: @Composable RowScope.() -> Unit =
        @Composable { Text("Retour") }

    val save: @Composable RowScope.() -> Unit =
        @Composable { Text("Enregistrer") }
}
