/*
 * Builds the portal's Compose UI. ExamApp holds the current Screen, the overlay flags and the
 * signed-in StudentSession. It draws PortalHeader above a PageRefreshHost keyed on the screen, and
 * lays SideNavigation, the explore sheet and the sign-in dialog over them. The session is read
 * from the "student_session" preferences once and then kept current by a change listener.
 * ContentBrowser runs a cascading filter in which each choice clears the later ones and loads the
 * next list from ExamApi. MobileOlympiadRunner wraps an OlympiadItem as a ContentItem so that
 * OnlineTestRunner can run it.
 */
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
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Login
import androidx.compose.material.icons.rounded.Menu
import androidx.compose.material3.FilterChip
import androidx.compose.material.icons.rounded.Person
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.TextButton
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.sp
import androidx.compose.foundation.layout.widthIn
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.lazy.LazyColumn
import com.example.ambientedeexamesapp.ui.theme.border
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.style.TextDecoration
import com.example.ambientedeexamesapp.data.ApiOption
import com.example.ambientedeexamesapp.data.ContentItem
import kotlinx.coroutines.launch
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.example.ambientedeexamesapp.data.OlympiadItem
import com.example.ambientedeexamesapp.data.StudentSession
import com.example.ambientedeexamesapp.data.StudentWallet
import com.example.ambientedeexamesapp.data.TestResult
import org.json.JSONArray
import org.json.JSONObject
import com.example.ambientedeexamesapp.data.userErrorMessage

/**
 * The three education levels, each an id sent to ExamApi as the level plus a label for display.
 * ContentBrowser and LegacyOlympiadsScreen both start from the first entry, "secundario".
 * LegacyOlympiadsLevelPicker draws one chip per entry in this order.
 */
private val levels = listOf(
    EducationLevel("secundario", "Ensino secundário"),
    EducationLevel("tecnico", "Ensino técnico"),
    EducationLevel("superior", "Ensino superior")
)


