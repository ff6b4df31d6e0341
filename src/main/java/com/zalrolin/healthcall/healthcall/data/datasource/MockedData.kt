/*
 * Declares top-level fixture values built straight from the model constructors: residents,
 * entities, calls, cares, technical requests, action lists, users and action buttons. Several
 * values are derived from others declared above them. callMock and doorCallMock wrap
 * entityListMock and entityDoorMock, the four tech variants copy the first element of
 * techListMock, and userNoServiceMock copies userWithServiceMock. Every value is a val except
 * userMock. The two call mocks read LocalTime.now() when these properties are initialized, so
 * their time never changes afterwards.
 */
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
 * Holds a single collaborator whose first two constructor arguments are null, and whose department
 * string appears twice in a row.
 */
val otherEmployeesTest = listOf<Collaborator>(
    Collaborator(
        null, null,
        "123456", "Ressources humaines","Ressources humaines", "Pierre Bernard",
        "Responsable RH", "M", "1234", "https://api.dicebear.com/9.x/notionists/png?seed=3"
    )
)

/**
 * mockResident and mockResidentAbsent share the same id, client number, room, bed, dates and
 * notification counts. Both maps list every category used in this file, zero counts included,
 * whereas the maps in residentsTest carry only nonzero entries. archiveDate 0 is paired with the
 * placeholder text "-/-/-" in archiveDateFr. The date 1699611808000 is the same value used as date
 * and delay.dateStart in careListMock.
 */
val mockResident = Resident(
    "648867a6bbfc0ef06a117fb8",
    "525287",
    ResidentStatus.PRESENT,
    "https://i2.wp.com/www.rue89strasbourg.com/wp-content/uploads/2022/04/51990945260-8842c0787c-o-630x945.jpg",
    "https://api.dicebear.com/9.x/notionists/png?seed=John",
    "male",
    archiveDate = 0,
    room = "111",
    service = "Rez",
    numreg = "",
    endStatus = StatusInfo(false, "1", "0", 1),
    sensitiveStatus = StatusInfo(false, "1", "2024-10-15", 1),
    firstname = "Marc André",
    lastname = "Lefort",
    bed = "right",
    sensitive = false,
    date = 1699611808000L,
    dateFr = "10/11/23",
    archiveDateFr = "-/-/-",
    notifications = mapOf(
        com.zalrolin.healthcall.healthcall.data.model.CareCategory.MEDICATION to 3,
        com.zalrolin.healthcall.healthcall.data.model.CareCategory.MANIPULATION to 20,
        com.zalrolin.healthcall.healthcall.data.model.CareCategory.MEASUREMENT to 0,
        com.zalrolin.healthcall.healthcall.data.model.CareCategory.CONTROL to 0,
        com.zalrolin.healthcall.healthcall.data.model.CareCategory.OTHER to 0
    ),
    techNotifications = mapOf(
        com.zalrolin.healthcall.healthcall.data.model.TechCategory.ELECTRICITY to 1,
        com.zalrolin.healthcall.healthcall.data.model.TechCategory.SANITARY to 2,
        com.zalrolin.healthcall.healthcall.data.model.TechCategory.FURNITURE to 0,
        com.zalrolin.healthcall.healthcall.data.model.TechCategory.HEATING to 0,
        com.zalrolin.healthcall.healthcall.data.model.TechCategory.TECHNOLOGY to 1
    )
)

/**
 * Repeats mockResident except for the ABSENT status, the third argument's image address and the
 * first and last names. A lookup by id or client number therefore gets the same key for both
 * residents.
 */
