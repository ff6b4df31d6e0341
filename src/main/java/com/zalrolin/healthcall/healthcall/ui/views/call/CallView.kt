package com.zalrolin.healthcall.healthcall.ui.views.call

import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.widget.Toast
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.tooling.preview.Devices
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.repeatOnLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import coil.compose.AsyncImage
import coil.request.ImageRequest
import com.zalrolin.healthcall.healthcall.R
import com.zalrolin.healthcall.healthcall.data.model.Call
import com.zalrolin.healthcall.healthcall.data.model.CallStatus
import com.zalrolin.healthcall.healthcall.data.model.Entity
import com.zalrolin.healthcall.healthcall.data.model.EntityType
import com.zalrolin.healthcall.healthcall.data.model.createCall
import com.zalrolin.healthcall.healthcall.data.model.sortedByStatus
import com.zalrolin.healthcall.healthcall.helpers.SharedPreferenceHelper
import com.zalrolin.healthcall.healthcall.services.CallDialogDispatcher
import com.zalrolin.healthcall.healthcall.services.GroovitRepository
import com.zalrolin.healthcall.healthcall.ui.BatteryStatusViewModel
import com.zalrolin.healthcall.healthcall.ui.components.CallCard
import com.zalrolin.healthcall.healthcall.ui.components.HeaderWithProfile
import com.zalrolin.healthcall.healthcall.ui.theme.HealthcallTheme
import com.zalrolin.healthcall.healthcall.ui.views.action.ActionActivity
import com.zalrolin.healthcall.healthcall.ui.views.profile.ProfileActivity
import com.zalrolin.healthcall.healthcall.utils.AppUtils
import kotlinx.coroutines.flow.collectLatest
import java.time.Duration
import java.time.LocalTime

/**
 * CallView - Vue principale pour afficher la liste des appels
 *
 * Responsabilités :
 * - Afficher la liste des appels de manière réactive via LazyColumn
 * - Relancer l'auto-rafraîchissement du ViewModel à chaque reprise de l'écran (ON_RESUME)
 * - Déconnecter l'utilisateur et redémarrer l'app lorsque la batterie est en charge
 * - Afficher un dialogue de choix de résidents lors d'appels multiples
 * - Gérer les interactions utilisateur (clic sur résident, carte d'appel, profil)
 * - Naviguer vers les écrans de profil et d'action appropriés
 *
 * Comportement de navigation :
 * - Tap carte d'appel :
 *   * Liste vide                                → toast (R.string.no_resident_associated_to_call)
 *   * 1 entité avec id et chambre               → navigue vers ActionActivity
 *   * 1 entité sans id ou sans chambre          → toast
 *   * >= 2 entités dont un seul RESIDENT        → ActionActivity (toast si id ou chambre manquant)
 *   * sinon, au moins un RESIDENT avec un id    → dialog de choix avec toutes les entités
 *   * sinon                                     → toast
 * - Le dialog n'affiche que les entités de type RESIDENT
 * - Tap résident dans le dialog → ActionActivity si id et chambre présents, dialog fermé
 * - Tap bouton "Annuler" → dialog fermé
 *
 * Hiérarchie de composition :
 * ┌─────────────────────────────────────────────────────────────────────────┐
 * │  Column (fillMaxSize)                                                    │
 * │  ├── Surface : HeaderWithProfile                                         │
 * │  └── Box (fillMaxSize)                                                   │
 * │       ├── Si liste vide :                                                │
 * │       │     └── Image placeholder "no calls" (R.drawable.no_call)        │
 * │       │           ContentScale.Fit, padding 32dp, alpha 0.25f            │
 * │       ├── Si n'est pas vide :                                            │
 * │       │     └── LazyColumn                                               │
 * │       │           └── CallCard × N                                       │
 * │       └── Si entités de dialog : ChooseResidentsDialog                   │
 * │            └── Card avec :                                               │
 * │                 ├── Titre "Choisir un résident"                          │
 * │                 ├── Items résidents (clickable)                          │
 * │                 ├── Séparateurs entre items                              │
 * │                 └── Bouton "Annuler"                                     │
 * └─────────────────────────────────────────────────────────────────────────┘
 *
 * @param model ViewModel fournissant les appels et gérant l'auto-rafraîchissement
 * @param batteryModel ViewModel fournissant l'état de la batterie
 */