/**
 * Root composable. It owns all navigation and overlay state, so every screen below gets its inputs
 * and callbacks from here rather than reading shared state itself.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ExamApp() {
    // Current screen.
    var screen by remember { mutableStateOf(Screen.HOME) }
    // Shows the "Explorar o portal" sheet. It uses plain remember, unlike sideMenuOpen, so it
    // resets to false when the activity is recreated. While it is true, page refresh is turned
    // off.
    var moreOpen by remember { mutableStateOf(false) }
    // Side menu open state, kept across recreation.
    var sideMenuOpen by rememberSaveable { mutableStateOf(false) }
    // Context for persistence
    val ctx = LocalContext.current
    // Student account state, restored from the stored session.
    var student by remember {
        // Evaluated only on first composition. Later changes to the stored session reach this
        // state through the preference listener registered below.
        mutableStateOf(readStudentSession(ctx))
    }
    // Shows StudentAccessDialog. While it is true, page refresh is turned off, just as it is for
    // the side menu and the sheet.
    var authOpen by remember { mutableStateOf(false) }

    // The screen name is lowercased with Locale.ROOT so the tag does not depend on the device
    // language. For example, PRE_EXAMS becomes "pre_exams". The token is null while no student is
    // signed in.
    AppUsageTracking(screen.name.lowercase(Locale.ROOT), student?.token)

    // Fetches the student's wallet whenever the session token changes; errors are ignored.
    LaunchedEffect(student?.token) {
        // The delegated var is copied into a local val so that Kotlin can smart-cast it to
        // non-null. When the key becomes null on sign-out, the effect restarts and does nothing.
        val session = student
        if (session != null) {
            runCatching { ExamApi.wallet(session.email) }
        }
    }

    // Keeps the signed-in student in sync with changes to the stored session.
    DisposableEffect(ctx) {
        // This preference file name and the "data" key must match the ones used by the sign-out
        // code in onSession.
        val prefs = ctx.getSharedPreferences("student_session", Context.MODE_PRIVATE)
        // The listener fires for every key in the file. Only a change to "data" reloads the
        // student, so other keys in this file never touch the UI state.
        val listener = SharedPreferences.OnSharedPreferenceChangeListener { _, changedKey ->
            if (changedKey == "data") student = readStudentSession(ctx)
        }
        // Registration is paired with the unregister in onDispose, so the listener lives only as
        // long as this composition and the current context. A new ctx disposes the old listener
        // and registers a fresh one.
        prefs.registerOnSharedPreferenceChangeListener(listener)
        onDispose { prefs.unregisterOnSharedPreferenceChangeListener(listener) }
    }

    // Back returns to the home screen from any other screen.
    BackHandler(enabled = screen != Screen.HOME) { screen = Screen.HOME }

    // Only the bottom inset from the Scaffold is applied, which keeps content above the banner.
    // The header draws from the top edge itself.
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
            // The Column stacks the header over the page. The enclosing Box lets the scrim and
            // side menu cover both of them.
            Column(modifier = Modifier.fillMaxSize()) {
            // Every screen except HOME gets the compact header with its label as title. HOME
            // passes an empty title, which PortalHeader takes as the cue to show the welcome
            // block.
            val isActivityScreen = screen != Screen.HOME
            // The menu button is hidden while the side menu is open. Tapping the header's heading
            // goes home and also closes the menu.
            PortalHeader(
                compact = isActivityScreen,
                title = if (isActivityScreen) screen.label else "",
                studentName = student?.name,
                onHome = {
                    screen = Screen.HOME
                    sideMenuOpen = false
                },
                onMenuToggle = {
                    sideMenuOpen = true
                },
                menuOpen = sideMenuOpen,
                showMenuButton = !sideMenuOpen
            )
            // Keying on the screen discards all remembered state below it whenever the screen
            // changes. Leaving ContentBrowser and coming back therefore starts with empty
            // selections, and a reopened PreExamsScreen shows its notice again.
            key(screen) {
            // Refresh is turned off while any overlay is open, so the page behind the side menu,
            // sheet or dialog is not reloaded from there.
            PageRefreshHost(
                modifier = Modifier.weight(1f),
                enabled = !sideMenuOpen && !moreOpen && !authOpen,
                content = {
                when (screen) {
                    // The home screen can only open the explore sheet. Every other destination is
                    // reached through the side menu or that sheet.
                    Screen.HOME -> HomeScreen(onMore = { moreOpen = true })

                    // A signed-out student can open the sign-in dialog from the profile screen
                    // through onSignIn.
                    Screen.PROFILE -> StudentProfileScreen(student = student, onSignIn = { authOpen = true })

                    // Default ContentBrowser mode. The first argument is the module name passed to
                    // ExamApi, and the user picks unit, class or course, subject and then year
                    // before results appear.
                    Screen.EXAMS -> ContentBrowser("exames", "Arquivo de exames", "Exames")

                    Screen.PRE_EXAMS -> PreExamsScreen()

                    // The current session, which may be null, is handed over unchanged.
                    Screen.ONLINE -> OnlineTestsScreen(student = student)

                    // Matrices mode skips the unit step: the user picks a matrix and then a year,
                    // and all requests use the level "secundario".
                    Screen.MATRICES -> ContentBrowser("matrizes", "Matrizes de exame", "Matrizes", matrices = true)

                    // Institution-only mode: the user picks a unit and then a year, with no class
                    // or subject step.
                    Screen.NOTICES -> ContentBrowser("editais", "Editais de exames", "Editais", institutionOnly = true)

                    Screen.OLYMPIADS -> OlympiadsScreen()

                    Screen.RANKING -> RankingScreen()

                    Screen.REWARDS -> StudentRewardsScreen()

                    Screen.SOCIAL -> SocialEnvironmentScreen()
                }
            })
            }
            } // end Column
            
            // Draw the side navigation on top if open
            if (sideMenuOpen) {
                // A 42% black scrim drawn before the menu, so the menu sits above it. Taps that
                // land outside the menu hit the scrim and close it.
                Box(
                    modifier = Modifier
                        .fillMaxSize()
                        .background(Color.Black.copy(alpha = 0.42f))
                        .clickable { sideMenuOpen = false }
                )
                // When signed out, studentName becomes "", which makes the account button show the
                // login icon.
                SideNavigation(
                    screen = screen,
                    studentName = student?.name.orEmpty(),
                    onScreen = { targetScreen ->
                        screen = targetScreen
                        sideMenuOpen = false
                    },
                    onMore = { moreOpen = true; sideMenuOpen = false },
                    onClose = { sideMenuOpen = false },
                    onSession = {
                        sideMenuOpen = false
                        if (student == null) authOpen = true
                        else {
                            // Removing "data" clears the persisted session and also fires the
                            // listener registered above. The student is still set to null directly
                            // so the UI updates at once.
                            ctx.getSharedPreferences("student_session", Context.MODE_PRIVATE).edit().remove("data").apply()
                            student = null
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
        // Dismissing the sheet by swipe or outside tap only clears moreOpen, so the current screen
        // stays unchanged.
        ModalBottomSheet(
            onDismissRequest = { moreOpen = false },
            containerColor = Color.White
        ) {
            Column(Modifier.padding(horizontal = 20.dp).padding(bottom = 28.dp)) {
                Text(text = "Explorar o portal", style = MaterialTheme.typography.titleLarge, color = primaryDark)
                Text(text = "Todos os recursos num só lugar.", color = muted, modifier = Modifier.padding(top = 4.dp, bottom = 18.dp))
                // The sections offered here. chunked(2) at the next step lays out these six as
                // three rows: MATRICES and NOTICES, OLYMPIADS and RANKING, REWARDS and SOCIAL.
                val items = listOf(
                    Screen.MATRICES,
                    Screen.NOTICES,
                    Screen.OLYMPIADS,
                    Screen.RANKING,
                    Screen.REWARDS,
                    Screen.SOCIAL
                )
                items.chunked(2).forEach { row ->
                    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                        // Each card has weight(1f), so both cards in a row share the width
                        // equally. A lone card in a last row would take the full width.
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
        // The session is written to preferences before the state is set. This means the change
        // listener and the next readStudentSession at startup both find it there.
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

/**
 * A 122 dp rail pinned to the start edge. It lists every Screen value, HOME included, and ends
 * with a single account button.
 */
