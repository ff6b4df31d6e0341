package com.zalrolin.healthcall.healthcall.ui.views.maintenance

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.zalrolin.healthcall.healthcall.R

/**
 * Each label lambda is held once in this object, so every use shares one instance instead of
 * building a new lambda on each recomposition.
 */
internal object ComposableSingletonsAppPermissionsScreenKt {
    internal val lambdaOutlinedButtonBack: @Composable RowScope.() -> Unit = {
        Text(text = stringResource(R.string.maintenance_back))
    }

    /**
     * This shows the same string as lambdaOutlinedButtonBack but is kept as its own value.
     */
    internal val lambdaTextButtonBack: @Composable RowScope.() -> Unit = {
        Text(text = stringResource(R.string.maintenance_back))
    }

    internal val lambdaOutlinedButtonRefresh: @Composable RowScope.() -> Unit = {
        Text(text = stringResource(R.string.maintenance_permissions_refresh))
    }

    internal val lambdaButtonAndroidSettings: @Composable RowScope.() -> Unit = {
        Text(text = stringResource(R.string.maintenance_permissions_android_settings))
    }

    /**
     * This and lambdaItemSpecial are section headers for a lazy list, both in the titleLarge
     * style.
     */
    internal val lambdaItemDeclared: @Composable LazyItemScope.() -> Unit = {
        Text(
            text = stringResource(R.string.maintenance_permissions_declared),
            style = MaterialTheme.typography.titleLarge
        )
    }

    internal val lambdaItemSpecial: @Composable LazyItemScope.() -> Unit = {
        Text(
            text = stringResource(R.string.maintenance_permissions_special),
            style = MaterialTheme.typography.titleLarge
        )
    }
}
