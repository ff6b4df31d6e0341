package com.zalrolin.healthcall.healthcall.data.datasource

import com.zalrolin.healthcall.healthcall.data.model.ActionButtonItem
import com.zalrolin.healthcall.healthcall.data.model.Call
import com.zalrolin.healthcall.healthcall.data.model.CallStatus
import com.zalrolin.healthcall.healthcall.data.model.Collaborator
import com.zalrolin.healthcall.healthcall.data.model.Entity
import com.zalrolin.healthcall.healthcall.data.model.EntityType
import com.zalrolin.healthcall.healthcall.data.model.Resident
import com.zalrolin.healthcall.healthcall.data.model.ResidentStatus
import com.zalrolin.healthcall.healthcall.data.model.StatusInfo
import com.zalrolin.healthcall.healthcall.data.model.User

/**
 * A single collaborator whose name and role are set and whose first two fields are null.
 */
val otherEmployeesTest = listOf<Collaborator>(
    Collaborator(
        null, null,
        "123456", "Ressources humaines","Ressources humaines", "Pierre Bernard",
        "Responsable RH", "M", "1234", "https://api.dicebear.com/9.x/notionists/png?seed=3"
    )
)

/**
 * Both maps list every category, zeros included, unlike the entries in residentsTest, which omit
 * the categories they do not use.
 */
val mockResident = Resident(
    "648867a6bbfc0ef06a117fb8",
    "525287",
    ResidentStatus.PRESENT,
    "https://i2.wp.com/www.rue89strasbourg.com/wp-content/uploads/2022/04/51990945260-8842c0787c-o-630x945.jpg",
    "https://api.dicebear.com/9.x/notionists/png?seed=John",
    "male",
    max_tasks = 0,
    room_name = "111",
    floor_name = "Rez",
    block_name = "",
    instruction = StatusInfo(false, "1", "0", 1),
    infirmary = StatusInfo(false, "1", "2024-10-15", 1),
    firstName = "Marc André",
    lastName = "Lefort",
    light = "right",
    therapy = false,
    created_at = 1699611808000L,
    creation_date = "10/11/23",
    border_color = "-/-/-",
    pendingActivitiesByCategory = mapOf(
        com.zalrolin.healthcall.healthcall.data.model.CareCategory.MEDICATION to 3,
        com.zalrolin.healthcall.healthcall.data.model.CareCategory.MANIPULATION to 20,
        com.zalrolin.healthcall.healthcall.data.model.CareCategory.MEASUREMENT to 0,
        com.zalrolin.healthcall.healthcall.data.model.CareCategory.CONTROL to 0,
        com.zalrolin.healthcall.healthcall.data.model.CareCategory.OTHER to 0
    ),
    pendingTechByCategory = mapOf(
        com.zalrolin.healthcall.healthcall.data.model.TechCategory.ELECTRICITY to 1,
        com.zalrolin.healthcall.healthcall.data.model.TechCategory.SANITARY to 2,
        com.zalrolin.healthcall.healthcall.data.model.TechCategory.FURNITURE to 0,
        com.zalrolin.healthcall.healthcall.data.model.TechCategory.HEATING to 0,
        com.zalrolin.healthcall.healthcall.data.model.TechCategory.TECHNOLOGY to 1
    )
)

/**
 * Same id and center as mockResident. It differs only in status, first image, first name and last
 * name, so a lookup by id cannot tell the two apart.
 */
val mockResidentAbsent = Resident(
    "648867a6bbfc0ef06a117fb8",
    "525287",
    ResidentStatus.ABSENT,
    "https://app.example/api/mob/img?uuid=00000000-0000-0000-0000-000000000000&f=resid&i=resident.png",
    "https://api.dicebear.com/9.x/notionists/png?seed=John",
    "male",
    max_tasks = 0,
    room_name = "111",
    floor_name = "Rez",
    block_name = "",
    instruction = StatusInfo(false, "1", "0", 1),
    infirmary = StatusInfo(false, "1", "2024-10-15", 1),
    firstName = "Jean",
    lastName = "Dupond",
    light = "right",
    therapy = false,
    created_at = 1699611808000L,
    creation_date = "10/11/23",
    border_color = "-/-/-",
    pendingActivitiesByCategory = mapOf(
        com.zalrolin.healthcall.healthcall.data.model.CareCategory.MEDICATION to 3,
        com.zalrolin.healthcall.healthcall.data.model.CareCategory.MANIPULATION to 20,
        com.zalrolin.healthcall.healthcall.data.model.CareCategory.MEASUREMENT to 0,
        com.zalrolin.healthcall.healthcall.data.model.CareCategory.CONTROL to 0,
        com.zalrolin.healthcall.healthcall.data.model.CareCategory.OTHER to 0
    ),
    pendingTechByCategory = mapOf(
        com.zalrolin.healthcall.healthcall.data.model.TechCategory.ELECTRICITY to 1,
        com.zalrolin.healthcall.healthcall.data.model.TechCategory.SANITARY to 2,
        com.zalrolin.healthcall.healthcall.data.model.TechCategory.FURNITURE to 0,
        com.zalrolin.healthcall.healthcall.data.model.TechCategory.HEATING to 0,
        com.zalrolin.healthcall.healthcall.data.model.TechCategory.TECHNOLOGY to 1
    )
)

