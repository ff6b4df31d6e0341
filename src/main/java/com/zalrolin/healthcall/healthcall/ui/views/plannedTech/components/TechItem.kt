/*
 * Renders one planned tech entry as a tappable card with its category, description, location and
 * due-date line, plus a priority badge laid over the top-right corner. The caller owns the checked
 * state: a tap only reports the inverted flag through onCheckedChange, and the card shows the new
 * tint and bold text once the caller recomposes it with the new value. The due instant is the
 * creation date plus the creation duration, compared with the device clock to show time remaining
 * or time overdue. Two previews render the first mock entry, one unchecked and one checked.
 */
package com.zalrolin.healthcall.healthcall.ui.views.plannedTech.components

import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.zalrolin.healthcall.healthcall.R
import com.zalrolin.healthcall.healthcall.data.datasource.techListMock
import com.zalrolin.healthcall.healthcall.data.model.Priority
import com.zalrolin.healthcall.healthcall.data.model.Tech
import com.zalrolin.healthcall.healthcall.data.model.toDate
import com.zalrolin.healthcall.healthcall.utils.extensions.parseHexColor
import com.zalrolin.healthcall.healthcall.utils.formatDuration

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.TimeUnit
import kotlin.math.abs

/**
 * Taps are ignored when enabled is false, but the card looks the same whether enabled or not.
 */