@Composable
private fun SideNavigation(
    screen: Screen,
    studentName: String,
    onScreen: (Screen) -> Unit,
    onMore: () -> Unit,
    onClose: () -> Unit,
    onSession: () -> Unit,
    modifier: Modifier = Modifier
) {
    // Screen.entries follows declaration order. Adding a Screen value adds a rail entry
    // automatically, and the exhaustive when in ExamApp then needs a branch for it.
    val items = Screen.entries.toList()
    Surface(
        modifier = modifier
            .width(122.dp)
            .fillMaxHeight(),
        color = Color.White,
        shadowElevation = 12.dp
    ) {
        // Vertical scrolling keeps every entry and the account button reachable on short screens.
        Column(
            modifier = Modifier
                .fillMaxHeight()
                .verticalScroll(rememberScrollState())
                .padding(vertical = 10.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // The current screen's entry is drawn in primaryDark and bold, and the other entries
            // in muted and semibold.
            items.forEach { item ->
                val selected = screen == item
                TextButton(
                    onClick = { onScreen(item) },
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(top = 10.dp),
                    colors = ButtonDefaults.textButtonColors(
                        contentColor = if (selected) {
                            primaryDark
                        } else {
                            muted
                        }
                    ),
                    contentPadding = PaddingValues(horizontal = 2.dp, vertical = 7.dp)
                ) {
                    // Splits the title into lines of at most two words each.
                    val lines = item.label
                        .split(" ")
                        .let { parts ->
                            buildList {
                                // The index advances by two each pass, and each pass takes the
                                // next two words. A three-word label like "Editais de exames"
                                // gives the lines "Editais de" and "exames". A single word gives
                                // one line.
                                var index = 0
                                while (index < parts.size) {
                                    add(
                                        parts.drop(index)
                                            .take(
                                                2
                                            )
                                            .joinToString(" ")
                                    )
                                    index += 2
                                }
                            }
                        }

                    // The fixed 36 dp height keeps every entry the same size whether its label
                    // makes one line or more.
                    Column(
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(36.dp),
                        verticalArrangement = Arrangement.Center,
                        horizontalAlignment = Alignment.CenterHorizontally
                    ) {
                        // Each line is limited to one line, so a long word pair is cut rather than
                        // wrapping and growing the entry.
                        lines.forEach { line ->
                            Text(
                                line,
                                fontSize = 9.5.sp,
                                lineHeight = 9.5.sp,
                                maxLines = 1,
                                textAlign = TextAlign.Center,
                                fontWeight = if (selected) FontWeight.Bold else FontWeight.SemiBold
                            )
                        }
                    }
                }
            }
            Spacer(Modifier.height(12.dp))
            // Tapping this button calls onSession, which decides between sign-in and sign-out, so
            // the rail itself does not check the session.
            TextButton(
                onClick = onSession,
                modifier = Modifier
                    .fillMaxWidth()
                    .height(56.dp),
                colors = ButtonDefaults.textButtonColors(
                    contentColor = primaryDark
                ),
                contentPadding = PaddingValues(horizontal = 2.dp, vertical = 10.dp)
            ) {
                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    // A blank name shows the login icon and any other name shows the person icon.
                    // The label below stays the same in both cases.
                    Icon(
                        if (studentName.isBlank()) {
                            Icons.Rounded.Login
                        } else {
                            Icons.Rounded.Person
                        },
                        contentDescription = null,
                        modifier = Modifier.size(21.dp)
                    )
                    Text(
                        "Opções da conta",
                        fontSize = 8.sp,
                        lineHeight = 9.sp,
                        maxLines = 2,
                        textAlign = TextAlign.Center,
                        fontWeight = FontWeight.Medium
                    )
                }
            }
        }
    }
}

// The PortalHeader composable draws the header bar with the
// greeting, the student's first name and an optional menu button.

