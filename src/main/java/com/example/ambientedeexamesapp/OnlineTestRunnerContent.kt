/*
 * Renders the screens of an online test run: the opening or failure screen shown before an access
 * id exists, the question-by-question runner once it does, and a lives panel for topping up the
 * wallet. Every value it shows or changes lives in state holders passed in by the caller, so the
 * caller and these composables share the same state. `Content` picks the screen from `accessId`,
 * then derives button visibility from the submission, timer, result and auto-advance state.
 * Answering a question stores it in `answers` and, except on the last question, launches a
 * coroutine to move to the next page. `invoke` draws the lives panel, which refreshes the wallet
 * through `ExamApi` and starts rewarded ads or purchases.
 */
package com.example.ambientedeexamesapp

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.ambientedeexamesapp.data.ContentItem
import com.example.ambientedeexamesapp.data.StudentSession
import com.example.ambientedeexamesapp.data.StudentWallet
import com.example.ambientedeexamesapp.data.TestResult
import com.example.ambientedeexamesapp.ui.theme.Muted
import com.example.ambientedeexamesapp.ui.theme.Primary
import com.example.ambientedeexamesapp.ui.theme.PrimaryDark
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import com.example.ambientedeexamesapp.data.ExamApi

/**
 * All constructor parameters are caller-owned state or callbacks and the class keeps nothing of
 * its own, so recreating the instance loses no progress as long as the same holders are passed
 * again.
 */
