/*
 * Shows one resident's action menu. The companion starter puts the Entity into the intent under
 * the key "ENTITY", and onCreate reads it back and hands it to ActionView. ActionView shows the
 * resident's photo, name and room, then one button per allowed action. The care and tech buttons
 * open their list activities with the same extra. The enactment button goes through openActage,
 * which chains two GroovitRepository lookups before it starts CallActingActivity. Every sender and
 * reader of the entity must use the same "ENTITY" key.
 */
package com.zalrolin.healthcall.healthcall.ui.views.action

import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowLeft
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import com.zalrolin.healthcall.healthcall.R
import com.zalrolin.healthcall.healthcall.data.managers.UserManager
import com.zalrolin.healthcall.healthcall.data.model.Entity
import com.zalrolin.healthcall.healthcall.services.GroovitRepository
import com.zalrolin.healthcall.healthcall.ui.theme.HealthcallTheme
import com.zalrolin.healthcall.healthcall.ui.views.callActage.CallActingActivity
import com.zalrolin.healthcall.healthcall.ui.views.plannedCare.CareListActivity
import com.zalrolin.healthcall.healthcall.ui.views.plannedTech.TechListActivity
import com.zalrolin.healthcall.healthcall.utils.AppUtils

/**
 * Les actions d'un résident (l'entité d'un appel ou d'une carte de résident) : ses soins
 * planifiés, ses tâches techniques et l'actage, chacune ouvrant son écran.
 */
class ActionActivity : ComponentActivity() {
    /**
     * Callers go through this starter rather than building the intent, so the extra key always
     * matches the one onCreate reads.
     */
    companion object {
        /**
         * reason dit d'où vient l'ouverture ; elle n'est que journalisée.
         */
        fun startActivity(context: Context, entity: Entity, reason: String) {
            Log.d("ActionActivity", "Actions de ${entity.name} ($reason)")
            // getParcelableExtra reads the extra back, so Entity is Parcelable and travels by
            // value inside the intent.
            context.startActivity(Intent(context, ActionActivity::class.java).putExtra("ENTITY", entity))
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // From API 33 the typed overload is used; older versions only have the untyped, deprecated
        // one. Both give null when the extra is absent.
        val entity = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            intent.getParcelableExtra("ENTITY", Entity::class.java)
        } else {
            @Suppress("DEPRECATION")
            intent.getParcelableExtra<Entity>("ENTITY")
        }
        setContent {
            // Dark mode is decided by AppUtils.isDarkMode when content is set. onBack finishes the
            // activity, so the top-bar arrow closes this screen.
            HealthcallTheme(darkTheme = AppUtils.isDarkMode(this)) {
                // Sans entité, rien n'est affiché.
                if (entity != null) ActionView(entity = entity, onBack = { finish() })
            }
        }
    }
}

/**
 * Le résident en tête, puis un bouton par action que les droits de l'utilisateur permettent.
 */
@Composable
fun ActionView(entity: Entity, onBack: () -> Unit) {
    val context = LocalContext.current
    // remember reads UserManager.user once, when the view enters composition. A later change to
    // the user is not seen until the view leaves composition and enters it again.
    val user = remember { UserManager.user }
    // Both colours go to every MenuButton below. Each button is also passed selected = false and
    // badgeCount = 0.
    val color = colorResource(R.color.base_gray_400)
    val selectedColor = colorResource(R.color.primary_green_600)

    Scaffold(topBar = {
        TopAppBar(
            title = { Text(text = stringResource(R.string.action), color = MaterialTheme.colorScheme.primary) },
            navigationIcon = {
                IconButton(onClick = onBack) {
                    Icon(Icons.AutoMirrored.Filled.KeyboardArrowLeft, contentDescription = null, modifier = Modifier.size(32.dp))
                }
            }
        )
    }) { padding ->
        Column(modifier = Modifier.padding(padding).padding(16.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                // Coil loads photoUrl asynchronously. Crop fills the 70 dp square, and the clip
                // then cuts it to a circle.
                AsyncImage(
                    model = entity.photoUrl,
                    contentDescription = null,
                    modifier = Modifier.size(70.dp).clip(CircleShape),
                    contentScale = ContentScale.Crop
                )
                Column {
                    Text(text = entity.name, style = MaterialTheme.typography.titleLarge)
                    // The room line appears only when roomNumber is non-null, with the value
                    // placed into the header_room_format string.
                    entity.roomNumber?.let { Text(text = stringResource(R.string.header_room_format, it)) }
                }
            }
            // SpaceEvenly spreads however many buttons pass the rights checks, so hiding one
            // respaces the rest.
            Row(
                modifier = Modifier.fillMaxWidth().padding(top = 24.dp),
                horizontalArrangement = Arrangement.SpaceEvenly
            ) {
                // The != false test shows the button when the user, careTaskActions or see is
                // null. It hides the button only when see is explicitly false. Example: with no
                // user logged in, user is null, the test is true and the button shows.
                if (user?.careTaskActions?.see != false) {
                    MenuButton(
                        id = "roadmap", icon = R.drawable.clipboard_list, label = stringResource(R.string.roadmap),
                        color = color, selectedColor = selectedColor, selected = false, badgeCount = 0,
                        onClick = { context.startActivity(Intent(context, CareListActivity::class.java).putExtra("ENTITY", entity)) }
                    )
                }
                // Same rule for technical tasks: the button is hidden only when
                // techTaskActions.see is false.
                if (user?.techTaskActions?.see != false) {
                    MenuButton(
                        id = "maintenance", icon = R.drawable.tool, label = stringResource(R.string.maintenance),
                        color = color, selectedColor = selectedColor, selected = false, badgeCount = 0,
                        onClick = { context.startActivity(Intent(context, TechListActivity::class.java).putExtra("ENTITY", entity)) }
                    )
                }
                // No rights check is made for enactment, so this button always shows.
                MenuButton(
                    id = "enactment", icon = R.drawable.check, label = stringResource(R.string.actage_title),
                    color = color, selectedColor = selectedColor, selected = false, badgeCount = 0,
                    onClick = { openActage(context, entity) }
                )
            }
        }
    }
}

/**
 * L'actage se fait sur l'appel en cours du résident, avec la liste d'actes que le serveur donne
 * pour sa chambre ; sans appel ou sans liste, un message l'explique.
 */
private fun openActage(context: Context, entity: Entity) {
    // La liste d'actes répond hors du fil principal.
    val onMain = { block: () -> Unit -> Handler(Looper.getMainLooper()).post(block) }
    // The toast lambda does not switch threads itself. The act-list error wraps it in onMain,
    // while the call-lookup error calls it directly.
    val toast = { message: String -> Toast.makeText(context, message, Toast.LENGTH_SHORT).show() }
    // An entity with no id is looked up with an empty string. The act list is then chosen by the
    // call's roomNumber, not the entity's. On full success CallActingActivity receives the call,
    // the acts and the entity together.
    GroovitRepository.getCallIfExistByResidentId(
        entity.id ?: "",
        onSuccess = { call ->
            GroovitRepository.getEnactmentList(
                call.roomNumber,
                onSuccess = { acts -> onMain { CallActingActivity.startActivity(context, call, acts, entity) } },
                onError = { error -> onMain { toast(context.getString(R.string.error_fmt, error)) } }
            )
        },
        onError = { toast(context.getString(R.string.error_retrieve_call)) }
    )
}
