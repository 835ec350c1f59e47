/*
 * Runs one sitting of an online test or olympiad inside a full-screen dialog. A server call grants
 * an access id, which starts a one-second countdown and a 30-second study-session heartbeat. The
 * answers are sent through onlineTestRunnerSubmit when the student confirms, or through
 * onlineTestAutoSubmit when the countdown reaches zero. The sitting's state lives in remembered
 * Compose states created by OnlineTestRunner and handed by reference to the submit, error, ad and
 * navigation helpers, so a change made by any of them redraws whatever reads it. Order matters:
 * nothing counts down or sends until accessId is non-blank and startedAt is set, and a successful
 * send sets alreadyResolved so it is not repeated.
 */
package com.example.ambientedeexamesapp

import android.content.Context
import android.content.SharedPreferences
import android.os.SystemClock
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.example.ambientedeexamesapp.data.ContentItem
import com.example.ambientedeexamesapp.data.ExamApi
import com.example.ambientedeexamesapp.data.StudentSession
import com.example.ambientedeexamesapp.data.StudentWallet
import com.example.ambientedeexamesapp.data.TestResult
import com.example.ambientedeexamesapp.data.userErrorMessage
import com.example.ambientedeexamesapp.ui.theme.PrimaryDark
import com.example.ambientedeexamesapp.ui.theme.muted
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

// One question of a test: its text and its options in letter order.
data class QuestionData(val text: String, val options: List<String>)

// The questions a test carries as JSON, [{"text": ..., "options": [...]}]; anything else gives none.
internal fun questionsOf(test: ContentItem): List<QuestionData> = runCatching {
    /**
     * Text that is not a JSON array makes the constructor throw, and the enclosing runCatching
     * turns that into an empty list rather than an error.
     */
    val array = JSONArray(test.questions.orEmpty())
    (0 until array.length()).map { index ->
        val item = array.optJSONObject(index) ?: JSONObject()
        val options = item.optJSONArray("options") ?: JSONArray()
        // optString gives an empty string for a missing key and converts non-string values to
        // text, so a numeric option still shows.
        QuestionData(item.optString("text"), (0 until options.length()).map { options.optString(it) })
    }
}.getOrDefault(emptyList())

// Remaining time as mm:ss, or h:mm:ss from one hour up.
internal fun formatTime(seconds: Int): String {
    // Negative input is clamped, so -5 seconds shows as 00:00.
    val left = seconds.coerceAtLeast(0)
    // Minutes are taken modulo 60 only in the hour form, so 3725 gives 1:02:05 and 3599 gives
    // 59:59.
    return if (left >= 3_600) "%d:%02d:%02d".format(left / 3_600, left / 60 % 60, left % 60)
    else "%02d:%02d".format(left / 60, left % 60)
}

/**
 * Sits a test or an olympiad: opening takes its lives on the server, the timer runs down the
 * access window the server grants, answers go to [onSubmit] (answers, seconds, mode, access id)
 * when the student confirms or when the time is up, and the result and its correction follow.
 * While it runs the screen is protected from capture and a study session is kept alive.
 */
