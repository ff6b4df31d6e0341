package com.zalrolin.healthcall.healthcall.services.nfc

/**
 * Identité optionnelle d'un badge. L'UUID smartphone n'est présent que pour
 * les badges produits à partir de la version 2 du contrat.
 */
data class HealthcallBadgeIdentity(
    val personnelCode: String,
    val smartphoneUuid: String? = null
)
