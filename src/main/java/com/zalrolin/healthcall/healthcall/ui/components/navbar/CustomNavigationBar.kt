/*
 * Draws a bottom navigation bar: a thin divider above a row holding one entry per item, each
 * tinted by whether its route matches the current destination. The current route is read from the
 * controller's back stack as Compose state, so the row recomposes after each navigation and the
 * highlight follows the user. Tapping an entry navigates to its route while keeping a single back
 * stack rooted at the graph's start destination. A preview places the bar in a themed Scaffold's
 * bottom slot.
 */
package com.zalrolin.healthcall.healthcall.ui.components.navbar

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavController
import androidx.navigation.NavHostController
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController
import com.zalrolin.healthcall.healthcall.data.model.CustomNavItem
import com.zalrolin.healthcall.healthcall.data.model.customNavItems
import com.zalrolin.healthcall.healthcall.ui.theme.HealthcallTheme

@Composable
fun CustomNavigationBar(
    navController: NavController,
    items: List<CustomNavItem>
) {
    Column(
        modifier = Modifier,
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        HorizontalDivider(
            modifier = Modifier.fillMaxWidth(),
            thickness = 1.5.dp,
            color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.45f)
        )

        Row(
            modifier = Modifier
                .fillMaxWidth()
                .background(MaterialTheme.colorScheme.background)
                .padding(horizontal = 24.dp),
            horizontalArrangement = Arrangement.SpaceAround,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Observing the back stack as state is what triggers recomposition on navigation;
            // before any destination is on the stack the entry is null, so currentRoute is null
            // and no item matches a non-null route.
            val navBackStackEntry: NavBackStackEntry? = navController.currentBackStackEntryAsState().value
            val currentRoute: String? = navBackStackEntry?.destination?.route

            items.forEach { item ->
                val isSelected: Boolean = currentRoute == item.route

                // The same color feeds both the icon tint and the label, so the selected state
                // changes the whole entry together.
                val contentColor: Color = if (isSelected) {
                    MaterialTheme.colorScheme.primary
                } else {
                    MaterialTheme.colorScheme.onSurface.copy(alpha = 0.75f)
                }

                // weight(1f) gives each entry an equal share of the row's width inside the 24dp
                // side padding, so three items each get a third.
                CustomNavigationBarItem(
                    icon = {
                        Icon(
                            painter = painterResource(item.icon),
                            contentDescription = item.title,
                            modifier = Modifier.size(28.dp),
                            tint = contentColor
                        )
                    },
                    label = {
                        Text(
                            text = item.title,
                            color = contentColor,
                            overflow = TextOverflow.Visible,
                            maxLines = 1,
                            style = MaterialTheme.typography.bodyMedium.copy(
                                fontWeight = FontWeight.Medium
                            )
                        )
                    },
                    onClick = {
                        navController.navigate(item.route) {
                            // Popping to the start destination stops repeated tab taps from piling
                            // up screens, and saveState keeps the popped screens' state for later
                            // restoring.
                            popUpTo(navController.graph.startDestinationId) { saveState = true }
                            // launchSingleTop stops a second copy when the current tab is tapped
                            // again, and restoreState brings back state saved when this route was
                            // last left.
                            launchSingleTop = true
                            restoreState = true
                        }
                    },
                    modifier = Modifier.weight(1f)
                )
            }
        }
    }
}

@Preview(showBackground = true)
@Composable
fun PreviewNavigationBar() {
    // The preview controller has no graph set, so no destination is current and every item is
    // drawn unselected.
    val navController: NavHostController = rememberNavController()
    HealthcallTheme {
        Scaffold(
            bottomBar = {
                CustomNavigationBar(
                    navController = navController,
                    items = customNavItems
                )
            }
        ) { _ -> }
    }
}