@Composable
fun OnlineTestRunner(
    test: ContentItem,
    student: StudentSession,
    onBack: () -> Unit,
    onFinished: (TestResult) -> Unit,
    onSubmit: suspend (List<String>, Int, String, String) -> TestResult,
    allowReview: Boolean = true,
    namespace: String = "online_test",
    label: String = "TESTE ONLINE",
    timerSeconds: Int? = null,
    lockWhenTimeUp: Boolean = true,
) {
    TrackUsageScreen(namespace)
    PausePageRefresh(true)
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // The ad controller is rebuilt only when the context changes, not on every recomposition.
    val rewardedAd = remember(context) { RewardedAdController(context) }
    // The questions are parsed once per test object instead of on each redraw.
    val questions = remember(test) { questionsOf(test) }
    val answers = remember(test.id) {
        // There is one slot per question, a blank string meaning unanswered, sized to the larger
        // of the declared and parsed counts and never below one. For example, questionCount 20
        // with a PDF and no parsed questions gives 20 slots, and 0 with 0 gives 1. Keying on
        // test.id resets the answers when another test is shown.
        mutableStateListOf<String>().apply { repeat(test.questionCount.coerceAtLeast(questions.size).coerceAtLeast(1)) { add("") } }
    }
    // This stays blank until the server grants access, and that blank value is what keeps the
    // timer and heartbeat idle and lets back close the runner.
    val accessId = remember { mutableStateOf("") }
    val page = remember { mutableIntStateOf(0) }
    val timeLeft = remember { mutableIntStateOf(0) }
    val result = remember { mutableStateOf<TestResult?>(null) }
    val pendingResult = remember { mutableStateOf(false) }
    val submitting = remember { mutableStateOf(false) }
    val checking = remember { mutableStateOf(false) }
    val wallet = remember { mutableStateOf<StudentWallet?>(null) }
    val confirmation = remember { mutableStateOf<String?>(null) }
    val operationLabel = remember { mutableStateOf("") }
    val resultSummaryVisible = remember { mutableStateOf(false) }
    val correctionAccessOpen = remember { mutableStateOf(false) }
    val correctionViewerOpen = remember { mutableStateOf(false) }
    val livesOpen = remember { mutableStateOf(false) }
    val operationError = remember { mutableStateOf<String?>(null) }
    val message = remember { mutableStateOf<UserMessage?>(null) }
    val openingError = remember { mutableStateOf<String?>(null) }
    val opening = remember { mutableStateOf(true) }
    // Incrementing this relaunches the opening effect below.
    val openingRetry = remember { mutableIntStateOf(0) }
    val rewardedAdOpen = remember { mutableStateOf(false) }
    val purchaseProvider = remember { mutableStateOf<String?>(null) }
    val answerAdvanceJob = remember { mutableStateOf<Job?>(null) }
    // Zero means the sitting has not been opened, and submit refuses to send while it is zero.
    val startedAt = remember { mutableLongStateOf(0L) }
    // This becomes true once the server has accepted the answers, blocking any second send.
    val alreadyResolved = remember { mutableStateOf(false) }
    val testMode = remember { mutableStateOf("") }
    val sessionToken = remember { mutableStateOf("") }
    // Each namespace keeps its completions in its own private preferences file.
    val prefs = remember(context) { context.getSharedPreferences("${namespace}_completion", Context.MODE_PRIVATE) }
    // The lower-cased email is appended so each student on the device has a separate completion
    // entry; a test without a number uses 0.
    val key = "${completionKey("unico", subjectKeyOf(test), number(test) ?: 0)}:${student.email.lowercase()}"
    // This selects the olympiad path in openExam and the "olympiad" kind when unlocking the
    // correction.
    val olympiad = namespace == "olympiad"
    // elapsedRealtime is monotonic, so changing the wall clock does not alter the duration sent;
    // e.g. 95_400 ms after opening gives 95.
    fun elapsedSeconds() = ((SystemClock.elapsedRealtime() - startedAt.longValue) / 1_000).toInt()
    // The duration and the answered count are computed when submit is called, not when this
    // function is defined.
    suspend fun submit(autoSubmitted: Boolean) = onlineTestRunnerSubmit(
        durationSeconds = elapsedSeconds(), test = test, student = student,
        answered = answers.count { it.isNotBlank() }, accessId = accessId, submitting = submitting,
        result = result, pendingResult = pendingResult, operationLabel = operationLabel,
        startedAt = startedAt, alreadyResolved = alreadyResolved, testMode = testMode,
        submitAction = onSubmit, answers = answers, prefs = prefs, key = key, onCompleted = onFinished,
        onClose = onBack, resultSummaryVisible = resultSummaryVisible, wallet = wallet,
        operationError = operationError, livesOpen = livesOpen, message = message, autoSubmitted = autoSubmitted
    )

    // Each retry asks the server again with a new request id; the lives are taken there.
    LaunchedEffect(openingRetry.intValue) {
        // Once access is granted, later retries do nothing, so the server is not asked to open the
        // sitting twice.
        if (accessId.value.isNotBlank()) return@LaunchedEffect
        opening.value = true
        openingError.value = null
        try {
            // A fresh UUID is generated for each attempt at opening.
            val admission = ExamApi.openExam(
                test.id, student.email, student.name, UUID.randomUUID().toString(), olympiad, student.token
            )
            // The server times are in milliseconds, so a gap of 1_800_000 gives a 1800-second
            // window.
            val window = ((admission.expiresAt - admission.startedAt) / 1_000).toInt()
            // timerSeconds can only shorten the window: 600 against 1800 gives 600, null gives
            // 1800, and a negative result is clamped to 0.
            timeLeft.intValue = (timerSeconds?.let { minOf(it, window) } ?: window).coerceAtLeast(0)
            // The local start is taken after the response arrives, so elapsed time excludes the
            // network wait.
            startedAt.longValue = SystemClock.elapsedRealtime()
            testMode.value = admission.mode
            wallet.value = admission.wallet
            // The access id is assigned last, so the two effects keyed on it start only after
            // timeLeft, startedAt, mode and wallet are in place.
            accessId.value = admission.id
        } catch (error: CancellationException) {
            // Cancellation is rethrown so that leaving the screen stops the effect instead of
            // showing it as an opening error.
            throw error
        } catch (error: Exception) {
            openingError.value = userErrorMessage(error, "Não foi possível abrir o teste.")
            // The wallet is still loaded so the lives can be shown next to the error; a failure
            // here is ignored.
            runCatching { loadWallet(student, wallet) }
        } finally {
            // The spinner is cleared on success, on failure and on cancellation alike.
            opening.value = false
        }
    }

    // The timer; at zero the answers are sent as they stand.
    LaunchedEffect(accessId.value) {
        if (accessId.value.isBlank()) return@LaunchedEffect
        // The countdown decrements a stored counter once per loop and is not recomputed from the
        // clock. It stops early when a result arrives or the send is pending.
        while (timeLeft.intValue > 0 && result.value == null && !pendingResult.value) {
            delay(1_000)
            timeLeft.intValue -= 1
        }
        // Only an exhausted timer triggers the automatic send; a loop that ended because of a
        // result or a pending send falls through. With lockWhenTimeUp false the timer just halts
        // at 00:00.
        if (lockWhenTimeUp && timeLeft.intValue <= 0) {
            onlineTestAutoSubmit(
                elapsedSeconds(), test, student, answers.count { it.isNotBlank() }, accessId, submitting, result,
                pendingResult, operationLabel, startedAt, alreadyResolved, testMode, onSubmit, answers, prefs,
                key, onFinished, onBack, resultSummaryVisible, wallet, operationError, livesOpen, message
            )
        }
    }

    // The study session of this sitting, kept alive until the answers are in.
    LaunchedEffect(accessId.value) {
        if (accessId.value.isBlank()) return@LaunchedEffect
        // If the session cannot be started the token is blank and the heartbeat loop never runs.
        sessionToken.value = runCatching {
            ExamApi.startStudySession(student.email, student.name, test.subjectId, test.subject)
        }.getOrDefault("")
        // Heartbeats go out every 30 s and stop once a result arrives or the send is pending.
        while (sessionToken.value.isNotBlank() && result.value == null && !pendingResult.value) {
            delay(30_000)
            sendOnlineTestHeartbeat(sessionToken)
        }
    }
    DisposableEffect(Unit) { SessionTokenDisposable(scope, sessionToken) }
    ProtectExamCapture(protectsExamCapture(accessId.value, testMode.value))

    // Back or an outside tap is ignored while sending. It closes the runner before access or after
    // sending, and mid-sitting it asks for confirmation to submit instead.
    Dialog(
        onDismissRequest = {
            when {
                submitting.value -> Unit
                accessId.value.isBlank() || result.value != null || pendingResult.value -> onBack()
                else -> confirmation.value = "submit"
            }
        },
        properties = DialogProperties(usePlatformDefaultWidth = false)
    ) {
        OnlineTestRunnerSurface(
            accessId, answers, test, questions, answerAdvanceJob, page, scope, onBack, student, openingRetry,
            context, rewardedAd, opening, openingError, wallet, rewardedAdOpen, operationError, livesOpen,
            message, purchaseProvider, timeLeft, result, pendingResult, submitting, checking, confirmation,
            resultSummaryVisible, correctionAccessOpen, correctionViewerOpen, allowReview, operationLabel
        )
    }

    // The confirmation state holds the string "submit" to mark which prompt is open.
    if (confirmation.value == "submit") {
        AlertDialog(
            onDismissRequest = { confirmation.value = null },
            title = { Text("Enviar respostas?") },
            text = {
                Text("Respondeu ${answers.count { it.isNotBlank() }} de ${answers.size} questões. Depois de enviar não pode alterar as respostas.")
            },
            confirmButton = {
                Button(onClick = {
                    confirmation.value = null
                    scope.launch { submit(autoSubmitted = false) }
                }) { Text("Enviar respostas") }
            },
            dismissButton = { TextButton(onClick = { confirmation.value = null }) { Text("Continuar") } }
        )
    }

    // This snapshot is read by the three result dialogs below, which all require it to be
    // non-null.
    val shown = result.value
    if (resultSummaryVisible.value && shown != null) {
        AlertDialog(
            onDismissRequest = { resultSummaryVisible.value = false },
            title = { Text("Resultado · $label") },
            text = { Text("Acertos: ${shown.score}/${shown.total}\nNota: ${shown.percentage}%\nPontos: ${shown.points}") },
            confirmButton = { TextButton(onClick = { resultSummaryVisible.value = false }) { Text("Ver resultado") } }
        )
    }

    // The dialog cannot be dismissed while the unlock request is running.
    if (correctionAccessOpen.value && shown != null) {
        AlertDialog(
            onDismissRequest = { if (!checking.value) correctionAccessOpen.value = false },
            title = { Text("Desbloquear correção") },
            text = { Text("A correção completa custa 1 vida. Tem ${wallet.value?.lives ?: 0} vidas.") },
            confirmButton = {
                Button(enabled = !checking.value, onClick = {
                    scope.launch {
                        // The button and dismissal are disabled until the finally block clears
                        // this flag.
                        checking.value = true
                        try {
                            val correction = ExamApi.unlockCorrection(
                                student.email, shown.attemptId, if (olympiad) "olympiad" else "test", token = student.token
                            )
                            // copy keeps the score, total and points and only swaps in the
                            // correction and clears the lock.
                            result.value = shown.copy(correction = correction, correctionLocked = false)
                            correctionAccessOpen.value = false
                            // A successful unlock moves straight from the prompt to the viewer.
                            correctionViewerOpen.value = true
                            // The wallet is reloaded so the lives count reflects the one just
                            // spent; a failure here is ignored.
                            runCatching { loadWallet(student, wallet) }
                        } catch (error: CancellationException) {
                            throw error
                        } catch (error: Exception) {
                            // The prompt is closed before the error is reported, so the banner and
                            // message are not hidden behind it.
                            correctionAccessOpen.value = false
                            reportOperationError(operationError, livesOpen, message, "Não foi possível desbloquear a correção", error)
                        } finally {
                            checking.value = false
                        }
                    }
                }) { Text("Desbloquear (1 vida)") }
            },
            dismissButton = { TextButton(onClick = { correctionAccessOpen.value = false }) { Text("Cancelar") } }
        )
    }

    if (correctionViewerOpen.value && shown != null) {
        AlertDialog(
            onDismissRequest = { correctionViewerOpen.value = false },
            title = { Text("Correção") },
            text = {
                Column(Modifier.heightIn(max = 420.dp).verticalScroll(rememberScrollState())) {
                    // A blank answer is shown as "Em branco" next to the correct one.
                    shown.correction.forEach { item ->
                        Text("Q${item.question}: ${item.answer.ifBlank { "Em branco" }} · Correta: ${item.correctAnswer}")
                    }
                }
            },
            confirmButton = { TextButton(onClick = { correctionViewerOpen.value = false }) { Text("Fechar") } }
        )
    }

    if (livesOpen.value) {
        AlertDialog(
            onDismissRequest = { livesOpen.value = false },
            title = { Text("Vidas") },
            text = {
                OnlineTestRunnerContent(
                    accessId, student, test, questions, answers, page, timeLeft, result, pendingResult, submitting,
                    checking, wallet, confirmation, operationLabel, resultSummaryVisible, correctionAccessOpen,
                    correctionViewerOpen, livesOpen, operationError, message, openingError, opening, openingRetry,
                    rewardedAd, rewardedAdOpen, purchaseProvider, answerAdvanceJob, scope, context, onBack, allowReview
                )()
            },
            confirmButton = { TextButton(onClick = { livesOpen.value = false }) { Text("Fechar") } }
        )
    }

    // A chosen provider opens the purchase dialog, and closing it clears the choice.
    purchaseProvider.value?.let { provider ->
        StudentBillingDialog(student = student, provider = provider, onClose = { purchaseProvider.value = null })
    }
    // Dismissing the popup clears the message so it is not shown again.
    UserMessagePopup(message.value) { message.value = null }
}

