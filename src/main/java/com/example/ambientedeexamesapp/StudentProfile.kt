/*
 * Shows a signed-in student's results screen: it loads a dashboard from ExamApi.studentDashboard
 * for the chosen period and category, then renders a summary, per-category cards, a trend line and
 * an optional attempt history. Both the LaunchedEffect and the RegisterPageRefresh lambda start
 * requests, and they share the requestGeneration counter, so only the most recently started
 * request may write results, errors or the loading flag. A 401 or 403 response clears the
 * dashboard and sets requiresSignIn, which adds a re-authentication button. With no student, only
 * a sign-in prompt is shown.
 */
package com.example.ambientedeexamesapp

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AssistChip
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.ambientedeexamesapp.data.ApiHttpException
import com.example.ambientedeexamesapp.data.ExamApi
import com.example.ambientedeexamesapp.data.StudentDashboard
import com.example.ambientedeexamesapp.data.StudentSession
import com.example.ambientedeexamesapp.data.userErrorMessage
import com.example.ambientedeexamesapp.ui.theme.border
import com.example.ambientedeexamesapp.ui.theme.muted
import com.example.ambientedeexamesapp.ui.theme.primaryDark
import com.example.ambientedeexamesapp.ui.theme.surfaceSoft
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.CancellationException

/**
 * Each pair holds the value sent to the API and compared with the dashboard's period, followed by
 * its on-screen label.
 */
private val profilePeriods = listOf("daily" to "Diário", "weekly" to "Semanal", "monthly" to "Mensal")
/**
 * "all" must stay first, because the per-category cards use drop(1) to skip it.
 */
private val profileCategories = listOf(
    "all" to "Todas",
    "pre-exames" to "Pré-exames",
    "testes-online" to "Testes online",
    "olympiads" to "Olimpíadas",
)

/**
 * The dashboard loads only when a student is present; onSignIn is called from the signed-out
 * prompt and from the re-authentication button.
 */
