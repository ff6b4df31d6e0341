package com.zalrolin.healthcall.healthcall.ui.views.team

import android.content.Intent
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.zalrolin.healthcall.healthcall.R
import com.zalrolin.healthcall.healthcall.data.model.Resident
import com.zalrolin.healthcall.healthcall.ui.components.EmployeeCard
import com.zalrolin.healthcall.healthcall.ui.components.HeaderWithProfile
import com.zalrolin.healthcall.healthcall.ui.components.ResidentCard
import com.zalrolin.healthcall.healthcall.ui.views.profile.ProfileActivity

/**
 * Onglet Équipe : les collaborateurs présents dans mes services, présents ailleurs puis en
 * attente (dans cet ordre), et sous le second onglet les résidents avec recherche et tri.
 */
@Composable
fun TeamView(model: TeamViewModel = viewModel()) {
    val context = LocalContext.current
    val teamEmployees by model.teamEmployees.collectAsState()
    val otherEmployees by model.otherEmployees.collectAsState()
    val absentEmployees by model.absentEmployees.collectAsState()
    val residents by model.residents.collectAsState()
    var selectedTab by rememberSaveable { mutableIntStateOf(0) }

    Column(modifier = Modifier.fillMaxSize().background(MaterialTheme.colorScheme.surface)) {
        HeaderWithProfile(
            title = stringResource(R.string.team),
            onAvatarClick = { context.startActivity(Intent(context, ProfileActivity::class.java)) }
        )
        TabRow(selectedTabIndex = selectedTab) {
            Tab(selected = selectedTab == 0, onClick = { selectedTab = 0 }, text = { Text(stringResource(R.string.team)) })
            Tab(selected = selectedTab == 1, onClick = { selectedTab = 1 }, text = { Text(stringResource(R.string.residents)) })
        }
        if (selectedTab == 0) {
            LazyColumn(
                modifier = Modifier.fillMaxSize(),
                contentPadding = PaddingValues(horizontal = 16.dp, vertical = 4.dp),
                verticalArrangement = Arrangement.spacedBy(4.dp)
            ) {
                items(teamEmployees + otherEmployees + absentEmployees) { employee -> EmployeeCard(employee) }
            }
        } else {
            ResidentsListView(residents = residents)
        }
    }
}

/**
 * Un résident de la liste : sa carte, qui ouvre ses actions.
 */
@Composable
fun ResidentItem(resident: Resident) {
    ResidentCard(resident = resident)
}
