/*
 * Shows the online tests page: it loads every published test once, groups them by subject, and
 * lets the student pick a subject, a difficulty and a test number before the chosen test's card
 * appears last in the list. The screen holds all of its selection and session state in remembered
 * MutableStates and passes the same objects to the workflow composables, so each of them reads and
 * writes one shared selection. The difficulty helpers map a number to one of three labels, and a
 * label back to its numbers and colors. Completion days are stored in SharedPreferences under
 * completionKey. A test runs only once a student session exists; when signed out, the run waits
 * behind the login dialog.
 */
package com.example.ambientedeexamesapp

import android.content.Context
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.ambientedeexamesapp.data.ContentItem
import com.example.ambientedeexamesapp.data.ExamApi
import com.example.ambientedeexamesapp.data.StudentSession
import com.example.ambientedeexamesapp.data.rankingSubjectKey
import com.example.ambientedeexamesapp.ui.theme.border
import com.example.ambientedeexamesapp.ui.theme.muted
import com.example.ambientedeexamesapp.ui.theme.primaryDark
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

// The number of a test within its subject, or null when it has none.
internal fun number(test: ContentItem): Int? = test.testNumber?.trim()?.toIntOrNull()

// The subject a test is grouped under.
internal fun subjectKeyOf(test: ContentItem): String = test.subjectId.ifBlank { rankingSubjectKey(test.subject) }

// Test numbers 1–5 are easy, 6–10 medium and 11 up hard.
internal fun difficulty(number: Int?): String = when {
    // A missing number counts as easy. For example, 7 gives "Médio" and 12 gives "Difícil".
    number == null || number <= 5 -> "Fácil"
    number <= 10 -> "Médio"
    else -> "Difícil"
}

/**
 * The reverse of difficulty, for listing number cards. Any label not matched, including "Fácil",
 * gets 1 to 5, and "Difícil" lists only 11 to 15.
 */
internal fun difficultyNumbers(difficulty: String): List<Int> = when (difficulty) {
    "Médio" -> (6..10).toList()
    "Difícil" -> (11..15).toList()
    else -> (1..5).toList()
}

/**
 * Any label other than "Médio" or "Difícil" falls to the last color.
 */
internal fun difficultyColor(difficulty: String): Color = when (difficulty) {
    "Médio" -> Color(0xFFB45309)
    "Difícil" -> Color(0xFFB91C1C)
    else -> Color(0xFF15803D)
}

/**
 * The light fill paired with difficultyColor, which TestNumberCard uses behind a selected number.
 */
internal fun difficultySurface(difficulty: String): Color = when (difficulty) {
    "Médio" -> Color(0xFFFEF3C7)
    "Difícil" -> Color(0xFFFEE2E2)
    else -> Color(0xFFDCFCE7)
}

// Where the day a test was completed is stored, per mode, subject and number.
internal fun completionKey(mode: String, subjectKey: String, number: Int): String = "completed:$mode:$subjectKey:$number"

/**
 * Locale.US keeps the digits and pattern fixed whatever the device language, so stored days
 * compare as plain strings.
 */
internal fun completionDay(): String = SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date())

// Brings the chosen test's card, the list's last item, into view.
internal suspend fun scrollToTest(listState: LazyListState) {
    // totalItemsCount - 1 is the last index, and coerceAtLeast(0) turns an empty list's -1 into 0.
    listState.animateScrollToItem((listState.layoutInfo.totalItemsCount - 1).coerceAtLeast(0))
}

@Composable
internal fun SubjectGroupContent(group: SubjectGroup) {
    Column(Modifier.padding(horizontal = 14.dp, vertical = 11.dp)) {
        Text(group.label, color = primaryDark, fontWeight = FontWeight.Bold)
        // The meta line, such as "3 testes", is skipped when blank.
        if (group.meta.isNotBlank()) Text(group.meta, color = muted, fontSize = 12.sp)
    }
}

@Composable
internal fun DifficultyIcon(level: String, selected: Boolean) {
    // A selected level's dot is drawn at 10dp instead of 8dp.
    Box(
        Modifier
            .size(if (selected) 10.dp else 8.dp)
            .clip(CircleShape)
            .background(difficultyColor(level))
    )
}

// A test number to pick; numbers without a published test are off, completed ones carry a tick.
@Composable
internal fun TestNumberCard(
    value: Int,
    selectedDifficulty: String,
    hasTest: Boolean,
    completed: Boolean,
    selected: Boolean,
    modifier: Modifier,
    onClick: () -> Unit,
) {
    // enabled = hasTest makes numbers without a test unclickable. Selection switches to the
    // difficulty's fill and a 2dp colored border.
    Surface(
        onClick = onClick,
        enabled = hasTest,
        modifier = modifier,
        shape = RoundedCornerShape(14.dp),
        color = if (selected) difficultySurface(selectedDifficulty) else Color.White,
        border = BorderStroke(if (selected) 2.dp else 1.dp, if (selected) difficultyColor(selectedDifficulty) else border)
    ) {
        Text(
            text = if (completed) "Teste $value ✓" else "Teste $value",
            modifier = Modifier.padding(vertical = 12.dp),
            color = if (hasTest) primaryDark else muted.copy(alpha = 0.5f),
            fontWeight = FontWeight.SemiBold,
            textAlign = TextAlign.Center
        )
    }
}

/**
 * Testes Online: subject, then difficulty and test number, then the chosen test's card, from which
 * the runner opens (after login when signed out).
 */