@Composable
fun CallView(
    model: CallViewModel = viewModel(),
    batteryModel: BatteryStatusViewModel = viewModel()
) {
    val callsState = model.calls.collectAsState()
    val calls by callsState
    val batteryStatus by batteryModel.batteryStatus.collectAsState()
    val isLoading by model.isLoading.collectAsState()

    val context = LocalContext.current

    // État pour le popup
    val dialogEntitiesState = remember { mutableStateOf<List<Entity>>(emptyList()) }
    var dialogEntities by dialogEntitiesState

    // Used as the key of the effects below, so they restart if the owner changes.
    val lifecycleOwner = LocalLifecycleOwner.current

    // Keyed on the boolean rather than the whole status, so the effect restarts only when charging
    // starts or stops. When charging stops, the relaunched effect does nothing.
    LaunchedEffect(batteryStatus.isCharging) {
        // Si la batterie est en charge, on déconnecte l'utilisateur et on redémarre l'app
        if(batteryStatus.isCharging) {
            // The restart runs in the logout callback, so the app restarts only after logout
            // reports back.
            GroovitRepository.logout {
                AppUtils.restartApp(context)
            }
        }
    }

    // Exécuté tant que l'écran est au moins à l'état RESUMED
    LaunchedEffect(lifecycleOwner) {
        // Each time the screen reaches RESUMED, the calls shown are acknowledged as read, and again
        // at each change of the list, until it leaves RESUMED.
        lifecycleOwner.lifecycle.repeatOnLifecycle(Lifecycle.State.RESUMED) {
            Log.d("HealthCallDEV", "Calls displayed: ${calls.size}")
            acknowledgeCallsReading(callsState)
        }
    }

    // S'abonner aux appels déclenchant le dialogue de choix de resident
    LaunchedEffect(Unit) {
        // The choice dialog opens only through this flow, and a single entity sent there opens its
        // action screen directly. onCallCardClick sends the entity list to the dispatcher instead of
        // setting dialogEntities, and sending an empty list closes the dialog. collectLatest drops
        // work on an older list when a newer one arrives.
        CallDialogDispatcher.dialogCallFlow.collectLatest { entity ->
            dialogEntitiesState.collectDialogCalls(context, entity)
        }
    }

    // Relance l'auto-rafraîchissement à chaque reprise (ON_RESUME)
    DisposableEffect(lifecycleOwner) {
        // An observer added to a lifecycle that is already resumed is brought up to its current
        // state and receives ON_RESUME at once. Auto-refresh therefore also starts on the first
        // composition, not only on later resumes.
        val observer = LifecycleEventObserver { _, event ->
            when (event) {
                Lifecycle.Event.ON_RESUME -> {
                    model.startAutoRefresh()
                }
                else -> {}
            }
        }

        lifecycleOwner.lifecycle.addObserver(observer)

        // Removing the observer when the effect leaves or the owner changes stops later resumes
        // from calling startAutoRefresh for a screen that is no longer shown.
        onDispose {
            lifecycleOwner.lifecycle.removeObserver(observer)
        }
    }

    // Remembered without keys, so one handler instance lives for the whole composition. It keeps
    // the context of the first composition, and its writes to dialogEntities go through the
    // remembered state.
    val eventHandler = remember {
        object : CallViewEventHandler {
            override fun onProfileClick() {
                val intent = Intent(context, ProfileActivity::class.java)

                context.startActivity(intent)
            }

            override fun onResidentClick(entity: Entity) {
                // Clic sur un tag résident dans une carte d'appel
                if(entity.id != null && entity.roomNumber != null){
                    // Sending an empty list through the dispatcher closes any open choice dialog
                    // once the action screen is started.
                    ActionActivity.startActivity(context, entity, "Resident clicked")
                    CallDialogDispatcher.sendDialogCall(emptyList())
                }else{
                    // The toast is posted to the main looper, so it is shown from the main thread
                    // whichever thread calls the handler.
                    Handler(Looper.getMainLooper()).post {
                        Toast.makeText(
                            context,
                            context.getString(R.string.no_resident_associated_to_call),
                            Toast.LENGTH_SHORT
                        ).show()
                    }
                }
            }

            override fun onCallCardClick(call: Call) {
                val entityList = call.entityList

                // Cas 1 : Aucune entité associée
                if (entityList.isEmpty()) {
                    Handler(Looper.getMainLooper()).post {
                        Toast.makeText(
                            context,
                            context.getString(R.string.no_resident_associated_to_call),
                            Toast.LENGTH_SHORT
                        ).show()
                    }
                    // Each case returns, so one tap gives at most one navigation or one toast.
                    return
                }

                // Cas 2 : Exactement 1 entité
                if (entityList.size == 1) {
                    val entity = entityList.first()

                    // A single entity needs both an id and a room number to open ActionActivity;
                    // if either is missing, the toast is shown.
                    if(entity.id == null || entity.roomNumber == null){
                        Handler(Looper.getMainLooper()).post {
                            Toast.makeText(
                                context,
                                context.getString(R.string.no_resident_associated_to_call),
                                Toast.LENGTH_SHORT
                            ).show()
                        }
                        return
                    }

                    ActionActivity.startActivity(context, entity, "1 resident")
                    // Only the local dialog state is cleared here. The dispatcher is not sent an
                    // empty list on this path, unlike onResidentClick and the dialog callbacks.
                    dialogEntities = emptyList()

                    return
                }

                // Cas 3 : 2 entités ou plus
                // Filtrer pour ne garder que les RESIDENT
                val residents = entityList.filter { it.type == EntityType.RESIDENT }
                // With two or more entities, exactly one RESIDENT is opened directly, while zero
                // or several residents fall through to the dialog. Example: a RESIDENT plus a
                // COLLABORATOR entity opens the resident's action screen without a dialog.
                if(residents.size == 1) {
                    val entity = residents.first()
                    if(entity.id == null || entity.roomNumber == null){
                        Handler(Looper.getMainLooper()).post {
                            Toast.makeText(
                                context,
                                context.getString(R.string.no_resident_associated_to_call),
                                Toast.LENGTH_SHORT
                            ).show()
                        }
                        return
                    }
                    ActionActivity.startActivity(context, entity, "else 2 entity ou plus")
                    dialogEntities = emptyList()

                    return
                }

                // Any resident with an id is enough to send the whole list. The dialog itself
                // narrows it to RESIDENT entities.
                for (entity in residents) {
                    if (entity.id != null) {
                        // ouverture dialogue resident si id non null
                        CallDialogDispatcher.sendDialogCall(entityList)

                        return
                    }
                }

                // Aucune entité avec un id trouvée
                Handler(Looper.getMainLooper()).post {
                    Toast.makeText(
                        context,
                        context.getString(R.string.no_resident_associated_to_call),
                        Toast.LENGTH_SHORT
                    ).show()
                }
            }

            override fun onDialogResidentClick(entity: Entity) {
                // Clic sur un résident dans le dialogue de choix
                Log.d("HealthCallDEV", "Resident clicked: $entity")
                // An entity without an id or room number still closes the dialog, with no toast,
                // unlike the card paths.
                if (entity.id != null && entity.roomNumber != null) {
                    ActionActivity.startActivity(context, entity, "popup")
                }
                // Both the dispatcher and the local state are reset, so the dialog closes and the
                // flow holds no pending list.
                CallDialogDispatcher.sendDialogCall(emptyList())
                dialogEntities = emptyList()
            }

            override fun onDialogDismiss() {
                CallDialogDispatcher.sendDialogCall(emptyList())
                dialogEntities = emptyList()
            }
        }
    }

    // All state is resolved above. CallViewContent only renders it and forwards events to the
    // handler.
    CallViewContent(
        calls = calls,
        isLoading = isLoading,
        dialogEntities = dialogEntities,
        eventHandler = eventHandler,
    )
}

