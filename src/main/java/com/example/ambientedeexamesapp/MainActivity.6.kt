package com.example.ambientedeexamesapp

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.EmojiEvents
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.example.ambientedeexamesapp.data.ExamApi
import com.example.ambientedeexamesapp.data.OlympiadItem
import com.example.ambientedeexamesapp.data.StudentSession
import com.example.ambientedeexamesapp.data.StudentWallet
import com.example.ambientedeexamesapp.data.TestResult
import com.example.ambientedeexamesapp.data.userErrorMessage
import kotlinx.coroutines.launch

private suspend fun launchCorrection(
    openingCorrection: MutableState<Boolean>,
    result: TestResult,
    student: MutableState<StudentSession?>,
    publishedResult: MutableState<TestResult?>,
    message: MutableState<UserMessage?>
) {
    val attemptId = result.attemptId
    // openingCorrection serves both as a re-entry guard and as the button's disabled state, so a
    // second tap during a fetch does nothing. A null or blank attemptId has no correction to
    // fetch.
    if (attemptId.isNullOrBlank() || openingCorrection.value) return
    openingCorrection.value = true
    // With no session this sends an empty email rather than skipping the call.
    val email = student.value?.email.orEmpty()
    val sheet = runCatching { ExamApi.correction(attemptId, email) }
    // The flag is reset before branching so the button comes back on after both success and
    // failure.
    openingCorrection.value = false
    if (sheet.isSuccess) {
        // The dialog is given a copy that carries the answers. Once correction is non-empty, the
        // "Ver correção" button is no longer shown.
        publishedResult.value = result.copy(correction = sheet.getOrThrow().answers)
        return
    }
    // This is only reached on failure, so the exception is never null here. The elvis just
    // satisfies the type.
    val error = sheet.exceptionOrNull() ?: return
    message.value = UserMessage(userErrorMessage(error, "Não foi possível carregar a correção."), MessageKind.ERROR)
}