// Liste factice de résidents avec différents statuts pour les tests
val residentsTest = listOf(
    Resident(
        "648073abc4c0c51953019cd4",
        "525287",
        ResidentStatus.PRESENT,
        "https://api.dicebear.com/9.x/notionists/png?seed=John",
        null,
        "male",
        max_tasks = 0,
        room_name = "101",
        floor_name = "To Do",
        block_name = "",
        instruction = StatusInfo(false, "2", "2024-11-30", 1),
        infirmary = StatusInfo(false, "1", "2025-01-28", 1),
        firstName = "John",
        lastName = "Doe",
        light = "Left",
        therapy = false,
        created_at = 1699611808000L, // 2023-11-10T10:23:28Z
        creation_date = "10/11/23",
        border_color = "-/-/-",
        pendingActivitiesByCategory = mapOf(
            com.zalrolin.healthcall.healthcall.data.model.CareCategory.MEASUREMENT to 3,
            com.zalrolin.healthcall.healthcall.data.model.CareCategory.CONTROL to 1
        ),
        pendingTechByCategory = mapOf(
            com.zalrolin.healthcall.healthcall.data.model.TechCategory.ELECTRICITY to 1,
            com.zalrolin.healthcall.healthcall.data.model.TechCategory.TECHNOLOGY to 2
        ),
        hasAbsenceWithRetour = false
    ),
    Resident(
        "648074def4c0c51953019cd5",
        "525288",
        ResidentStatus.ABSENT,
        "https://api.dicebear.com/9.x/notionists/png?seed=Jane",
        null,
        "female",
        max_tasks = 0,
        room_name = "102",
        floor_name = "Delayed",
        block_name = "",
        instruction = StatusInfo(false, "2", "2024-12-31", 1),
        infirmary = StatusInfo(false, "1", "2025-02-28", 1),
        firstName = "Jane",
        lastName = "Smith",
        light = "Right",
        therapy = false,
        created_at = 1699611808000L, // 2023-11-10T10:23:28Z
        creation_date = "10/11/23",
        border_color = "-/-/-",
        pendingActivitiesByCategory = mapOf(
            com.zalrolin.healthcall.healthcall.data.model.CareCategory.CONTROL to 5
        ),
        hasAbsenceWithRetour = false
    )
)

/**
 * Both entries are identical, id "1" included. Anything that keys or deduplicates by id sees a
 * single entity, while the list itself has two.
 */
val entityListMock = listOf<Entity>(
    Entity(
        "1",
        "Bill Albambou",
        "https://api.dicebear.com/9.x/notionists/png?seed=120",
        EntityType.RESIDENT
    ),
    Entity(
        "1",
        "Bill Albambou",
        "https://api.dicebear.com/9.x/notionists/png?seed=120",
        EntityType.RESIDENT
    )
)

val entityDoorMock = listOf<Entity>(
    Entity(
        "1",
        "Porte ouverte détectée !",
        "https://api.dicebear.com/9.x/notionists/png?seed=120",
        EntityType.DOOR,
        CallStatus.DOOR_ALERT,
        "102"
    )
)


/**
 * LocalTime.now() runs once, when this file's properties are initialised, so the call time stays
 * fixed for the whole process rather than being read at each use.
 */
val callMock = Call(
    entityListMock,
    CallStatus.CALLING,
    0,
    "Chambre",
    1,
    "101",
    java.time.LocalTime.now(),
    "Room", false,
    "#000000",
    "#FFFFFF",
    "Present",
    "To Do",
    emptyList()
)