@Composable
private fun PortalHeader(
    compact: Boolean,
    title: String,
    studentName: String?,
    onHome: () -> Unit,
    onMenuToggle: () -> Unit,
    menuOpen: Boolean,
    showMenuButton: Boolean,
) {
    // Takes the first word of the trimmed name. "  Ana Maria Silva " gives "Ana". A null name
    // gives "" through the final orEmpty, which hides the name and removes the reserved end space.
    val firstName = studentName
        ?.trim()
        ?.split(Regex("\\s+"), limit = 2)
        ?.firstOrNull()
        ?.orEmpty()
        .orEmpty()
    // Keeps the heading clear of the first name shown at the top end
    val nameSectionStart = if (firstName.isNotBlank()) 92.dp else 0.dp

    // The compact header is taller (128 dp) than the home header (114 dp) so the two-line title
    // block fits at the bottom. The 34 dp top padding leaves room above the menu button.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(if (compact) 128.dp else 114.dp)
            .background(
                Brush.linearGradient(
                    colors = listOf(
                        Color(0xFF0E185C),
                        Color(0xFF142378),
                    ),
                ),
            )
            .padding(horizontal = 20.dp)
            .padding(top = 34.dp, bottom = 16.dp),
        contentAlignment = Alignment.TopStart,
    ) {
        // A blank title means the home screen: the welcome block is anchored at the top, and any
        // other screen gets the label block at the bottom.
        if (title.isBlank()) {
            // The 56 dp start inset clears the 48 dp menu button at the top-start corner. The end
            // inset is 92 dp when a first name is shown, slightly more than the 88 dp width cap on
            // that name.
            Column(
                modifier = Modifier
                    .align(Alignment.TopStart)
                    .fillMaxWidth()
                    .padding(start = 56.dp, top = 7.dp, end = nameSectionStart)
                    .clickable(onClick = onHome),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                Text(
                    text = "Bem-vindo!",
                    color = Color.White,
                    fontSize = 29.sp,
                    fontWeight = FontWeight.Bold,
                    lineHeight = 33.sp,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                Text(
                    text = "AMBIENTE DE EXAMES",
                    color = Color.White.copy(alpha = 0.80f),
                    modifier = Modifier.padding(top = 6.dp),
                    fontSize = 11.sp,
                    fontWeight = FontWeight.Medium,
                    letterSpacing = 1.6.sp,
                )
            }
        } else {
            // Uses the same 56 dp start inset as the welcome block, so the text lines up under the
            // menu button column. Tapping it also goes home.
            Column(
                modifier = Modifier
                    .align(Alignment.BottomStart)
                    .padding(start = 56.dp)
                    .clickable(onClick = onHome),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                Text(
                    text = "AMBIENTE DE EXAMES",
                    color = Color.White.copy(alpha = 0.86f),
                    fontSize = 11.sp,
                    fontWeight = FontWeight.Medium,
                    letterSpacing = 2.sp,
                )
                Text(
                    text = title,
                    color = Color.White,
                    modifier = Modifier.padding(top = 4.dp),
                    fontSize = 23.sp,
                    fontWeight = FontWeight.SemiBold,
                )
            }
        }

        // Drawn after the text blocks, so the button sits above them in the Box and receives taps
        // in its 48 dp corner.
        if (showMenuButton) {
            TextButton(
                onClick = onMenuToggle,
                modifier = Modifier
                    .align(Alignment.TopStart)
                    .size(48.dp),
                colors = ButtonDefaults.textButtonColors(contentColor = Color.White),
                contentPadding = PaddingValues(0.dp),
            ) { MenuHamburgerIcon() }
        }

        // The first name is capped at 88 dp and ends in an ellipsis, so a long name cannot run
        // into the heading.
        if (firstName.isNotBlank()) {
            Text(
                text = firstName,
                color = Color.White,
                fontSize = 14.sp,
                fontWeight = FontWeight.SemiBold,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                modifier = Modifier
                    .align(Alignment.TopEnd)
                    .widthIn(max = 88.dp)
                    .padding(top = 9.dp)
            )
        }
    }
}

/**
 * Home page content: a hint plus a shortcut to the explore sheet.
 */
@Composable
private fun HomeScreen(onMore: () -> Unit) {
    Box(
        modifier = Modifier.fillMaxSize(),
        contentAlignment = Alignment.Center
    ) {
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            Text(
                "Abra o menu para aceder às funcionalidades.",
                color = muted,
                fontSize = 12.sp,
                fontWeight = FontWeight.Medium
            )
            // Opens the "Explorar o portal" sheet.
            TextButton(onClick = onMore) { Text("Explorar o portal", color = primaryDark) }
        }
    }
}

/**
 * Shared white card with rounded corners, a 2 dp elevation and a 1 dp border. The content lambda
 * runs in a ColumnScope with 22 dp padding, so callers simply list their children.
 */
@Composable
internal fun PortalCard(content: @Composable ColumnScope.() -> Unit) {
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(28.dp),
        colors = CardDefaults.cardColors(containerColor = Color.White),
        elevation = CardDefaults.cardElevation(defaultElevation = 2.dp),
        border = BorderStroke(1.dp, border)
    ) {
        Column(
            modifier = Modifier.padding(22.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
            content = content
        )
    }
}
/**
 * Placeholder screen. The message starts non-null, so its popup appears as soon as the screen
 * opens, and it comes back each time the screen is re-entered.
 */
@Composable
private fun PreExamsScreen() {
        var message by remember {
        mutableStateOf<UserMessage?>(
            UserMessage(
                "As datas e os detalhes serão publicados na área Editais.",
                title = "Pré-Exames em breve"
            )
        )
    }
    // Holds only the title line. All other information comes from the popup.
    LazyColumn(contentPadding = PaddingValues(start = 14.dp, top = 18.dp, end = 14.dp, bottom = 30.dp)) {
        item { Text("Pré-Exames ao CBMTE", color = Color.White, fontSize = 28.sp, fontWeight = FontWeight.Black) }
    }
    UserMessagePopup(message) { message = null }
}

