/*
 * Holds the app's activity plus the Compose screens and helpers for browsing exam content and
 * taking olympiads. MainActivity starts the ads SDK, then shows the opening screen for 1.5 seconds
 * before ExamApp. The content browser keeps each choice in a MutableState holder, read and written
 * through the small accessors and the failure handler; SelectionField, ComboPanel and
 * SelectionCombo make up its pick-one steps. OlympiadsScreen loads the olympiads and wallet for
 * the signed-in student, reloads on pull, login or a finished run, and shows results in a dialog
 * where launchCorrection can attach the server's correction.
 */
package com.example.ambientedeexamesapp

import android.os.Bundle
import kotlinx.coroutines.delay
import com.example.ambientedeexamesapp.ui.theme.AmbienteDeExamesAppTheme
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import com.google.android.gms.ads.MobileAds
import androidx.compose.runtime.MutableState
import com.example.ambientedeexamesapp.data.ApiOption
import com.example.ambientedeexamesapp.data.ContentItem
import com.example.ambientedeexamesapp.data.userErrorMessage
import java.util.concurrent.CancellationException
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.relocation.BringIntoViewRequester
import androidx.compose.foundation.relocation.bringIntoViewRequester
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.material3.MenuAnchorType
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.example.ambientedeexamesapp.ui.theme.accent
import com.example.ambientedeexamesapp.ui.theme.border
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import com.example.ambientedeexamesapp.ui.theme.foreground
import com.example.ambientedeexamesapp.ui.theme.muted
import com.example.ambientedeexamesapp.ui.theme.primaryDark
import com.example.ambientedeexamesapp.ui.theme.surfaceStrong
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.EmojiEvents
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.TextButton
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.rememberCoroutineScope
import com.example.ambientedeexamesapp.data.ExamApi
import com.example.ambientedeexamesapp.data.OlympiadItem
import com.example.ambientedeexamesapp.data.StudentSession
import com.example.ambientedeexamesapp.data.StudentWallet
import com.example.ambientedeexamesapp.data.TestResult
import kotlinx.coroutines.launch
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Surface
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.example.ambientedeexamesapp.data.CorrectionItem
import com.example.ambientedeexamesapp.ui.theme.appBackground
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.ColumnScope
import com.example.ambientedeexamesapp.ui.theme.primary

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // MobileAds is initialised before any content is set. The empty completion callback means
        // the initialisation status is not used.
        MobileAds.initialize(this) {}
        enableEdgeToEdge()
        // The opening screen shows first, then the app, both in the app's theme.
        setContent {
            AmbienteDeExamesAppTheme {
                // opening is true on the first composition. The effect keyed on Unit runs only
                // once, waits 1,500 ms and clears the flag. From then on, only ExamApp is
                // composed.
                var opening by remember { mutableStateOf(true) }
                LaunchedEffect(Unit) {
                    delay(1_500)
                    opening = false
                }
                if (opening) AppOpeningScreen() else ExamApp()
            }
        }
    }
}

// State getters and setters used by the content browser, plus its failure handler,
// which clears the loading flag and stores an error message.

internal fun getLevel(state: MutableState<EducationLevel>): EducationLevel = state.value
/**
 * Each accessor reads or writes the value of one state holder. Writing to a holder triggers
 * recomposition in every place that reads that holder.
 */