// ── Preview ───────────────────────────────────────────────────────────────────

internal val previewEventHandler = object : CallViewEventHandler {
    override fun onProfileClick() {
        println("Profile clicked")
    }

    override fun onResidentClick(entity: Entity) {
        println("Resident clicked: ${entity.name}")
    }

    override fun onCallCardClick(call: Call) {
        println("Call card clicked: $call")
    }

    override fun onDialogResidentClick(entity: Entity) {
        println("Dialog resident clicked: ${entity.name}")
    }

    override fun onDialogDismiss() {
        println("Dialog dismissed")
    }
}

/**
 * Contenu stateless de CallView pour aperçu et tests, sans dépendance au [CallViewModel].
 *
 * Sépare la gestion d'état (listing des appels depuis le repository) de sa représentation UI,
 * permettant d'afficher la vue avec un état simulé en Android Studio sans rafraîchissement
 * réseau ni instanciation de ViewModel.
 *
 * Gère deux modes d'affichage conditionnels :
 * - **Empty** : affiche un placeholder si aucun appel n'est enregistré
 * - **Loaded** : affiche la liste des appels triés par statut avec LazyColumn
 *
 * Ce composant est utilisé par :
 * - Les [Preview] Android Studio pour valider le rendu avec des appels simulés
 * - Les tests UI pour pouvoir être testé avec des données fournies
 *
 * @param calls Liste des objets [Call] à afficher
 * @param isLoading Indicateur de chargement (non utilisé pour l'affichage)
 * @param dialogEntities Liste des entités pour le dialogue de choix
 * @param eventHandler Implémentation des callbacks pour les interactions utilisateur
 * @param modifier Modifier optionnel pour les conteneurs externes
 */
