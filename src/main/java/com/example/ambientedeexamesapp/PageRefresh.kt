/*
 * Hosts a page whose registered refresh action runs every PAGE_REFRESH_INTERVAL_MS and on each
 * pull-to-refresh gesture, but only while the activity is resumed. It also draws the pull
 * indicator and a message popup. PageRefreshHost, RegisterPageRefresh and PausePageRefresh share
 * one PageRefreshState through a composition local. The other two do nothing unless they are
 * called inside the host's content.
 */
package com.example.ambientedeexamesapp

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.pulltorefresh.PullToRefreshDefaults
import androidx.compose.material3.pulltorefresh.pullToRefresh
import androidx.compose.material3.pulltorefresh.rememberPullToRefreshState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.repeatOnLifecycle
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * 30_000 ms is 30 seconds, counted from when each timer wait begins.
 */
const val PAGE_REFRESH_INTERVAL_MS = 30_000L

/**
 * The default is null, so the other composables can detect that they are outside a host.
 */
private val LocalPageRefresh: ProvidableCompositionLocal<PageRefreshState?> =
    staticCompositionLocalOf { null }

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun PageRefreshHost(
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    content: @Composable BoxScope.() -> Unit,
) {
    val state = remember { PageRefreshState() }
    val pullState = rememberPullToRefreshState()
    val lifecycleOwner = LocalContext.current.findActivity() as? LifecycleOwner
    val lifecycle = lifecycleOwner?.lifecycle
    // This is an effect key, so going from zero pauses to one, or back, restarts the refresh loop.
    val pauseRefresh = state.pauses > 0

    // While resumed, refresh periodically and on every pull request.
    LaunchedEffect(state, lifecycle, enabled, pauseRefresh) {
        // If there is no activity lifecycle, the host is disabled or refreshing is paused, no
        // timer runs and pull requests are never read.
        if (lifecycle == null || !enabled || pauseRefresh) return@LaunchedEffect
        // Leaving RESUMED cancels this block, and resuming runs it again, so the 30 s timer starts
        // from zero after each resume.
        lifecycle.repeatOnLifecycle(Lifecycle.State.RESUMED) {
            state.active = true
            try {
                launch {
                    while (true) {
                        delay(PAGE_REFRESH_INTERVAL_MS)
                        state.refresh(false)
                    }
                }
                // The loop waits for each queued pull request. The timer is a child coroutine, so
                // both are cancelled together.
                for (ignored in state.requests) {
                    state.refresh(true)
                }
            } finally {
                // The finally block also runs on cancellation, so active is cleared whenever the
                // loop stops.
                state.active = false
            }
        }
    }

    CompositionLocalProvider(LocalPageRefresh provides state) {
        val isRefreshing = state.isRefreshing
        val refreshEnabled = enabled && state.canRefresh
        // onRefresh only queues a request without suspending. The effect above does the actual
        // refresh.
        Box(
            modifier = modifier.pullToRefresh(
                isRefreshing = isRefreshing,
                state = pullState,
                enabled = refreshEnabled,
                onRefresh = {
                    if (!state.canRefresh) return@pullToRefresh
                    state.requests.trySend(Unit)
                },
            ),
            contentAlignment = Alignment.TopStart,
        ) {
            content()
            // The indicator appears only while an action is registered.
            if (enabled && !pauseRefresh && state.action != null) {
                PullToRefreshDefaults.Indicator(
                    modifier = Modifier.align(Alignment.TopCenter),
                    state = pullState,
                    isRefreshing = state.isRefreshing,
                )
            }
        }
        UserMessagePopup(
            message = state.message,
            onDismiss = { state.message = null },
        )
    }
}

@Composable
fun RegisterPageRefresh(
    busy: Boolean = false,
    onRefresh: suspend () -> Unit,
) {
    val state = LocalPageRefresh.current ?: return
    // The action is installed once but always calls the latest lambda.
    val currentOnRefresh by rememberUpdatedState(onRefresh)
    SideEffect { state.busy = busy }
    // When this composable leaves composition, the action is cleared, which hides the indicator.
    DisposableEffect(state) {
        state.action = { currentOnRefresh() }
        onDispose { state.action = null }
    }
}

@Composable
fun PausePageRefresh(paused: Boolean = true) {
    val state = LocalPageRefresh.current ?: return
    // pauses is a counter, so refreshing stays paused until every pauser is gone; for example, two
    // pausers give 2, and after one leaves it is 1. onDispose uses the same paused value, so each
    // pauser removes only what it added.
    DisposableEffect(state, paused) {
        if (paused) state.pauses += 1
        onDispose {
            if (paused) state.pauses -= 1
        }
    }
}