internal fun setLevel(state: MutableState<EducationLevel>, value: EducationLevel) { state.value = value }
internal fun getInstitutions(state: MutableState<List<ApiOption>>): List<ApiOption> = state.value
internal fun setInstitutions(state: MutableState<List<ApiOption>>, value: List<ApiOption>) { state.value = value }
internal fun getPaths(state: MutableState<List<ApiOption>>): List<ApiOption> = state.value
internal fun setPaths(state: MutableState<List<ApiOption>>, value: List<ApiOption>) { state.value = value }
internal fun getSubjects(state: MutableState<List<ApiOption>>): List<ApiOption> = state.value
internal fun setSubjects(state: MutableState<List<ApiOption>>, value: List<ApiOption>) { state.value = value }
internal fun getYears(state: MutableState<List<String>>): List<String> = state.value
internal fun setYears(state: MutableState<List<String>>, value: List<String>) { state.value = value }
internal fun getInstitution(state: MutableState<ApiOption?>): ApiOption? = state.value
internal fun setInstitution(state: MutableState<ApiOption?>, value: ApiOption?) { state.value = value }
internal fun getPath(state: MutableState<ApiOption?>): ApiOption? = state.value
internal fun setPath(state: MutableState<ApiOption?>, value: ApiOption?) { state.value = value }
internal fun getSubject(state: MutableState<ApiOption?>): ApiOption? = state.value
internal fun setSubject(state: MutableState<ApiOption?>, value: ApiOption?) { state.value = value }
internal fun getYear(state: MutableState<String?>): String? = state.value
internal fun setYear(state: MutableState<String?>, value: String?) { state.value = value }
internal fun getResults(state: MutableState<List<ContentItem>>): List<ContentItem> = state.value
internal fun setResults(state: MutableState<List<ContentItem>>, value: List<ContentItem>) { state.value = value }
internal fun getLoading(state: MutableState<Boolean>): Boolean = state.value
internal fun setLoading(state: MutableState<Boolean>, value: Boolean) { state.value = value }
internal fun getMessage(state: MutableState<UserMessage?>): UserMessage? = state.value
internal fun setMessage(state: MutableState<UserMessage?>, value: UserMessage?) { state.value = value }

// Cancelled loads are ignored; any other failure stops loading and shows an error.
internal fun contentBrowserFail(
    loading: MutableState<Boolean>,
    message: MutableState<UserMessage?>,
    error: Throwable
) {
    // kotlinx.coroutines.CancellationException is an alias for this java.util.concurrent class, so
    // coroutine cancellations match here. On cancellation, the loading flag and the message are
    // both left unchanged.
    if (error is CancellationException) return
    setLoading(loading, false)
    // The message text comes from the error through userErrorMessage, with the given sentence as
    // the fallback. It is always shown as an ERROR.
    setMessage(
        message,
        UserMessage(
            error.userErrorMessage("Não foi possível carregar. Tente novamente."),
            MessageKind.ERROR
        )
    )
}

// A dropdown text field that opens a menu of options below itself and scrolls itself into view.
@OptIn(ExperimentalMaterial3Api::class, ExperimentalFoundationApi::class)
@Composable
internal fun SelectionField(
    label: String,
    selected: String,
    options: List<ApiOption>,
    disabled: Boolean,
    viewportHeight: Dp,
    onSelect: (ApiOption) -> Unit
) {
    // expanded controls the inline options list. fieldHeight starts at 56 dp and is replaced by
    // the measured text-field height after layout, so that the list height cap below stays
    // accurate.
    val expanded = remember { mutableStateOf(false) }
    val density = LocalDensity.current
    val fieldHeight = remember { mutableStateOf(56.dp) }
    val bringIntoView = remember { BringIntoViewRequester() }

    // While the list is open, Back only closes it, and PausePageRefresh receives the same open
    // flag.
    PausePageRefresh(expanded.value)
    BackHandler(enabled = expanded.value) { expanded.value = false }
    // Keyed on the flag, this effect restarts on every open and every close, but it only scrolls
    // when the list opens.
    LaunchedEffect(expanded.value) {
        if (expanded.value) {
            // Wait one frame so the opened menu is laid out before scrolling to it.
            withFrameNanos { }
            bringIntoView.bringIntoView()
        }
    }

    // The callback flips the current flag rather than using the value passed to it. It does
    // nothing when the field is disabled or has no options, so an empty field can never open.
    ExposedDropdownMenuBox(
        expanded = expanded.value,
        onExpandedChange = {
            if (!disabled && options.isNotEmpty()) expanded.value = !expanded.value
        }
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .bringIntoViewRequester(bringIntoView),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // The field is a read-only anchor, and onValueChange ignores input. Its measured
            // height in pixels is converted to dp with the current density for the list cap.
            OutlinedTextField(
                value = selected.orEmpty(),
                onValueChange = {},
                modifier = Modifier
                    .menuAnchor(MenuAnchorType.PrimaryNotEditable, enabled = !disabled)
                    .fillMaxWidth()
                    .onSizeChanged { fieldHeight.value = with(density) { it.height.toDp() } },
                enabled = !disabled,
                readOnly = true,
                label = { Text(label) },
                placeholder = { Text(if (options.isEmpty()) { if (label == "Modalidade") "Selecione o convênio." else "Selecione a modalidade primeiro." } else label) },
                trailingIcon = { ExposedDropdownMenuDefaults.TrailingIcon(expanded = expanded.value) },
                shape = RoundedCornerShape(18.dp),
                colors = OutlinedTextFieldDefaults.colors(focusedBorderColor = accent, unfocusedBorderColor = border)
            )

            // The options are drawn inside the column under the field, not in a popup. Because of
            // this, they are part of the requested bring-into-view area and move with the page.
            if (expanded.value) {
                Surface(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(top = 6.dp),
                    shape = RoundedCornerShape(16.dp),
                    color = Color.White,
                    border = BorderStroke(1.dp, border)
                ) {
                    Column(
                        modifier = Modifier
                            .fillMaxWidth()
                            .heightIn(max = viewportHeight - fieldHeight.value)
                            .verticalScroll(rememberScrollState()),
                        verticalArrangement = Arrangement.Top
                    ) {
                        options.forEach { option ->
                            DropdownMenuItem(
                                text = { Text(option.name) },
                                onClick = {
                                    expanded.value = false
                                    onSelect(option)
                                }
                            )
                        }
                    }
                }
            }
        }
    }
}

