/*
 * Provides the fixed slot contents of the profile edit screen as top-level composable values.
 * These cover the screen title and back icon, the photo source and permission dialog texts, the
 * edit-picture icon, two notification cards, the cancel and save labels, and a preview. Each value
 * is a lambda whose receiver matches the slot it fills: none for title and icon slots, RowScope
 * for button content and ColumnScope for card content. None of them holds state, and every string
 * is read through stringResource when composed, so the text follows the current locale and
 * configuration.
 */
package com.zalrolin.healthcall.healthcall.ui.views.profileEdit

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Notifications
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.zalrolin.healthcall.healthcall.R

/**
 * Each lambda is built once with the object and the same instance is reused, so the slots
 * receiving it see an unchanged argument on every recomposition.
 */
object ProfileEditContent {
    /**
     * Plain Text with no style of its own, so it takes the typography and color of whichever slot
     * draws it.
     */
    val editProfileTitle: @Composable () -> Unit = @Composable {
        Text(stringResource(R.string.edit_profile_title))
    }

    /**
     * No tint is given, so the icon takes the content color supplied by its container, unlike
     * editPictureIcon below.
     */
    val backIcon: @Composable () -> Unit = @Composable {
        Icon(painter = painterResource(R.drawable.arrow_back), contentDescription = "Back")
    }

    val photoSourceTitle: @Composable () -> Unit = @Composable {
        Text(stringResource(R.string.profile_photo_source_title))
    }

    /**
     * Paired with photoSourceTitle above; both are no-receiver slots, unlike the camera and
     * gallery option labels that follow, which need RowScope.
     */
    val photoSourceMessage: @Composable () -> Unit = @Composable {
        Text(stringResource(R.string.profile_photo_source_message))
    }

    /**
     * The RowScope receiver must match the content slot this is passed to; changing it breaks that
     * assignment.
     */
    val photoSourceCamera: @Composable RowScope.() -> Unit = @Composable {
        Text(stringResource(R.string.profile_photo_source_camera))
    }

    val photoSourceGalleryOption: @Composable RowScope.() -> Unit = @Composable {
        Text(stringResource(R.string.profile_photo_source_gallery))
    }

    val permissionTitle: @Composable () -> Unit = @Composable {
        Text(stringResource(R.string.profile_photo_permission_title))
    }


    /**
     * Shows the same string as photoSourceGalleryOption, but editing one does not change the
     * other.
     */
    val photoSourceGalleryButton: @Composable RowScope.() -> Unit = @Composable {
        Text(stringResource(R.string.profile_photo_source_gallery))
    }

    /**
     * Tinted onBackground explicitly, so it keeps that color whatever content color the enclosing
     * container provides.
     */
    val editPictureIcon: @Composable () -> Unit = @Composable {
        Icon(
            Icons.Default.Edit,
            contentDescription = "Edit profile picture",
            tint = MaterialTheme.colorScheme.onBackground
        )
    }

    /**
     * The ColumnScope receiver must match the column-scoped content slot this fills.
     */
    val confirmationsCard: @Composable ColumnScope.() -> Unit = @Composable {
        // Padding comes before fillMaxWidth, so the row still spans the full width with a 20 dp
        // inset; on a 360 dp width, text and icon share 320 dp.
        Row(
            modifier = Modifier
                .padding(20.dp)
                .fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // With SpaceBetween and only two children, this label sits at the start edge and the
            // bell icon at the end edge of the padded row.
            Text(
                stringResource(R.string.my_confirmations),
                style = TextStyle(color = Color.Gray, fontSize = 16.sp)
            )
            // Fixed at 24 dp and gray like the label, so the two read as one muted row; its
            // description reuses the notifications string.
            Icon(
                Icons.Default.Notifications,
                contentDescription = stringResource(R.string.notifications),
                modifier = Modifier.size(24.dp),
                tint = Color.Gray
            )
        }
    }

    /**
     * Same row layout, padding and colors as confirmationsCard, differing only in the label
     * string; changing one card's layout leaves the other as it is.
     */
    val collaboratorConfirmationCard: @Composable ColumnScope.() -> Unit = @Composable {
        Row(
            modifier = Modifier
                .padding(20.dp)
                .fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(
                stringResource(R.string.collaborator_confirmation),
                style = TextStyle(color = Color.Gray, fontSize = 16.sp)
            )
            Icon(
                Icons.Default.Notifications,
                contentDescription = stringResource(R.string.notifications),
                modifier = Modifier.size(24.dp),
                tint = Color.Gray
            )
        }
    }

    /**
     * The color is set here, while saveButtonText sets none and takes its color from the enclosing
     * button.
     */
    val cancelButtonText: @Composable RowScope.() -> Unit = @Composable {
        // Size and weight match saveButtonText, so the two labels line up and differ only in where
        // their color comes from.
        Text(
            stringResource(R.string.cancel),
            fontSize = 16.sp,
            fontWeight = FontWeight.Medium,
            color = MaterialTheme.colorScheme.onSurface
        )
    }

    val saveButtonText: @Composable RowScope.() -> Unit = @Composable {
        Text(
            stringResource(R.string.save),
            fontSize = 16.sp,
            fontWeight = FontWeight.Medium
        )
    }

    val preview: @Composable () -> Unit = @Composable {
        // The arguments are positional, so their order must follow ProfileEditView's parameters;
        // the empty lambdas make every action do nothing in the preview.
        ProfileEditView(
            {},
            {},
            {}
        )
    }
}
