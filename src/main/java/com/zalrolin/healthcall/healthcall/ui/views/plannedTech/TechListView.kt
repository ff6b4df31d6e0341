package com.zalrolin.healthcall.healthcall.ui.views.plannedTech

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.animation.togetherWith
import androidx.compose.animation.core.tween
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Tab
import androidx.compose.material3.TabPosition
import androidx.compose.material3.TabRow
import androidx.compose.material3.TabRowDefaults
import androidx.compose.material3.TabRowDefaults.tabIndicatorOffset
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import com.zalrolin.healthcall.healthcall.R
import com.zalrolin.healthcall.healthcall.data.datasource.mockResident
import com.zalrolin.healthcall.healthcall.data.datasource.techListMock
import com.zalrolin.healthcall.healthcall.data.model.Resident
import com.zalrolin.healthcall.healthcall.data.model.Tech
import com.zalrolin.healthcall.healthcall.data.model.TechCategory
import com.zalrolin.healthcall.healthcall.helpers.SharedPreferenceHelper
import com.zalrolin.healthcall.healthcall.ui.components.IconWithBadge
import com.zalrolin.healthcall.healthcall.ui.theme.red20
import com.zalrolin.healthcall.healthcall.ui.views.plannedTech.components.TechItem
import com.zalrolin.healthcall.healthcall.ui.views.plannedTech.components.ValidateTechIconButton
import kotlinx.coroutines.launch

/**
 * Main container view for the Tech selection screen
 *
 * This view manages two different states:
 * 1. Selection mode: Browse and select available Techs from a horizontal pager
 * 2. Validation mode: Review and finalize selected Techs before validation
 *
 * State management:
 * - Monitors resident data, Tech list, and selection state via StateFlows
 * - Uses loading indicator while resident data is null
 * - Switches between selection and validation UI based on the showValidateSelection flag
 *
 * UI structure:
 * - Full-screen surface with theme-aware background color
 * - AnimatedContent wrapper for smooth transitions between modes
 * - TechListSelect: Top bar + category tabs + Tech cards (pager)
 * - TechListValidationView: Confirmation UI for selected Techs
 *
 * @param onQuit Callback to return to previous screen
 * @param techListViewModel ViewModel managing Tech data and selection state
 */