// Screen that holds the filter state, loads the catalogue from ExamApi and lays out
// the filter sections and results inside a lazy column.
@Composable
private fun ContentBrowser(
    module: String,
    eyebrow: String,
    title: String,
    matrices: Boolean = false,
    institutionOnly: Boolean = false,
) {
    val context = LocalContext.current
    // Coroutines launched from this scope are cancelled when ContentBrowser leaves composition,
    // for example on a screen change.
    val scope = rememberCoroutineScope()

    // A read-only delegate that is never reassigned here, so the level stays at levels.first().
    // The effect keyed on level.id therefore reruns only when the module changes.
    val level by remember { mutableStateOf(levels.first()) }
    var institutions by remember { mutableStateOf(emptyList<ApiOption>()) }
    var paths by remember { mutableStateOf(emptyList<ApiOption>()) }
    var subjects by remember { mutableStateOf(emptyList<ApiOption>()) }
    var years by remember { mutableStateOf(emptyList<String>()) }
    // The selections form a chain: unit, then class, course or matrix, then subject, then year.
    // Clearing one clears every later one and its list. The year uses "" rather than null to mean
    // none.
    var selectedInstitution by remember { mutableStateOf<ApiOption?>(null) }
    var selectedPath by remember { mutableStateOf<ApiOption?>(null) }
    var selectedSubject by remember { mutableStateOf<ApiOption?>(null) }
    var selectedYear by remember { mutableStateOf("") }
    // Results exist only once a year is chosen. They are emptied whenever anything earlier in the
    // chain changes.
    var results by remember { mutableStateOf(emptyList<ContentItem>()) }
    var loading by remember { mutableStateOf(false) }
    var message by remember { mutableStateOf<UserMessage?>(null) }

    // Common failure path for every load: it stops the spinner and shows the error as a
    // UserMessage.
    fun fail(error: Throwable) {
        loading = false
        message = error.toUserMessage()
    }

    // Runs on first composition and whenever the module key changes. It wipes every selection and
    // list before loading the first step for the current mode.
    LaunchedEffect(level.id, module) {
        selectedInstitution = null
        selectedPath = null
        selectedSubject = null
        selectedYear = ""
        paths = emptyList()
        subjects = emptyList()
        years = emptyList()
        results = emptyList()
        if (matrices) {
            loading = true
            runCatching {
                // Matrix paths come from up to 300 content items. Items with a blank pathId are
                // dropped, the name falls back to the id, the first item wins for each id, and the
                // list is sorted by id as text. For example, (m2, "Física"), (blank), (m1, "") and
                // (m2, "Outra") give m1 "m1", then m2 "Física".
                ExamApi.content("matrizes", "secundario", pageSize = 300)
            }.onSuccess { items ->
                paths = items
                    .filter { it.pathId.isNotBlank() }
                    .map { item -> ApiOption(item.pathId, item.className.ifBlank { item.pathId }) }
                    .distinctBy { it.id }
                    .sortedBy { it.id }
                loading = false
                // An empty result is a normal outcome that shows a notice rather than an error.
                // The spinner is already stopped at that point.
                if (paths.isEmpty()) message = UserMessage("Ainda não existem matrizes publicadas.")
            }.onFailure {
                fail(it)
            }
        } else {
            loading = true
            // Outside matrices mode, the first step is the list of units for the level.
            runCatching { ExamApi.institutions(level.id) }
                .onSuccess {
                    institutions = it
                    loading = false
                }
                .onFailure {
                    fail(it)
                }
        }
    }

    // Refresh reloads every step that the current selection reaches. It first snapshots the
    // selection, so values chosen during the reload do not change which requests are sent. The
    // spinner state is passed along as busy.
    RegisterPageRefresh(busy = loading) {
        val currentLevel = level.id
        val currentInstitution = selectedInstitution?.id.orEmpty()
        val currentPath = selectedPath?.id.orEmpty()
        val currentSubject = selectedSubject?.id.orEmpty()
        val currentYear = selectedYear

        // A null here means leave the list as it is. Matrices mode has no unit list, so its
        // institutions are never overwritten.
        val nextInstitutions = if (matrices) null else ExamApi.institutions(currentLevel)
        val nextPaths = when {
            matrices ->
                ExamApi.content("matrizes", "secundario", pageSize = 300)
                    .filter { it.pathId.isNotBlank() }
                    .map { item -> ApiOption(item.pathId, item.className.ifBlank { item.pathId }) }
                    .distinctBy { it.id }
                    .sortedBy { it.id }
            // Class and course lists exist only in the default mode and only once a unit is
            // chosen. Institution-only mode never has paths.
            !institutionOnly && currentInstitution.isNotBlank() -> ExamApi.paths(currentInstitution)
            else -> null
        }
        val nextSubjects = if (!matrices && !institutionOnly && currentPath.isNotBlank()) {
            ExamApi.subjects(currentPath, currentLevel)
        } else null
        // Years come from a different source in each mode. In institution-only mode they are
        // gathered from that unit's content list. In matrices mode they come from ExamApi.years
        // with "secundario" and the matrix id. In the default mode they come from the full unit,
        // class and subject chain.
        val nextYears = when {
            institutionOnly && currentInstitution.isNotBlank() ->
                ExamApi.content(module, currentLevel, currentInstitution)
                    .mapNotNull { it.year.ifBlank { null } }
                    .distinct()
            matrices && currentPath.isNotBlank() ->
                ExamApi.years(module, "secundario", pathId = currentPath)
            !matrices && !institutionOnly && currentSubject.isNotBlank() ->
                ExamApi.years(module, currentLevel, currentInstitution, currentPath, currentSubject)
            else -> null
        }
        // Results are refetched only when a year is selected. They use the same fixed "secundario"
        // level for matrices as the year selection does.
        val nextResults = if (currentYear.isNotBlank()) {
            ExamApi.content(
                module = module,
                level = if (matrices) "secundario" else currentLevel,
                institutionId = currentInstitution,
                pathId = currentPath,
                subjectId = currentSubject,
                year = currentYear,
            )
        } else null

        // Only apply the refreshed data if the selection did not change while loading.
        val stillSameSelection = listOf(
            level.id,
            selectedInstitution?.id.orEmpty(),
            selectedPath?.id.orEmpty(),
            selectedSubject?.id.orEmpty(),
            selectedYear
        ) == listOf(currentLevel, currentInstitution, currentPath, currentSubject, currentYear)

        // Only the non-null lists are applied. A failure inside this block leaves every list
        // unchanged, because all assignments come after the requests.
        if (stillSameSelection) {
            nextInstitutions?.let { institutions = it }
            nextPaths?.let { paths = it }
            nextSubjects?.let { subjects = it }
            nextYears?.let { years = it }
            nextResults?.let { results = it }
        }
    }

    // The available height is measured here so that each dropdown can be capped at 56% of it. On a
    // 700 dp page that is 392 dp.
    BoxWithConstraints(Modifier.fillMaxSize()) {
        val selectionViewportHeight = maxHeight
        LazyColumn(
            contentPadding = PaddingValues(14.dp, 18.dp, 14.dp, 30.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            item {
                Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    Text(
                        eyebrow,
                        color = Color(0xFF0E5F42),
                        style = MaterialTheme.typography.labelMedium.copy(
                            fontWeight = FontWeight.Bold,
                            textDecoration = TextDecoration.Underline,
                        ),
                    )
                    Text(title, color = Color(0xFF06140D), style = MaterialTheme.typography.headlineLarge)
                }
            }

            // The loading pill appears just under the title while any load or the initial fetch is
            // running.
            if (loading) {
                item {
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .clip(RoundedCornerShape(999.dp))
                            .background(Color.White)
                            .border(1.dp, Color(0xFFD5DFD8), RoundedCornerShape(999.dp))
                            .padding(horizontal = 12.dp, vertical = 8.dp),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                    ) {
                        CircularProgressIndicator(
                            modifier = Modifier.size(16.dp),
                            color = Color(0xFF0E5F42),
                            strokeWidth = 2.dp,
                        )
                        Text("A carregar…", color = Color(0xFF5E7166), style = MaterialTheme.typography.bodyMedium)
                    }
                }
            }

            if (!matrices) {
                // The level is shown read-only. The panel is disabled and ignores expand requests
                // because the level never changes here.
                item {
                    ComboPanel(
                        title = "Nível de ensino",
                        selected = level.label,
                        expanded = false,
                        onExpandedChange = {},
                        enabled = false,
                    ) {}
                }
            }

            if (!matrices) {
                item {
                    // The combo's expanded flag is true exactly when a unit is selected. A request
                    // to collapse (false) is treated as clearing the unit and everything after it.
                    // A request to expand is ignored, since expanding happens by selecting.
                    SelectionCombo(
                        title = "Unidade",
                        selected = selectedInstitution?.name,
                        options = institutions,
                        placeholder = "Selecionar a unidade",
                        expanded = selectedInstitution != null,
                        maxHeight = selectionViewportHeight * 0.56f,
                        onExpandedChange = { expanded ->
                            if (!expanded) {
                                selectedInstitution = null
                                selectedPath = null
                                selectedSubject = null
                                selectedYear = ""
                                paths = emptyList()
                                years = emptyList()
                                results = emptyList()
                            }
                        },
                        onSelected = { option ->
                            selectedInstitution = option
                            selectedPath = null
                            selectedSubject = null
                            selectedYear = ""
                            paths = emptyList()
                            years = emptyList()
                            results = emptyList()
                            if (institutionOnly) {
                                // In institution-only mode, the years are the distinct non-blank
                                // years of that unit's content, in first-seen order. For example,
                                // "2022", "", "2022", "2021" gives "2022", "2021".
                                scope.launch {
                                    loading = true
                                    runCatching {
                                        ExamApi.content(module, level.id, institutionId = option.id)
                                            .mapNotNull { item -> item.year.ifBlank { null } }
                                            .distinct()
                                    }
                                        .onSuccess {
                                            years = it
                                            loading = false
                                        }
                                        .onFailure {
                                            fail(it)
                                        }
                                }
                            } else {
                                // In the default mode, choosing a unit loads its classes and
                                // courses next.
                                scope.launch {
                                    loading = true
                                    runCatching {
                                        ExamApi.paths(option.id)
                                    }
                                        .onSuccess {
                                            paths = it
                                            loading = false
                                        }
                                        .onFailure {
                                            fail(it)
                                        }
                                }
                            }
                        },
                    )
                }
            }

            // The second combo appears in matrices mode from the start, and in the default mode
            // only once a unit is chosen. Institution-only mode never shows it.
            if (!institutionOnly && (matrices || selectedInstitution != null)) {
                item {
                    SelectionCombo(
                        title = if (matrices) "Matriz" else "Classe / Curso",
                        selected = selectedPath?.name,
                        options = paths,
                        placeholder = if (matrices) "Nome / ID da matriz" else "Selecionar a classe/curso",
                        expanded = selectedPath != null,
                        maxHeight = selectionViewportHeight * 0.56f,
                        onExpandedChange = { expanded ->
                            if (!expanded) {
                                selectedPath = null
                                selectedSubject = null
                                selectedYear = ""
                                subjects = emptyList()
                                years = emptyList()
                                results = emptyList()
                            }
                        },
                        onSelected = { option ->
                            selectedPath = option
                            selectedSubject = null
                            selectedYear = ""
                            subjects = emptyList()
                            years = emptyList()
                            results = emptyList()
                            if (matrices) {
                                // A matrix leads straight to its years, with the level fixed at
                                // "secundario" as in the initial load.
                                scope.launch {
                                    loading = true
                                    runCatching {
                                        ExamApi.years(
                                            module = module,
                                            level = "secundario",
                                            pathId = option.id,
                                        )
                                    }
                                        .onSuccess {
                                            years = it
                                            loading = false
                                        }
                                        .onFailure {
                                            fail(it)
                                        }
                                }
                            } else {
                                // A class or course loads its subjects for the current level.
                                scope.launch {
                                    loading = true
                                    runCatching {
                                        ExamApi.subjects(option.id, level.id)
                                    }
                                        .onSuccess {
                                            subjects = it
                                            loading = false
                                        }
                                        .onFailure {
                                            fail(it)
                                        }
                                }
                            }
                        },
                    )
                }
            }

            // The subject step exists only in the default mode, after a class or course is chosen.
            if (!matrices && !institutionOnly && selectedPath != null) {
                item {
                    SelectionCombo(
                        title = "Disciplina",
                        selected = selectedSubject?.name,
                        options = subjects,
                        placeholder = "Selecionar a disciplina",
                        expanded = selectedSubject != null,
                        maxHeight = selectionViewportHeight * 0.56f,
                        onExpandedChange = { expanded ->
                            if (!expanded) {
                                selectedSubject = null
                                selectedYear = ""
                                years = emptyList()
                                results = emptyList()
                            }
                        },
                        onSelected = { option ->
                            selectedSubject = option
                            selectedYear = ""
                            years = emptyList()
                            results = emptyList()
                            scope.launch {
                                loading = true
                                runCatching {
                                    // The year request uses the whole chain. Unit and class are
                                    // read from state at request time, and the subject comes from
                                    // the option just tapped.
                                    ExamApi.years(
                                        module = module,
                                        level = level.id,
                                        institutionId = selectedInstitution?.id.orEmpty(),
                                        pathId = selectedPath?.id.orEmpty(),
                                        subjectId = option.id,
                                    )
                                }
                                    .onSuccess {
                                        years = it
                                        loading = false
                                    }
                                    .onFailure {
                                        fail(it)
                                    }
                            }
                        },
                    )
                }
            }

            // && binds tighter than ||, so this holds when any one mode has reached its year step:
            // a unit in institution-only mode, a matrix in matrices mode, or a subject in the
            // default mode.
            if (institutionOnly && selectedInstitution != null || matrices && selectedPath != null || !matrices && !institutionOnly && selectedSubject != null) {
                item {
                    SelectionCombo(
                        title = "Ano",
                        selected = selectedYear,
                        options = years.map { ApiOption(it, it) },
                        placeholder = if (years.isEmpty()) "A procurar…" else "Selecionar o ano",
                        expanded = selectedYear.isNotBlank(),
                        maxHeight = selectionViewportHeight * 0.56f,
                        onExpandedChange = { expanded ->
                            if (!expanded) {
                                selectedYear = ""
                                results = emptyList()
                            }
                        },
                        onSelected = { option ->
                            selectedYear = option.name
                            scope.launch {
                                loading = true
                                runCatching {
                                    // Empty ids are sent for the steps that the mode skips.
                                    // Matrices always use "secundario" as the level.
                                    ExamApi.content(
                                        module = module,
                                        level = if (matrices) "secundario" else level.id,
                                        institutionId = selectedInstitution?.id.orEmpty(),
                                        pathId = selectedPath?.id.orEmpty(),
                                        subjectId = selectedSubject?.id.orEmpty(),
                                        year = option.name,
                                    )
                                }
                                    .onSuccess {
                                        results = it
                                        loading = false
                                    }
                                    .onFailure {
                                        fail(it)
                                    }
                            }
                        },
                    )
                }
            }

            // Items are keyed by id, so ids must be distinct within the results or the lazy list
            // cannot place them.
            items(results, key = { it.id }) { item ->
                ContentCard(item = item, open = {})
            }
        }
    }

    // A single popup serves both the notices and the failures of every step.
    UserMessagePopup(message = message, onDismiss = { message = null })
}