@Composable
fun OnlineTestsScreen(student: StudentSession?) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val listState = rememberLazyListState()
    // The preferences are remembered per context, so they are fetched once rather than on every
    // recomposition.
    val prefs = remember(context) { context.getSharedPreferences("online_test_completion", Context.MODE_PRIVATE) }
    val loading = remember { mutableStateOf(true) }
    var tests by remember { mutableStateOf(emptyList<ContentItem>()) }
    var introduction by remember { mutableStateOf("") }
    var message by remember { mutableStateOf<UserMessage?>(null) }
    val selectedSubjectKey = remember { mutableStateOf("") }
    val selectedTestNumber = remember { mutableStateOf<Int?>(null) }
    val selectedDifficulty = remember { mutableStateOf("Fácil") }
    val subjectsExpanded = remember { mutableStateOf(true) }
    // Captured once on first composition and handed on as state, so the workflow card compares
    // stored days against this value.
    val today = remember { mutableStateOf(completionDay()) }
    // Incremented by the runner's onFinished and passed to WorkflowCardContent, which gives it a
    // value that changes after each finished run.
    val completionRevision = remember { mutableIntStateOf(0) }
    // A local copy, because logging in from this screen replaces the session without the parent
    // passing a new one.
    val studentState = remember { mutableStateOf(student) }
    val authFor = remember { mutableStateOf<ContentItem?>(null) }
    val runningTest = remember { mutableStateOf<ContentItem?>(null) }
    // Syncs the copy whenever the parent does pass a different session.
    LaunchedEffect(student) { studentState.value = student }

    // Runs both for the first load and for page refresh. loading stays true throughout, so the
    // refresh registration sees the screen as busy.
    suspend fun load() {
        loading.value = true
        // On failure the previous tests stay in place and only a message is shown.
        runCatching { ExamApi.content("testes-online", "secundario", pageSize = 300) }
            .onSuccess { tests = it }
            .onFailure { message = it.toUserMessage() }
        // A failed introduction keeps the previous text silently.
        introduction = runCatching { ExamApi.portalIntroduction(false) }.getOrDefault(introduction)
        loading.value = false
    }
    LaunchedEffect(Unit) { load() }
    RegisterPageRefresh(busy = loading.value) { load() }

    // Tests are grouped by subjectKeyOf and labelled from the first item's subject. For example,
    // three tests with blank subjectId and subject "Física" form one group labelled "Física" with
    // meta "3 testes". Groups are sorted by label.
    val subjectGroups = tests.groupBy(::subjectKeyOf)
        .map { (key, items) -> SubjectGroup(key, items.first().subject.ifBlank { "Disciplina" }, "${items.size} testes") }
        .sortedBy { it.label }
    val subjectTests = tests.filter { subjectKeyOf(it) == selectedSubjectKey.value }
    val selectedGroup = subjectGroups.firstOrNull { it.key == selectedSubjectKey.value }
    // Null until a number is picked or when no test has that number. With duplicate numbers, the
    // first one in server order is used.
    val selectedTest = subjectTests.firstOrNull { number(it) == selectedTestNumber.value }

    LazyColumn(
        state = listState,
        contentPadding = PaddingValues(14.dp, 18.dp, 14.dp, 30.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp)
    ) {
        item {
            Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                Text("Testes Online", color = primaryDark, style = MaterialTheme.typography.headlineMedium)
                if (introduction.isNotBlank()) Text(introduction, color = muted, fontSize = 13.sp)
            }
        }
        // The lives card is listed only while signed in.
        studentState.value?.let { signedIn -> item { StudentLivesCard(signedIn) } }
        item {
            OnlineTestsWorkflowScreenItem(
                subjectGroups, loading, scope, listState, selectedSubjectKey, selectedTestNumber,
                selectedDifficulty, subjectsExpanded
            )
        }
        // The workflow card appears only once the selected key matches an existing group.
        if (selectedGroup != null) {
            item {
                // WorkflowCardContent returns a ColumnScope content lambda, which is invoked
                // inside the card's padded column.
                val workflow = WorkflowCardContent(
                    selectedDifficulty, selectedTestNumber, subjectTests, scope, listState, today,
                    completionRevision, selectedSubjectKey, studentState, prefs
                )
                Card(
                    Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(22.dp),
                    colors = CardDefaults.cardColors(containerColor = Color.White),
                    border = BorderStroke(1.dp, border)
                ) { Column(Modifier.padding(16.dp)) { workflow(this) } }
            }
        }
        // This card is the list's last item, which is what scrollToTest scrolls to.
        if (selectedTest != null) {
            item {
                Card(
                    Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(22.dp),
                    colors = CardDefaults.cardColors(containerColor = Color(0xFFEFF6FF)),
                    border = BorderStroke(1.dp, border)
                ) { OnlineTestCardContent(selectedTest, selectedGroup, studentState, authFor, runningTest) }
            }
        }
    }

    // Signed out, the test opens once the student has logged in.
    authFor.value?.let { pending ->
        StudentAccessDialog(
            onDismiss = { authFor.value = null },
            onSuccess = { session ->
                saveStudentSession(context, session)
                studentState.value = session
                authFor.value = null
                runningTest.value = pending
            }
        )
    }
    val running = runningTest.value
    val session = studentState.value
    // Both are needed. A signed-out student reaches this point only after the login dialog has set
    // runningTest.
    if (running != null && session != null) {
        OnlineTestRunner(
            test = running,
            student = session,
            onBack = { runningTest.value = null },
            onFinished = { completionRevision.intValue += 1 },
            onSubmit = { answers, seconds, mode, accessId ->
                ExamApi.submitTest(running.id, session.email, session.name, answers, seconds, mode, accessId, session.token)
            },
        )
    }
    // Dismissing the popup clears the message.
    UserMessagePopup(message) { message = null }
}