// Small state accessors used by the selection field: reading and writing its expanded flag
// and its field height.

private fun selectionFieldExpandedGet(expanded: MutableState<Boolean>) = expanded.value

private fun selectionFieldExpandedSet(expanded: MutableState<Boolean>, isExpanded: Boolean) {
    expanded.value = isExpanded
}

private fun selectionFieldHeightGet(fieldHeight: MutableState<Dp>) = fieldHeight.value.value

private fun selectionFieldHeightSet(fieldHeight: MutableState<Dp>, height: Float) {
    fieldHeight.value = height.dp
}

// One content card: a PDF badge, the title and meta line, and a button that opens the
// document viewer, or a note when no file is published yet.
@Composable
fun ContentCard(item: ContentItem, open: (String) -> Unit) {
    val context = LocalContext.current
    // viewerUrl holds the file URL while the PDF dialog is open. null means the dialog is closed.
    var viewerUrl by remember { mutableStateOf<String?>(null) }
    PortalCard {
        Row(verticalAlignment = Alignment.Top) {
            Box(
                Modifier
                    .size(42.dp)
                    .clip(RoundedCornerShape(14.dp))
                    .background(surfaceStrong),
                contentAlignment = Alignment.Center
            ) {
                Text(
                    "PDF",
                    color = primaryDark,
                    fontSize = 11.sp,
                    fontWeight = FontWeight.Bold
                )
            }
            Column(Modifier.weight(1f).padding(start = 12.dp)) {
                // When the title is blank, the subject is shown in its place.
                Text(
                    item.title.ifBlank { item.subject },
                    color = foreground,
                    fontSize = 18.sp,
                    fontWeight = FontWeight.SemiBold
                )
                // The meta line joins only the non-blank fields with " • ". For example, a class
                // name, a blank subject and a year produce "class • year".
                Text(
                    listOf(item.className, item.subject, item.year).filter { it.isNotBlank() }.joinToString(" • "),
                    modifier = Modifier.padding(top = 5.dp),
                    color = muted,
                    fontSize = 13.sp
                )
            }
        }
        // The button exists only when fileUrl is not null. Tapping it stores the URL, which
        // composes the dialog at the end of the card.
        item.fileUrl?.let { href ->
            Button(
                onClick = { viewerUrl = href },
                modifier = Modifier.fillMaxWidth().padding(top = 16.dp),
                shape = RoundedCornerShape(50),
                colors = ButtonDefaults.buttonColors(containerColor = accent, contentColor = primaryDark)
            ) {
                Text("Abrir documento")
            }
        }
        // When there is no file yet, a muted note replaces the button, so exactly one of the two
        // is shown.
        if (item.fileUrl == null) Text("Documento ainda não publicado.", Modifier.padding(top = 12.dp), color = muted)
        // The dialog receives the item title as given. Its dismiss callback sets viewerUrl back to
        // null, which removes the dialog on the next recomposition.
        viewerUrl?.let { href -> PdfDocumentDialog(href, item.title) { viewerUrl = null } }
    }
}