/**
 * Each read/write pair below gets or sets the value of the given MutableState. Passing the state
 * object itself, rather than a delegated var, lets a plain function update state owned by a
 * composable.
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
 * MutableIntState is read and written through intValue, which keeps the Int unboxed.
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

/**
 * Marks the student signed in: it sets the state, persists the session to preferences, and then
 * closes the sign-in dialog.
 */
private fun onStudentAuthenticated(
    context: Context,
    studentDelegate: MutableState<StudentSession?>,
    authOpenDelegate: MutableState<Boolean>,
    session: StudentSession
) {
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
internal fun MobileOlympiadRunner(
    olympiad: OlympiadItem,
    student: StudentSession,
    onClose: () -> Unit,
    onDone: () -> Unit
) {
    val session = student
    // Rebuilt only when the olympiad changes. The question count is raised to at least the number
    // of questions and to at least 1: 0 with three questions gives 3, and 0 with none gives 1. The
    // option count is clamped to 2..5, so 7 becomes 5 and 0 becomes 2.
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
                // Each question becomes {"text", "options"} in a JSON array. The array is stored
                // as a string in the ContentItem.
                olympiad.questions.forEach { q ->
                    put(JSONObject().put("text", q.text).put("options", JSONArray(q.options)))
                }
            }.toString(),
            null,
            true
        )
    }
    // onSubmit forwards the answers, elapsed seconds, folder and the session token to
    // ExamApi.submitOlympiad, and drops the third argument. onFinished does nothing because
    // closing is handled by onBack.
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