// The runner's page: the opening state until access is granted, then the exam layout.
@Composable
internal fun OnlineTestRunnerBody(
    accessId: MutableState<String>,
    answers: SnapshotStateList<String>,
    test: ContentItem,
    questions: List<QuestionData>,
    answerAdvanceJob: MutableState<Job?>,
    page: MutableIntState,
    scope: CoroutineScope,
    onClose: () -> Unit,
    student: StudentSession,
    openingRetry: MutableIntState,
    context: Context,
    rewardedAd: RewardedAdController,
    opening: MutableState<Boolean>,
    openingError: MutableState<String?>,
    wallet: MutableState<StudentWallet?>,
    rewardedAdOpen: MutableState<Boolean>,
    operationError: MutableState<String?>,
    livesOpen: MutableState<Boolean>,
    message: MutableState<UserMessage?>,
    purchaseProvider: MutableState<String?>,
    timeLeft: MutableIntState,
    result: MutableState<TestResult?>,
    pendingResult: MutableState<Boolean>,
    submitting: MutableState<Boolean>,
    checking: MutableState<Boolean>,
    confirmation: MutableState<String?>,
    resultSummaryVisible: MutableState<Boolean>,
    correctionAccessOpen: MutableState<Boolean>,
    correctionViewerOpen: MutableState<Boolean>,
    allowCorrection: Boolean,
    operationLabel: MutableState<String>,
) {
    // The call forwards its own parameters in a different order, and allowCorrection is what
    // OnlineTestRunner passes as allowReview.
    OnlineTestRunnerContent(
        accessId, student, test, questions, answers, page, timeLeft, result, pendingResult, submitting, checking,
        wallet, confirmation, operationLabel, resultSummaryVisible, correctionAccessOpen, correctionViewerOpen,
        livesOpen, operationError, message, openingError, opening, openingRetry, rewardedAd, rewardedAdOpen,
        purchaseProvider, answerAdvanceJob, scope, context, onClose, allowCorrection
    ).Content()
}

