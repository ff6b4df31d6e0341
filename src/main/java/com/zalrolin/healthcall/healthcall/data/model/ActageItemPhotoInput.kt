package com.zalrolin.healthcall.healthcall.data.model

/**
 * An unknown or null photoType falls back to photo: true gives REQUIRED, false gives OPTIONAL.
 */
val ActageItem.photoInputType: ActageInputType
    get() {
        // Priorité à photoType lorsqu'il correspond à un code connu
        photoType?.let { photoTypeCode ->
            ActageInputType.fromCode(photoTypeCode)?.let { return it }
        }
        // Sinon : utiliser photo
        return if (photo) ActageInputType.REQUIRED else ActageInputType.OPTIONAL
    }