val mockResidentAbsent = Resident(
    "648867a6bbfc0ef06a117fb8",
    "525287",
    ResidentStatus.ABSENT,
    "https://app.example/api/mob/img?uuid=00000000-0000-0000-0000-000000000000&f=resid&i=resident.png",
    "https://api.dicebear.com/9.x/notionists/png?seed=John",
    "male",
    archiveDate = 0,
    room = "111",
    service = "Rez",
    numreg = "",
    endStatus = StatusInfo(false, "1", "0", 1),
    sensitiveStatus = StatusInfo(false, "1", "2024-10-15", 1),
    firstname = "Jean",
    lastname = "Dupond",
    bed = "right",
    sensitive = false,
    date = 1699611808000L,
    dateFr = "10/11/23",
    archiveDateFr = "-/-/-",
    notifications = mapOf(
        com.zalrolin.healthcall.healthcall.data.model.CareCategory.MEDICATION to 3,
        com.zalrolin.healthcall.healthcall.data.model.CareCategory.MANIPULATION to 20,
        com.zalrolin.healthcall.healthcall.data.model.CareCategory.MEASUREMENT to 0,
        com.zalrolin.healthcall.healthcall.data.model.CareCategory.CONTROL to 0,
        com.zalrolin.healthcall.healthcall.data.model.CareCategory.OTHER to 0
    ),
    techNotifications = mapOf(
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
        sex = "male",
        archiveDate = 0,
        room = "101",
        service = "To Do",
        numreg = "",
        endStatus = StatusInfo(false, "2", "2024-11-30", 1),
        sensitiveStatus = StatusInfo(false, "1", "2025-01-28", 1),
        firstname = "John",
        lastname = "Doe",
        bed = "Left",
        sensitive = false,
        date = 1699611808000L, // 2023-11-10T10:23:28Z
        dateFr = "10/11/23",
        archiveDateFr = "-/-/-",
        notifications = mapOf(
            com.zalrolin.healthcall.healthcall.data.model.CareCategory.MEASUREMENT to 3,
            com.zalrolin.healthcall.healthcall.data.model.CareCategory.CONTROL to 1
        ),
        techNotifications = mapOf(
            com.zalrolin.healthcall.healthcall.data.model.TechCategory.ELECTRICITY to 1,
            com.zalrolin.healthcall.healthcall.data.model.TechCategory.TECHNOLOGY to 2
        ),
        careIsLate = false
    ),
    Resident(
        "648074def4c0c51953019cd5",
        "525288",
        ResidentStatus.ABSENT,
        "https://api.dicebear.com/9.x/notionists/png?seed=Jane",
        sex = "female",
        archiveDate = 0,
        room = "102",
        service = "Delayed",
        numreg = "",
        endStatus = StatusInfo(false, "2", "2024-12-31", 1),
        sensitiveStatus = StatusInfo(false, "1", "2025-02-28", 1),
        firstname = "Jane",
        lastname = "Smith",
        bed = "Right",
        sensitive = false,
        date = 1699611808000L, // 2023-11-10T10:23:28Z
        dateFr = "10/11/23",
        archiveDateFr = "-/-/-",
        notifications = mapOf(
            com.zalrolin.healthcall.healthcall.data.model.CareCategory.CONTROL to 5
        ),
        careIsLate = false
    )
)

/**
 * Both entries have identical arguments, id "1" included, so this list has two elements describing
 * one resident. callMock passes it as its entity list.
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

/**
 * Unlike the entities in entityListMock, this one passes two more arguments, CallStatus.DOOR_ALERT
 * and "102". doorCallMock repeats DOOR_ALERT as its own status but passes "101" in its sixth
 * position.
 */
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
 * java.time.LocalTime.now() is evaluated once, when this file's top-level properties are
 * initialized, so the call keeps that moment for as long as the process runs. The last argument is
 * an empty list.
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
 * Matches callMock except for the entity list and the DOOR_ALERT status. It reads LocalTime.now()
 * separately, so its time can differ from callMock's by the gap between the two initializers.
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
 * delay.dateEnd minus delay.dateStart is 1699615408000 − 1699611808000 = 3,600,000 ms, one hour.
 * delay.dateStart equals date.
 */
val careListMock = listOf<com.zalrolin.healthcall.healthcall.data.model.Care>(
    com.zalrolin.healthcall.healthcall.data.model.Care(
        id = "648867a6bbfc0ef06a117fb8",
        clientNumber = "525287",
        date = 1699611808000,
        dateFr = "10/11/23",
        repetition = com.zalrolin.healthcall.healthcall.data.model.Repetition(
            type = "1",
            occurrence = 1,
            days = listOf("Monday", "Tuesday"),
            month = "January",
            end = com.zalrolin.healthcall.healthcall.data.model.RepetitionEnd(
                type = "1",
                date = "2024-10-15",
                repetition = 1
            )
        ),
        time = "12:00",
        delay = com.zalrolin.healthcall.healthcall.data.model.Delay(
            dateStart = 1699611808000,
            dateEnd = 1699615408000,
            time = "12:00",
            delay = "30 min.",
            newHour = "12:30",
            nextDay = false,
            isPast = false
        ),
        resident = listOf("648867a6bbfc0ef06a117fb8"),
        type = com.zalrolin.healthcall.healthcall.data.model.CareType.PRESTATION,
        quantity = "1",
        action = "Prise de tension",
        inamiCode = "123456789",
        personInCharge = listOf("Jean Dupont"),
        closedBy = "Marie Martin",
        photo = "",
        idCaresPlanning = "",
        idcare = ""
    )
)

/**
 * creationDuration 86,400,000 ms is 24 hours. creationDate equals insertionDate, so no time has
 * passed between insertion and creation.
 */