/**
 * The first entry is the level selected on first display.
 */
// Loads the olympiads for the chosen education level and shows them in a list.
@Composable
private fun LegacyOlympiadsScreen() {
    // Unlike ContentBrowser, the level here can be changed with the chips, and each change reloads
    // the list.
    var level by remember { mutableStateOf(levels.first()) }
    var data by remember { mutableStateOf<List<OlympiadItem>>(emptyList()) }
    var loading by remember { mutableStateOf(true) }
    var message by remember { mutableStateOf<UserMessage?>(null) }

    // Keyed on the level id, so choosing the same chip again does not reload. The previous list
    // stays visible until the new one arrives.
    LaunchedEffect(level.id) {
        loading = true
        runCatching { ExamApi.olympiads(level.id) }
            .onSuccess {
                data = it
                loading = false
                if (it.isEmpty()) message = UserMessage("Nenhuma olimpíada publicada para este ensino.")
            }
            .onFailure {
                loading = false
                // The error text comes from userErrorMessage, with a generic retry sentence as
                // fallback, and is shown as an ERROR popup.
                message = UserMessage(userErrorMessage(it, "Não foi possível carregar. Tente novamente."), MessageKind.ERROR)
            }
    }

    LazyColumn(
        contentPadding = PaddingValues(start = 14.dp, top = 18.dp, end = 14.dp, bottom = 30.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp)
    ) {
        item { LegacyOlympiadsStatus(loading) }
        item { LegacyOlympiadsLevelPicker(level) { level = it } }
        // The list is keyed by olympiad id, so ids must be distinct within one level's list.
        items(data, key = { it.id }) { item ->
            LegacyOlympiadItem(item)
        }
    }
    UserMessagePopup(message) { message = null }
}