/**
 * Fetches the correction for one attempt and puts it on the displayed result, or posts an error
 * message. The caller launches it from the result dialog's button.
 */
private suspend fun launchCorrection(
    openingCorrection: MutableState<Boolean>,
    result: TestResult,
    student: MutableState<StudentSession?>,
    publishedResult: MutableState<TestResult?>,
    message: MutableState<UserMessage?>
) {
    val attemptId = result.attemptId
    // Without an attempt id there is nothing to fetch, and the in-flight flag makes repeated taps
    // return at once. The flag is set before the suspending call and cleared right after it, on
    // both success and failure.
    if (attemptId.isNullOrBlank() || openingCorrection.value) return
    openingCorrection.value = true
    // When no student is signed in, the email is sent as an empty string.
    val email = student.value?.email.orEmpty()
    // runCatching wraps any thrown error into a Result, so execution always reaches the line that
    // clears the flag.
    val sheet = runCatching { ExamApi.correction(attemptId, email) }
    openingCorrection.value = false
    if (sheet.isSuccess) {
        // The copy replaces only the correction list. Setting publishedResult recomposes the open
        // dialog, which then lists the answers and hides the button.
        publishedResult.value = result.copy(correction = sheet.getOrThrow().answers)
        return
    }
    // Success has already returned, so this branch handles failure and the error is present.
    val error = sheet.exceptionOrNull() ?: return
    message.value = UserMessage(userErrorMessage(error, "Não foi possível carregar a correção."), MessageKind.ERROR)
}

/**
 * Olympiads page. It shows the introduction and wallet, a subject filter and the cards for the
 * chosen subject, and it hosts the login, runner and result dialogs along with a message popup.
 */