/**
 * Sends the answers once; a result that is already published opens its summary, one that is not
 * leaves the runner waiting for it. The day's completion is stored under [key].
 */
internal suspend fun onlineTestRunnerSubmit(
    durationSeconds: Int,
    test: ContentItem,
    student: StudentSession,
    answered: Int,
    accessId: MutableState<String>,
    submitting: MutableState<Boolean>,
    result: MutableState<TestResult?>,
    pendingResult: MutableState<Boolean>,
    operationLabel: MutableState<String>,
    startedAt: MutableLongState,
    alreadyResolved: MutableState<Boolean>,
    testMode: MutableState<String>,
    submitAction: suspend (List<String>, Int, String, String) -> TestResult,
    answers: SnapshotStateList<String>,
    prefs: SharedPreferences,
    key: String,
    onCompleted: (TestResult) -> Unit,
    onClose: () -> Unit,
    resultSummaryVisible: MutableState<Boolean>,
    wallet: MutableState<StudentWallet?>,
    operationError: MutableState<String?>,
    livesOpen: MutableState<Boolean>,
    message: MutableState<UserMessage?>,
    autoSubmitted: Boolean,
) {
    // This refuses while a send is in flight, after a successful one, or before opening. Because
    // submitting is set before the first suspension, a second confirm tap returns here.
    if (submitting.value || alreadyResolved.value || startedAt.longValue == 0L) return
    submitting.value = true
    // The label shows the answered count, e.g. "A enviar 12 respostas…", with a time-up prefix for
    // an automatic send.
    operationLabel.value = if (autoSubmitted) "Tempo esgotado. A enviar $answered respostas…" else "A enviar $answered respostas…"
    try {
        // toList copies the answers, so edits made during the request do not change what is sent.
        // The arguments are answers, duration, mode and access id.
        val submitted = submitAction(answers.toList(), durationSeconds, testMode.value, accessId.value)
        // This is set right after the server accepts, so an error later in the block still leaves
        // the sitting closed to resending.
        alreadyResolved.value = true
        prefs.edit().putString(key, completionDay()).apply()
        // An unpublished result sets pending instead, which ends the timer and heartbeat loops and
        // hides the questions.
        if (submitted.resultAvailable) {
            result.value = submitted
            resultSummaryVisible.value = true
        } else {
            pendingResult.value = true
        }
        runCatching { loadWallet(student, wallet) }
        // onCompleted is called with the returned result whether or not it is published yet.
        onCompleted(submitted)
    } catch (error: CancellationException) {
        throw error
    } catch (error: Exception) {
        // alreadyResolved stays false on failure, so the student can send again.
        reportOperationError(operationError, livesOpen, message, "Não foi possível enviar as respostas de ${test.title}", error)
    } finally {
        // Both flags are reset on every path, including cancellation.
        submitting.value = false
        operationLabel.value = ""
    }
}

