/*
 * Renders a scrollable information page with headings, the installed version, descriptive
 * paragraphs, credits and two buttons. The version string comes from the private helper below,
 * which asks the package manager and falls back to a fixed label. One button hands a fixed web
 * address to the composition's URI handler. The other only invokes the caller's close callback, so
 * showing and hiding this screen is left entirely to the caller.
 */
package fr.norranix.meetingrecorder

import android.content.Context
import android.content.pm.PackageManager
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.unit.dp

@Composable
fun AboutScreen(modifier: Modifier, onClose: () -> Unit) {
    val context = LocalContext.current
    // Called in the composable body without remember, so the package lookup runs again on every
    // recomposition of this function.
    val version = versionName(context)
    val uriHandler = LocalUriHandler.current

    // Padding comes before verticalScroll, so the 24 dp inset stays fixed while the content
    // scrolls inside it. The scroll offset survives recomposition through rememberScrollState.
    Column(
        modifier = modifier
            .fillMaxSize()
            .padding(24.dp)
            .verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalAlignment = Alignment.Start
    ) {
        Text("À propos", style = MaterialTheme.typography.headlineSmall)
        Text("MeetingReport Mobile", style = MaterialTheme.typography.titleLarge)
        Text("Version $version")
        Text(
            "Enregistre une réunion sur le téléphone et l'envoie au fur et à mesure, " +
                "par blocs de 30 secondes, au serveur MeetingReport du PC. Le serveur " +
                "transcrit l'audio, envoie le texte brut par mail dès la fin de la " +
                "réunion, puis le compte rendu corrigé en PDF et au format Word."
        )

        Text("Fonctionnement", style = MaterialTheme.typography.titleMedium)
        Text(
            "• Audio encodé en Opus, envoyé à travers le réseau privé Tailscale.\n" +
                "• Un bloc n'est effacé du téléphone qu'après accord du serveur.\n" +
                "• « Importer un enregistrement » envoie un appel enregistré ou une " +
                "réunion Teams ou Zoom, découpé et compressé comme une réunion enregistrée.\n" +
                "• Le compte rendu remplit le modèle Word choisi dans les réglages " +
                "(sinon celui du serveur), selon la consigne de rédaction et la liste " +
                "des personnes présentes.\n" +
                "• La clé secrète des réglages identifie ce téléphone auprès du serveur."
        )

        Text("Auteur", style = MaterialTheme.typography.titleMedium)
        Text("Jean Dupont")

        Text("Composants", style = MaterialTheme.typography.titleMedium)
        Text("Android Jetpack et Jetpack Compose (licence Apache 2.0).")

        // The address goes to LocalUriHandler, which on Android passes it to whichever app handles
        // the link instead of showing anything inside this screen.
        OutlinedButton(
            onClick = { uriHandler.openUri("https://guide.example/guide.html") }
        ) { Text("Guide utilisateur en ligne") }
        Button(onClick = onClose) { Text("Fermer") }
    }
}

/**
 * Always yields a non-null string: a missing package entry and a null versionName both become the
 * same fallback label.
 */
private fun versionName(context: Context): String {
    return try {
        // Suppresses the deprecation of the getPackageInfo overload that takes integer flags,
        // which API 33 replaced with the PackageInfoFlags variant.
        @Suppress("DEPRECATION")
        context.packageManager.getPackageInfo(context.packageName, 0).versionName
            ?: "inconnue"
    } catch (e: PackageManager.NameNotFoundException) {
        "inconnue"
    }
}