@Composable
fun TechItem(
    modifier: Modifier = Modifier,
    tech: Tech,
    checked: Boolean,
    onCheckedChange: (Boolean) -> Unit,
    enabled: Boolean = true
) {

    // A checked card blends 20% of the primary color into the background, so the tint stays light
    // in both themes.
    val containerColor = if (checked) {
        lerp(
            start = MaterialTheme.colorScheme.background,
            stop = MaterialTheme.colorScheme.primary,
            fraction = 0.2f
        )
    } else {
        MaterialTheme.colorScheme.background
    }

    // The context is read here during composition because formatDuration needs it to build
    // localized text further down.
    val context = LocalContext.current

    // The Box is what lets the priority badge be aligned to the top-right corner on top of the
    // card.
    Box(modifier = modifier.fillMaxWidth()) {

        Card(
            onClick = { if (enabled) onCheckedChange(!checked) },
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(16.dp),
            colors = CardDefaults.cardColors(
                containerColor = containerColor,
                contentColor = MaterialTheme.colorScheme.onBackground
            ),
            elevation = CardDefaults.cardElevation(defaultElevation = 2.dp)
        ) {
            Column(modifier = Modifier
                .fillMaxWidth()
                .padding(16.dp)) {
                // Ligne du titre avec catégorie
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // The whole title row is skipped when there is no category; a category without
                    // an icon still gets the 8 dp spacer before its label.
                    tech.techCategory?.let { category ->
                        // Icône de catégorie si disponible
                        category.icon()?.let { icon ->
                            Icon(
                                imageVector = icon,
                                contentDescription = null,
                                tint = MaterialTheme.colorScheme.primary
                            )
                        }
                        Spacer(modifier = Modifier.width(8.dp))
                        Text(
                            text = category.label(),
                            style = MaterialTheme.typography.titleMedium.copy(fontWeight =  if (checked) FontWeight.Bold else FontWeight.Normal),
                        )
                    }
                }

                // Ligne de description
                Column(modifier = Modifier.padding(vertical = 4.dp)) {

                // A null or empty description adds no text, leaving only the column's vertical
                // padding.
                tech.description?.takeIf {it.isNotEmpty()}?.let { description ->
                    Text(
                        text = description,
                        style = MaterialTheme.typography.bodyLarge.copy(fontWeight =  if (checked) FontWeight.Bold else FontWeight.Normal),
                    )
                }


                // Ligne d'adresse avec séparateur
                if (tech.localType.isNotEmpty()) {
                    // The separator and the location line are shown only when localType is
                    // non-empty. The local value is appended after a space.
                    Box(
                        modifier = Modifier
                            .padding(top = 12.dp, start = 4.dp, end = 4.dp)
                            .fillMaxWidth()
                            .height(1.dp)
                            .border(1.dp, Color.LightGray, RectangleShape)
                    )

                    Text(
                        modifier = Modifier.padding(top = 6.dp),
                        text = "${tech.localType} ${tech.local}",
                        style = MaterialTheme.typography.bodyLarge.copy(fontWeight =  if (checked) FontWeight.Bold else FontWeight.Normal),
                    )
                }
            }

                // Horaires avec icône
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Icon(
                        painter = painterResource(R.drawable.clock),
                        contentDescription = null,
                        modifier = Modifier.size(16.dp),
                        tint = Color.Gray
                    )
                    Spacer(modifier = Modifier.width(4.dp))
                    // Both values are added before conversion, so they must use the same unit that
                    // toDate expects.
                    val dateCreation = (tech.creationDate + tech.creationDuration).toDate()
                    // Only the day and month are shown, with no year or time, so due dates in
                    // different years look alike.
                    val dateFormat = SimpleDateFormat("dd/MM", Locale.getDefault()).format(dateCreation)
                    Text(
                        text = dateFormat,
                        color = Color.Gray,
                        style = MaterialTheme.typography.bodyMedium
                    )
                    Spacer(modifier = Modifier.width(8.dp))
                    // The clock is read only during composition, so the remaining or delay label
                    // does not update by itself while the screen stays unchanged.
                    val now = Date()
                    // A positive delta means the due time is still ahead. For example, a due time
                    // 90 minutes away gives 5,400,000 ms, which becomes 90 minutes of remaining
                    // time. A due time 30 minutes past gives -1,800,000 ms, and abs turns it into
                    // 30 minutes of delay. toMinutes truncates, so anything under 60,000 ms shows
                    // as 0 minutes.
                    val delta = dateCreation.time - now.time
                    val formattedDuration = formatDuration(context, TimeUnit.MILLISECONDS.toMinutes(abs(delta)))
                    // A delta of exactly zero counts as remaining, not as delayed.
                    val text = if (delta >= 0) {
                        stringResource(R.string.status_remaining_format, formattedDuration)
                    } else {
                        stringResource(R.string.status_delay_format, formattedDuration)
                    }
                    // The same sign test colors both the timer icon and its text, using the error
                    // color once the due time has passed.
                    val color = if (delta >= 0){
                        MaterialTheme.colorScheme.onSurface
                    } else {
                        MaterialTheme.colorScheme.error
                    }
                    Icon(
                        painter = painterResource(R.drawable.timer),
                        contentDescription = stringResource(R.string.timer_icon_description),
                        modifier = Modifier
                            .padding(end = 2.dp)
                            .size(16.dp),
                        tint = color
                    )
                    Text(
                        text = text,
                        color = color,
                        style = MaterialTheme.typography.bodyMedium
                    )
                }
            }


        }

        // Badge de priorité
        val priorityColor = tech.priorityColor?.let { parseHexColor(it) } ?: when (tech.priorityLevel) {
            // This fallback is used when the priorityColor chain yields no color: grey, amber or
            // red depending on the level.
            Priority.LOW -> Color(0xFF757575)
            Priority.MEDIUM -> Color(0xFFFFA000)
            Priority.HIGH -> Color(0xFFD32F2F)
            null -> MaterialTheme.colorScheme.outline
        }

// The badge is drawn only when a priority level is set, so a custom priorityColor has no visible
// effect without a level. It sits at TopEnd and can overlap a long category label.
tech.priorityLevel?.let { priority ->
        Surface(
            modifier = Modifier
                .align(Alignment.TopEnd)
                .padding(8.dp),
            shape = RoundedCornerShape(12.dp),
            color = priorityColor,
            shadowElevation = 2.dp
        ) {
            // The label is always white at 10 sp, whatever the badge color is.
            Text(
                text = priority.label(),
                modifier = Modifier.padding(horizontal = 8.dp, vertical = 2.dp),
                color = Color.White,
                fontSize = 10.sp,
                style = MaterialTheme.typography.labelSmall
            )

        }
    }
    }
}
@Preview(name = "Light Mode", showBackground = false)
@Composable
fun CareItemPreview() {
    // first() throws if techListMock is empty, which breaks the preview.
    val preview = techListMock.first()
    TechItem(tech = preview, checked = false, onCheckedChange = {})
}

@Preview(name = "Light Mode", showBackground = false)
@Composable
fun CareItemPreviewChecked() {
    // The checked variant shows the tinted container and the bold text styles.
    val preview = techListMock.first()
    TechItem(tech = preview, checked = true, onCheckedChange = {})
}
