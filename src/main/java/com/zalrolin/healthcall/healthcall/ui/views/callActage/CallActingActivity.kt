/*
 * Shows a Compose screen for acting on a call. The companion helper packs a Call, a list of
 * ActageItem entries and an optional Entity into an Intent. onCreate reads the same three string
 * keys back, using the typed getters on API 33 (TIRAMISU) and later and the deprecated ones below
 * it. It logs the received items, then passes everything to the themed CallActageView, whose
 * cancel callback finishes the activity.
 */
package com.zalrolin.healthcall.healthcall.ui.views.callActage

import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.util.Log
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import com.zalrolin.healthcall.healthcall.data.model.ActageItem
import com.zalrolin.healthcall.healthcall.data.model.Call
import com.zalrolin.healthcall.healthcall.data.model.Entity
import com.zalrolin.healthcall.healthcall.data.model.photoInputType
import com.zalrolin.healthcall.healthcall.ui.theme.HealthcallTheme
import com.zalrolin.healthcall.healthcall.utils.AppUtils

class CallActingActivity: ComponentActivity() {
    companion object {
        fun startActivity(context: Context, call: Call, actionList: List<ActageItem>, selectedResident: Entity? = null) {
            val intent = Intent(context, CallActingActivity::class.java).apply {
                putExtra("CALL", call)
                // The list is copied into an ArrayList because putParcelableArrayListExtra only
                // accepts ArrayList.
                putParcelableArrayListExtra("ACTION_LIST", ArrayList(actionList))
                // The resident extra is written only when given, so the reader gets null when it
                // was omitted.
                if (selectedResident != null) {
                    putExtra("SELECTED_RESIDENT", selectedResident)
                }
            }
            context.startActivity(intent)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val call = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            intent.getParcelableExtra("CALL", Call::class.java)
        } else {
            @Suppress("DEPRECATION")
            intent.getParcelableExtra<Call>("CALL")
        }
        // A missing list extra becomes an empty list, so later code never handles a null list.
        val actionList = (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            intent.getParcelableArrayListExtra("ACTION_LIST", ActageItem::class.java)
        } else {
            @Suppress("DEPRECATION")
            intent.getParcelableArrayListExtra<ActageItem>("ACTION_LIST")
        }) ?: emptyList()
        val selectedResident = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            intent.getParcelableExtra("SELECTED_RESIDENT", Entity::class.java)
        } else {
            @Suppress("DEPRECATION")
            intent.getParcelableExtra<Entity>("SELECTED_RESIDENT")
        }
        Log.d(
            "CallActingActivity",
            "Received Actage (${actionList.size}): ${
                actionList.joinToString(" | ") {
                    "name='${it.displayName}', needsComment=${it.needsComment}, photoType=${it.photoInputType}, audio=${it.audio}"
                }
            }"
        )
        setContent {
            // Dark mode is taken from AppUtils.isDarkMode using this activity as the context.
            HealthcallTheme(darkTheme = AppUtils.isDarkMode(context = this)) {
                // When the CALL extra is absent, nothing is composed and the screen stays blank.
                if(call!=null) {
                    CallActageView(
                        call = call, actageList = actionList, onCancel = {
                            finish()
                        },
                        entity = selectedResident
                    )
                }
            }
        }
    }
}