@Composable
fun StudentProfileScreen(student: StudentSession?, onSignIn: () -> Unit) {
    val token = student?.token
    var period by rememberSaveable { mutableStateOf("daily") }
    var category by rememberSaveable { mutableStateOf("all") }
    // This is keyed on token and category but not period, so a period change keeps the old
    // dashboard visible while the new one loads; the period-dependent sections are then hidden
    // until the periods match.
    var dashboard by remember(token, category) { mutableStateOf<StudentDashboard?>(null) }
    // The value is saved per email, so switching account collapses the history again.
    var showHistory by rememberSaveable(student?.email) { mutableStateOf(false) }
    // Any change of token or filter discards a stale error message.
    var error by remember(token, period, category) { mutableStateOf<String?>(null) }
    var requiresSignIn by remember(token) { mutableStateOf(false) }
    var loading by remember { mutableStateOf(false) }
    // This counter only serves as a key for the LaunchedEffect; incrementing it restarts the
    // effect with the same filters.
    var refreshNonce by remember { mutableIntStateOf(0) }
    // Each request takes the next number. Example: the effect starts request 3 and a page refresh
    // then starts 4; when 3 finishes, its result is dropped and its finally block leaves loading
    // set for request 4.
    var requestGeneration by remember { mutableIntStateOf(0) }
    // Compose cancels and relaunches this block whenever a key changes; CancellationException is
    // rethrown so that a cancelled load is never shown as an error.
    LaunchedEffect(token, period, category, refreshNonce) {
        // Period and category are captured before the suspending call so they can be compared with
        // the live values after it returns.
        val activeStudent = student ?: return@LaunchedEffect; val requestedPeriod = period; val requestedCategory = category
        val currentRequest = ++requestGeneration; loading = true; error = null
        try {
            val result = ExamApi.studentDashboard(activeStudent, requestedPeriod, requestedCategory)
            // Only the newest request for the same student and filters may update the screen.
            if (requestGeneration == currentRequest && activeStudent.token == student?.token && period == requestedPeriod && category == requestedCategory) { dashboard = result; requiresSignIn = false }
        } catch (exception: CancellationException) { throw exception
        } catch (exception: Exception) {
            // Failures go through the same freshness check as successes, so a late error cannot
            // replace newer data or a newer error.
            if (requestGeneration == currentRequest && activeStudent.token == student?.token && period == requestedPeriod && category == requestedCategory) {
                error = userErrorMessage(exception, "Não foi possível carregar os seus resultados. Tente novamente.")
                // For 401 or 403 the dashboard is dropped rather than left stale, and
                // requiresSignIn shows the re-authentication button.
                if (exception is ApiHttpException && exception.status in listOf(401, 403)) { dashboard = null; requiresSignIn = true }
            }
        } finally { if (requestGeneration == currentRequest) loading = false }
    }
    // This repeats the effect's request logic, including the generation check and the 401/403
    // handling. The first argument is true while loading, when signed out, or when sign-in is
    // required.
    RegisterPageRefresh(loading || student == null || requiresSignIn) { val activeStudent = student ?: return@RegisterPageRefresh; val requestedPeriod = period; val requestedCategory = category; val currentRequest = ++requestGeneration; loading = true; error = null; try { val result = ExamApi.studentDashboard(activeStudent, requestedPeriod, requestedCategory); if (requestGeneration == currentRequest && activeStudent.token == student?.token && period == requestedPeriod && category == requestedCategory) { dashboard = result; requiresSignIn = false } } catch (exception: CancellationException) { throw exception } catch (exception: Exception) { if (requestGeneration == currentRequest && activeStudent.token == student?.token && period == requestedPeriod && category == requestedCategory) { error = userErrorMessage(exception, "Não foi possível carregar os seus resultados. Tente novamente."); if (exception is ApiHttpException && exception.status in listOf(401, 403)) { dashboard = null; requiresSignIn = true } } } finally { if (requestGeneration == currentRequest) loading = false } }
    LazyColumn(contentPadding = PaddingValues(start = 14.dp, top = 18.dp, end = 14.dp, bottom = 30.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        item { Column(verticalArrangement = Arrangement.spacedBy(5.dp)) { Text("O meu perfil", style = MaterialTheme.typography.headlineMedium, fontWeight = FontWeight.Bold, color = primaryDark); Text(student?.name ?: "Área do estudante", color = muted, style = MaterialTheme.typography.bodyMedium) } }
        // In the signed-out branch no request is made, because the effect and the refresh lambda
        // both return early when student is null.
        if (student == null) { item { EmptyCard("Inicie sessão para ver o seu perfil.", "Os resultados autenticados ficam disponíveis após pré-exames, testes online ou olimpíadas."); Button(onClick = onSignIn) { Text("Iniciar sessão") } } }
        else {
            item { Text("Categoria", fontWeight = FontWeight.SemiBold, color = primaryDark) }
            // Picking a chip changes category, which resets the dashboard and error and restarts
            // the load.
            item { LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) { items(profileCategories) { (value, label) -> FilterChip(selected = category == value, onClick = { category = value }, label = { Text(label) }) } } }
            if (loading) item { Box(Modifier.fillMaxWidth().padding(28.dp), contentAlignment = Alignment.Center) { CircularProgressIndicator() } }
            // Retry bumps refreshNonce; both buttons are disabled while a load is in progress so
            // that requests do not pile up.
            error?.let { item { EmptyCard("Perfil indisponível", it, tone = "warning"); Button(onClick = { refreshNonce++ }, enabled = !loading) { Text("Tentar novamente") }; if (requiresSignIn) Button(onClick = onSignIn, enabled = !loading) { Text("Autenticar novamente") } } }
            // Period chips appear only once a dashboard exists. The heading uses the period the
            // server returned, lowercased, and falls back to "atual" when it matches none of the
            // entries. A blank startDate means the figures cover the whole history.
            dashboard?.let { current ->
                item { LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) { items(profilePeriods) { (value, label) -> FilterChip(selected = period == value, onClick = { period = value }, label = { Text(label) }) } }; ProfileCard { Text("Resumo ${profilePeriods.firstOrNull { it.first == current.period }?.second?.lowercase() ?: "atual"}", fontWeight = FontWeight.Bold, color = primaryDark); Text(current.startDate.takeIf { it.isNotBlank() }?.let { "${profileCalendarDate(it)} a ${profileCalendarDate(current.endDate)}" } ?: "Todo o histórico autenticado", color = muted); Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) { ProfileMetric("Média", current.summary.accuracy?.let(::profileAccuracy) ?: "—", Modifier.weight(1f)); ProfileMetric("Tentativas", current.summary.attempts.toString(), Modifier.weight(1f)); ProfileMetric("Melhor", current.summary.bestPercentage?.let(::profileAccuracy) ?: "—", Modifier.weight(1f)) } } }
                item { Text("Resultados por categoria", fontWeight = FontWeight.Bold, color = primaryDark) }
                // The period-dependent sections are shown only when the data matches the selected
                // period, so figures for the previous period never appear under the new chip.
                if (current.period == period) {
                    // A category missing from the response still gets a card, showing "—" for the
                    // average and "0" attempts.
                    item { Column(verticalArrangement = Arrangement.spacedBy(12.dp)) { profileCategories.drop(1).forEach { (value, label) -> val summary = current.categories.firstOrNull { it.id == value }?.stats; ProfileCard { Text(label, fontWeight = FontWeight.Bold, color = primaryDark); Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) { ProfileMetric("Média", summary?.accuracy?.let(::profileAccuracy) ?: "—", Modifier.weight(1f)); ProfileMetric("Tentativas", summary?.attempts?.toString() ?: "0", Modifier.weight(1f)) } } } } }
                    item { Text("Tendência", fontWeight = FontWeight.Bold, color = primaryDark) }
                    // A sign is added only for non-negative deltas because the formatter already
                    // writes the minus. The pt-MZ locale uses a comma, so 3.0 becomes "+3,0
                    // pontos" and -1.26 becomes "-1,3 pontos"; a null delta gives the no-variation
                    // text.
                    item { ProfileCard { Text("${current.overallTrend.delta?.let { "${if (it >= 0) "+" else ""}${String.format(Locale("pt", "MZ"), "%.1f", it)} pontos" } ?: "Sem variação medida"} entre as duas primeiras metades do período.", color = muted) } }
                    if (current.history.isEmpty()) item { EmptyCard("Ainda sem histórico", "Realize uma avaliação à qual o seu perfil esteja associado.") }
                    else {
                        // The toggle appears only when history is non-empty, but showHistory keeps
                        // its state when a new dashboard arrives.
                        item { Button(onClick = { showHistory = !showHistory }, modifier = Modifier.fillMaxWidth()) { Text(if (showHistory) "Esconder histórico limitado" else "Ver histórico limitado") } }
                    }
                    // Item keys combine category and id, so equal ids from different categories
                    // stay distinct, as LazyColumn requires. When historyTotal exceeds the rows
                    // received, a notice gives both counts.
                    if (showHistory) { items(current.history, key = { "attempt-${it.category}-${it.id}" }) { attempt -> ProfileCard { Text(attempt.title.ifBlank { "Actividade em publicação editorial" }, fontWeight = FontWeight.Bold, color = primaryDark); Text("${profileCategories.firstOrNull { it.first == attempt.category }?.second ?: attempt.category} · ${profileAttemptDate(attempt.createdAt)}", color = muted); Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) { AssistChip(onClick = {}, label = { Text(profileAccuracy(attempt.percentage)) }, modifier = Modifier.weight(1f)); Text("${attempt.score}/${attempt.totalQuestions}", color = muted, modifier = Modifier.align(Alignment.CenterVertically)) } } }; if (current.historyTotal > current.history.size) item { EmptyCard("Histórico limitado", "${current.history.size} de ${current.historyTotal} registos desta página.", tone = "warning") } }
                }
                // This button also bumps refreshNonce, and its label shows loading progress.
                item { OutlinedButton(onClick = { refreshNonce++ }, enabled = !loading, modifier = Modifier.fillMaxWidth()) { Text(if (loading) "A atualizar…" else "Atualizar manualmente") } }
            }
            // This notice is shown to every signed-in student, whatever the dashboard state.
            item { EmptyCard("Temporizador", "O temporizador azul aparece apenas quando uma avaliação está em curso. Neste perfil ficam apenas os resultados concluídos.") }
        }
    }
}
/**
 * A shared white, bordered card that stacks its content vertically; EmptyCard builds on it too.
 */