@Composable
fun TechListView(
    onQuit : () -> Unit,
    techListViewModel : TechListViewModel
) {

    val residentState = techListViewModel.resident.collectAsState()
    val techListState = techListViewModel.techList.collectAsState()

    val isUserPresentState = techListViewModel.isUserPresent.collectAsState()

    val showValidateSelectionState = techListViewModel.showValidateSelection.collectAsState()

    // This early return means nothing below composes until a resident exists, which is what the
    // later non-null assertions rely on.
    if (residentState.value == null) {
        CircularProgressIndicator(
            modifier = Modifier.fillMaxSize()
        )
        return
    }

    Column(modifier = Modifier
        .fillMaxSize()
        .background(MaterialTheme.colorScheme.surface),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {

        // The key pairs the mode with user presence, so a presence change alone also runs a
        // transition. The slide direction depends only on the mode: entering validation slides in
        // from the right, and any other change slides in from the left.
        AnimatedContent(
            targetState = Pair(showValidateSelectionState.value, isUserPresentState.value),
            transitionSpec = {
                slideInHorizontally(
                    animationSpec = tween(300),
                    initialOffsetX = { if (targetState.first) it else -it }
                ) togetherWith slideOutHorizontally(
                    animationSpec = tween(300),
                    targetOffsetX = { if (targetState.first) -it else it }
                )
            }
        ) { (showValidateSelection, _) ->
            if (showValidateSelection) {
                TechListValidationView(
                    resident = residentState.value!!,
                    techListViewModel = techListViewModel,
                    onBackPressed = {
                        techListViewModel.updateSelectedTechList(emptyList())
                        techListViewModel.setShowValidateSelection(false)
                        techListViewModel.loadTechList(residentState.value!!)
                    }
                )
            } else {
                TechListSelect(
                    isUserPresent = isUserPresentState.value,
                    resident = residentState.value!!,
                    onQuit = onQuit,
                    onValidate = { selectedTechs ->
                        techListViewModel.updateSelectedTechList(selectedTechs)
                        techListViewModel.setShowValidateSelection(true)
                    },
                    techList = techListState.value,
                    techListViewModel = techListViewModel
                )
            }
        }
    }
}

/**
 * Tech selection interface with category-based tabbed pager
 *
 * This composable provides the main UI for browsing and selecting Techs:
 *
 * Layout structure:
 * 1. Top bar (primary color background):
 *    - Back button
 *    - Resident photo and name
 *    - Validation trigger button (appears only when Techs are selected, user present AND close permission)
 * 2. Category tabs (below top bar):
 *    - One tab per Tech category that has available items
 *    - Each tab shows icon and count badge (number of available Techs in that category)
 *    - Clicking a tab scrolls the pager to that category
 * 3. Horizontal pager (main content):
 *    - Each page shows Tech cards for one category
 *    - Swipe left/right or programmatic scroll to navigate categories
 *    - Synced with tabs via rememberPagerState
 *
 * Initial scroll:
 * - On data load, scrolls the pager to the first page once
 * - Uses hasScrolled flag to prevent scrolling again
 *
 * Empty states:
 * - If no Techs available: shows background image
 * - If category has no Techs: shows background image for that page
 *
 * User presence handling:
 * - Clears selection when user departs or lacks close permission
 * - Hides validation button when user is absent
 * - User status managed by TechListViewModel
 *
 * Permission handling:
 * - Close action controlled by User.techTaskActions.close
 * - Header shows a lock badge without close permission, an absent-user badge when no user is present,
 *   otherwise the validation button
 * - Validation button hidden if user lacks close permission
 *
 * @param isUserPresent Whether a user session is currently active
 * @param resident Resident receiving these Techs
 * @param onQuit Navigation callback to return to the previous screen
 * @param onValidate Callback invoked when user confirms selection (transitions to validation view)
 * @param modifier Modifier for the LazyColumn of Tech cards
 * @param techList Complete list of available Techs
 * @param techListViewModel ViewModel managing selection state and Tech operations
 */
@Composable
private fun TechListSelect(
    isUserPresent: Boolean,
    resident: Resident,
    onQuit: () -> Unit,
    onValidate: (List<Tech>) -> Unit,
    modifier: Modifier = Modifier,
    techList: List<Tech>,
    techListViewModel: TechListViewModel,
) {

    val coroutineScope = rememberCoroutineScope()

    val context = LocalContext.current

    val selectedCaresState = techListViewModel.selectedCares.collectAsState()

    val userState = techListViewModel.user.collectAsState()
    val user = userState.value
    // A missing user or missing actions counts as no close permission. That shows the lock badge,
    // and the effect below clears any selection.
    val close = user?.techTaskActions?.close ?: false

    // Ids are collected into a set so that every card and the validate button can check membership
    // cheaply.
    val selectedTechIds = selectedCaresState.value.map { it.id }.toSet()

    // The sort is stable, so techs with equal priority keep their incoming order. For example,
    // priorities 1, 3, 3 become 3, 3, 1, with the two 3s in their original order.
    val sortedCareList = techList.sortedByDescending { it.priority }

    // groupBy keeps encounter order, so each category's list stays sorted by descending priority.
    val techByCategory: Map<TechCategory?, List<Tech>> = sortedCareList.groupBy { it.techCategory }

    // Tabs follow the declaration order of TechCategory, not the order of the data. Categories
    // with no techs get no tab and no page, so the page index maps straight into this list.
    val categoriesWithData: List<TechCategory> =
        TechCategory.entries.filter {
            techByCategory[it]?.isNotEmpty() == true
        }

    val categories = categoriesWithData.map { it.label() }

    // The page count is read through a lambda, so it follows the current category list and can be
    // zero.
    val pagerState = rememberPagerState(
        pageCount = { categories.size }
    )

    // This flag lives only while TechListSelect stays in composition. Leaving for the validation
    // view and coming back resets it.
    val hasScrolled = remember { mutableStateOf(false) }

    // Effect keys are compared with equals, so the new list built on each recomposition restarts
    // this effect only when its contents change.
    LaunchedEffect(sortedCareList) {
        // The scroll is skipped when there are no pages, because scrolling to page 0 of an empty
        // pager has no target.
        if (!hasScrolled.value && sortedCareList.isNotEmpty() && categoriesWithData.isNotEmpty()) {
            pagerState.scrollToPage(0)
            hasScrolled.value = true
        }
    }

    // This also runs on first composition. Opening the screen with no user present, or without
    // close permission, therefore drops any leftover selection and validation mode.
    LaunchedEffect(isUserPresent, close) {
        if (!isUserPresent || !close) {
            techListViewModel.updateSelectedTechList(emptyList())
            techListViewModel.setShowValidateSelection(false)
        }
    }

    Scaffold(
        topBar = {
            val backgroundColor = MaterialTheme.colorScheme.background
            val primaryColor = MaterialTheme.colorScheme.primary
            Column {
                Surface(
                    modifier = Modifier.fillMaxWidth(),
                    color = primaryColor
                ) {
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(16.dp),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.Start
                    ) {
                        Icon(
                            painter = painterResource(R.drawable.arrow_back),
                            contentDescription = stringResource(R.string.back_button_description),
                            modifier = Modifier.clickable(
                                onClick = onQuit
                            ),
                            tint = backgroundColor
                        )
                        Spacer(modifier = Modifier.width(16.dp))
                        AsyncImage(
                            model = resident.computedPhotoUrl,
                            contentDescription = resident.firstname,
                            modifier = Modifier
                                .size(64.dp)
                                .clip(CircleShape)
                        )
                        Spacer(modifier = Modifier.width(8.dp))
                        Text(
                            text = "${resident.firstname} ${resident.lastname}",
                            modifier = Modifier.weight(1f),
                            color = backgroundColor,
                            style = MaterialTheme.typography.titleLarge,
                            overflow = TextOverflow.Ellipsis,
                            maxLines = 1
                        )
                        Spacer(modifier = Modifier.width(16.dp))

                        // The when below already handles the missing-permission and absent-user
                        // cases. This flag adds the rule that at least one tech must be selected,
                        // and when none is, the slot stays empty.
                        val showValidateButton = selectedTechIds.isNotEmpty() && isUserPresent && close
                        val badgeSize = 42.dp
                        val badgeModifier = Modifier
                            .size(badgeSize)
                            .background(red20, CircleShape)
                            .border(2.dp, red20, CircleShape)
                        // Branch order sets precedence: the lock badge wins over the absent-user
                        // badge, and both win over the validate button.
                        when {
                            !close -> {
                                Box(
                                    modifier = badgeModifier,
                                    contentAlignment = Alignment.Center
                                ) {
                                    Icon(
                                        painter = painterResource(R.drawable.user_lock),
                                        contentDescription = null,
                                        modifier = Modifier.size(24.dp),
                                        tint = Color.White
                                    )
                                }
                            }
                            !isUserPresent -> {
                                Box(
                                    modifier = badgeModifier,
                                    contentAlignment = Alignment.Center
                                ) {
                                    Icon(
                                        painter = painterResource(R.drawable.user_slash_solid),
                                        contentDescription = null,
                                        modifier = Modifier.size(24.dp),
                                        tint = Color.White
                                    )
                                }
                            }
                            showValidateButton -> {
                                ValidateTechIconButton(
                                    services = techList,
                                    techs = emptyList(),
                                    checkedIds = selectedTechIds,
                                    onValidate       = onValidate
                                )
                            }

                        }
                    }
                }
                // The tab row is omitted when there are no categories, because the indicator
                // indexes tabPositions by the current page and would have no entry to read.
                if (categoriesWithData.isNotEmpty()) {
                    TabRow(
                        selectedTabIndex = pagerState.currentPage,
                        containerColor = primaryColor,
                        contentColor = backgroundColor,
                        indicator = { tabPositions: List<TabPosition> ->
                            TabRowDefaults.SecondaryIndicator(
                                modifier = Modifier
                                    .tabIndicatorOffset(tabPositions[pagerState.currentPage])
                                    .size(4.dp),
                                color = backgroundColor
                            )
                        },
                        tabs = {
                            categoriesWithData.forEachIndexed { index, category ->
                                val techsInCategory = techByCategory[category] ?: emptyList()
                                Tab(
                                    selected = pagerState.currentPage == index,
                                    onClick = {
                                        coroutineScope.launch {
                                            // animateScrollToPage suspends, so it is launched in
                                            // the composition's scope. Tapping another tab while
                                            // an animation is running starts a new scroll.
                                            pagerState.animateScrollToPage(index)
                                        }
                                    },
                                    icon = {
                                        Row(
                                            horizontalArrangement = Arrangement.Center,
                                            verticalAlignment = Alignment.CenterVertically
                                        ) {
                                            // A category whose icon() returns null still gets a
                                            // clickable tab, but that tab shows no icon and no
                                            // count badge.
                                            category.icon()?.let { icon ->
                                                IconWithBadge(
                                                    icon = icon,
                                                    contentDescription = category.label(),
                                                    badgeCount = techsInCategory.size
                                                )
                                            }
                                        }
                                    }
                                )
                            }
                        }
                    )
                }
            }
        },
        content = { paddingValues ->
            if (categoriesWithData.isEmpty()) {
                // The fallback image is padded by the scaffold insets so it does not sit under the
                // top bar.
                Image(
                    painter = painterResource(R.drawable.no_call),
                    contentDescription = null,
                    modifier = Modifier
                        .fillMaxSize()
                        .padding(paddingValues)
                        .padding(32.dp),
                    contentScale = ContentScale.Fit,
                    alpha = 0.25f
                )
            } else {
                HorizontalPager(
                    state = pagerState,
                    modifier = Modifier
                        .fillMaxSize()
                        .background(MaterialTheme.colorScheme.surface)
                        .padding(paddingValues)
                ) { pageIndex ->

                    val category = categoriesWithData[pageIndex]
                    // The categories only include non-empty groups, so this fallback just guards
                    // against a missing map entry.
                    val techsInCategory = techByCategory[category] ?: emptyList()

                    if (techsInCategory.isEmpty()) {
                        Image(
                            painter = painterResource(R.drawable.no_call),
                            contentDescription = null,
                            modifier = Modifier
                                .fillMaxSize()
                                .padding(32.dp),
                            contentScale = ContentScale.Fit,
                            alpha = 0.25f
                        )
                    } else {
                        // The caller's modifier is applied to the list on every page, not to the
                        // pager.
                        LazyColumn(
                            modifier = modifier
                                .fillMaxSize()
                                .padding(16.dp),
                            verticalArrangement = Arrangement.spacedBy(16.dp)
                        ) {
                            items(techsInCategory) { tech ->
                                TechListSelectItem(
                                    tech = tech,
                                    selectedTechIds = selectedTechIds,
                                    isUserPresent = isUserPresent,
                                    close = close,
                                    selectedCaresState = selectedCaresState,
                                    techListViewModel = techListViewModel,
                                    context = context
                                )
                            }
                        }
                    }
                }
            }
        }
    )
}

