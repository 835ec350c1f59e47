package com.example.ambientedeexamesapp

import android.content.Context
import android.content.SharedPreferences
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.example.ambientedeexamesapp.data.ExamApi
import com.example.ambientedeexamesapp.ui.theme.appBackground
import com.example.ambientedeexamesapp.ui.theme.muted
import com.example.ambientedeexamesapp.ui.theme.primaryDark
import com.example.ambientedeexamesapp.ui.theme.surfaceSoft
import java.util.Locale

private val levels = listOf(
    EducationLevel("secundario", "Ensino secundário"),
    EducationLevel("tecnico", "Ensino técnico"),
    EducationLevel("superior", "Ensino superior")
)


@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ExamApp() {
    // Current screen.
    var screen by remember { mutableStateOf(Screen.HOME) }
    // Unlike the side menu, the sheet and dialog flags use plain remember and reset to closed on
    // recreation.
    var moreOpen by remember { mutableStateOf(false) }
    // Side menu open state, kept across recreation.
    var sideMenuOpen by rememberSaveable { mutableStateOf(false) }
    // Context for persistence
    val ctx = LocalContext.current
    // Student account state, restored from the stored session.
    var student by remember {
        // The stored session is read only once here. Later changes reach this state through the
        // preference listener below.
        mutableStateOf(readStudentSession(ctx))
    }
    var authOpen by remember { mutableStateOf(false) }

    // Locale.ROOT keeps the lowercased name the same whatever the device locale, e.g. "HOME"
    // always becomes "home".
    AppUsageTracking(screen.name.lowercase(Locale.ROOT), student?.token)

    // Fetches the student's wallet whenever the session token changes; errors are ignored.
    LaunchedEffect(student?.token) {
        // The state is copied into a local so it can be smart-cast after the null check, which a
        // delegated var does not allow.
        val session = student
        if (session != null) {
            runCatching { ExamApi.wallet(session.email) }
        }
    }

    // Keeps the signed-in student in sync with changes to the stored session.
    DisposableEffect(ctx) {
        // The listener only reacts to the "data" key, the one written on sign-in and removed on
        // sign-out. The effect is keyed on the context, so a new context unregisters the old
        // listener before registering again.
        val prefs = ctx.getSharedPreferences("student_session", Context.MODE_PRIVATE)
        val listener = SharedPreferences.OnSharedPreferenceChangeListener { _, changedKey ->
            if (changedKey == "data") student = readStudentSession(ctx)
        }
        prefs.registerOnSharedPreferenceChangeListener(listener)
        // The onDispose lambda captures the listener, keeping it referenced for as long as it
        // stays registered.
        onDispose { prefs.unregisterOnSharedPreferenceChangeListener(listener) }
    }

    // Back returns to the home screen from any other screen.
    BackHandler(enabled = screen != Screen.HOME) { screen = Screen.HOME }

    Scaffold(
        bottomBar = {
            // The banner ad is hidden on the social screen.
            if (screen != Screen.SOCIAL) {
                BottomBannerAd()
            }
        },
        containerColor = appBackground
    ) { padding ->
        Box(
            modifier = Modifier
                .fillMaxSize()
                .padding(bottom = padding.calculateBottomPadding())
        ) {
            Column(modifier = Modifier.fillMaxSize()) {
            // The header shows a screen label only away from home, and an empty label otherwise.
            val isActivityScreen = screen != Screen.HOME
            PortalHeader(
                isActivityScreen = isActivityScreen,
                currentScreenLabel = if (isActivityScreen) screen.label else "",
                userName = student?.name,
                onHomeClick = {
                    screen = Screen.HOME
                    sideMenuOpen = false
                },
                onMenuClick = {
                    sideMenuOpen = true
                },
                enableHaptics = false,
                isHomeActive = !sideMenuOpen
            )
            // Keying on the screen gives each screen a fresh refresh host and a fresh content
            // state, so nothing carries over between screens.
            key(screen) {
            // Pull-to-refresh is off while the side menu, the sheet or the login dialog is open.
            PageRefreshHost(
                modifier = Modifier.weight(1f),
                enabled = !sideMenuOpen && !moreOpen && !authOpen,
                content = {
                when (screen) {
                    Screen.HOME -> OverviewScreen(
                        onNavigate = { selected -> screen = selected },
                        onOpenMore = { moreOpen = true },
                        student = student,
                        onStudentLogin = { authOpen = true }
                    )

                    Screen.MATRICES -> MatricesScreen(
                        student = student,
                        onStudentLogin = { authOpen = true },
                        onBackHome = { screen = Screen.HOME }
                    )

                    Screen.NOTICES -> NoticesScreen()

                    Screen.OLYMPIADS -> OlympiadsScreen()

                    Screen.RANKING -> RankingScreen(
                        student = student,
                        onStudentLogin = { authOpen = true },
                        onBackHome = { screen = Screen.HOME }
                    )

                    Screen.REWARDS -> RewardsScreen(
                        student = student,
                        onStudentLogin = { authOpen = true },
                        onBackHome = { screen = Screen.HOME }
                    )

                    Screen.SOCIAL -> SocialScreen(
                        student = student,
                        onStudentLogin = { authOpen = true },
                        onBackHome = { screen = Screen.HOME }
                    )

                    else -> Unit
                }
            })
            }
            } // end Column
            
            // Draw the side navigation on top if open
            if (sideMenuOpen) {
                // The scrim is drawn before the menu so the menu sits above it. A tap anywhere on
                // the scrim closes the menu.
                Box(
                    modifier = Modifier
                        .fillMaxSize()
                        .background(Color.Black.copy(alpha = 0.42f))
                        .clickable { sideMenuOpen = false }
                )
                SideNavigation(
                    current = screen,
                    userName = student?.name,
                    onNavigate = { targetScreen ->
                        screen = targetScreen
                        sideMenuOpen = false
                    },
                    onMore = { moreOpen = true; sideMenuOpen = false },
                    onOpenHome = { sideMenuOpen = false },
                    onLoginClick = {
                        sideMenuOpen = false
                        if (student == null) authOpen = true
                        else {
                            // Sign-out clears the stored session. Since apply() writes
                            // asynchronously, the state is also cleared directly so the UI does
                            // not wait for the listener.
                            ctx.getSharedPreferences("student_session", Context.MODE_PRIVATE).edit().remove("data").apply()
                            student = null
                            // Returning home means no signed-in screen is left showing after
                            // sign-out.
                            screen = Screen.HOME
                        }
                    },
                    modifier = Modifier.align(Alignment.CenterStart)
                )
            }
        }  // end Box
    }

    // Sheet listing the other sections of the portal, two per row.
    
    if (moreOpen) {
        ModalBottomSheet(
            onDismissRequest = { moreOpen = false },
            containerColor = Color.White
        ) {
            Column(Modifier.padding(horizontal = 20.dp).padding(bottom = 28.dp)) {
                Text(text = "Explorar o portal", style = MaterialTheme.typography.titleLarge, color = primaryDark)
                Text(text = "Todos os recursos num só lugar.", color = muted, modifier = Modifier.padding(top = 4.dp, bottom = 18.dp))
                val items = listOf(
                    Screen.MATRICES,
                    Screen.NOTICES,
                    Screen.OLYMPIADS,
                    Screen.RANKING,
                    Screen.REWARDS,
                    Screen.SOCIAL
                )
                // Six items make three rows of two. If the count were odd, the last card would
                // take the full row width, because its weight is the only one in that row.
                items.chunked(2).forEach { row ->
                    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                        row.forEach { item ->
                            Card(
                                modifier = Modifier
                                    .weight(1f)
                                    .padding(bottom = 12.dp)
                                    .clickable { screen = item; moreOpen = false },
                                colors = CardDefaults.cardColors(containerColor = surfaceSoft),
                                shape = RoundedCornerShape(20.dp)
                            ) { Text(item.label, modifier = Modifier.padding(18.dp), fontWeight = FontWeight.Bold) }
                        }
                    }
                }
            }
        }
    }

    // Student account login/sign-up. On success the session is saved and becomes the current student.
    if (authOpen) {
        // The session is saved before it becomes the current student. The save also fires the
        // listener, which reads the same session back.
        StudentAccessDialog(
            onDismiss = { authOpen = false },
            onSuccess = { session ->
                saveStudentSession(ctx, session)
                student = session
                authOpen = false
            }
        )
    }
}
