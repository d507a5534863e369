package fr.norranix.meetingrecorder

/** État du serveur : [ok] peut être null (état inconnu), [message] décrit
 *  cet état. */
data class ServerState(val ok: Boolean?, val message: String)