@Composable
fun CallViewContent(
    calls: List<Call>,
    isLoading: Boolean,
    dialogEntities: List<Entity>,
    eventHandler: CallViewEventHandler,
    modifier: Modifier = Modifier,
) {
    // This sorted copy is used only for the list. The emptiness checks below use the unsorted
    // calls, which hold the same number of items.
    val sortedCalls = calls.sortedByStatus()

    // Vue principale : LazyColumn ou placeholder
    Column(
        modifier = modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.background),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Surface(
            modifier = Modifier
                .padding(bottom = 4.dp)
                .shadow(2.dp)
        ) {
            HeaderWithProfile(
                title = stringResource(R.string.call_view_title),
                onAvatarClick = eventHandler::onProfileClick
            )
        }
        Box(
            modifier = Modifier.fillMaxSize(),
            contentAlignment = Alignment.TopStart,
        ) {
            // The two branches are exclusive: the placeholder when there is no call, the list
            // otherwise.
            if (calls.isEmpty()) {
                Image(
                    painter = painterResource(R.drawable.no_call),
                    contentDescription = null,
                    modifier = Modifier
                        .fillMaxSize()
                        .padding(32.dp),
                    contentScale = ContentScale.Fit,
                    alpha = 0.25f
                )
            }

            if (calls.isNotEmpty()) {
                LazyColumn(
                    modifier = Modifier.fillMaxWidth(),
                    contentPadding = PaddingValues(horizontal = 16.dp),
                ) {
                    items(sortedCalls) { call ->
                        CallCard(
                            call = call,
                            onCardClick = { eventHandler.onCallCardClick(call) },
                            onResidentClick = eventHandler::onResidentClick
                        )
                    }
                }
            }

            // Dialogue de sélection de résident (overlay)
            if (dialogEntities.isNotEmpty()) {
                // Shown whenever dialogEntities is non-empty, even over the placeholder when there
                // are no calls.
                ChooseResidentsDialog(
                    entityList = dialogEntities,
                    onDismiss = eventHandler::onDialogDismiss,
                    onResidentClick = eventHandler::onDialogResidentClick,
                )
            }
        }
    }
}

