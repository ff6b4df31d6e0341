package com.zalrolin.healthcall.healthcall.ui.views.maintenance

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.res.stringResource

import com.zalrolin.healthcall.healthcall.R

/** Composable lambdas of the maintenance screens that capture nothing, shared as singletons. */
@Suppress(
    "TooManyFunctions",
    "LongMethod",
    "MaxLineLength",
)
/**
 * Each val is built once when the object is first used and shared by every caller, so only lambdas
 * that read no outside state belong here.
 */
object `ComposableSingletons$MaintenanceActivityKt` {
    internal val `lambda$1058230827`: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.delete_all_data))
    }

    /**
     * Several entries render the same resource; they are distinct instances, and editing one
     * leaves the others unchanged.
     */
    internal val `lambda$_200937670`: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.cancel))
    }

    internal val `lambda$_571403414`: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.maintenance_back))
    }

    internal val `lambda$1039507534`: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.maintenance_permissions_open))
    }

    internal val `lambda$1260642345`: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.cancel))
    }

    internal val `lambda$_1313122068`: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.maintenance_restart_confirm))
    }

    /**
     * This text is a fixed French literal rather than a string resource, so it does not follow the
     * device locale.
     */
    internal val `lambda$647137925`: @Composable RowScope.() -> Unit = {
        Text("Journal de diagnostic")
    }

    /**
     * No receiver, unlike the RowScope entries, so this fits slots that take a plain composable.
     */
    internal val `lambda$_1784141469`: @Composable () -> Unit = {
        Text(stringResource(R.string.maintenance_delete_confirmation_message))
    }

    internal val `lambda$_1916967507`: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.maintenance_shared_preferences_open))
    }

    internal val `lambda$2024493069`: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.led_strip_test_off))
    }

    internal val `lambda$61647883`: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.led_strip_test_blue))
    }

    /**
     * Version, build type and application id are literals here, so these rows change only when
     * this text is edited, not with the running build.
     */
    internal val `lambda$881891732`: @Composable ColumnScope.() -> Unit = {
        MaintenanceInfoRow(stringResource(R.string.maintenance_version), "1.2.35-tablet (51)")
        MaintenanceInfoRow(
            stringResource(R.string.maintenance_environment),
            stringResource(R.string.maintenance_production),
        )
        MaintenanceInfoRow(
            stringResource(R.string.maintenance_device_variant),
            stringResource(R.string.maintenance_tablet),
        )
        MaintenanceInfoRow(stringResource(R.string.maintenance_build_type), "release")
        MaintenanceInfoRow(
            stringResource(R.string.maintenance_application_id),
            "com.zalrolin.healthcall.healthcall",
        )
    }

    internal val `lambda$1074562502`: @Composable RowScope.() -> Unit = {
        Text("Effacer")
    }

    internal val `lambda$1994291196`: @Composable RowScope.() -> Unit = {
        Text("Effacer")
    }

    internal val `lambda$2082398142`: @Composable RowScope.() -> Unit = {
        Text("Actualiser")
    }

    /**
     * Fixed French literal, like the other hard-coded labels here; it stays the same in every
     * locale.
     */
    internal val `lambda$1049245812`: @Composable () -> Unit = {
        Text("Les événements techniques enregistrés sur cet appareil seront supprimés.")
    }

    internal val `lambda$1289171604`: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.led_strip_test_red))
    }

    internal val `lambda$_183845685`: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.led_strip_test_green))
    }

    internal val `lambda$2036799844`: @Composable () -> Unit = {
        Text(stringResource(R.string.maintenance_restart_confirmation_message))
    }

    internal val `lambda$687147369`: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.maintenance_back))
    }

    internal val `lambda$786616362`: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.cancel))
    }

    internal val `lambda$857746429`: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.screen_brightness_test_apply))
    }

    /**
     * remember keeps one no-op lambda across recompositions, so MaintenanceScreen always gets the
     * same onBack instance and going back does nothing from this entry point.
     */
    internal val `lambda$906289109`: @Composable () -> Unit = {
        val onBack = remember { { } }
        MaintenanceScreen(onBack)
    }

    internal val `lambda$986930629`: @Composable () -> Unit = {
        Text(stringResource(R.string.maintenance_restart_app))
    }

    internal val `lambda$_1824148549`: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.screen_brightness_test_permission))
    }

    internal val `lambda$_623403`: @Composable () -> Unit = {
        Text("Effacer le journal ?")
    }

    internal val `lambda$40270938`: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.maintenance_back))
    }

    internal val `lambda$_298984721`: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.maintenance_restart_app))
    }

    /**
     * Same as the other MaintenanceScreen entry with a remembered no-op onBack; it is a separate
     * instance, so changing one leaves the other as it is.
     */
    internal val `lambda$2081116277`: @Composable () -> Unit = {
        val onBack = remember { { } }
        MaintenanceScreen(onBack)
    }

    internal val `lambda$1460956612`: @Composable () -> Unit = {
        Text(stringResource(R.string.maintenance_delete_confirmation_title))
    }

    internal val `lambda$_839096085`: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.delete_all_data))
    }
}
