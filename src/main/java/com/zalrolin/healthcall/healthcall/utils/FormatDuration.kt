package com.zalrolin.healthcall.healthcall.utils

import android.content.Context

import com.zalrolin.healthcall.healthcall.R

fun formatDuration(context: Context, minutes: Long): String {
    // Negative values fall into the minutes branch.
    return when {
        // Moins d'une heure : afficher en minutes
        minutes < 60 -> context.getString(R.string.duration_minutes, minutes)

        // Moins d'un jour : afficher en heures et minutes
        minutes < 60 * 24 -> {
            // For example, 135 gives 2 h 15, and 120 gives 2 h.
            val hours = minutes / 60
            val mins = minutes % 60
            if (mins > 0) {
                context.getString(R.string.duration_hours_minutes, hours, mins)
            } else {
                context.getString(R.string.duration_hours, hours)
            }
        }

        // Moins d'une semaine : afficher en jours et heures
        minutes < 60 * 24 * 7 -> {
            // Leftover minutes are dropped. For example, 1500 gives 1 day 1 hour.
            val days = minutes / (60 * 24)
            val hours = (minutes % (60 * 24)) / 60
            if (hours > 0) {
                context.getString(R.string.duration_days_hours, days, hours)
            } else {
                context.getString(R.string.duration_days, days)
            }
        }

        // À partir d'une semaine : afficher en semaines et jours
        else -> {
            // Leftover hours are dropped. For example, 11000 gives 1 week, because the remaining
            // 920 minutes are less than one day.
            val weeks = minutes / (60 * 24 * 7)
            val days = (minutes % (60 * 24 * 7)) / (60 * 24)
            if (days > 0) {
                context.getString(R.string.duration_weeks_days, weeks, days)
            } else {
                context.getString(R.string.duration_weeks, weeks)
            }
        }
    }
}