/**
 * Identical to callMock except for the entity list and the DOOR_ALERT status.
 */
val doorCallMock = Call(
    entityDoorMock,
    CallStatus.DOOR_ALERT,
    0,
    "Chambre",
    1,
    "101",
    java.time.LocalTime.now(),
    "Room", false,
    "#000000",
    "#FFFFFF",
    "Present",
    "To Do",
    emptyList()
)

/**
 * delay.value minus delay.id is 1699615408000 − 1699611808000 = 3,600,000 ms, one hour. delay.id
 * equals created_at.
 */
val careListMock = listOf<com.zalrolin.healthcall.healthcall.data.model.Care>(
    com.zalrolin.healthcall.healthcall.data.model.Care(
        id = "648867a6bbfc0ef06a117fb8",
        center_id = "525287",
        created_at = 1699611808000,
        creation_date = "10/11/23",
        repetition = com.zalrolin.healthcall.healthcall.data.model.Repetition(
            id = "1",
            nextDayWeek = 1,
            nextDayWeeksList = listOf("Monday", "Tuesday"),
            nextDayYear = "January",
            occurence = com.zalrolin.healthcall.healthcall.data.model.RepetitionEnd(
                id = "1",
                endDate = "2024-10-15",
                limit = 1
            )
        ),
        end_date = "12:00",
        delay = com.zalrolin.healthcall.healthcall.data.model.Delay(
            id = 1699611808000,
            value = 1699615408000,
            endTime = "12:00",
            minutesBefore = "30 min.",
            actual_endTime = "12:30",
            isRepeted = false,
            isLimited = false
        ),
        residents_id = listOf("648867a6bbfc0ef06a117fb8"),
        type = com.zalrolin.healthcall.healthcall.data.model.CareType.PRESTATION,
        cancel_code = "1",
        trigger = "Prise de tension",
        start_code = "123456789",
        samaritains = listOf("Jean Dupont"),
        infirmier = "Marie Martin",
        request_sign = "",
        glaser_sign = "",
        iconUrl = ""
    )
)

/**
 * max_age 86,400,000 ms is 24 hours. lastrefresh equals created_at, so no time has passed between
 * creation and refresh.
 */
val techListMock = listOf<com.zalrolin.healthcall.healthcall.data.model.Tech>(
    com.zalrolin.healthcall.healthcall.data.model.Tech(
        id = "68f8de7a45f0f55be0b6e492",
        center_id = "525287",
        created_at = 1761140346230,
        creation_date = "25/10/22 15:39:06",
        lastrefresh = 1761140346230,
        refresh_date = "25/10/22 15:39:06",
        delay = "1789",
        max_age = 86400000,
        creation_room_name = "Chambre",
        creation_room_id = "205",
        creation_floor_name = "Rez",
        creation_floor_id = "2",
        description_id = "1",
        description = "Peinture toilette",
        target = listOf(
            "Administratif", "Aide-soignante", "Chef infirmière", "Direction", "Educatrice",
            "Entretien", "Ergothérapeute", "Etudiant", "EtudiantInfirmier", "Glandeur",
            "Infirmier", "Kiné", "Maintenance"
        ),
        commentRequirement = "2",
        photoRequirement = "2"
    )
)

/**
 * first() throws NoSuchElementException if techListMock is empty. Top-level properties of a file
 * initialise in textual order, so this line must stay below techListMock. The variants below
 * change only the two requirement codes and share every other field with this item.
 */
private val techMockBase = techListMock.first()

// Versions mockées de techListMock avec différentes combinaisons de commentaire et photo
val techListMockCommentRequired = listOf(
    techMockBase.copy(commentRequirement = "3", photoRequirement = "2")
)

val techListMockPhotoRequired = listOf(
    techMockBase.copy(commentRequirement = "2", photoRequirement = "3")
)

val techListMockBothRequired = listOf(
    techMockBase.copy(commentRequirement = "3", photoRequirement = "3")
)

/**
 * Holds the same two codes as techListMock's own item, "2" and "2".
 */
val techListMockNoneRequired = listOf(
    techMockBase.copy(commentRequirement = "2", photoRequirement = "2")
)

// Listes d'actions mockées avec différentes combinaisons de commentaire et photo
val actageListNoneRequired = listOf(
    com.zalrolin.healthcall.healthcall.data.model.ActageItem(
        "Action libre",
        false,
        false,
        "2",
        true
    )
)

