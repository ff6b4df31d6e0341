package com.zalrolin.healthcall.healthcall.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Fields without a default must be present in the JSON or decoding fails; only priorityColor,
 * comment and photo may be omitted.
 */
@Serializable
data class Tech(
    @SerialName("_id")
    val id: String,
    val clientNumber: String,
    val insertionDate: Long,
    val insertionDateFr: String,
    val creationDate: Long,
    val creationDateFr: String,
    val creationCollab: String,
    val creationDuration: Long,
    val localType: String,
    val local: String,
    val localService: String,
    val category: String,
    val priority: String,
    val priorityColor: String? = null,
    val description: String,
    val personInCharge: List<String>,
    val comment: String? = null,
    val photo: String? = null
)
{
    /**
     * Mapped from the raw code on each read; the stored and serialized value stays a string. An
     * unknown code gives null.
     */
    val techCategory: TechCategory? get() = TechCategory.fromCode(category)

    val priorityLevel: Priority? get() = Priority.fromCode(priority)

    // comment et photo portent un code de TechInputType ; "2" par défaut si absent
    val commentInputTechType: TechInputType? get() = TechInputType.fromCode(comment ?: "2")

    val photoInputTechType: TechInputType? get() = TechInputType.fromCode(photo ?: "2")
}
