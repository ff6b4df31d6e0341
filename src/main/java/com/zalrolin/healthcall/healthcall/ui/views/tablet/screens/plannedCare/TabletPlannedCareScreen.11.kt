package com.zalrolin.healthcall.healthcall.ui.views.tablet.screens.plannedCare
