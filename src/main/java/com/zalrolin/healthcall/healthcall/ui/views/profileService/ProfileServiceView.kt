/*
 * Renders a screen where the user ticks services and confirms the choice, reading all state from
 * ProfileServiceViewModel and sending every action back to it. ProfileServiceView collects the
 * services, isLoading and user flows, so any new value redraws the list. ProfileHeader collects
 * user again on its own. Each row's checkbox calls toggleServiceSelection with the service name.
 * The button calls saveSelectedServices and hands onValidate through, so the view model decides
 * when that callback runs.
 */
package com.zalrolin.healthcall.healthcall.ui.views.profileService

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import coil.compose.AsyncImage
import com.zalrolin.healthcall.healthcall.R
import com.zalrolin.healthcall.healthcall.data.model.Service
import com.zalrolin.healthcall.healthcall.ui.theme.HealthcallTheme

/**
 * Service profile view.
 * Displays the user’s profile picture, a greeting with their name, and available services with a select toggle.
 * Includes a “Validate” button to save the selected services.
 *
 * @param onNavigateBack Called when user taps back.
 * @param onCancel Called when user cancels.
 * @param onValidate Called once the user's service selections are saved.
 * @param model ViewModel handling service logic.
 */
@Composable
fun ProfileServiceView(
    onNavigateBack: () -> Unit,
    onCancel: () -> Unit,
    onValidate: () -> Unit,
    model: ProfileServiceViewModel = viewModel()
) {
    // collectAsState is called with no initial value, which Compose only offers for StateFlow, so
    // each value here starts from the flow's current value and updates on every emission.
    val services by model.services.collectAsState()
    val isLoading by model.isLoading.collectAsState()
    val user by model.user.collectAsState()

    Surface(
        modifier = Modifier.fillMaxSize(),
        color = MaterialTheme.colorScheme.surface
    ) {
        Scaffold(
            topBar = {
                TopAppBar(title = { Text(stringResource(R.string.profile_service_title)) },
                    navigationIcon = {
                        IconButton(onClick = onNavigateBack) {
                            Icon(painter = painterResource(R.drawable.arrow_back), contentDescription = "Back")
                        }
                    })
            }) { innerPadding ->
            LazyColumn(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(innerPadding)
                    .background(MaterialTheme.colorScheme.surface),
                verticalArrangement = Arrangement.spacedBy(16.dp),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                // The header is the first list item, so it scrolls away with the services rather
                // than staying pinned under the top bar.
                item {
                    ProfileHeader(model = model)
                }

                item {
                    // The user's nom is inserted into the greeting resource as its format
                    // argument.
                    Text(
                        text = stringResource(R.string.profile_service_greeting, user.nom),
                        modifier = Modifier.padding(horizontal = 24.dp, vertical = 16.dp),
                        color = Color.Gray
                    )
                }

                // While isLoading is true, one spinner takes the place of the whole service list,
                // but the header, greeting and button still show.
                if (isLoading) {
                    item {
                        CircularProgressIndicator()
                    }
                } else {
                    // No key is given, so rows are tracked by position. The remembered lambda
                    // keeps the same instance across recompositions until model or service
                    // changes. It passes only service.name, so the view model identifies the
                    // service by name alone.
                    items(services) { service ->
                        val onToggle = remember(model, service) { { model.toggleServiceSelection(service.name) } }
                        ServiceCheckboxItem(
                            service = service,
                            onToggle = onToggle
                        )
                    }
                }

                item {
                    // Remembering on both model and onValidate means a new onValidate from the
                    // caller gives a new click handler and is not lost to a stale one.
                    val onValidateClick = remember(model, onValidate) {
                        {
                            // The view does not call onValidate itself; it hands it to
                            // saveSelectedServices, so navigation follows only when the view model
                            // invokes it.
                            model.saveSelectedServices(onValidate = onValidate)
                        }
                    }
                    // The button has no enabled flag, so it can be pressed while services are
                    // still loading.
                    ValidateButton(onClick = onValidateClick,
                    modifier = Modifier.padding(horizontal = 24.dp, vertical = 24.dp))
                }
            }
        }
    }
}

/**
 * Internal composable for displaying the profile header (photo).
 */
@Composable
private fun ProfileHeader(model: ProfileServiceViewModel) {
    // Collecting user here as well lets the header recompose on its own when the user changes.
    val user by model.user.collectAsState()
    // A null photo becomes an empty string, so AsyncImage always gets a non-null model. Because
    // clip is the last modifier, the cropped 100 dp image is drawn as a circle.
    AsyncImage(
        model = (user.photo) ?: "",
        contentDescription = stringResource(R.string.profile_photo_description),
        modifier = Modifier
            .padding(top = 24.dp)
            .size(100.dp)
            .shadow(2.dp, CircleShape)
            .background(MaterialTheme.colorScheme.surface)
            .clip(CircleShape),
        contentScale = ContentScale.Crop
    )
}

/**
 * Item row for a service with a selection checkbox.
 */
@Composable
private fun ServiceCheckboxItem(service: Service, onToggle: () -> Unit) {
    Card(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 24.dp, vertical = 4.dp),
        shape = RoundedCornerShape(12.dp),
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.background),
        elevation = CardDefaults.cardElevation(defaultElevation = 2.dp)
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(16.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                Text(text = service.name,
                fontWeight = FontWeight.Medium,
                style = MaterialTheme.typography.bodyLarge
                )
                // The service's count fills the service_count resource, shown in grey under the
                // name.
                Text(text = stringResource(R.string.service_count, service.count),
                    color = Color.Gray,
                    style = MaterialTheme.typography.bodyMedium)
            }

            // The new checked value that Checkbox passes in is ignored, and only onToggle runs.
            // The box shows service.isIn, so it changes only when the view model emits an updated
            // list.
            val onCheckedChange = remember(onToggle) { { _: Boolean -> onToggle() } }
            Checkbox(
                checked = service.isIn,
                onCheckedChange = onCheckedChange
            )
        }
    }
}

/**
 * Button to validate profile service updates.
 */
@Composable
private fun ValidateButton(onClick: () -> Unit, modifier: Modifier = Modifier) {
    // The height is fixed at 56 dp, and the 28 dp corner radius is half of that, so both ends are
    // fully rounded.
    Button(
        onClick = onClick,
        modifier = modifier
            .fillMaxWidth()
            .height(56.dp),
        shape = RoundedCornerShape(28.dp),
        colors = ButtonDefaults.buttonColors(
            containerColor = MaterialTheme.colorScheme.primary,
            contentColor = MaterialTheme.colorScheme.background,
            disabledContainerColor = Color(0xFF2196F3).copy(alpha = 0.6f),
            disabledContentColor = MaterialTheme.colorScheme.background.copy(alpha = 0.8f)
        ),
        elevation = ButtonDefaults.buttonElevation(defaultElevation = 0.dp, pressedElevation = 0.dp)
    ) { Text(stringResource(R.string.validate)) }
}

/**
 * The preview renders an empty HealthcallTheme, so with showBackground it shows only a blank
 * background.
 */
@Preview(name = "ProfileServiceView", showBackground = true)
@Composable
fun ProfileServiceViewPreview() {
    HealthcallTheme {
    }
}