/**
 * Dialog affichant le choix entre plusieurs résidents
 * C'est un composable de type Dialog
 */
@Composable
fun ChooseResidentsDialog(
    entityList: List<Entity>,
    onDismiss: () -> Unit,
    onResidentClick: (Entity) -> Unit,
) {
    // Only RESIDENT entities get a row; staff and other types in the list are dropped here.
    val residents = entityList.filter { it.type == EntityType.RESIDENT }
    // A back press or a tap outside the dialog goes through onDismiss, the same path as the cancel
    // button.
    Dialog(onDismissRequest = onDismiss) {
        val dialogShape = RoundedCornerShape(12.dp)

        Card(
            modifier = Modifier.fillMaxWidth().padding(0.dp),
            shape = dialogShape,
            elevation = CardDefaults.cardElevation(defaultElevation = 8.dp),
        ) {
            Column(
                modifier = Modifier
                    .background(MaterialTheme.colorScheme.surfaceVariant)
                    .padding(24.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                Text(
                    text = stringResource(R.string.choose_resident),
                    modifier = Modifier.padding(bottom = 16.dp),
                    style = MaterialTheme.typography.headlineMedium
                )

                residents.forEachIndexed { index, resident ->
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .clip(RoundedCornerShape(16.dp))
                            .background(MaterialTheme.colorScheme.background)
                            .clickable { onResidentClick(resident) }
                            .padding(12.dp),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(4.dp),
                    ) {
                        if(resident.type == EntityType.RESIDENT){
                            AsyncImage(
                                model = ImageRequest.Builder(LocalContext.current)
                                    .data(resident.photoUrl)
                                    .build(),
                                contentDescription = null,
                                modifier = Modifier
                                    .size(48.dp)
                                    .clip(RoundedCornerShape(8.dp)),
                                contentScale = ContentScale.Crop
                            )
                        }

                        Spacer(Modifier.width(2.dp))
                        // Nom du résident
                        Text(
                            text = resident.name,
                            modifier = Modifier.weight(1f),
                            overflow = TextOverflow.Ellipsis,
                            maxLines = 1,
                            style = MaterialTheme.typography.headlineSmall
                        )

                        Spacer(Modifier.width(2.dp))

                        // Icône "Détails"
                        Icon(
                            imageVector = Icons.AutoMirrored.Filled.KeyboardArrowRight,
                            contentDescription = "Voir détails",
                            tint = MaterialTheme.colorScheme.onSurfaceVariant
                        )
                    }

                    // Séparateur (sauf après le dernier item)
                    if (index < residents.lastIndex) {
                        Spacer(Modifier.height(16.dp))
                    }
                }

                // Keeps the cancel button apart from the last row, which gets no spacer of its
                // own.
                Spacer(Modifier.height(16.dp))

                // Bouton Annuler
                OutlinedButton(
                    onClick = onDismiss,
                    modifier = Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(16.dp),
                    colors = ButtonDefaults.outlinedButtonColors(
                        contentColor = MaterialTheme.colorScheme.error
                    ),
                    border = BorderStroke(1.dp, MaterialTheme.colorScheme.error)
                ) {
                    Text(text = "Annuler")
                }
            }
        }
    }
}