// Shows a failed operation in the runner's banner and as a message, closing the lives panel.
internal fun reportOperationError(
    operationError: MutableState<String?>,
    livesOpen: MutableState<Boolean>,
    message: MutableState<UserMessage?>,
    label: String,
    error: Throwable,
) {
    // The label becomes the fallback text, e.g. "Não foi possível enviar as respostas de X. Tente
    // novamente."
    val text = userErrorMessage(error, "$label. Tente novamente.")
    operationError.value = text
    livesOpen.value = false
    // The same text goes to both the banner and the popup.
    message.value = UserMessage(text, MessageKind.ERROR)
}

// Shows a rewarded video; its reward is claimed on the server as lives.
internal fun watchRewardedAd(
    context: Context,
    scope: CoroutineScope,
    rewardedAdOpen: MutableState<Boolean>,
    operationError: MutableState<String?>,
    livesOpen: MutableState<Boolean>,
    message: MutableState<UserMessage?>,
    student: StudentSession,
    rewardedAd: RewardedAdController,
    wallet: MutableState<StudentWallet?>,
    accessId: MutableState<String>,
    openingRetry: MutableIntState,
) {
    // A second tap while a video is showing is ignored.
    if (rewardedAdOpen.value) return
    // Showing the ad needs an activity; without one the student gets a message and the open flag
    // stays false.
    val activity = context.findActivity() ?: run {
        message.value = UserMessage("Não foi possível abrir o vídeo neste momento. Tente novamente.", MessageKind.ERROR)
        return
    }
    // The flag is set before show, so taps during loading are also ignored.
    rewardedAdOpen.value = true
    rewardedAd.show(
        activity,
        onRewarded = { adToken ->
            scope.launch {
                // The claim runs in the runner's scope with the token the reward callback
                // delivered.
                claimRewardedAdLives(student, adToken, wallet, accessId, openingRetry, message, operationError, livesOpen)
            }
        },
        onUnavailable = {
            rewardedAdOpen.value = false
            message.value = UserMessage("Nenhum anúncio está disponível agora. Tente novamente dentro de instantes.")
        },
        onClosed = { rewardedAdOpen.value = false },
    )
}

