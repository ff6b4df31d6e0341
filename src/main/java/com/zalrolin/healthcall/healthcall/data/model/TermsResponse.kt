/*
 * A terms document: a title plus its sections, in list order.
 */
package com.zalrolin.healthcall.healthcall.data.model

import kotlinx.serialization.Serializable

@Serializable
data class TermsResponse(val title: String, val content: List<TermElement>)
