/*
 * Checks the messages that ConnectionTest leaves in UploadStatus.state against a local TestServer,
 * for four cases: accepted key, refused key, wrong path and a closed server.
 */
package fr.norranix.meetingrecorder

import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class ConnectionTestTest {

    private fun probe(url: String, key: String): ServerState {
        // run() executes on the calling thread, so the state is already set when it returns.
        ConnectionTest(url, key).run()
        return UploadStatus.state.value
    }

    @Test
    fun onlyTheServersAnswerToTheEmptyProbeCountsAsSuccess() {
        TestServer(key = "cle").use { server ->
            assertEquals(ServerState(true, "Connexion serveur OK"), probe(server.url, "cle"))
            val refused = probe(server.url, "")
            assertTrue(refused.ok == false && refused.message.startsWith("⚠ Clé secrète refusée : vérifiez"))
            val other = probe(server.url.replace("/api/chunk", "/ailleurs"), "cle")
            assertTrue(other.message.startsWith("⚠ Test échoué : réponse HTTP 404 du serveur ("))
        }
        // A server opened and then closed gives an address where nothing listens.
        val closed = TestServer().apply { close() }.url
        val unreachable = probe(closed, "cle")
        assertTrue(unreachable.ok == false && unreachable.message.startsWith("⚠ Serveur non accessible"))
    }
}