// Placeholder screen for a feature with no published content yet.
@Composable
private fun EmptyFeatureScreen(title: String, description: String) {
    // The notice is shown once as a popup until the user dismisses it.
    var handledError by remember {
        mutableStateOf<UserMessage?>(UserMessage("Nenhum conteúdo publicado neste momento."))
    }
    // The same notice text appears in both the card and the popup, so the message remains on the
    // screen after the popup is dismissed.
    LazyColumn(contentPadding = PaddingValues(start = 14.dp, end = 14.dp, top = 18.dp, bottom = 30.dp)) {
        item {
            PortalCard {
                Text(title, fontSize = 22.sp, fontWeight = FontWeight.Bold)
                Text(description, color = muted, lineHeight = 21.sp)
                Surface(shape = RoundedCornerShape(14.dp), color = surfaceSoft) {
                    Text("Nenhum conteúdo publicado neste momento.", color = muted, modifier = Modifier.padding(18.dp))
                }
            }
        }
    }
    UserMessagePopup(handledError) { handledError = null }
}

// The header's menu button icon.
@Composable
private fun MenuHamburgerIcon() {
    Icon(Icons.Rounded.Menu, contentDescription = "Menu")
}

// The loading line of the legacy olympiad list.
@Composable
private fun LegacyOlympiadsStatus(loading: Boolean) {
    if (loading) Text("A carregar…", color = muted)
}

// One chip per education level; the chosen one is selected.
@Composable
private fun LegacyOlympiadsLevelPicker(level: EducationLevel, onSelect: (EducationLevel) -> Unit) {
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        levels.forEach { option ->
            FilterChip(selected = option == level, onClick = { onSelect(option) }, label = { Text(option.label) })
        }
    }
}

/**
 * One olympiad card: the name, then a single detail line.
 */
@Composable
private fun LegacyOlympiadItem(item: OlympiadItem) {
    PortalCard {
        Text(item.name, fontWeight = FontWeight.Bold, color = primaryDark)
        // Blank parts are dropped before joining. A subject "Matemática", an empty date and a
        // status "Aberta" give "Matemática • Aberta".
        Text(listOf(item.subject, item.examDate, item.status).filter { it.isNotBlank() }.joinToString(" • "), color = muted)
    }
}
