package com.zalrolin.healthcall.healthcall.data.model

enum class RequestedBy {
    OTHERS
}