val techListMock = listOf<com.zalrolin.healthcall.healthcall.data.model.Tech>(
    com.zalrolin.healthcall.healthcall.data.model.Tech(
        id = "68f8de7a45f0f55be0b6e492",
        clientNumber = "525287",
        insertionDate = 1761140346230,
        insertionDateFr = "25/10/22 15:39:06",
        creationDate = 1761140346230,
        creationDateFr = "25/10/22 15:39:06",
        creationCollab = "1789",
        creationDuration = 86400000,
        localType = "Chambre",
        local = "205",
        localService = "Rez",
        category = "2",
        priority = "1",
        description = "Peinture toilette",
        personInCharge = listOf(
            "Administratif", "Aide-soignante", "Chef infirmière", "Direction", "Educatrice",
            "Entretien", "Ergothérapeute", "Etudiant", "EtudiantInfirmier", "Glandeur",
            "Infirmier", "Kiné", "Maintenance"
        ),
        comment = "2",
        photo = "2"
    )
)

/**
 * Serves as the private base for the four copies below. first() would throw on an empty list, and
 * techListMock holds exactly one element. Each copy() changes only comment and photo, and keeps
 * every other Tech field, such as id and the 13-entry personInCharge list.
 */
private val techMockBase = techListMock.first()

// Versions mockées de techListMock avec différentes combinaisons de commentaire et photo
val techListMockCommentRequired = listOf(
    techMockBase.copy(comment = "3", photo = "2")
)

/**
 * Sets photo to "3" and keeps comment at "2", the reverse of techListMockCommentRequired.
 */
val techListMockPhotoRequired = listOf(
    techMockBase.copy(comment = "2", photo = "3")
)

/**
 * Sets both fields to "3". Together the four variants cover each pairing of "2" and "3" for
 * comment and photo.
 */
val techListMockBothRequired = listOf(
    techMockBase.copy(comment = "3", photo = "3")
)

/**
 * Passes the same "2"/"2" pair the base already holds, so its single element has the same field
 * values as the element of techListMock.
 */
val techListMockNoneRequired = listOf(
    techMockBase.copy(comment = "2", photo = "2")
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

/**
 * The two booleans after the label are (true, false) here, (false, false) in
 * actageListNoneRequired, (false, true) in actageListPhotoRequired and (true, true) in
 * actageListBothRequired. The last argument is true in all five action lists.
 */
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
 * The fourth argument is "3" here and in actageListBothRequired, the two lists whose second
 * boolean is true. It is "2" in the two lists where that boolean is false, and "1" in
 * actageListPhotoDisabled.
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

/**
 * Sets both booleans to true, which together with "3" makes this the only list that combines the
 * values of actageListCommentRequired and actageListPhotoRequired.
 */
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
 * Uses the same booleans as actageListNoneRequired, and differs from it only in the label and in
 * the fourth argument, "1".
 */
val actageListPhotoDisabled = listOf(
    com.zalrolin.healthcall.healthcall.data.model.ActageItem("Action sans photo", false, false, "1", true)
)

/**
 * Declared var, so any code can replace it, and readers get whatever was assigned last.
 * Identifiers are empty strings.
 */
var userMock = User(
    uuid = "", clientNumber = "", deviceId = "", code = "8080",
    status = "TODO()", role = "TODO()", nom = "TODO()",
    tts = "TODO()", disconnectTime = 0,
    duree = 0, gsm = "", numreg = "75756", phoneCountry = "",
    photo = "", email = "", mobile = User.Mobile(locale = "fr-FR", fontSize = 12f),
    loginDate = "",
    notifications = User.Notifications(
        call_lv_1 = false, call_lv_2 = false, call_lv_3 = false, login = false,
        login_collab = false, logout = false, logout_collab = false,
        treatment = false, treatment_collab = false,
        closure = false, closure_collab = false,
        presence = false, reinforcement = false,
        door = false, door_sensitive = false
    ),
    sexe = "", smartphoneName = ""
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
    User.Mobile(locale = "fr-FR", fontSize = 14f),
    "2026-02-17",
    User.Notifications(
        call_lv_1 = true,
        call_lv_2 = true,
        call_lv_3 = true,
        login = true,
        login_collab = true,
        logout = true,
        logout_collab = true,
        treatment = true,
        treatment_collab = true,
        closure = true,
        closure_collab = true,
        presence = true,
        reinforcement = true,
        door = true,
        door_sensitive = true
    ),
    User.TaskActions(),
    User.TaskActions(),
    false,
    "fr-FR",
    "Pixel de test"
)

/** Même profil, marqué sans service. */
val userNoServiceMock = userWithServiceMock.copy(
    // Les autres champs reprennent les valeurs de userWithServiceMock.
    nom = "A. Martin (Sans service)",
    noService = true
)


/**
 * The first item passes six arguments, ending with false and 5. The second passes true, 0 and a
 * seventh string, so ActionButtonItem's last parameter must have a default, and the first item
 * relies on that default.
 */
val actionButtonItemMock = listOf(
    ActionButtonItem("1", "https://api.dicebear.com/9.x/notionists/png?seed=Action1", "Action 1", "#FF0000", false, 5),
    ActionButtonItem("2", "https://api.dicebear.com/9.x/notionists/png?seed=Action2", "Action 2", "#00FF00", true, 0, "Action is disabled")
)
