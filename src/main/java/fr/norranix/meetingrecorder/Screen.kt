/*
 * Enumerates four fixed screen values with no data or behavior attached.
 */
package fr.norranix.meetingrecorder

enum class Screen {
    MAIN,
    SETTINGS,
    ABOUT,
    PARTICIPANTS,
}
