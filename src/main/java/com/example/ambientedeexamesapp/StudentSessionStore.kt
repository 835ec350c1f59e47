/*
 * Persists the signed-in StudentSession as one JSON string in private SharedPreferences and reads
 * it back. Each save replaces the whole entry.
 */
package com.example.ambientedeexamesapp

import android.content.Context
import com.example.ambientedeexamesapp.data.StudentSession
import org.json.JSONObject

// The signed-in student is kept as JSON under "data" in the "student_session" preferences, the
// key that ExamApp's listener watches and that sign-out removes.
private const val SESSION_PREFS = "student_session"
private const val SESSION_KEY = "data"

fun readStudentSession(context: Context): StudentSession? {
    val raw = context.getSharedPreferences(SESSION_PREFS, Context.MODE_PRIVATE).getString(SESSION_KEY, null)
        ?: return null
    // A corrupt entry, or one missing email or token, gives null just like no session. Missing
    // name or username falls back to empty strings.
    return runCatching {
        val json = JSONObject(raw)
        StudentSession(
            email = json.getString("email"),
            name = json.optString("name"),
            username = json.optString("username"),
            token = json.getString("token")
        )
    }.getOrNull()
}

fun saveStudentSession(context: Context, session: StudentSession) {
    val json = JSONObject()
        .put("email", session.email)
        .put("name", session.name)
        .put("username", session.username)
        .put("token", session.token)
    // apply writes to disk in the background, but a later read in the same process already sees
    // the new value.
    context.getSharedPreferences(SESSION_PREFS, Context.MODE_PRIVATE).edit()
        .putString(SESSION_KEY, json.toString())
        .apply()
}
