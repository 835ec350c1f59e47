/*
 * Reports which screen the app shows to the usage API while the activity is resumed.
 * TrackUsageScreen adds a screen name to UsageScreens.overlays for as long as it stays composed.
 * AppUsageTracking reads the newest overlay, or its base screen when there is none. Each resumed
 * period opens a connection through ExamApi.startAppUsage, then sends packets built by
 * UsagePackets on every screen change and every 30 seconds, acknowledging each one the server
 * accepts. When the period ends or the connection fails, a closing packet is sent within a short
 * deadline, and while still resumed a new connection is tried after a pause.
 */
package com.example.ambientedeexamesapp

import android.content.Context
import android.os.Build
import android.os.SystemClock
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.repeatOnLifecycle
import com.example.ambientedeexamesapp.data.ApiHttpException
import com.example.ambientedeexamesapp.data.AppUsageConnection
import com.example.ambientedeexamesapp.data.ExamApi
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import androidx.compose.runtime.snapshotFlow

@Composable
fun TrackUsageScreen(screen: String) {
    // The random id keeps two entries with the same screen name distinct, so removing one leaves
    // the other in the list.
    val id = remember { UUID.randomUUID().toString() }
    // Keyed on screen, so a new name removes the old entry and appends the new one, making it the
    // newest overlay.
    DisposableEffect(screen) {
        val entry = id to screen
        UsageScreens.overlays.add(entry)
        onDispose { UsageScreens.overlays.remove(entry) }
    }
}

@Composable
fun AppUsageTracking(baseScreen: String, studentToken: String?) {
    val context = LocalContext.current
    // Without an activity that is a LifecycleOwner, nothing is tracked.
    val owner = context.findActivity() as? LifecycleOwner ?: return
    val lifecycle = owner.lifecycle
    val preferences = remember(context) {
        context.getSharedPreferences("app_usage", Context.MODE_PRIVATE)
    }
    // Created once and stored, so the same installation id is sent on every later launch.
    val installationId = remember(preferences) {
        preferences.getString("installation_id", null) ?: UUID.randomUUID().toString().also {
            preferences.edit().putString("installation_id", it).apply()
        }
    }
    // A tela sobreposta mais recente prevalece sobre a tela base.
    val currentScreen = rememberUpdatedState(UsageScreens.overlays.lastOrNull()?.second ?: baseScreen)
    // Tracking restarts from scratch whenever the lifecycle, installation id or token changes.
    LaunchedEffect(lifecycle, installationId, studentToken) {
        // The block is cancelled when the activity leaves RESUMED and runs again on return, so
        // each return to the foreground gets a fresh session id.
        lifecycle.repeatOnLifecycle(Lifecycle.State.RESUMED) {
            var rotateSession = false
            // Nova sessão por aplicativo em primeiro plano.
            var clientSessionId = UUID.randomUUID().toString()
            while (isActive) {
                // A new id is taken only after a connection was once opened with the current one,
                // so a start that failed with a temporary error is retried with the same id.
                if (rotateSession) {
                    clientSessionId = UUID.randomUUID().toString()
                    rotateSession = false
                }
                var usageConnection: AppUsageConnection? = null
                var packets: UsagePackets? = null
                try {
                    usageConnection = try {
                        ExamApi.startAppUsage(installationId, clientSessionId, currentScreen.value, Build.VERSION.SDK_INT, studentToken)
                    } catch (error: ApiHttpException) {
                        // A rejected token is retried once as an anonymous start; without a token,
                        // or for any other status, the error ends this attempt.
                        if (error.status != 401 || studentToken == null) throw error
                        ExamApi.startAppUsage(installationId, clientSessionId, currentScreen.value, Build.VERSION.SDK_INT, null)
                    }
                    rotateSession = true
                    val activeConnection = usageConnection
                    val stream = UsagePackets(SystemClock.elapsedRealtime())
                    packets = stream
                    coroutineScope {
                        // Conflated, so screen changes and ticks that pile up during a send
                        // collapse into one packet.
                        val changes = Channel<Unit>(Channel.CONFLATED)
                        // Mudanças de tela geram um pacote imediato.
                        launch { snapshotFlow { currentScreen.value }.drop(1).collect { changes.trySend(Unit) } }
                        launch {
                            while (isActive) {
                                delay(30_000)
                                changes.trySend(Unit)
                            }
                        }
                        while (isActive) {
                            changes.receive()
                            val packet = stream.prepare(SystemClock.elapsedRealtime(), currentScreen.value)
                            try {
                                ExamApi.reportAppUsage(installationId, activeConnection, packet)
                                // Only a packet the server accepted is acknowledged; a failed one
                                // is not.
                                stream.acknowledge(packet)
                                // A tela mudou durante o envio.
                                if (packet.screen != currentScreen.value) changes.trySend(Unit)
                            } catch (error: CancellationException) {
                                throw error
                            } catch (error: Exception) {
                                // A 401 or 410 leaves the coroutineScope, which cancels the screen
                                // watcher and the timer and ends this connection.
                                if (error is ApiHttpException && (error.status == 401 || error.status == 410))
                                    throw error
                                // Falha temporária: aguarda antes de tentar de novo.
                                delay(5_000)
                            }
                        }
                    }
                } catch (error: CancellationException) {
                    throw error
                } catch (error: Exception) {
                    // Only 401 and 410 force a new session id; other failures retry with the same
                    // id after the pause.
                    if (error is ApiHttpException && error.status in listOf(401, 410)) rotateSession = true
                } finally {
                    // Runs only when a connection was opened and its packet stream was created.
                    packets?.takeIf { usageConnection != null }?.let { stream ->
                        // Encerra a sessão mesmo após o cancelamento, com prazo curto.
                        withContext(NonCancellable) {
                            // NonCancellable lets these calls suspend after cancellation, and
                            // withTimeoutOrNull turns an expired deadline into null instead of an
                            // error.
                            withTimeoutOrNull(3_000) {
                                val closing = stream.prepare(SystemClock.elapsedRealtime(), currentScreen.value, ended = true)
                                try {
                                    ExamApi.reportAppUsage(installationId, usageConnection!!, closing)
                                    stream.acknowledge(closing)
                                    // When the prepared packet is not marked ended, the first is
                                    // acknowledged and a second ended packet is built and sent,
                                    // without acknowledgement.
                                    if (!closing.ended) {
                                        ExamApi.reportAppUsage(
                                            installationId,
                                            usageConnection,
                                            stream.prepare(SystemClock.elapsedRealtime(), currentScreen.value, ended = true),
                                        )
                                    }
                                } catch (error: CancellationException) {
                                    // Rethrown so that the deadline of withTimeoutOrNull can still
                                    // stop the block.
                                    throw error
                                } catch (_: Exception) {
                                    // Falhas ao encerrar são ignoradas.
                                }
                            }
                        }
                    }
                }
                // Aguarda antes de iniciar a próxima sessão.
                delay(30_000)
            }
        }
    }
}
