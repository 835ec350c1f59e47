package com.example.ambientedeexamesapp

import android.content.Context
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.example.ambientedeexamesapp.data.ContentItem
import com.example.ambientedeexamesapp.data.ExamApi
import com.example.ambientedeexamesapp.data.OlympiadItem
import com.example.ambientedeexamesapp.data.StudentSession
import com.example.ambientedeexamesapp.data.StudentWallet
import com.example.ambientedeexamesapp.data.TestResult
import org.json.JSONArray
import org.json.JSONObject

/**
 * Each read/write pair below only gets or sets the wrapped state value.
 */
private fun readIntroduction(delegate: MutableState<String>): String = delegate.value

private fun writeIntroduction(delegate: MutableState<String>, value: String) {
    delegate.value = value
}

private fun readPublishedResult(delegate: MutableState<TestResult?>): TestResult? = delegate.value

private fun writePublishedResult(delegate: MutableState<TestResult?>, value: TestResult?) {
    delegate.value = value
}

private fun readOpeningCorrection(delegate: MutableState<Boolean>): Boolean = delegate.value

private fun writeOpeningCorrection(delegate: MutableState<Boolean>, value: Boolean) {
    delegate.value = value
}

private fun readData(delegate: MutableState<List<OlympiadItem>>): List<OlympiadItem> = delegate.value

private fun writeData(delegate: MutableState<List<OlympiadItem>>, value: List<OlympiadItem>) {
    delegate.value = value
}

private fun readSelectedSubject(delegate: MutableState<String>): String = delegate.value

private fun writeSelectedSubject(delegate: MutableState<String>, value: String) {
    delegate.value = value
}

private fun readStudent(delegate: MutableState<StudentSession?>): StudentSession? = delegate.value

private fun writeStudent(delegate: MutableState<StudentSession?>, value: StudentSession?) {
    delegate.value = value
}

private fun readSelected(delegate: MutableState<OlympiadItem?>): OlympiadItem? = delegate.value

private fun writeSelected(delegate: MutableState<OlympiadItem?>, value: OlympiadItem?) {
    delegate.value = value
}

private fun readAuthOpen(delegate: MutableState<Boolean>): Boolean = delegate.value

private fun writeAuthOpen(delegate: MutableState<Boolean>, value: Boolean) {
    delegate.value = value
}

private fun readLoading(delegate: MutableState<Boolean>): Boolean = delegate.value

private fun writeLoading(delegate: MutableState<Boolean>, value: Boolean) {
    delegate.value = value
}

/**
 * The refresh counter is read and written through intValue, which keeps it as a plain Int.
 */
private fun readRefresh(delegate: MutableIntState): Int = delegate.intValue

private fun writeRefresh(delegate: MutableIntState, value: Int) {
    delegate.intValue = value
}

private fun readMessage(delegate: MutableState<UserMessage?>): UserMessage? = delegate.value

private fun writeMessage(delegate: MutableState<UserMessage?>, value: UserMessage?) {
    delegate.value = value
}

private fun readWallet(delegate: MutableState<StudentWallet?>): StudentWallet? = delegate.value

private fun writeWallet(delegate: MutableState<StudentWallet?>, value: StudentWallet?) {
    delegate.value = value
}

private fun onStudentAuthenticated(
    context: Context,
    studentDelegate: MutableState<StudentSession?>,
    authOpenDelegate: MutableState<Boolean>,
    session: StudentSession
) {
    // The session is set in state, then saved to the context, and only then is the auth dialog
    // closed. Once the dialog is gone, a student is already present.
    writeStudent(studentDelegate, session)
    saveStudentSession(context, session)
    writeAuthOpen(authOpenDelegate, false)
}

// ---------------------------------------------------------------------------
//  OLIMPÍADA RODADA NO TELEFONE — usa o executor GENÉRICO (OnlineTestRunner).
//  Monta um ContentItem sintético a partir da olimpíada e entrega ao MESMO
//  runner que roda as parciais/provas.
// ---------------------------------------------------------------------------

@Composable
private fun MobileOlympiadRunner(
    olympiad: OlympiadItem,
    student: StudentSession,
    onClose: () -> Unit,
    onDone: () -> Unit
) {
    val session = student
    // Rebuilt only when the olympiad changes. The question count is the largest of questionCount,
    // the number of questions and 1; for example, questionCount 0 with 3 questions gives 3. The
    // option count is clamped to 2..5, so 7 becomes 5 and 1 becomes 2.
    val test = remember(olympiad) {
        ContentItem(
            olympiad.id,
            olympiad.name,
            "",
            "",
            "",
            "",
            olympiad.subject,
            "",
            "",
            olympiad.description,
            olympiad.status,
            "Resolver",
            olympiad.fileUrl,                // opcional: prova em PDF
            null,
            olympiad.questionCount.coerceAtLeast(olympiad.questions.size).coerceAtLeast(1),
            olympiad.optionCount.coerceIn(2, 5),
            JSONArray().apply {
                // Each question becomes {"text": ..., "options": [...]} in list order. An empty
                // question list yields "[]".
                olympiad.questions.forEach { q ->
                    put(JSONObject().put("text", q.text).put("options", JSONArray(q.options)))
                }
            }.toString(),
            null,
            true
        )
    }
    // onFinished does nothing here, so onClose and then onDone run only through onBack. The
    // answers go to submitOlympiad with the student's email and token, and the third callback
    // argument is ignored.
    OnlineTestRunner(
        test = test,
        student = session,
        // Fecha o runner e avisa a conclusão.
        onBack = { onClose(); onDone() },
        onFinished = { },
        onSubmit = { answers, seconds, _, folder ->
            ExamApi.submitOlympiad(olympiad.id, session.email, answers, seconds, folder, session.token)
        },
        allowReview = true,
        namespace = "olympiad",
        label = "OLIMPÍADA",
        // Uma hora de prova.
        timerSeconds = 3600,
        lockWhenTimeUp = true
    )
}
