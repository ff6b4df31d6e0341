/*
 * Draws one tappable menu entry as an icon with a count badge above a one-line label, and gives
 * two previews of it, one selected and one not. The selected flag controls three things at once:
 * whether taps reach onClick, whether the badge gets the real count, and which colour the label
 * uses.
 */
package com.zalrolin.healthcall.healthcall.ui.views.action

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.zalrolin.healthcall.healthcall.R
import com.zalrolin.healthcall.healthcall.ui.components.IconWithBadge
import com.zalrolin.healthcall.healthcall.ui.theme.HealthcallTheme

@Composable
fun MenuButton(
    id: String,
    icon: Int,
    label: String,
    color: Color,
    selectedColor : Color,
    selected: Boolean,
    badgeCount : Int,
    onClick: () -> Unit
) {
    // Clicks are turned off while selected, so tapping the entry that is already selected never
    // calls onClick. Because padding comes after clickable, the 8 dp padding sits inside the touch
    // area and makes it larger.
    Box(
        modifier = Modifier
            .clickable(enabled = !selected, onClick = onClick)
            .padding(8.dp),
        contentAlignment = Alignment.Center
    ){
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            Box (modifier = Modifier.padding(start = 6.dp), contentAlignment = Alignment.TopStart){
                // The real badge count is passed only when selected; otherwise 0 is passed, so
                // badgeCount 6 on an unselected button becomes 0. The icon tint stays the
                // unselected colour in both states, and only the badge uses selectedColor.
                IconWithBadge(painter = painterResource(id = icon), contentDescription = label, badgeCount = if (selected) badgeCount else 0, badgeColor = selectedColor, iconTint = color, iconSize = 48.dp)
            }
            Spacer(modifier = Modifier.height(8.dp))
            // maxLines = 1 keeps any label to a single line.
            Text(
                text = label,
                color = if (selected) selectedColor else color,
                fontSize = 10.5.sp,
                maxLines = 1
            )
        }
    }
}

/**
 * Selected state: the badge gets the count 6, the label uses selectedColor and clicks are off.
 */
@Preview(showBackground = true, backgroundColor = 0xFFF5F7F6)
@Composable
fun MenuButtonPreview() {
    HealthcallTheme {
        MenuButton(
            id = "inbox",
            icon = R.drawable.ic_inbox_message,
            label = "Inbox",
            color = colorResource(R.color.base_gray_400),
            selectedColor = colorResource(R.color.primary_green_600),
            selected = true,
            badgeCount = 6,
            onClick = {}
        )
    }
}

/**
 * Same inputs with selected false, so the badge gets 0, the label uses color and the button can be
 * clicked.
 */
@Preview(showBackground = true, backgroundColor = 0xFFF5F7F6)
@Composable
fun MenuButton2Preview() {
    HealthcallTheme {
        MenuButton(
            id = "inbox",
            icon = R.drawable.ic_inbox_message,
            label = "Inbox",
            color = colorResource(R.color.base_gray_400),
            selectedColor = colorResource(R.color.primary_green_600),
            selected = false,
            badgeCount = 6,
            onClick = {}
        )
    }
}