@Composable
fun OlympiadsScreen() {
    // Starts with built-in introduction text so the header has content before the server reply
    // arrives. The state holder itself, not its value, is passed to the header item.
    val introductionState = remember { mutableStateOf("A Olimpíada Académica é composta por 30 questões de cinco alternativas por resposta e nível de dificuldade única. Para ser elegível, precisas de concluir 4 testes com aproveitamento mínimo de 30% ou alcançar 270 pontos no mesmo dia, podendo combinar disciplinas.\n\nConforme os critérios e regulamentos da edição geridos pelo Instituto Exemplar nos canais específicos, os destaques elegíveis podem receber apoio de bolsa de mérito académico de 60 MT para o 1.º lugar e 40 MT para o 2.º lugar, bem como bolsa de mérito de 30 MT para o 3.º e 4.º lugares, por disciplinas, sujeitas à verificação de desempenho, consistência nos testes anteriores e condições divulgadas pela organização.\n\nOs anúncios no aplicativo destinam-se exclusivamente a ganhar vidas para estudar e não estão vinculados à atribuição de bolsas de mérito.") }
    var introduction by introductionState
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val loading = remember { mutableStateOf(true) }
    val data = remember { mutableStateOf<List<OlympiadItem>>(emptyList()) }
    val wallet = remember { mutableStateOf<StudentWallet?>(null) }
    val authOpen = remember { mutableStateOf(false) }
    val message = remember { mutableStateOf<UserMessage?>(null) }
    // refresh is a counter. Incrementing it, from a card or after a finished run, restarts the
    // loading effect below.
    val refresh = remember { mutableIntStateOf(0) }
    val selected = remember { mutableStateOf<OlympiadItem?>(null) }
    val publishedResult = remember { mutableStateOf<TestResult?>(null) }
    val openingCorrection = remember { mutableStateOf(false) }
    var selectedSubject by remember { mutableStateOf("") }
    // The saved session is read once, on the first composition. A later login replaces it through
    // the access dialog.
    val student = remember { mutableStateOf(readStudentSession(context)) }

    // Conteúdo editorial vindo do servidor (com fallback local).
    LaunchedEffect(Unit) {
        // Runs once per screen. A blank server text falls back to the built-in text, and a failure
        // leaves the current text in place.
        runCatching { ExamApi.portalIntroduction(true) }
            .onSuccess {
                introduction = it.ifBlank { "A Olimpíada Académica é composta por 30 questões de cinco alternativas por resposta e nível de dificuldade única. Para ser elegível, precisas de concluir 4 testes com aproveitamento mínimo de 30% ou alcançar 270 pontos no mesmo dia, podendo combinar disciplinas.\n\nConforme os critérios e regulamentos da edição geridos pelo Instituto Exemplar nos canais específicos, os destaques elegíveis podem receber apoio de bolsa de mérito académico de 60 MT para o 1.º lugar e 40 MT para o 2.º lugar, bem como bolsa de mérito de 30 MT para o 3.º e 4.º lugares, por disciplinas, sujeitas à verificação de desempenho, consistência nos testes anteriores e condições divulgadas pela organização.\n\nOs anúncios no aplicativo destinam-se exclusivamente a ganhar vidas para estudar e não estão vinculados à atribuição de bolsas de mérito." }
            }
    }

    // Re-runs whenever the student's email changes or refresh is incremented. A guest gets no
    // wallet request, and a wallet failure becomes null without any message.
    LaunchedEffect(student.value?.email, refresh.intValue) {
        loading.value = true
        wallet.value = student.value?.let { runCatching { ExamApi.wallet(it.email) }.getOrNull() }
        runCatching { ExamApi.olympiads(email = student.value?.email.orEmpty()) }
            .onSuccess { items ->
                data.value = items
                loading.value = false
                // An empty list still ends loading, then shows a notice instead of leaving the
                // page silently blank.
                if (items.isEmpty()) message.value = UserMessage("Nenhuma olimpíada publicada para este ensino.")
            }
            .onFailure {
                loading.value = false
                message.value = UserMessage(userErrorMessage(it, "Não foi possível carregar."), MessageKind.ERROR)
            }
    }

    // The pull indicator follows the flag used by the loading effect. The pull-refresh block below
    // never sets this flag.
    val pullRefreshing = loading.value

    // On pull refresh, failures from the olympiads and wallet calls propagate out of this block to
    // RegisterPageRefresh. A failure of the introduction request is caught and leaves the current
    // text.
    RegisterPageRefresh(pullRefreshing) {
        val email = student.value?.email.orEmpty()
        val updatedData = ExamApi.olympiads(email = email)
        runCatching { ExamApi.portalIntroduction(true) }
            .onSuccess {
                introduction = it.ifBlank { "A Olimpíada Académica é composta por 30 questões de cinco alternativas por resposta e nível de dificuldade única. Para ser elegível, precisas de concluir 4 testes com aproveitamento mínimo de 30% ou alcançar 270 pontos no mesmo dia, podendo combinar disciplinas.\n\nConforme os critérios e regulamentos da edição geridos pelo Instituto Exemplar nos canais específicos, os destaques elegíveis podem receber apoio de bolsa de mérito académico de 60 MT para o 1.º lugar e 40 MT para o 2.º lugar, bem como bolsa de mérito de 30 MT para o 3.º e 4.º lugares, por disciplinas, sujeitas à verificação de desempenho, consistência nos testes anteriores e condições divulgadas pela organização.\n\nOs anúncios no aplicativo destinam-se exclusivamente a ganhar vidas para estudar e não estão vinculados à atribuição de bolsas de mérito." }
            }
        // A guest gets no wallet request, so the wallet becomes null.
        val updatedWallet = if (email.isBlank()) null else ExamApi.wallet(email)
        // Ignora o resultado se o estudante mudou entretanto.
        if (email == student.value?.email.orEmpty()) {
            // Only the list and the wallet are guarded by this check. The introduction has already
            // been applied above.
            data.value = updatedData
            wallet.value = updatedWallet
        }
    }
    // Refresh is paused while the result dialog is showing.
    PausePageRefresh(publishedResult.value != null)

    LazyColumn(
        contentPadding = PaddingValues(start = 14.dp, top = 18.dp, end = 14.dp, bottom = 30.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        item {
            // The header receives the state holders rather than their values, so it reads the
            // current wallet, student, text and loading flag itself.
            OlympiadsItemContent(wallet, student, introductionState, loading)
        }
        item {
            // The row reports the chosen subject name. A blank or missing subject on an olympiad
            // counts as "Disciplina geral". While no subject is chosen, the list below is empty.
            // Cards are keyed by olympiad id.
            SubjectFilterRow(data.value, selectedSubject) { selectedSubject = it }
        }
        // Só lista as olimpíadas da disciplina escolhida.
        items(data.value.filter { val subj = it.subject?.ifBlank { "Disciplina geral" } ?: "Disciplina geral"; selectedSubject.isNotBlank() && subj == selectedSubject }, key = { it.id }) { item ->
            OlympiadCard(
                item = item,
                loading = loading.value,
                studentEmail = student.value?.email.orEmpty(),
                onOpenLogin = { authOpen.value = true },
                onShowCorrection = { result ->
                    publishedResult.value = result
                },
                onUserMessage = { message.value = it },
                refresh = { refresh.intValue++ },
                onStart = { selected.value = item },
            )
        }
    }

    // A login saves the session and replaces the student. This changes the email key, so olympiads
    // and wallet reload.
    if (authOpen.value) {
        StudentAccessDialog(
            onDismiss = { authOpen.value = false },
            onSuccess = { given ->
                saveStudentSession(context, given)
                student.value = given
                authOpen.value = false
            },
        )
    }

    // The runner shows only when an olympiad is selected and a student is signed in. When it
    // finishes, the selection is cleared and refresh is incremented, so the list and wallet
    // reload.
    selected.value?.let { item ->
        student.value?.let { session ->
            MobileOlympiadRunner(
                olympiad = item,
                student = session,
                onClose = { selected.value = null },
                onDone = {
                    selected.value = null
                    refresh.intValue++
                },
            )
        }
    }

    // Resultado imediato + correção servida pelo back-end.
    publishedResult.value?.let { result ->
        AlertDialog(
            onDismissRequest = { publishedResult.value = null },
            confirmButton = {
                TextButton(onClick = { publishedResult.value = null }) { Text("OK") }
            },
            title = { Text("Resultado") },
            text = {
                Column(
                    modifier = Modifier
                        .heightIn(max = 420.dp)
                        .verticalScroll(rememberScrollState()),
                ) {
                    // The position line appears only when the result carries a position.
                    Text(
                        "Acertos: ${result.score}/${result.total}\nNota: ${result.percentage}%\nPontos: ${result.points}${result.position?.let { "\nPosição: $it" } ?: ""}",
                    )
                    // The button appears only while no correction is attached. It is disabled
                    // during a fetch or when the result has no attempt id.
                    if (result.correction.isEmpty()) {
                        TextButton(
                            enabled = !openingCorrection.value && !result.attemptId.isNullOrBlank(),
                            onClick = {
                                scope.launch {
                                    // The fetch runs in the screen's coroutine scope and writes
                                    // its outcome back into the screen's state holders.
                                    launchCorrection(openingCorrection, result, student, publishedResult, message)
                                }
                            },
                        ) { Text("Ver correção") }
                    }
                    // A null or blank answer is shown as "Em branco" next to the correct answer.
                    result.correction.forEach { item ->
                        Text(
                            "Q${item.question}: ${item.answer?.ifBlank { "Em branco" } ?: "Em branco"} · Correta: ${item.correctAnswer}",
                            modifier = Modifier.padding(top = 8.dp),
                        )
                    }
                }
            },
        )
    }

    // The popup shows whatever message is current, and dismissing it clears the message.
    UserMessagePopup(
        message = message.value,
        onDismiss = { message.value = null },
    )
}

/**
 * Full-screen dialog for answering an olympiad. It owns the answer sheet, start time, submitting
 * flag, result, correction and message state, and hands them all to
 * LegacyMobileOlympiadRunnerContent.
 */
@Composable
private fun LegacyMobileOlympiadRunner(
    olympiad: OlympiadItem,
    email: String,
    onClose: () -> Unit,
    onDone: () -> Unit
) {
    val scope = rememberCoroutineScope()
    // Start time in milliseconds, fixed for the life of this composition.
    val startedAt = remember { System.currentTimeMillis() }
    // One empty string per question, rebuilt when the olympiad id changes. For example, 30
    // questions give 30 blank answers.
    val answers = remember(olympiad.id) { mutableStateListOf<String>().apply { addAll(List(olympiad.questionCount) { "" }) } }
    val submittingState = remember { mutableStateOf(false) }
    var submitting by submittingState
    val resultState = remember { mutableStateOf<TestResult?>(null) }
    val correctionState = remember { mutableStateOf<List<CorrectionItem>>(emptyList()) }
    val messageState = remember { mutableStateOf<UserMessage?>(null) }
    var message by messageState
    // The runner cannot be dismissed while an answer sheet is being submitted.
    val dismissRunner = remember(onClose) { { if (!submitting) onClose() } }

    // Back presses and outside taps go through dismissRunner, which ignores them while an answer
    // sheet is being submitted. Turning off the platform default width lets the surface fill the
    // screen.
    Dialog(
        onDismissRequest = dismissRunner,
        properties = DialogProperties(usePlatformDefaultWidth = false)
    ) {
        Surface(modifier = Modifier.fillMaxSize(), color = appBackground) {
            // The content gets the state holders themselves, so it can write the submitting,
            // result, correction and message state seen here.
            LegacyMobileOlympiadRunnerContent(
                olympiad = olympiad,
                answers = answers,
                scope = scope,
                email = email,
                onClose = onClose,
                resultState = resultState,
                correctionState = correctionState,
                messageState = messageState,
                onDone = onDone,
                submittingState = submittingState,
                startedAt = startedAt,
            )
        }
    }

    // The popup is composed outside the Dialog, and the remembered lambda clears the message on
    // dismiss.
    UserMessagePopup(message = message, onDismiss = remember { { message = null } })
}

// A titled panel showing the chosen value. It is expanded while a value is chosen; tapping it then
// collapses it, which the caller takes as clearing the choice.
@Composable
internal fun ComboPanel(
    title: String,
    selected: String?,
    expanded: Boolean,
    onExpandedChange: (Boolean) -> Unit,
    enabled: Boolean = true,
    content: @Composable ColumnScope.() -> Unit,
) {
    PortalCard {
        Row(
            Modifier
                .fillMaxWidth()
                .clickable(enabled = enabled) { onExpandedChange(!expanded) },
            verticalAlignment = Alignment.CenterVertically
        ) {
            Column(Modifier.weight(1f)) {
                Text(title, color = muted, fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
                if (!selected.isNullOrBlank()) {
                    Text(selected, color = foreground, fontSize = 17.sp, fontWeight = FontWeight.Bold)
                }
            }
            // "Limpar" appears only when the panel is both enabled and expanded.
            if (enabled && expanded) Text("Limpar", color = primary, fontWeight = FontWeight.SemiBold)
        }
        content()
    }
}

// A step of the content browser: the options drop down until one is chosen, then the panel shows
// the choice until it is cleared.
@Composable
internal fun SelectionCombo(
    title: String,
    selected: String?,
    options: List<ApiOption>,
    placeholder: String,
    expanded: Boolean,
    maxHeight: Dp,
    onExpandedChange: (Boolean) -> Unit,
    onSelected: (ApiOption) -> Unit,
) {
    // enabled is tied to expanded, so the header can be tapped only while a choice is shown, and
    // that tap reports false.
    ComboPanel(title, selected, expanded, onExpandedChange, enabled = expanded) {
        if (!expanded) {
            // While collapsed, the panel holds a dropdown with the placeholder as its label and no
            // selected text. The dropdown is disabled when there are no options.
            SelectionField(placeholder, "", options, options.isEmpty(), maxHeight, onSelected)
        }
    }
}
