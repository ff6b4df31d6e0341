/*
 * Shows a resident's planned care as a two-page list (non-medication services, then medications),
 * lets the user tick items and then swaps to a validation screen. CareListView collects the view
 * model's resident, care list, presence flag and validation flag, shows a spinner until a resident
 * exists, then animates between CareListSelect and CareListValidationView. The current selection
 * lives in the view model's selectedCares: each item toggle rewrites it, and ValidateIconButton
 * receives onSelectionChanged, which stores a list and switches to validation mode. Leaving
 * validation clears the selection, turns the flag off and reloads the resident's cares.
 */
package com.zalrolin.healthcall.healthcall.ui.views.plannedCare

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.animation.togetherWith
import androidx.compose.animation.core.tween
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.widget.Toast
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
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
import androidx.compose.foundation.pager.PagerState
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.TabRowDefaults
import androidx.compose.material3.TabRowDefaults.tabIndicatorOffset
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import com.zalrolin.healthcall.healthcall.R
import com.zalrolin.healthcall.healthcall.data.datasource.careListMock
import com.zalrolin.healthcall.healthcall.data.datasource.mockResident
import com.zalrolin.healthcall.healthcall.data.model.Care
import com.zalrolin.healthcall.healthcall.data.model.CareType
import com.zalrolin.healthcall.healthcall.data.model.Resident
import com.zalrolin.healthcall.healthcall.helpers.SharedPreferenceHelper
import com.zalrolin.healthcall.healthcall.ui.components.CareItem
import com.zalrolin.healthcall.healthcall.ui.theme.red20
import com.zalrolin.healthcall.healthcall.ui.views.plannedCare.components.ValidateIconButton
import com.zalrolin.healthcall.healthcall.utils.AppUtils
import kotlinx.coroutines.launch

/**
 * Top-level screen whose four collected states decide between spinner, selection pager and
 * validation view; every later resident.value!! depends on the null check below.
 */
@Composable
fun CareListView(onQuit: () -> Unit, careListViewModel: CareListViewModel) {
  val resident = careListViewModel.resident.collectAsState()
  val careList = careListViewModel.careList.collectAsState()
  val isUserPresent = careListViewModel.isUserPresent.collectAsState()
  val showValidateSelection = careListViewModel.showValidateSelection.collectAsState()

  // The early return keeps the rest of the body from running without a resident, so the non-null
  // assertions further down cannot fail on this pass.
  if (resident.value == null) {
    CircularProgressIndicator(modifier = Modifier.fillMaxSize())
    return
  }

  Column(modifier = Modifier.fillMaxSize().background(MaterialTheme.colorScheme.surface)) {
    // The target is the pair (validation flag, presence), so a presence change also swaps content,
    // but the slide direction depends only on the first value: when going to validation the new
    // view enters from +width (right) and the old leaves to -width; going back reverses both.
    AnimatedContent(
      targetState = showValidateSelection.value to isUserPresent.value,
      transitionSpec = {
        slideInHorizontally(tween(300)) { width -> if (targetState.first) width else -width } togetherWith
          slideOutHorizontally(tween(300)) {
              width ->
            if (targetState.first) -width else width
          }
      },
    ) { (isValidationSelectionVisible, isUserPresent) ->
      if (!isValidationSelectionVisible)
        CareListSelect(
          isUserPresent = isUserPresent,
          resident = resident.value!!,
          onQuit = onQuit,
          onSelectionChanged = { selectedCares ->
            careListViewModel.updateSelectedCares(selectedCares)
            careListViewModel.setShowValidateSelection(true)
          },
          careList = careList.value,
          careListViewModel = careListViewModel,
        )
      else
        CareListValidationView(resident.value!!, careListViewModel) {
          // Clearing first means the selection pager reopens with nothing ticked, then the flag
          // flips the AnimatedContent back, and loadCares refreshes careList for the same
          // resident.
          careListViewModel.updateSelectedCares(listOf())
          careListViewModel.setShowValidateSelection(false)
          careListViewModel.loadCares(resident.value!!)
        }
    }
  }
}

/**
 * Selection screen: a header with back arrow, photo, name and a status slot, a two-tab row and a
 * pager whose pages list the split care list.
 */
