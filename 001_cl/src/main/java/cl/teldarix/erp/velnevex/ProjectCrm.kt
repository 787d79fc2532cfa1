/*
 * Builds a Compose CRM screen whose deals, projects, expenses and goals live in remembered state
 * lists only while the screen stays composed, with a tab row choosing which list is shown. One
 * quick-add row of two text fields, a digits-only amount field and a button feeds the list that
 * matches the current tab. Expenses and goals attach to a project matched by name from the second
 * field, or else to the first project, and each expense also raises that project's spent amount.
 * The pipeline tab narrows deals with dealsInStage and the chosen stage chip, the budget tab shows
 * each project's budgetPercent, and tapping a deal's stage or a project's status advances it
 * cyclically.
 */
package cl.teldarix.erp.velnevex

import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.FilterList
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.FilterChip
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.text.font.FontWeight
import cl.teldarix.erp.core.ui.format.formatCurrency
import cl.teldarix.erp.core.ui.theme.AppColors

/**
 * Label for the "all stages" chip; as a top-level val the same lambda instance is passed on every
 * recomposition.
 */
private val textTodos: @Composable () -> Unit = {
    Text("Todos", fontSize = 12.sp)
}

private val filterIcon: @Composable () -> Unit = {
    Icon(Icons.Default.FilterList, null, modifier = Modifier.size(14.dp))
}

/**
 * Content of the card that closes the pipeline list, drawn through businessItem.
 */
private val addBusinessRow: @Composable () -> Unit = {
    Row(
        modifier = Modifier.padding(12.dp),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Icon(Icons.Default.Add, null, Modifier.size(16.dp), tint = AppColors.textSecondary)
        Text("Agregar negocio", color = AppColors.textSecondary, fontSize = 12.sp)
    }
}

/**
 * Trailing pipeline card; one shape value serves both the border and the Surface so the outline
 * follows the rounded corners.
 */
private val businessItem: @Composable LazyItemScope.() -> Unit = {
    // Click handler does nothing yet
    val onClick = remember { {} }
    val shape = RoundedCornerShape(12.dp)

    Surface(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .border(1.dp, AppColors.textSecondary, shape),
        shape = shape,
        color = Color.Transparent,
        content = addBusinessRow
    )
}

/** Porcentaje gastado del presupuesto de un proyecto (0 sin presupuesto). */
internal fun budgetPercent(project: CrmProject): Int =
    if (project.budgetCents <= 0) 0 else (project.spentCents * 100 / project.budgetCents).toInt()

/** Negocios de la etapa elegida; todos sin filtro. */
internal fun dealsInStage(deals: List<CrmDeal>, stage: CrmStage?): List<CrmDeal> =
    if (stage == null) deals else deals.filter { it.stage == stage }

/**
 * CRM / Proyectos: pipeline de negocios por etapa con su filtro, proyectos, presupuestos, gastos y
 * metas. No hay endpoint de CRM: los datos viven en la pantalla mientras está abierta.
 */
