/*
 * Pairs one piece of chat content with its sender side and a timestamp kept as a string.
 */
package com.zalrolin.healthcall.healthcall.ui.views.careAi

data class ChatMessage(
    val content: ChatContent,
    val isFromUser: Boolean,
    val timestamp: String
)
