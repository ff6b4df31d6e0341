/*
 * Reads and writes the tablet's show-actions-by-default flag, initializing SharedPreferenceHelper
 * with the application context on each call so no earlier setup is needed; an unset flag reads as
 * false.
 */
package com.zalrolin.healthcall.healthcall.helpers

import android.content.Context

object TabletDisplayPreferences {

    private const val SHOW_ACTIONS_BY_DEFAULT_KEY = "tabletShowActionsByDefault"

    fun showActionsByDefault(context: Context): Boolean {
        SharedPreferenceHelper.init(context.applicationContext)
        return SharedPreferenceHelper.getBoolean(SHOW_ACTIONS_BY_DEFAULT_KEY, false) ?: false
    }

    fun setShowActionsByDefault(context: Context, enabled: Boolean) {
        SharedPreferenceHelper.init(context.applicationContext)
        SharedPreferenceHelper.saveBooleanSync(SHOW_ACTIONS_BY_DEFAULT_KEY, enabled)
    }
}