@Composable
private fun CareListSelect(
  isUserPresent: Boolean,
  resident: Resident,
  onQuit: () -> Unit,
  onSelectionChanged: (List<Care>) -> Unit,
  modifier: Modifier = Modifier,
  careList: List<Care>,
  careListViewModel: CareListViewModel,
) {
  val scope = rememberCoroutineScope()
  val context = LocalContext.current

  val selectedCares = careListViewModel.selectedCares.collectAsState()
  // Ids are recomputed from the view model on every recomposition, so checkmarks and the validate
  // button always follow the stored selection, matching cares by id.
  val selectedIds = selectedCares.value.map { it.id }.toSet()

  // Each care falls into exactly one list; every type other than MEDICATION goes to page 0.
  val prestations = careList.filter { it.type != CareType.MEDICATION }
  val medicaments = careList.filter { it.type == CareType.MEDICATION }
  val tabNames =
    listOf(
      AppUtils.capitalizeFirstLetter(stringResource(R.string.services)),
      AppUtils.capitalizeFirstLetter(stringResource(R.string.medication)))
  // Two pages because tabNames has two entries; page 0 is prestations and page 1 is medicaments, a
  // mapping repeated in the tab labels, the pager content and the auto-jump below.
  val pagerState = rememberPagerState(pageCount = { tabNames.size })
  // Remembered flag so the automatic jump happens once; later careList updates leave the user on
  // the page they chose.
  var hasScrolled by remember { mutableStateOf(false) }

  // Ouvre une seule fois l'onglet le plus fourni
  LaunchedEffect(careList) {
    if (!hasScrolled && careList.isNotEmpty()) {

      // For example 3 services and 5 medications gives page 1; a tie such as 2 and 2 stays on page
      // 0.
      val destinationPage = if (prestations.size >= medicaments.size) 0 else 1

      // scrollToPage jumps without animation, unlike the tab clicks.
      pagerState.scrollToPage(destinationPage)
      hasScrolled = true
    }
  }

  Scaffold(
    topBar = {
      Column {
        Surface(
          modifier = Modifier.fillMaxWidth(),
          color = MaterialTheme.colorScheme.primary,
        ) {
          Row(
            modifier = Modifier.fillMaxWidth().padding(16.dp),
            verticalAlignment = Alignment.CenterVertically,
          ) {
            Icon(
              painter = painterResource(id = R.drawable.arrow_back),
              contentDescription = stringResource(R.string.back_button_description),
              modifier = Modifier.clickable(onClick = onQuit),
              tint = MaterialTheme.colorScheme.background,
            )
            Spacer(modifier = Modifier.width(16.dp))
            AsyncImage(
              model = resident.computedPhotoUrl,
              contentDescription = resident.firstname,
              modifier = Modifier.size(64.dp).clip(CircleShape),
            )
            Spacer(modifier = Modifier.width(8.dp))
            Text(
              text = "${resident.firstname} ${resident.lastname}",
              modifier = Modifier.weight(1f),
              color = MaterialTheme.colorScheme.background,
              overflow = TextOverflow.Ellipsis,
              softWrap = false,
              maxLines = 1,
              style = MaterialTheme.typography.titleLarge,
            )
            Spacer(modifier = Modifier.width(16.dp))

            // The right-hand slot shows the validate button while at least one care is ticked;
            // otherwise it shows a red user-slash badge when the user is not present, and nothing
            // when they are.
            if (selectedIds.isNotEmpty())
              ValidateIconButton(prestations, medicaments, selectedIds, onSelectionChanged)
            else {
              if (!isUserPresent) {
                Box(
                  modifier =
                    Modifier.size(42.dp)
                      .background(red20, CircleShape)
                      .border(2.dp, red20, CircleShape),
                  contentAlignment = Alignment.Center,
                ) {
                  Icon(
                    painter = painterResource(id = R.drawable.user_slash_solid),
                    contentDescription = null,
                    modifier = Modifier.size(24.dp),
                    tint = Color.White,
                  )
                }
              }
            }
          }
        }

        // Tab selection and the indicator both read pagerState.currentPage, which stays within
        // 0..1, so tabPositions is indexed safely.
        TabRow(
          // L'état est géré par le pagerState
          selectedTabIndex = pagerState.currentPage,
          containerColor = MaterialTheme.colorScheme.primary,
          contentColor = MaterialTheme.colorScheme.background,
          indicator = { tabPositions ->
            TabRowDefaults.SecondaryIndicator(
              modifier =
                Modifier.tabIndicatorOffset(tabPositions[pagerState.currentPage])
                  .size(4.dp),
              color = MaterialTheme.colorScheme.background,
            )
          },
        ) {
          // Each label is the title followed by the size of its list, so 3 non-medication cares
          // gives the first title then "(3)"; a click launches on the remembered scope because the
          // page animation suspends.
          tabNames.forEachIndexed { index, title ->
            Tab(
              // L'état est géré par le pagerState
              selected = pagerState.currentPage == index,
              onClick = {
                scope.launch { animateToTab(pagerState, index) }
              },
              text = {
                Text(
                  text =
                    "$title (${when (index) { 0 -> prestations.size; else -> medicaments.size }})",
                  overflow = TextOverflow.Ellipsis,
                  softWrap = false,
                  maxLines = 1,
                )
              },
            )
          }
        }
      }
    }
  ) { innerPadding ->
    HorizontalPager(
      state = pagerState,
      modifier =
        Modifier.fillMaxSize().background(MaterialTheme.colorScheme.surface).padding(innerPadding),
    ) { page ->
      val currentList = if (page == 0) prestations else medicaments

      // An empty page shows a faded placeholder image instead of an empty list.
      if (currentList.isEmpty()) {
        Image(
          painter = painterResource(R.drawable.no_call),
          contentDescription = null,
          modifier = Modifier.fillMaxSize().padding(32.dp),
          contentScale = ContentScale.Fit,
          alpha = 0.25f,
        )
      } else {
        // Chaque page du pager a sa propre liste défilante
        LazyColumn(
          modifier = modifier.fillMaxSize().padding(16.dp),
          verticalArrangement = Arrangement.spacedBy(16.dp),
        ) {
          // Each row gets the State object rather than its value, so its toggle reads the
          // selection current at click time.
          items(currentList) { care ->
            CareListSelectItem(
              care,
              selectedIds,
              isUserPresent,
              selectedCares,
              careListViewModel,
              context,
            )
          }
        }
      }
    }
  }
}