internal class OnlineTestRunnerContent(
    private val accessId: MutableState<String>,
    private val student: StudentSession,
    private val test: ContentItem,
    private val questions: List<QuestionData>,
    private val answers: SnapshotStateList<String>,
    private val page: MutableIntState,
    private val timeLeft: MutableIntState,
    private val result: MutableState<TestResult?>,
    private val pendingResult: MutableState<Boolean>,
    private val submitting: MutableState<Boolean>,
    private val checking: MutableState<Boolean>,
    private val wallet: MutableState<StudentWallet?>,
    private val confirmation: MutableState<String?>,
    private val operationLabel: MutableState<String>,
    private val resultSummaryVisible: MutableState<Boolean>,
    private val correctionAccessOpen: MutableState<Boolean>,
    private val correctionViewerOpen: MutableState<Boolean>,
    private val livesOpen: MutableState<Boolean>,
    private val operationError: MutableState<String?>,
    private val message: MutableState<UserMessage?>,
    private val openingError: MutableState<String?>,
    private val opening: MutableState<Boolean>,
    private val openingRetry: MutableIntState,
    private val rewardedAd: RewardedAdController,
    private val rewardedAdOpen: MutableState<Boolean>,
    private val purchaseProvider: MutableState<String?>,
    private val answerAdvanceJob: MutableState<Job?>,
    private val scope: CoroutineScope,
    private val context: Context,
    private val onClose: () -> Unit,
    private val allowCorrection: Boolean,
) {
    // Shown while `accessId` is blank: either a spinner while opening, or an error screen whose
    // actions depend on why opening failed.
    @Composable
    private fun loadingContent() {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(24.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(14.dp)
        ) {
            // `opening` takes priority, so a stale `openingError` is not shown while a new attempt
            // is running.
            if (opening.value) {
                CircularProgressIndicator(
                    modifier = Modifier.size(30.dp),
                    strokeWidth = 3.dp,
                    color = Primary
                )
                Text("A abrir…", color = PrimaryDark, fontWeight = FontWeight.SemiBold)
            } else {
                // The insufficient-balance case is detected only by this substring in the error
                // text, ignoring case; a null error becomes an empty string, so it falls through
                // to the generic connection message.
                val noCoins = openingError.value.orEmpty()
                    .contains("saldo insuficiente", ignoreCase = true)
                Text(
                    if (noCoins) "Precisa de mais vidas" else "Não foi possível abrir",
                    color = PrimaryDark,
                    fontSize = 20.sp,
                    fontWeight = FontWeight.Bold
                )
                Text(
                    if (noCoins) "Ganhe vidas com um anúncio ou consulte os pacotes de compra."
                    else "Verifique a ligação e tente novamente.",
                    color = Muted,
                    fontSize = 14.sp
                )
                // Only the insufficient-balance failure offers ways to gain lives; the retry and
                // close buttons below appear for every failure.
                if (noCoins) {
                    LivesBalanceSummary(
                        wallet.value,
                        remember(student, openingRetry) {
                            // The refresh lambda is remembered against the session and the retry
                            // counter holder, so the wallet summary gets the same function across
                            // recompositions.
                            suspend { refreshOnlineTestWallet(student, wallet, openingRetry) }
                        }
                    )
                    // `rewardedAdAction` runs only when a remember key changes, and the function
                    // it returns becomes the click handler. The button is enabled only while no ad
                    // is open and the wallet reports more than zero rewarded videos left; a null
                    // wallet counts as zero, so it stays disabled until the wallet loads.
                    Button(
                        onClick = remember(context, scope, student, rewardedAd, accessId, openingRetry) {
                            rewardedAdAction(
                                context,
                                scope,
                                rewardedAdOpen,
                                operationError,
                                livesOpen,
                                message,
                                student,
                                rewardedAd,
                                wallet,
                                accessId,
                                openingRetry
                            )
                        },
                        modifier = Modifier.fillMaxWidth(),
                        enabled = !rewardedAdOpen.value && (wallet.value?.rewardedVideosRemaining ?: 0) > 0,
                        content = { WatchAdLabel() }
                    )
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(10.dp),
                        verticalAlignment = Alignment.Top
                    ) {
                        // Both purchase buttons only record a provider key in `purchaseProvider`
                        // and start nothing else here.
                        Button(
                            onClick = { purchaseProvider.value = "mpesa" },
                            modifier = Modifier
                                .weight(1f)
                                .height(50.dp),
                            shape = RoundedCornerShape(14.dp),
                            colors = ButtonDefaults.buttonColors(
                                containerColor = Color(0xFFD71920)
                            ),
                            content = { MpesaLabel() }
                        )
                        Button(
                            onClick = { purchaseProvider.value = "emola" },
                            modifier = Modifier
                                .weight(1f)
                                .height(50.dp),
                            shape = RoundedCornerShape(14.dp),
                            colors = ButtonDefaults.buttonColors(
                                containerColor = Color(0xFFF58220)
                            ),
                            content = { EmolaLabel() }
                        )
                    }
                }
                // Retrying just increments the counter; the same counter holder is passed to the
                // wallet refresh and to the rewarded-ad action.
                OutlinedButton(
                    onClick = { openingRetry.intValue += 1 },
                    modifier = Modifier.fillMaxWidth(),
                    content = { RetryLabel() }
                )
                // Closing goes through the caller's `onClose` and changes no state here.
                TextButton(
                    onClick = onClose,
                    content = { CloseLabel() }
                )
            }
        }
    }

    // Dimmed overlay shown while an operation is in progress
    @Composable
    private fun operationScrimContent() {
        // The translucent black layer fills the whole parent, with the progress card centred on it
        // showing the current `operationLabel`.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(Color.Black.copy(alpha = 0.48f)),
            contentAlignment = Alignment.Center
        ) {
            Surface(
                shape = RoundedCornerShape(20.dp),
                color = Color.White,
                shadowElevation = 10.dp,
                content = { OnlineTestRunnerWaitingContent(operationLabel) }
            )
        }
    }

    @Composable
    fun Content() {
        // While loading, the box takes only its content's height, so the error column is not
        // stretched; once an access id exists it fills the screen for the runner and the scrim.
        Box(
            Modifier.then(
                if (accessId.value.isBlank()) Modifier.fillMaxWidth()
                else Modifier.fillMaxSize()
            ),
            contentAlignment = Alignment.TopStart
        ) {
            if (accessId.value.isBlank()) {
                loadingContent()
            } else {
                // The page, timer and wallet values are read here during composition, so a change
                // to any of them recomposes this branch.
                val currentPage = page.intValue
                val optionCount = test.optionCount
                // `getOrNull` yields an empty option list if the page index falls outside
                // `questions`, instead of throwing.
                val options = questions.getOrNull(page.intValue)?.options.orEmpty()
                val formatted = formatTime(timeLeft.intValue)
                // With no wallet loaded yet, the lives count shows 0.
                val lives = wallet.value?.lives ?: 0
                // Next is offered only before any result exists and while none is pending.
                val showNext = result.value == null && !pendingResult.value
                // Submit hides while submitting, once the timer reaches 0 or below, and while an
                // auto-advance job is pending; for example, with `timeLeft` at 0 it is hidden even
                // if every answer is set.
                val showSubmit = !submitting.value && timeLeft.intValue > 0 && answerAdvanceJob.value == null
                val showCheck = !submitting.value
                val showFinish = !submitting.value && !checking.value
                val showLoading = submitting.value
                // The remember keys are the state holders themselves, not their values, so the
                // handler is built once and reads the current page when it runs.
                val onPageSelected = remember(answerAdvanceJob, page) {
                    selectQuestionAction(answerAdvanceJob, page)
                }
                // Writing `answers[page]` needs the list to already hold an entry for that index,
                // or the assignment throws. With a questionCount of 10, answering on index 8
                // launches an advance job, while answering on index 9 only stores the answer.
                val onOptionSelected = remember(answers, page, test, answerAdvanceJob, scope) {
                    { option: String ->
                        answers[page.intValue] = option
                        // Move on to the next question unless the last one was answered
                        if (page.intValue < test.questionCount - 1) {
                            // The page is captured before launching, so the coroutine receives the
                            // page that was answered even if `page` changes before it runs.
                            val answeredPage = page.intValue
                            // Storing the job in `answerAdvanceJob` is what hides the Submit
                            // button through `showSubmit` while the job reference is set.
                            answerAdvanceJob.value = scope.launch {
                                advanceAfterAnswer(
                                    answeredPage,
                                    page,
                                    submitting,
                                    timeLeft,
                                    answerAdvanceJob
                                )
                            }
                        }
                    }
                }
                // `result` and `pendingResult` are read when clicked, not when remembered. Before
                // any result, Finish only sets `confirmation` to "submit" instead of submitting
                // directly; after a result or while one is pending, it closes the runner.
                val onFinish = remember(onClose) {
                    {
                        if (result.value == null && !pendingResult.value) {
                            confirmation.value = "submit"
                        } else {
                            onClose()
                        }
                    }
                }
                // The flags and handlers are passed positionally, so their order must match
                // `ExamRunnerLayout`'s parameters. The `document` slot renders the test body,
                // results and correction views from the shared state.
                ExamRunnerLayout(
                    currentPage,
                    answers,
                    optionCount,
                    options,
                    formatted,
                    lives,
                    showNext,
                    showSubmit,
                    showCheck,
                    showFinish,
                    showLoading,
                    onPageSelected,
                    onOptionSelected,
                    { livesOpen.value = true },
                    onFinish,
                    document = {
                        OnlineTestRunnerDocument(
                            test,
                            operationError,
                            result,
                            pendingResult,
                            questions,
                            page,
                            resultSummaryVisible,
                            correctionAccessOpen,
                            correctionViewerOpen,
                            allowCorrection,
                            submitting
                        )
                    }
                )
            }
            // Drawn as the box's last child, the scrim stacks above whichever screen is showing
            // for as long as `submitting` is true.
            if (submitting.value) {
                operationScrimContent()
            }
        }
    }

    // Draws the lives panel: the current balance, the lives costs, and the ways to gain more.
    @Composable
    operator fun invoke() {
        Column(
            verticalArrangement = Arrangement.spacedBy(10.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            LivesBalanceSummary(
                wallet = wallet.value,
                onDue = remember(student) {
                    suspend {
                        // Each refresh replaces the whole wallet with the one fetched for the
                        // student's email.
                        wallet.value = ExamApi.wallet(student.email)
                    }
                },
            )
            // Text only: the costs shown here are not read from the wallet.
            Text("Cada prova custa 2 vidas. A correção completa custa 1 vida.")
            // Unlike the button on the opening-error screen, this one is also disabled while a
            // submission is running.
            Button(
                onClick = remember(context, scope, student, rewardedAd, accessId, openingRetry) {
                    {
                        // The lives panel is closed before the rewarded ad starts.
                        livesOpen.value = false
                        watchRewardedAd(
                            context = context,
                            scope = scope,
                            rewardedAdOpen = rewardedAdOpen,
                            operationError = operationError,
                            livesOpen = livesOpen,
                            message = message,
                            student = student,
                            rewardedAd = rewardedAd,
                            wallet = wallet,
                            accessId = accessId,
                            openingRetry = openingRetry,
                        )
                    }
                },
                modifier = Modifier.fillMaxWidth(),
                enabled = !submitting.value &&
                    !rewardedAdOpen.value &&
                    (wallet.value?.rewardedVideosRemaining ?: 0) > 0,
            ) { OnlineTestsText("Assistir vídeo recompensado") }
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // Both provider buttons close the lives panel, then record their provider key in
                // `purchaseProvider`.
                Button(
                    onClick = remember {
                        {
                            livesOpen.value = false
                            purchaseProvider.value = "mpesa"
                        }
                    },
                    modifier = Modifier.weight(1f),
                    enabled = false,
                    colors = ButtonDefaults.buttonColors(containerColor = Color(0xFFD71920)),
                ) { OnlineTestsText("Carregar M-Pesa (105MT)") }
                Button(
                    onClick = remember {
                        {
                            livesOpen.value = false
                            purchaseProvider.value = "emola"
                        }
                    },
                    modifier = Modifier.weight(1f),
                    enabled = false,
                    colors = ButtonDefaults.buttonColors(containerColor = Color(0xFFF58220)),
                ) { OnlineTestsText("Carregar e-Mola (105MT)") }
            }
        }
    }
}
