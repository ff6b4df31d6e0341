/*
 * Provides two headers: Header for the badge-waiting screen and HeaderWithProfile for tab titles
 * with the user's photo. Header places the logo on the left and stacks the status and version on
 * the right. HeaderWithProfile reads the photo from UserManager once and passes avatar taps to the
 * caller.
 */
package com.zalrolin.healthcall.healthcall.ui.components

import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.zalrolin.healthcall.healthcall.R
import com.zalrolin.healthcall.healthcall.data.managers.UserManager
import com.zalrolin.healthcall.healthcall.utils.GlobalAppStatus

/**
 * En-tête de l'attente du badge : le logo, puis l'état global (icône et libellé dans sa couleur) et
 * la version de l'application. Rien n'est affiché sans showHeader.
 */
@Composable
fun Header(globalAppStatus: GlobalAppStatus, version: String, buildNumber: String, showHeader: Boolean) {
    // Returning before the Row takes no space at all, instead of leaving an empty bar.
    if (!showHeader) return
    // SpaceBetween pushes the logo to the left edge and the status column to the right edge.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 24.dp, vertical = 16.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The logo is decorative, with a null contentDescription, and only its height is fixed.
        Image(
            painter = painterResource(R.drawable.logo_healthcall_flat),
            contentDescription = null,
            modifier = Modifier.height(40.dp)
        )
        // End alignment lines up the status row and the version text along the right edge.
        Column(horizontalAlignment = Alignment.End) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The icon and the text share globalAppStatus.color, so both change together when
                // the status changes.
                Icon(
                    painter = painterResource(globalAppStatus.icon),
                    contentDescription = null,
                    modifier = Modifier.size(16.dp),
                    tint = globalAppStatus.color
                )
                Spacer(Modifier.width(4.dp))
                Text(text = globalAppStatus.text, color = globalAppStatus.color, fontSize = 14.sp)
            }
            // Shows the version name followed by the build number in parentheses, on one line.
            Text(text = "$version ($buildNumber)", style = MaterialTheme.typography.bodySmall)
        }
    }
}

/**
 * Titre d'un onglet avec, à droite, la photo de l'utilisateur connecté ; un appui sur la photo
 * appelle onAvatarClick.
 */
@Composable
fun HeaderWithProfile(title: String, onAvatarClick: () -> Unit) {
    // Lu une fois : la photo ne change qu'avec une nouvelle connexion, qui redémarre l'appli.
    val photo = remember { UserManager.user?.photo }
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp, vertical = 12.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // weight(1f) gives the title all the width the 44 dp avatar leaves, so a long title wraps
        // instead of pushing the photo out.
        Text(
            text = title,
            modifier = Modifier.weight(1f),
            style = MaterialTheme.typography.headlineLarge.copy(color = MaterialTheme.colorScheme.primary)
        )
        // A null photo shows the fallback, a failed load shows the error image, and a load in
        // progress shows the placeholder; all three use the same profile drawable. clip comes
        // before clickable, so the press ripple stays inside the circle.
        AsyncImage(
            model = photo,
            contentDescription = stringResource(R.string.avatar),
            placeholder = painterResource(R.drawable.icon_profile),
            error = painterResource(R.drawable.icon_profile),
            fallback = painterResource(R.drawable.icon_profile),
            modifier = Modifier
                .size(44.dp)
                .clip(CircleShape)
                .clickable(onClick = onAvatarClick),
            contentScale = ContentScale.Crop
        )
    }
}