/**
 * Suspending helper that animates the pager to a tab; it must run inside a coroutine such as the
 * one launched from a tab click.
 */
private suspend fun animateToTab(
    state: PagerState,
    index: Int
) {
    state.animateScrollToPage(index)
}

/**
 * One care row: computes its checked state from the id set and wires CareItem's toggle to the view
 * model or to a presence warning.
 */
@Composable
private fun CareListSelectItem(
    care: Care,
    checkedItems: Set<String>,
    isUserPresent: Boolean,
    selectedCares: State<List<Care>>,
    careListViewModel: CareListViewModel,
    context: Context
) {
    // Checked state is by id, while the toggle below adds and removes by the care value itself.
    val isChecked = checkedItems.contains(care.id)
    // The toggle is remembered and rebuilt only when one of its inputs changes
    // A stale cached toggle would act on the old presence flag or selection.
    val onCheckedChange: (Boolean) -> Unit = remember(isUserPresent, selectedCares, care, careListViewModel, context) {
        { isChecked: Boolean ->
            if (isUserPresent) {
                // Plus appends care at the end of the current list; minus removes the first
                // element equal to care by equals, not by id.
                val newSelection = if (isChecked) {
                    selectedCares.value + care
                } else {
                    selectedCares.value - care
                }
                // Writing the new list triggers recomposition, which rebuilds selectedIds and the
                // checkmarks and can swap the header slot to the validate button.
                careListViewModel.updateSelectedCares(newSelection)
            } else {
                // Without presence, the selection stays unchanged and only the message is shown.
                // Posted to the main looper because a toast must be shown from a looper thread.
                val mainLooper = Looper.getMainLooper()
                val handler = Handler(mainLooper)
                handler.post {
                    Toast.makeText(
                        context,
                        context.getString(R.string.not_present_with_resident),
                        Toast.LENGTH_SHORT
                    )
                        .show()
                }
            }
        }
    }
    // CareItem owns the checkbox UI and reports the requested state through onCheckedChange.
    CareItem(
        care = care,
        isChecked = isChecked,
        onCheckedChange = onCheckedChange
    )
}

/**
 * Preview of the selection screen with isUserPresent false, so ticking an item only shows the
 * toast.
 */
@Suppress("unused")
@Composable
@Preview
fun CareListSelectPreview() {
  val context = LocalContext.current
  // Initialised before the view model is created below, and called again on every recomposition of
  // the preview.
  SharedPreferenceHelper.init(context)
  // Remembered so recompositions reuse one view model built from mockResident.toEntity().
  val mockViewModel = remember { CareListViewModel(mockResident.toEntity()) }
  // No-op callbacks, remembered so the same lambda instances are passed on each recomposition.
  val onQuit = remember { {} }
  val onSelectionChanged = remember { { _: List<Care> -> } }

  CareListSelect(
    isUserPresent = false,
    resident = mockResident,
    onQuit = onQuit,
    onSelectionChanged = onSelectionChanged,
    careList = careListMock,
    careListViewModel = mockViewModel,
  )
}