// Goes to a question, dropping a pending move to the next one.
internal fun selectQuestion(answerAdvanceJob: MutableState<Job?>, page: MutableIntState, index: Int) {
    // A pending auto-advance is cancelled so it cannot move the page away from the question just
    // chosen.
    answerAdvanceJob.value?.cancel()
    answerAdvanceJob.value = null
    // Only negative indexes are clamped; an index past the end is left to the reader, which falls
    // back to a blank question.
    page.intValue = index.coerceAtLeast(0)
}

// Opens the full correction at once where allowed or already unlocked, else asks for access.
internal fun requestFullCorrection(
    allowFullViewOnLastAttempt: Boolean,
    result: MutableState<TestResult?>,
    resultDismissed: MutableState<Boolean>,
    correctionUnlocked: MutableState<Boolean>,
    showCorrectionPasswordDialog: MutableState<Boolean>,
) {
    // Without a result there is nothing to show, and no flag changes.
    if (result.value == null) return
    resultDismissed.value = true
    // The unlocked flag is only ever set to true here; without permission the password prompt
    // opens instead.
    if (allowFullViewOnLastAttempt || correctionUnlocked.value) correctionUnlocked.value = true
    else showCorrectionPasswordDialog.value = true
}

// Score, grade and points of a result, with the correction once it is unlocked.
@Composable
internal fun ResultPanel(result: TestResult, allowCorrection: Boolean) {
    Column(Modifier.fillMaxWidth().padding(16.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Text("Resultado", color = PrimaryDark, fontSize = 20.sp, fontWeight = FontWeight.Bold)
        Text("Acertos: ${result.score}/${result.total}", color = PrimaryDark)
        Text("Nota: ${result.percentage}%", color = PrimaryDark)
        Text("Pontos: ${result.points}", color = PrimaryDark)
        // The position line appears only when the result carries one.
        result.position?.let { Text("Posição: $it", color = PrimaryDark) }
        // Correction lines need both permission and an unlocked correction.
        if (allowCorrection && !result.correctionLocked) {
            result.correction.forEach { item ->
                Text("Q${item.question}: ${item.answer.ifBlank { "Em branco" }} · Correta: ${item.correctAnswer}", color = muted)
            }
        }
    }
}

/**
 * This is the shared bold 13 sp style used by the button labels below.
 */
@Composable
internal fun OnlineTestsText(text: String) {
    Text(text, fontWeight = FontWeight.SemiBold, fontSize = 13.sp)
}

@Composable
internal fun WatchAdLabel() = OnlineTestsText("Assistir vídeo recompensado")

@Composable
internal fun MpesaLabel() = OnlineTestsText("M-Pesa")

@Composable
internal fun EmolaLabel() = OnlineTestsText("e-Mola")

@Composable
internal fun RetryLabel() = OnlineTestsText("Tentar novamente")

@Composable
internal fun CloseLabel() = OnlineTestsText("Fechar")

// The exam layout's banner: the ad at its foot.
@Composable
internal fun sponsorBanner() = BottomBannerAd()

/**
 * The lives count is drawn in white.
 */
@Composable
internal fun livesLabel(lives: Int) {
    Text("♥ $lives vidas", color = Color.White, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
}

@Composable
internal fun submitLabel(submitting: Boolean) {
    // The label changes to "A enviar…" while a send is in flight.
    Text(if (submitting) "A enviar…" else "Terminar", fontWeight = FontWeight.Bold)
}

@Composable
internal fun previousIcon(currentQuestion: Int) {
    // The arrow is dimmed to 40% alpha on the first question, where there is no previous one.
    Text("‹", color = if (currentQuestion > 0) Color.White else Color.White.copy(alpha = 0.4f), fontSize = 28.sp)
}

@Composable
internal fun nextIcon(currentQuestion: Int, answers: List<String?>) {
    // The arrow is dimmed on the last slot; with 20 answers that is index 19.
    Text("›", color = if (currentQuestion < answers.lastIndex) Color.White else Color.White.copy(alpha = 0.4f), fontSize = 28.sp)
}

// A question's number in the pagination strip; answered ones are filled, the current one is light.
@Composable
internal fun questionPageItem(
    questionIndex: Int,
    currentQuestion: Int,
    answers: List<String?>,
    navigationEnabled: Boolean,
    onQuestionSelected: (Int) -> Unit,
) {
    // getOrNull makes an index beyond the answers count as unanswered instead of throwing.
    val answered = !answers.getOrNull(questionIndex).isNullOrBlank()
    Surface(
        onClick = { onQuestionSelected(questionIndex) },
        enabled = navigationEnabled,
        shape = CircleShape,
        color = when {
            // The current question takes precedence over the answered colour.
            questionIndex == currentQuestion -> Color.White
            answered -> Color(0xFF0878C4)
            else -> Color.White.copy(alpha = 0.18f)
        },
        modifier = Modifier.size(36.dp)
    ) {
        Column(verticalArrangement = Arrangement.Center, horizontalAlignment = Alignment.CenterHorizontally) {
            Text(
                "${questionIndex + 1}",
                color = if (questionIndex == currentQuestion) PrimaryDark else Color.White,
                fontWeight = FontWeight.Bold
            )
        }
    }
}
