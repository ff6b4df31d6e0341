/*
 * Draws one scheduled care as a tappable card. Its tint and title weight follow isChecked, and a
 * bottom row shows the planned time and the server's delay text. The caller owns the checked state
 * and gets the toggled value back through onCheckedChange.
 */
package com.zalrolin.healthcall.healthcall.ui.components

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.zalrolin.healthcall.healthcall.R
import com.zalrolin.healthcall.healthcall.data.model.Care

/**
 * Carte d'un soin planifié : intitulé, quantité, description, heure prévue et retard. Un appui
 * renvoie l'état inverse de isChecked (la sélection est tenue par l'appelant) ; sans enabled, la
 * carte n'est qu'affichée.
 */
@Composable
fun CareItem(
    care: Care,
    isChecked: Boolean,
    onCheckedChange: (Boolean) -> Unit,
    enabled: Boolean = true
) {
    // Un soin coché est teinté à 20 % vers la couleur primaire, comme les tâches techniques.
    val containerColor = if (isChecked) {
        lerp(MaterialTheme.colorScheme.background, MaterialTheme.colorScheme.primary, 0.2f)
    } else MaterialTheme.colorScheme.background
    // A bold title marks a checked card as well as the tint, so the state still shows if the
    // colours are close.
    val weight = if (isChecked) FontWeight.Bold else FontWeight.Normal

    // The Card always gets an onClick and stays enabled. When enabled is false, a tap still
    // reaches the card but changes nothing.
    Card(
        onClick = { if (enabled) onCheckedChange(!isChecked) },
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(16.dp),
        colors = CardDefaults.cardColors(containerColor = containerColor, contentColor = MaterialTheme.colorScheme.onBackground),
        elevation = CardDefaults.cardElevation(defaultElevation = 2.dp)
    ) {
        Column(modifier = Modifier.fillMaxWidth().padding(16.dp)) {
            Text(text = care.title, style = MaterialTheme.typography.titleMedium.copy(fontWeight = weight))
            // quantity is non-null but may be empty; an empty string hides the line instead of
            // leaving a blank row.
            care.quantity.takeIf { it.isNotEmpty() }?.let { Text(text = it, style = MaterialTheme.typography.bodyLarge) }
            // description is nullable; both null and empty skip the line.
            care.description?.takeIf { it.isNotEmpty() }?.let { Text(text = it, style = MaterialTheme.typography.bodyMedium) }
            Row(modifier = Modifier.padding(top = 4.dp), verticalAlignment = Alignment.CenterVertically) {
                // The icon is decorative: its null contentDescription leaves only the time text
                // for accessibility.
                Icon(painter = painterResource(R.drawable.clock), contentDescription = null, modifier = Modifier.size(16.dp), tint = Color.Gray)
                Spacer(modifier = Modifier.width(4.dp))
                // care.time is shown as given, with no formatting here.
                Text(text = care.time, color = Color.Gray, style = MaterialTheme.typography.bodyMedium)
                Spacer(modifier = Modifier.width(8.dp))
                // Le serveur donne le retard (ou le temps restant) déjà formaté, et isPast le sens.
                val color = if (care.delay.isPast) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.onSurface
                // The same delay string fills either format. Example: isPast true with delay "15
                // min" uses status_delay_format in the error colour, while false uses
                // status_remaining_format in onSurface.
                Text(
                    text = stringResource(if (care.delay.isPast) R.string.status_delay_format else R.string.status_remaining_format, care.delay.delay),
                    color = color,
                    style = MaterialTheme.typography.bodyMedium
                )
            }
        }
    }
}
