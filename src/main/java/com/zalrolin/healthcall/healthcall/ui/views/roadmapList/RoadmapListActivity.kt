/*
 * Shows a screen that lists the residents handed over by another screen. A caller starts it
 * through the companion `startActivity`, which puts a `Resident` array into the Intent under the
 * "RESIDENTS" key. `onCreate` reads that array back with the getter that fits the device's API
 * level. It then shows the array inside a Scaffold whose top bar has a back button that closes the
 * activity. If the extra comes back null, the content area stays empty.
 */
package com.zalrolin.healthcall.healthcall.ui.views.roadmapList

import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.KeyboardArrowLeft
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.IconButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.zalrolin.healthcall.healthcall.data.model.Resident
import com.zalrolin.healthcall.healthcall.ui.theme.HealthcallTheme
import com.zalrolin.healthcall.healthcall.utils.AppUtils

class RoadmapListActivity : ComponentActivity() {
    companion object {
        /**
         * This is the one entry point shown; the "RESIDENTS" key it writes must stay identical to
         * the key read in `onCreate`, or the screen opens with an empty body.
         */
        fun startActivity(
            context: Context,
            residents: Array<Resident>,
        ) {
            val intent = Intent(context, RoadmapListActivity::class.java).also {
                it.putExtra("RESIDENTS", residents)
            }
            context.startActivity(intent)
        }
    }

    @OptIn(ExperimentalMaterial3Api::class)
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The suppression covers the deprecated one-argument getter used below API 33 (TIRAMISU),
        // where the typed overload taking a Class does not exist. Because `as?` gives null instead
        // of throwing when the array's runtime type does not match, a mismatch only hides the
        // list.
        @Suppress("DEPRECATION")
        val residents: Array<Resident>? = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            intent.getParcelableArrayExtra("RESIDENTS", Resident::class.java)
        else
            intent.getParcelableArrayExtra("RESIDENTS") as? Array<Resident>

        setContent {
            // The theme's dark flag comes from `AppUtils.isDarkMode`, evaluated with this activity
            // as the context when the content is composed.
            HealthcallTheme(darkTheme = AppUtils.isDarkMode(this)) {
                // Tapping the back arrow in the navigation icon calls `finish()`, so the user
                // returns to whatever activity started this one.
                Scaffold(modifier = Modifier.background(MaterialTheme.colorScheme.surface), topBar = {
                    TopAppBar(
                        title = {
                            Text(
                                text = "Tournée",
                                style = MaterialTheme.typography.headlineLarge.copy(color = MaterialTheme.colorScheme.primary),
                            )
                        },
                        modifier = Modifier.background(MaterialTheme.colorScheme.surface),
                        navigationIcon = {
                            IconButton(
                                onClick = {
                                    finish()
                                }) {
                                Icon(
                                    imageVector = Icons.Default.KeyboardArrowLeft,
                                    contentDescription = "Retour icon",
                                    modifier = Modifier.size(32.dp),
                                    tint = MaterialTheme.colorScheme.tertiary,
                                )
                            }
                        },
                    )
                }, content = { padding ->
                    residents?.let {
                        // The Scaffold's padding keeps the list below the top bar. When
                        // `residents` is null, the `let` block is skipped and no Column is drawn.
                        Column(
                            modifier = Modifier
                                .padding(padding),
                            verticalArrangement = Arrangement.Top,
                            horizontalAlignment = Alignment.Start,
                        ) {
                            // `toList()` turns the array into the List that `RoadmapListView`
                            // takes.
                            RoadmapListView(residents = it.toList())
                        }
                    }
                }, containerColor = MaterialTheme.colorScheme.surface)
            }
        }
    }
}
