package com.zalrolin.healthcall.healthcall.data.model

import kotlinx.serialization.Serializable

/**
 * Réponse de /tab/authorization : le badge est-il autorisé, et le collaborateur reconnu (null
 * pour un code inconnu).
 */
@Serializable
data class TabletAuthorizationResponse(
    val authorized: Boolean,
    val collaborator: TabletCollaboratorResponse? = null
)
