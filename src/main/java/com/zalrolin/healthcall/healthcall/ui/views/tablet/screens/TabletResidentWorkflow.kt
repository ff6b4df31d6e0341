/*
 * A closed set of three tablet resident workflows, each carrying the same context type, so a when
 * over the variants can be exhaustive.
 */
package com.zalrolin.healthcall.healthcall.ui.views.tablet.screens

internal sealed interface TabletResidentWorkflow {
    val context: TabletResidentWorkflowContext

    data class PlannedTech(
        override val context: TabletResidentWorkflowContext
    ) : TabletResidentWorkflow

    data class PlannedCare(
        override val context: TabletResidentWorkflowContext
    ) : TabletResidentWorkflow

    data class Actage(
        override val context: TabletResidentWorkflowContext
    ) : TabletResidentWorkflow
}