@Preview(showBackground = true, device = Devices.PIXEL_TABLET, fontScale = 1.0f)
@Composable
fun PreviewCallViewContent() {
    SharedPreferenceHelper.init(LocalContext.current)
    // Exercises the single-resident branch of onCallCardClick: one RESIDENT and one COLLABORATOR
    // entity, both with id 1 and room 1B01.
    val call1 = createCall(
        entityList = listOf(
            Entity(id = "1", name = "Lucien Exemple", roomNumber = "1B01", photoUrl = "", type = EntityType.RESIDENT),
            Entity(id = "1", name = "Hugo Modele", roomNumber = "1B01", photoUrl = "", type = EntityType.COLLABORATOR)
        ),
        status = CallStatus.CALLING,
        duration = Duration.ZERO,
        roomType = "Chambre",
        roomCodeType = 1,
        roomNumber = "1B01",
        startTime = LocalTime.of(10, 0),
        place = "",
        service = "",
        presenceTime = emptyList()
    )
    // Exercises the one-entity branch, with both id and room number set.
    val call2 = createCall(
        entityList = listOf(
            Entity(id = "2", name = "Odile Essai", roomNumber = "2B02", photoUrl = "", type = EntityType.RESIDENT)
        ),
        status = CallStatus.CALLING,
        duration = Duration.ZERO,
        roomType = "Chambre",
        roomCodeType = 1,
        roomNumber = "2B02",
        startTime = LocalTime.of(10, 5),
        place = "",
        service = "",
        presenceTime = emptyList()
    )
    HealthcallTheme {
        CallViewContent(
            calls = listOf(call1, call2),
            isLoading = false,
            dialogEntities = emptyList(),
            eventHandler = previewEventHandler,
            modifier = Modifier.fillMaxSize()
        )
    }
}

@Preview(showBackground = true, device = Devices.PIXEL_TABLET)
@Composable
fun PreviewCallViewContentEmpty() {
    SharedPreferenceHelper.init(LocalContext.current)
    HealthcallTheme {
        CallViewContent(
            calls = emptyList(),
            isLoading = false,
            dialogEntities = emptyList(),
            eventHandler = previewEventHandler,
            modifier = Modifier.fillMaxSize()
        )
    }
}

@Preview(showBackground = true, device = Devices.PIXEL_TABLET)
@Composable
fun PreviewCallViewContentWithDialog() {
    SharedPreferenceHelper.init(LocalContext.current)
    // Two residents and one collaborator entity give two dialog rows. Room numbers are null, so in
    // CallView a tap on a row would only close the dialog.
    val entities = listOf(
        Entity(id = "1", name = "Lucien Exemple", roomNumber = null, photoUrl = "", type = EntityType.RESIDENT),
        Entity(id = "2", name = "Odile Essai", roomNumber = null, photoUrl = "", type = EntityType.RESIDENT),
        Entity(id = "99", name = "Hugo Modele", roomNumber = null, photoUrl = "", type = EntityType.COLLABORATOR),
    )
    HealthcallTheme {
        CallViewContent(
            calls = emptyList(),
            isLoading = false,
            dialogEntities = entities,
            eventHandler = previewEventHandler,
            modifier = Modifier.fillMaxSize()
        )
    }
}

@Preview(showBackground = true)
@Composable
fun PreviewChooseResidentsDialog() {
    SharedPreferenceHelper.init(LocalContext.current)
    val entities = listOf(
        Entity(id = "1", name = "Lucien Exemple", roomNumber = null, photoUrl = "", type = EntityType.RESIDENT),
        Entity(id = "2", name = "Odile Essai", roomNumber = null, photoUrl = "", type = EntityType.RESIDENT),
        Entity(id = "99", name = "Hugo Modele", roomNumber = null, photoUrl = "", type = EntityType.COLLABORATOR),
    )

    HealthcallTheme {
        ChooseResidentsDialog(
            entityList = entities,
            onDismiss = {},
            onResidentClick = {},
        )
    }
}
