package com.zalrolin.healthcall.healthcall.data.model

/**
 * Data class représentant une option de taille globale pour l'affichage de l'application HealthCall.
 *
 * Paramètres :
 * @param label Le nom lisible de l'option (ex. "Petit", "Moyen", "Grand"), utilisé dans l'UI
 * @param value La valeur numérique de l'option, utilisée pour le stockage ou la logique interne
 * @param size La taille associée à l'option
 *
 * Peut être utilisé dans des menus déroulants, des DropdownMenus ou autres composants de choix d'options.
 */
data class SizeOption(
    val label: String,   // Nom lisible (ex. "Petit")
    val value: Float,    // Valeur numérique de l'option
    val size: Float      // Taille associée
)