val actageListCommentRequired = listOf(
    com.zalrolin.healthcall.healthcall.data.model.ActageItem(
        "Action avec commentaire obligatoire",
        true,
        false,
        "2",
        true
    )
)

/**
 * In these ActageItem lists, the code string is "3" whenever the second boolean is true, and "2"
 * or "1" otherwise.
 */
val actageListPhotoRequired = listOf(
    com.zalrolin.healthcall.healthcall.data.model.ActageItem(
        "Action avec photo obligatoire",
        false,
        true,
        "3",
        true
    )
)

val actageListBothRequired = listOf(
    com.zalrolin.healthcall.healthcall.data.model.ActageItem(
        "Action avec commentaire et photo obligatoires",
        true,
        true,
        "3",
        true
    )
)

/**
 * Differs from actageListNoneRequired only in its code, "1" instead of "2".
 */
val actageListPhotoDisabled = listOf(
    com.zalrolin.healthcall.healthcall.data.model.ActageItem("Action sans photo", false, false, "1", true)
)

/**
 * Declared var, so any code can replace it, and readers get whatever was assigned last.
 * Identifiers and token are empty strings.
 */
var userMock = User(
    id = "", centerId = "", deviceId = "", personalCode = "8080",
    uuid = "TODO()", function = "TODO()", serviceLabel = "TODO()",
    serviceValue = "TODO()", timeForGoAfter = 0,
    timeForCancelEmergency = 0, city = "", postCode = "75756", country = "",
    image = "", token = "", mobile = User.Mobile(lng = "fr-FR", textSize = 12f),
    validityDate = "",
    notifications = User.Notifications(
        wear = false, bloodPressure = false, oxymetre = false, battery = false,
        weightState = false, isTaskValidateWithCommentNecessary = false, isTaskRefuseWithCommentNecessary = false,
        isWeightMeasureWithCommentNecessary = false, isBloodDrawWithCommentNecessary = false,
        isTaskValidateWithPictureNecessary = false, isTaskRefuseWithPictureNecessary = false,
        isWeightMeasureWithPictureNecessary = false, isBloodDrawWithPictureNecessary = false,
        isStandBy = false, isAlarmInfo = false
    ),
    sn = ""
)

/**
 * Utilisateur simulé avec un métier non nul pour les tests et la dev.
 */
val userWithServiceMock = User(
    "preview-uuid",
    "device-uuid",
    "ok",
    "F",
    "7777",
    "demo@example.com",
    "A. Martin",
    "Infirmier·ère",
    "off",
    30,
    0,
    "",
    "123456",
    "",
    "",
    "FR",
    User.Mobile(lng = "fr-FR", textSize = 14f),
    "2026-02-17",
    User.Notifications(
        wear = true,
        bloodPressure = true,
        oxymetre = true,
        battery = true,
        weightState = true,
        isTaskValidateWithCommentNecessary = true,
        isTaskRefuseWithCommentNecessary = true,
        isWeightMeasureWithCommentNecessary = true,
        isBloodDrawWithCommentNecessary = true,
        isTaskValidateWithPictureNecessary = true,
        isTaskRefuseWithPictureNecessary = true,
        isWeightMeasureWithPictureNecessary = true,
        isBloodDrawWithPictureNecessary = true,
        isStandBy = true,
        isAlarmInfo = true
    ),
    User.TaskActions(),
    User.TaskActions(),
    false,
    "fr-FR",
    "Pixel de test"
)

/** Même profil, marqué sans service. */
val userNoServiceMock = with(userWithServiceMock) {
    // Les autres champs reprennent les valeurs de userWithServiceMock.
    copy(
        component1(), component2(), component3(), component4(), component5(), component6(),
        "A. Martin (Sans service)",
        component8(), component9(), component10(), component11(), component12(), component13(),
        component14(), component15(), component16(), component17(), component18(), component19(),
        component20(), component21(),
        true
    )
}


/**
 * The first item passes six arguments and the second passes seven, so the last parameter must have
 * a default. Only the disabled item, with count 0, carries a message.
 */
val actionButtonItemMock = listOf(
    ActionButtonItem("1", "https://api.dicebear.com/9.x/notionists/png?seed=Action1", "Action 1", "#FF0000", false, 5),
    ActionButtonItem("2", "https://api.dicebear.com/9.x/notionists/png?seed=Action2", "Action 2", "#00FF00", true, 0, "Action is disabled")
)