@Composable
private fun TechListSelectItem(
    tech: Tech,
    selectedTechIds: Set<String>,
    isUserPresent: Boolean,
    close: Boolean,
    selectedCaresState: State<List<Tech>>,
    techListViewModel: TechListViewModel,
    context: Context
) {
    // The checked state comes only from the ids in selectedTechIds; selectedCaresState is only
    // handed to the callback.
    val isChecked = tech.id in selectedTechIds
    TechItem(
        tech = tech,
        checked = isChecked,
        onCheckedChange = remember(
            isUserPresent,
            close,
            selectedCaresState,
            tech,
            techListViewModel,
            context
        ) {
            // Rebuilt only when a remember key changes, so the callback keeps the same
            // instance across recompositions.
            // Checkbox callback that shows a toast and leaves the selection untouched unless the
            // user is present and may close tasks.
            { isChecked: Boolean ->
                if (!isUserPresent || !close) {
                    // Si la case est cliquée, afficher un message contextuel
                    val handler = Handler(Looper.getMainLooper())
                    // Posting to the main looper lets the toast show even when invoked off the UI thread.
                    handler.post {
                        // Absence is checked first, so a user who is both absent and without
                        // rights sees the not-present message.
                        val messageResId = if (!isUserPresent) {
                            R.string.not_present_with_resident
                        } else if (!close) {
                            R.string.not_allowed_to_close_care
                        } else {
                            R.string.not_present_with_resident
                        }

                        // Toast needs a thread with a Looper; the handler runs this on the main looper.
                        Toast.makeText(
                            context,
                            context.getString(messageResId),
                            Toast.LENGTH_SHORT
                        ).show()
                    }
                } else {
                    val newSelectedTechList = if (isChecked) {
                        // Adding does not check for duplicates; removing drops only the first equal Tech.
                        selectedCaresState.value + tech
                    } else {
                        selectedCaresState.value - tech
                    }
                    techListViewModel.updateSelectedTechList(newSelectedTechList)
                }
            }
        })
}

/**
 * This preview builds a real view model from the mock resident and composes the selection screen
 * directly, without the container view.
 */
@Composable
fun CareListSelectPreview() {
    val context = LocalContext.current
    // The helper is initialised with the preview context before the view model is created.
    SharedPreferenceHelper.init(context)
    val techListViewModel = remember { TechListViewModel(mockResident.toEntity()) }
    // With isUserPresent false, the presence effect clears the selection on first composition. The
    // header then shows either the lock badge or the absent-user badge, never the validate button.
    TechListSelect(
       isUserPresent = false,
       resident = mockResident,
       onQuit = {},
       onValidate = {},
       techList = techListMock,
       techListViewModel = techListViewModel
   )
}