@Composable
internal fun CrmScreen() {
    // Tab index, always 0 to 4 as set by the tab row; it selects both the quick-add labels and the
    // content branch below.
    val tab = remember { mutableStateOf(0) }
    // Snapshot state lists, so add and index replacement trigger recomposition; everything here is
    // lost once the screen leaves composition.
    val deals = remember { mutableStateListOf<CrmDeal>() }
    val projects = remember { mutableStateListOf<CrmProject>() }
    val expenses = remember { mutableStateListOf<CrmExpense>() }
    val goals = remember { mutableStateListOf<CrmGoal>() }
    // Null means no stage filter; the chosen stage is also the starting stage of newly added
    // deals.
    val stageFilter = remember { mutableStateOf<CrmStage?>(null) }
    // The three quick-add inputs, shared by all tabs and cleared on tab change and after each add.
    val first = remember { mutableStateOf("") }
    val second = remember { mutableStateOf("") }
    val amount = remember { mutableStateOf("") }
    // Order must match the when branches below: 0 pipeline, 1 projects, 2 budget, 3 expenses, 4
    // goals.
    val tabs = listOf("Pipeline", "Proyectos", "Presupuesto", "Gastos", "Metas")

    Column(Modifier.fillMaxSize().padding(24.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Text("CRM / Proyectos", fontSize = 22.sp, fontWeight = FontWeight.Bold, color = AppColors.textPrimary)
        TabRow(selectedTabIndex = tab.value) {
            // Clearing the inputs on tab change keeps text typed for one kind of record from being
            // submitted as another.
            tabs.forEachIndexed { i, label -> Tab(tab.value == i, { tab.value = i; first.value = ""; second.value = ""; amount.value = "" }, text = { Text(label) }) }
        }
        // Alta rápida: negocio (pipeline), proyecto, gasto o meta del primer proyecto.
        val (firstLabel, secondLabel, amountLabel) = when (tab.value) {
            0 -> Triple("Negocio", "Contacto", "Valor")
            // Projects and budget tabs share labels because both add a project.
            1, 2 -> Triple("Proyecto", "Responsable", "Presupuesto")
            3 -> Triple("Descripción", "Proyecto", "Monto")
            else -> Triple("Meta", "Proyecto", "Objetivo")
        }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
            OutlinedTextField(first.value, { first.value = it }, label = { Text(firstLabel) }, singleLine = true, modifier = Modifier.width(200.dp))
            OutlinedTextField(second.value, { second.value = it }, label = { Text(secondLabel) }, singleLine = true, modifier = Modifier.width(180.dp))
            // Only digits are kept, so toLongOrNull below returns null only for empty input or a
            // number too long for a Long, and then 0 is used.
            OutlinedTextField(amount.value, { amount.value = it.filter(Char::isDigit) }, label = { Text(amountLabel) }, singleLine = true, modifier = Modifier.width(140.dp))
            // On click: the nanoTime string becomes the record id and LazyColumn key, and the
            // typed amount becomes cents (250 gives 25000). The project is the first whose name
            // equals the trimmed second field ignoring case ("beta" matches "Beta"); with no match
            // it falls back to projects[0]. The button is enabled only with a nonblank first
            // field, and on tabs 3 and 4 only when at least one project exists.
            Button(
                onClick = {
                    val id = System.nanoTime().toString()
                    val cents = (amount.value.toLongOrNull() ?: 0L) * 100
                    val project = projects.firstOrNull { it.name.equals(second.value.trim(), ignoreCase = true) } ?: projects.firstOrNull()
                    when (tab.value) {
                        // A new deal takes the active filter stage so it stays visible under that
                        // filter, or LEAD when no filter is set.
                        0 -> deals.add(CrmDeal(id, first.value.trim(), second.value.trim(), value = cents, stage = stageFilter.value ?: CrmStage.LEAD))
                        1, 2 -> projects.add(CrmProject(id, first.value.trim(), responsible = second.value.trim(), budgetCents = cents))
                        // The project lookup only yields null on an empty project list, which the
                        // enabled check already excludes on this tab.
                        3 -> if (project != null) {
                            expenses.add(CrmExpense(id, project.id, first.value.trim(), cents))
                            // The project is replaced by index with a copy, so the state list sees
                            // the change; e.g. spent 5000 plus a 25000 expense becomes 30000
                            // cents, which the budget tab then reports.
                            projects[projects.indexOf(project)] = project.copy(spentCents = project.spentCents + cents)
                        }
                        else -> if (project != null) goals.add(CrmGoal(id, project.id, first.value.trim(), targetValue = amount.value.toLongOrNull() ?: 0L))
                    }
                    first.value = ""; second.value = ""; amount.value = ""
                },
                enabled = first.value.isNotBlank() && (tab.value in 0..2 || projects.isNotEmpty()),
                colors = ButtonDefaults.buttonColors(containerColor = AppColors.accent),
            ) { Text("Agregar") }
        }
        // Shows the list for the current tab; else covers tab 4, goals.
        when (tab.value) {
            0 -> {
                LazyRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    // The "all" chip clears the filter, and it reads as selected only while no
                    // stage is chosen.
                    item { FilterChip(stageFilter.value == null, { stageFilter.value = null }, label = textTodos, leadingIcon = filterIcon) }
                    // One chip per CrmStage entry, in declaration order.
                    items(CrmStage.entries) { stage ->
                        FilterChip(stageFilter.value == stage, { stageFilter.value = stage }, label = { Text(stage.label, fontSize = 12.sp, color = stage.color) })
                    }
                }
                LazyColumn(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    // The filtered list is rebuilt on each recomposition; rows are keyed by the
                    // nanoTime id.
                    items(dealsInStage(deals, stageFilter.value), key = { it.id }) { deal ->
                        Row(
                            Modifier.fillMaxWidth().background(AppColors.surface, RoundedCornerShape(12.dp)).padding(12.dp),
                            horizontalArrangement = Arrangement.SpaceBetween,
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            Column {
                                Text(deal.title, fontWeight = FontWeight.SemiBold, color = AppColors.textPrimary)
                                Text(deal.contactName, fontSize = 12.sp, color = AppColors.textSecondary)
                            }
                            // Values are held in cents for formatCurrency. The stage tag after
                            // this advances by ordinal modulo the entry count, so with n stages
                            // ordinal n-1 wraps to 0; indexOf finds the deal by equality.
                            Text(formatCurrency(deal.value), color = AppColors.textPrimary)
                            // Cada toque pasa el negocio a la etapa siguiente.
                            Text(
                                deal.stage.label,
                                fontSize = 12.sp,
                                color = deal.stage.color,
                                modifier = Modifier.background(deal.stage.bgColor, RoundedCornerShape(8.dp))
                                    .clickable { deals[deals.indexOf(deal)] = deal.copy(stage = CrmStage.entries[(deal.stage.ordinal + 1) % CrmStage.entries.size]) }
                                    .padding(horizontal = 8.dp, vertical = 4.dp),
                            )
                        }
                    }
                    // Closing add-business card, placed after all deals whatever the filter.
                    item(content = businessItem)
                }
            }
            1 -> LazyColumn(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                items(projects, key = { it.id }) { p ->
                    Row(Modifier.fillMaxWidth().background(AppColors.surface, RoundedCornerShape(12.dp)).padding(12.dp), horizontalArrangement = Arrangement.SpaceBetween) {
                        Column {
                            Text(p.name, fontWeight = FontWeight.SemiBold, color = AppColors.textPrimary)
                            Text(p.responsible, fontSize = 12.sp, color = AppColors.textSecondary)
                        }
                        // Tapping the status cycles ProjectStatus the same wrapping way, replacing
                        // the project by its index.
                        Text(
                            p.status.label,
                            fontSize = 12.sp,
                            color = p.status.color,
                            modifier = Modifier.clickable { projects[projects.indexOf(p)] = p.copy(status = ProjectStatus.entries[(p.status.ordinal + 1) % ProjectStatus.entries.size]) },
                        )
                    }
                }
            }
            2 -> LazyColumn(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // Rows carry a content type but no key; the value built from budgetPercent and the
                // project is invoked with () at once. budgetPercent truncates, so 25000 spent of a
                // 100000 budget gives 25, 1 of 300 gives 0, and a zero budget gives 0.
                items(projects, contentType = CrmProjectNullContentType) { p ->
                    Surface(shape = RoundedCornerShape(12.dp), color = AppColors.surface) { CrmBudgetProjectContent(budgetPercent(p), p)() }
                }
            }
            3 -> LazyColumn(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                items(expenses, key = { it.id }) { e ->
                    Row(Modifier.fillMaxWidth().background(AppColors.surface, RoundedCornerShape(12.dp)).padding(12.dp), horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
                        Icon(e.category.icon, null, tint = AppColors.textSecondary)
                        Text(e.description, modifier = Modifier.weight(1f), color = AppColors.textPrimary)
                        // The project name is looked up by id on each row; it stays empty when no
                        // project has that id.
                        Text(projects.firstOrNull { it.id == e.projectId }?.name.orEmpty(), fontSize = 12.sp, color = AppColors.textSecondary)
                        Text(formatCurrency(e.amountCents), color = AppColors.textPrimary)
                    }
                }
            }
            else -> LazyColumn(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                items(goals, key = { it.id }) { g ->
                    Row(Modifier.fillMaxWidth().background(AppColors.surface, RoundedCornerShape(12.dp)).padding(12.dp), horizontalArrangement = Arrangement.SpaceBetween) {
                        Text(g.title, color = AppColors.textPrimary)
                        // Goal numbers are shown raw: the target is the typed amount itself, not
                        // scaled to cents as in the other tabs.
                        Text("${g.currentValue} / ${g.targetValue}", color = AppColors.textSecondary)
                    }
                }
            }
        }
    }
}
