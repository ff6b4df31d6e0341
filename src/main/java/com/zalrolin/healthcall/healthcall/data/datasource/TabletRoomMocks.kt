/*
 * Holds the fixed caregiver and action lists that the mock gateway returns, plus the builders that
 * turn an id, label and colour into a TabletActionAvailability. Room actions are mostly enabled
 * and carry requirement flags. The idle list is built only through tabletDisabledAction, so every
 * idle entry is disabled, shares one message and has both flags false.
 */
package com.zalrolin.healthcall.healthcall.data.datasource

import com.zalrolin.healthcall.healthcall.data.model.ActionButtonItem
import com.zalrolin.healthcall.healthcall.data.model.Collaborator

/**
 * With two entries, resolveBadge's modulo yields only index 0 or 1. Adding or reordering entries
 * changes which caregiver an existing badge resolves to.
 */
internal val tabletCaregiverMocks = listOf(
    Collaborator(clientNumber = "525287", personnelList = "Soins", service = "Rez", username = "Léa Martin", fonction = "IDE", sexe = "F", extension = "210", urlPhoto = "https://api.dicebear.com/9.x/notionists/png?seed=LeaMartin", status = "presence_care"),
    Collaborator(clientNumber = "525288", personnelList = "Soins", service = "Rez", username = "Thomas Bernard", fonction = "Aide-soignant", sexe = "M", extension = "211", urlPhoto = "https://api.dicebear.com/9.x/notionists/png?seed=ThomasBernard", status = "presence_care")
)

/**
 * All entries but the last are enabled. Heating passes isDisabled and a message positionally,
 * which only the second tabletAction overload accepts, so it is built disabled with that message.
 * Some ids also appear in the idle list under other labels, for example roadmap is Tâches here and
 * Feuille de route there.
 */
internal val tabletActionMocks: List<TabletActionAvailability> = listOf(
    tabletAction("handling", "Prise en charge", "#FF8A00", requiresActor = true),
    tabletAction("presence", "Présence", "#074987"),
    tabletAction("enactment", "Actage", "#43A047", requiresResident = true, requiresActor = true),
    tabletAction("light", "Lumière", "#F6B800", requiresActor = true),
    tabletAction("door", "Porte", "#074987", requiresActor = true),
    tabletAction("roadmap", "Tâches", "#7E57C2", requiresResident = true),
    tabletAction("backup", "Renfort", "#E53935", requiresActor = true),
    tabletAction("absence", "Absence", "#E53935", requiresResident = true, requiresActor = true),
    tabletAction("phonecall", "Interphonie", "#074987"),
    tabletAction("maintenance", "Maintenance chambre", "#7E57C2"),
    tabletAction("call_service", "Appeler le service", "#E53935"),
    tabletAction("heating", "Chauffage", "#9E9E9E", true, "Cette commande n'est pas disponible dans cette chambre.")
)

/**
 * Fifteen entries. Some ids, such as disturb, resident, night, heater and window, appear only here
 * and not in the room actions.
 */
internal val tabletIdleActionMocks: List<TabletActionAvailability> = listOf(
    tabletDisabledAction("roadmap", "Feuille de route"),
    tabletDisabledAction("presence", "Présence(s)"),
    tabletDisabledAction("enactment", "Actage"),
    tabletDisabledAction("handling", "Prise en charge"),
    tabletDisabledAction("light", "Lumière"),
    tabletDisabledAction("disturb", "Ne pas déranger"),
    tabletDisabledAction("resident", "Résident"),
    tabletDisabledAction("backup", "Demande de renfort"),
    tabletDisabledAction("night", "Mode nuit"),
    tabletDisabledAction("door", "Porte"),
    tabletDisabledAction("heater", "Chauffage"),
    tabletDisabledAction("window", "Volet"),
    tabletDisabledAction("phonecall", "Appel"),
    tabletDisabledAction("maintenance", "Maintenance"),
    tabletDisabledAction("absence", "Absence")
)

/**
 * All buttons get an empty icon and count 0. Named requiresResident or requiresActor
 * arguments pick this overload over the one taking messageDisabled.
 */
private fun tabletAction(
    id: String,
    label: String,
    color: String,
    requiresResident: Boolean = false,
    requiresActor: Boolean = false
) = TabletActionAvailability(
    button = ActionButtonItem(
        id = id,
        icon = "",
        label = label,
        activeColor = color,
        disabled = false,
        count = 0
    ),
    requiresResident = requiresResident,
    requiresActor = requiresActor
)

/**
 * Uses one fixed colour and message for every disabled button and leaves both requirement flags at
 * false.
 */
private fun tabletDisabledAction(
    id: String,
    label: String
) = TabletActionAvailability(
    button = ActionButtonItem(
        id = id,
        icon = "",
        label = label,
        activeColor = "#a3a3a3",
        disabled = true,
        count = 0,
        messageDisabled = "Action non autorisée"
    )
)

/**
 * Reached only through positional isDisabled and messageDisabled arguments. A null message is
 * stored as an empty string, and both requirement flags stay false.
 */
private fun tabletAction(
    id: String,
    label: String,
    color: String,
    isDisabled: Boolean,
    messageDisabled: String?
) = TabletActionAvailability(
    button = ActionButtonItem(
        id = id,
        icon = "",
        label = label,
        activeColor = color,
        disabled = isDisabled,
        count = 0,
        messageDisabled = messageDisabled ?: ""
    )
)
