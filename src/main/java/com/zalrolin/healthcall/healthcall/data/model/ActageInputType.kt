package com.zalrolin.healthcall.healthcall.data.model

/**
 * Types de saisie autorisés pour un élément de type A (actages)
 * 
 * 1 : Désactivée
 * 2 : Optionnelle
 * 3 : Obligatoire
 */
enum class ActageInputType(val code: String) {
    /**
     * 1 - Désactivée
     */
    DISABLED("1"),

    /**
     * 2 - Optionnelle
     */
    OPTIONAL("2"),

    /**
     * 3 - Obligatoire
     */
    REQUIRED("3");

    companion object {
        /**
         * Convertit un code string en ActageInputType
         * @param code Le code à convertir
         * @return Le type correspondant ou null si non reconnu
         */
        fun fromCode(code: String?): ActageInputType? {
            // Only exact string matches count, so null, unknown or padded codes such as " 1"
            // return null.
            return entries.find { it.code == code }
        }
        
        /**
         * Convertit un code entier en ActageInputType
         * @param code Le code à convertir
         * @return Le type correspondant ou null si non reconnu
         */
        fun fromCode(code: Int?): ActageInputType? {
            // The int is matched through toString, so 2 maps to OPTIONAL, and a null code returns
            // null without searching.
            return code?.let { fromCode(it.toString()) }
        }

    }
}