@Composable
fun OlympiadsScreen() {
    // This text is repeated as the blank-server fallback in both refresh paths, so all three
    // copies must be changed together.
    var introduction by remember { mutableStateOf("A Olimpíada Académica é composta por 30 questões de cinco alternativas por resposta e nível de dificuldade única. Para ser elegível, precisas de concluir 4 testes com aproveitamento mínimo de 30% ou alcançar 270 pontos no mesmo dia, podendo combinar disciplinas.\n\nConforme os critérios e regulamentos da edição geridos pelo Instituto Exemplar nos canais específicos, os destaques elegíveis podem receber apoio de bolsa de mérito académico de 60 MT para o 1.º lugar e 40 MT para o 2.º lugar, bem como bolsa de mérito de 30 MT para o 3.º e 4.º lugares, por disciplinas, sujeitas à verificação de desempenho, consistência nos testes anteriores e condições divulgadas pela organização.\n\nOs anúncios no aplicativo destinam-se exclusivamente a ganhar vidas para estudar e não estão vinculados à atribuição de bolsas de mérito.") }
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Starts true so the first frame shows the loading state before the effect below runs.
    val loading = remember { mutableStateOf(true) }
    val data = remember { mutableStateOf<List<OlympiadItem>>(emptyList()) }
    val wallet = remember { mutableStateOf<StudentWallet?>(null) }
    val authOpen = remember { mutableStateOf(false) }
    val message = remember { mutableStateOf<UserMessage?>(null) }
    val refresh = remember { mutableIntStateOf(0) }
    val selected = remember { mutableStateOf<OlympiadItem?>(null) }
    val publishedResult = remember { mutableStateOf<TestResult?>(null) }
    val openingCorrection = remember { mutableStateOf(false) }
    var selectedSubject by remember { mutableStateOf("") }
    val student = remember { mutableStateOf(readStudentSession(context)) }

    // Conteúdo editorial vindo do servidor (com fallback local).
    LaunchedEffect(Unit) {
        runCatching { ExamApi.portalIntroduction(true) }
            .onSuccess {
                introduction = it.ifBlank { "A Olimpíada Académica é composta por 30 questões de cinco alternativas por resposta e nível de dificuldade única. Para ser elegível, precisas de concluir 4 testes com aproveitamento mínimo de 30% ou alcançar 270 pontos no mesmo dia, podendo combinar disciplinas.\n\nConforme os critérios e regulamentos da edição geridos pelo Instituto Exemplar nos canais específicos, os destaques elegíveis podem receber apoio de bolsa de mérito académico de 60 MT para o 1.º lugar e 40 MT para o 2.º lugar, bem como bolsa de mérito de 30 MT para o 3.º e 4.º lugares, por disciplinas, sujeitas à verificação de desempenho, consistência nos testes anteriores e condições divulgadas pela organização.\n\nOs anúncios no aplicativo destinam-se exclusivamente a ganhar vidas para estudar e não estão vinculados à atribuição de bolsas de mérito." }
            }
    }

    // Reruns on login or logout (the email changes) and whenever an OlympiadCard or the runner
    // bumps refresh.
    LaunchedEffect(student.value?.email, refresh.intValue) {
        loading.value = true
        // A wallet failure is swallowed and shown as no wallet. It never blocks loading the
        // olympiad list.
        wallet.value = student.value?.let { runCatching { ExamApi.wallet(it.email) }.getOrNull() }
        runCatching { ExamApi.olympiads(email = student.value?.email.orEmpty()) }
            .onSuccess { items ->
                data.value = items
                loading.value = false
                // An empty list is treated as success, but the user is still told there is nothing
                // published.
                if (items.isEmpty()) message.value = UserMessage("Nenhuma olimpíada publicada para este ensino.")
            }
            .onFailure {
                loading.value = false
                message.value = UserMessage(userErrorMessage(it, "Não foi possível carregar."), MessageKind.ERROR)
            }
    }

    // Only the effect above toggles loading. The pull-refresh block below never sets it.
    val pullRefreshing = loading.value

    RegisterPageRefresh(pullRefreshing) {
        val email = student.value?.email.orEmpty()
        // Neither this call nor the wallet call is wrapped. A throw aborts the block before data
        // or wallet is assigned, leaving both as they were.
        val updatedData = ExamApi.olympiads(email = email)
        // The introduction is updated even when the student check below discards the rest.
        runCatching { ExamApi.portalIntroduction(true) }
            .onSuccess {
                introduction = it.ifBlank { "A Olimpíada Académica é composta por 30 questões de cinco alternativas por resposta e nível de dificuldade única. Para ser elegível, precisas de concluir 4 testes com aproveitamento mínimo de 30% ou alcançar 270 pontos no mesmo dia, podendo combinar disciplinas.\n\nConforme os critérios e regulamentos da edição geridos pelo Instituto Exemplar nos canais específicos, os destaques elegíveis podem receber apoio de bolsa de mérito académico de 60 MT para o 1.º lugar e 40 MT para o 2.º lugar, bem como bolsa de mérito de 30 MT para o 3.º e 4.º lugares, por disciplinas, sujeitas à verificação de desempenho, consistência nos testes anteriores e condições divulgadas pela organização.\n\nOs anúncios no aplicativo destinam-se exclusivamente a ganhar vidas para estudar e não estão vinculados à atribuição de bolsas de mérito." }
            }
        // A logged-out refresh clears the wallet.
        val updatedWallet = if (email.isBlank()) null else ExamApi.wallet(email)
        // Ignora o resultado se o estudante mudou entretanto.
        if (email == student.value?.email.orEmpty()) {
            data.value = updatedData
            wallet.value = updatedWallet
        }
    }
    // Pull-to-refresh is paused while the result dialog is open.
    PausePageRefresh(publishedResult.value != null)

    LazyColumn(
        contentPadding = PaddingValues(start = 14.dp, top = 18.dp, end = 14.dp, bottom = 30.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        item {
            ContentCard(
                title = "Acesso à Olimpíada",
                body = introduction,
                icon = Icons.Rounded.EmojiEvents,
                loading = loading.value
            )
        }
        item {
            // Until a subject is chosen, selectedSubject is empty and no olympiad is listed. Items
            // with a null or blank subject are matched as "Disciplina geral".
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

    // After login the email change restarts the effect at the top, which reloads the list and
    // wallet for the new student.
    if (authOpen.value) {
        StudentAccessDialog(
            onDismiss = { authOpen.value = false },
            onLogin = { given ->
                writeStudentSession(context, given)
                student.value = given
                authOpen.value = false
            },
        )
    }

    // Without a session the runner is not shown, but selected stays set, so it opens as soon as
    // the student logs in.
    selected.value?.let { item ->
        student.value?.let { session ->
            MobileOlympiadRunner(
                item = item,
                student = session,
                onBack = { selected.value = null },
                onFinished = {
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
                    Text(
                        "Acertos: ${result.score}/${result.total}\nNota: ${result.percentage}%\nPontos: ${result.points}${result.position?.let { "\nPosição: $it" } ?: ""}",
                    )
                    // Disabled while a fetch is running or when the result has no attempt id.
                    if (result.correction.isEmpty()) {
                        TextButton(
                            enabled = !openingCorrection.value && !result.attemptId.isNullOrBlank(),
                            onClick = {
                                scope.launch {
                                    // The fetch runs in the screen's scope, so it is cancelled if
                                    // the screen leaves composition.
                                    launchCorrection(openingCorrection, result, student, publishedResult, message)
                                }
                            },
                        ) { Text("Ver correção") }
                    }
                    // A null or blank answer is shown as "Em branco".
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

    UserMessagePopup(
        message = message.value,
        onDismiss = { message.value = null },
    )
}
