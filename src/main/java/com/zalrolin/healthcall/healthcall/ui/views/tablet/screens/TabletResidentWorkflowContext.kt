/*
 * Groups the resident, personnel code and smartphone UUID that each workflow variant carries.
 */
package com.zalrolin.healthcall.healthcall.ui.views.tablet.screens

import com.zalrolin.healthcall.healthcall.data.model.Resident

internal data class TabletResidentWorkflowContext(
    val resident: Resident,
    val personnelCode: String,
    val smartphoneUuid: String
)
