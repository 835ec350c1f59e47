package com.example.ambientedeexamesapp

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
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
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.dp
import com.example.ambientedeexamesapp.data.ApiOption
import com.example.ambientedeexamesapp.data.ContentItem
import com.example.ambientedeexamesapp.data.ExamApi
import kotlinx.coroutines.launch

private val levels = listOf(
    EducationLevel("secundario", "Ensino secundário"),
    EducationLevel("tecnico", "Ensino técnico"),
    EducationLevel("superior", "Ensino superior"),
)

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
    val scope = rememberCoroutineScope()

    // This is a read-only delegate with no setter, so the level stays levels.first()
    // ("secundario") for the life of the screen. The LaunchedEffect below therefore restarts only
    // when module changes.
    val level by remember { mutableStateOf(levels.first()) }
    var institutions by remember { mutableStateOf(emptyList<ApiOption>()) }
    var paths by remember { mutableStateOf(emptyList<ApiOption>()) }
    var subjects by remember { mutableStateOf(emptyList<ApiOption>()) }
    var years by remember { mutableStateOf(emptyList<String>()) }
    var selectedInstitution by remember { mutableStateOf<ApiOption?>(null) }
    var selectedPath by remember { mutableStateOf<ApiOption?>(null) }
    var selectedSubject by remember { mutableStateOf<ApiOption?>(null) }
    var selectedYear by remember { mutableStateOf("") }
    var results by remember { mutableStateOf(emptyList<ContentItem>()) }
    var loading by remember { mutableStateOf(false) }
    var message by remember { mutableStateOf<UserMessage?>(null) }

    // Every fetch failure must go through here, otherwise the loading row and the refresh
    // indicator would stay on.
    fun fail(error: Throwable) {
        loading = false
        message = error.toUserMessage()
    }

    // Keyed on module as well, so switching module clears every selection and dependent list
    // before reloading. Only the first step of the chain (matrix paths or institutions) is fetched
    // here.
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
                // Matrices are always listed at level "secundario", whatever level holds. The
                // options are built from content items: those with a blank pathId are skipped, the
                // label falls back to pathId when className is blank, duplicates keep the first
                // item, and the list is sorted by id. For example, pathIds m2, m1, m2 give m1, m2.
                ExamApi.content("matrizes", "secundario", pageSize = 300)
            }.onSuccess { items ->
                paths = items
                    .filter { it.pathId.isNotBlank() }
                    .map { item -> ApiOption(item.pathId, item.className.ifBlank { item.pathId }) }
                    .distinctBy { it.id }
                    .sortedBy { it.id }
                loading = false
                // The empty-catalogue notice is given only in matrices mode. An empty institution
                // list shows no message.
                if (paths.isEmpty()) message = UserMessage("Ainda não existem matrizes publicadas.")
            }.onFailure {
                fail(it)
            }
        } else {
            loading = true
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

    // A refresh snapshots the current selection and refetches every level that has a chosen
    // parent. Each next* value stays null when its level has nothing to load, and null means the
    // current list is kept as it is.
    RegisterPageRefresh(refreshing = loading) {
        val currentLevel = level.id
        val currentInstitution = selectedInstitution?.id.orEmpty()
        val currentPath = selectedPath?.id.orEmpty()
        val currentSubject = selectedSubject?.id.orEmpty()
        val currentYear = selectedYear

        // Matrices mode has no institution step, so institutions are not refetched.
        val nextInstitutions = if (matrices) null else ExamApi.institutions(currentLevel)
        val nextPaths = when {
            matrices ->
                ExamApi.content("matrizes", "secundario", pageSize = 300)
                    .filter { it.pathId.isNotBlank() }
                    .map { item -> ApiOption(item.pathId, item.className.ifBlank { item.pathId }) }
                    .distinctBy { it.id }
                    .sortedBy { it.id }
            // Paths are refetched only when an institution is chosen and the mode uses paths.
            !institutionOnly && currentInstitution.isNotBlank() -> ExamApi.paths(currentInstitution)
            else -> null
        }
        // Subjects depend on a chosen path and are never used in matrices or institution-only
        // mode.
        val nextSubjects = if (!matrices && !institutionOnly && currentPath.isNotBlank()) {
            ExamApi.subjects(currentPath, currentLevel)
        } else null
        val nextYears = when {
            // In institution-only mode years come from the content itself. Blank years are dropped
            // and duplicates removed, keeping first-seen order with no sorting. For example,
            // "2021", "", "2022", "2021" becomes "2021", "2022".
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
        // Results are fetched only once a year is chosen. The matrices mode always queries
        // "secundario", as the year combo does.
        val nextResults = if (currentYear.isNotBlank()) {
            ExamApi.content(
                moduleName = module,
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

        // The data is applied only if none of the five ids changed during the fetches. This stops
        // a slow refresh from overwriting lists that belong to a newer selection.
        if (stillSameSelection) {
            nextInstitutions?.let { institutions = it }
            nextPaths?.let { paths = it }
            nextSubjects?.let { subjects = it }
            nextYears?.let { years = it }
            nextResults?.let { results = it }
        }
    }

    BoxWithConstraints(Modifier.fillMaxSize()) {
        // The height is read here, outside the LazyColumn, because items inside it get unbounded
        // vertical constraints. Each dropdown below is capped at 56% of this viewport, for example
        // 448.dp on an 800.dp screen.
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
                item {
                    // This is shown disabled and never expands, because the level cannot be
                    // changed on this screen.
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
                    SelectionCombo(
                        title = "Unidade",
                        selected = selectedInstitution?.name,
                        options = institutions,
                        placeholder = "Selecionar a unidade",
                        expanded = selectedInstitution != null,
                        maxHeight = selectionViewportHeight * 0.56f,
                        onExpandedChange = { expanded ->
                            if (!expanded) {
                                // The combo is expanded exactly while a unit is selected, so
                                // collapsing it means clearing the unit. Every dependent
                                // selection, along with the lists shown further down, is reset
                                // with it.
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
                                // Institution-only mode skips class and subject and derives the
                                // years straight from that unit's content.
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

            // In matrices mode the matrix picker is the first step, so it is always shown.
            // Otherwise it waits for a unit.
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
                                // Collapsing the path clears the subject, the year and their
                                // lists, but keeps the chosen unit.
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
                                scope.launch {
                                    loading = true
                                    runCatching {
                                        // Matrix years are looked up only by module and pathId, at
                                        // level "secundario".
                                        ExamApi.years(
                                            moduleName = module,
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
                                // Only the year and results depend on the subject, so only those
                                // are cleared.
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
                                    // The institution and path are read at launch time. Since
                                    // choosing a subject requires a chosen path, both are normally
                                    // non-empty here.
                                    ExamApi.years(
                                        moduleName = module,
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

            // && binds tighter than ||, so these are three alternatives, one per mode. In
            // institution-only mode the year is shown once a unit is picked, in matrices mode once
            // a matrix is picked, and otherwise once a subject is picked.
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
                                // Clearing the year also drops its results, so no list is left
                                // without a matching year.
                                selectedYear = ""
                                results = emptyList()
                            }
                        },
                        onSelected = { option ->
                            selectedYear = option.name
                            scope.launch {
                                loading = true
                                runCatching {
                                    ExamApi.content(
                                        moduleName = module,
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

            // LazyColumn requires unique keys, so item ids within results must not repeat.
            items(results, key = { it.id }) { item ->
                ResultCard(item = item, context = context, onMessage = { message = it })
            }
        }
    }

    // Closing the popup sets message to null. A new failure or a message from ResultCard shows it
    // again.
    UserMessagePopup(message = message, onClose = { message = null })
}