@Composable private fun ProfileCard(content: @Composable ColumnScope.() -> Unit) { Card(Modifier.fillMaxWidth(), shape = RoundedCornerShape(20.dp), colors = CardDefaults.cardColors(containerColor = Color.White), border = BorderStroke(1.dp, border)) { Column(Modifier.padding(18.dp), verticalArrangement = Arrangement.spacedBy(10.dp), content = content) } }
/**
 * Shows the value large above its small label; callers give each metric weight 1 so a row splits
 * evenly.
 */
@Composable private fun ProfileMetric(label: String, value: String, modifier: Modifier) { Surface(modifier, shape = RoundedCornerShape(14.dp), color = surfaceSoft) { Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(5.dp)) { Text(value, color = primaryDark, fontSize = 26.sp, fontWeight = FontWeight.Bold); Text(label, color = muted, fontSize = 12.sp) } } }
/**
 * The value is formatted with one decimal and the pt-MZ comma, so 80.0 becomes "80,0%"; null gives
 * "—".
 */
private fun profileAccuracy(value: Double?): String = value?.let { String.format(Locale("pt", "MZ"), "%.1f%%", it) } ?: "—"
/**
 * Only a string with exactly three dash-separated parts is reversed into day/month/year joined by
 * slashes; any other input comes back unchanged.
 */
private fun profileCalendarDate(value: String): String = value.split('-').takeIf { it.size == 3 }?.reversed()?.joinToString("/") ?: value

/**
 * The value is parsed strictly as UTC, first with milliseconds and then without. The first parse
 * that succeeds is shown as dd/MM/yyyy HH:mm in the Africa/Windhoek zone. If neither pattern
 * parses, the first ten characters go through profileCalendarDate.
 */
private fun profileAttemptDate(value: String): String = listOf("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", "yyyy-MM-dd'T'HH:mm:ss'Z'").firstNotNullOfOrNull { pattern -> runCatching { SimpleDateFormat(pattern, Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC"); isLenient = false }.parse(value) }.getOrNull() }?.let { SimpleDateFormat("dd/MM/yyyy HH:mm", Locale("pt", "MZ")).apply { timeZone = TimeZone.getTimeZone("Africa/Windhoek") }.format(it) } ?: profileCalendarDate(value.take(10))

// A notice card; the "warning" tone shows in the accent colour.
@Composable
private fun EmptyCard(title: String, body: String, tone: String = "info") {
    ProfileCard {
        Text(title, fontWeight = FontWeight.Bold, color = if (tone == "warning") Color(0xFFB45309) else primaryDark)
        Text(body, color = muted)
    }
}
