package com.zalrolin.healthcall.healthcall.ui.views.maintenance

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.nfc.NfcAdapter
import android.os.PowerManager
import android.provider.Settings
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import com.zalrolin.healthcall.healthcall.R

@Composable
internal fun AppPermissionsScreen(onBack: () -> Unit) {
    val context = LocalContext.current
    // Read once; refresh reads them again after a change in the Android settings.
    var declared by remember { mutableStateOf(declaredPermissions(context)) }
    var special by remember { mutableStateOf(specialPermissions(context)) }

    Surface(modifier = Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
        Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.TopCenter) {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .widthIn(max = 900.dp)
                    .padding(horizontal = 20.dp, vertical = 16.dp)
            ) {
                Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                    Column(modifier = Modifier.weight(1f)) {
                        Text(
                            text = stringResource(R.string.maintenance_permissions),
                            style = MaterialTheme.typography.headlineMedium
                        )
                        Text(
                            text = stringResource(R.string.maintenance_permissions_description),
                            style = MaterialTheme.typography.bodyMedium,
                            color = MaterialTheme.colorScheme.onSurfaceVariant
                        )
                    }
                    TextButton(onClick = onBack) {
                        Text(text = stringResource(R.string.maintenance_back))
                    }
                }

                Spacer(Modifier.height(16.dp))

                LazyColumn(
                    modifier = Modifier.weight(1f),
                    verticalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    // This and the special header are section headers, both in the titleLarge style.
                    item {
                        Text(
                            text = stringResource(R.string.maintenance_permissions_declared),
                            style = MaterialTheme.typography.titleLarge
                        )
                    }
                    items(declared) { PermissionRow(it) }
                    item {
                        Text(
                            text = stringResource(R.string.maintenance_permissions_special),
                            style = MaterialTheme.typography.titleLarge
                        )
                    }
                    items(special) { PermissionRow(it) }
                }

                Row(
                    modifier = Modifier.fillMaxWidth().padding(top = 12.dp),
                    horizontalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    OutlinedButton(onClick = {
                        declared = declaredPermissions(context)
                        special = specialPermissions(context)
                    }) {
                        Text(text = stringResource(R.string.maintenance_permissions_refresh))
                    }
                    Button(onClick = {
                        context.startActivity(
                            Intent(
                                Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                Uri.fromParts("package", context.packageName, null)
                            )
                        )
                    }) {
                        Text(text = stringResource(R.string.maintenance_permissions_android_settings))
                    }
                    OutlinedButton(onClick = onBack) {
                        Text(text = stringResource(R.string.maintenance_back))
                    }
                }
            }
        }
    }
}

@Composable
private fun PermissionRow(permission: PermissionDiagnostic) {
    Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Column(modifier = Modifier.weight(1f)) {
            Text(permission.label, style = MaterialTheme.typography.titleSmall)
            Text(
                permission.technicalName,
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant
            )
        }
        Text(
            text = stringResource(
                if (permission.granted) R.string.maintenance_permission_granted else R.string.maintenance_permission_denied
            ),
            color = if (permission.granted) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.error
        )
    }
}

/** The permissions of the manifest, labelled by their short name. */
private fun declaredPermissions(context: Context): List<PermissionDiagnostic> {
    @Suppress("DEPRECATION")
    val packageInfo = context.packageManager.getPackageInfo(context.packageName, PackageManager.GET_PERMISSIONS)
    return packageInfo.requestedPermissions.orEmpty().map { name ->
        PermissionDiagnostic(
            label = name.substringAfterLast('.'),
            technicalName = name,
            granted = ContextCompat.checkSelfPermission(context, name) == PackageManager.PERMISSION_GRANTED
        )
    }
}

/** Access granted in the Android settings rather than by a runtime request, and NFC. */
private fun specialPermissions(context: Context): List<PermissionDiagnostic> {
    val powerManager = context.getSystemService(Context.POWER_SERVICE) as PowerManager
    return listOf(
        PermissionDiagnostic(
            label = context.getString(R.string.maintenance_permission_ignore_battery),
            technicalName = Manifest.permission.REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
            granted = powerManager.isIgnoringBatteryOptimizations(context.packageName)
        ),
        PermissionDiagnostic(
            label = context.getString(R.string.maintenance_permission_write_settings),
            technicalName = Manifest.permission.WRITE_SETTINGS,
            granted = Settings.System.canWrite(context)
        ),
        PermissionDiagnostic(
            label = context.getString(R.string.maintenance_permission_nfc_available),
            technicalName = PackageManager.FEATURE_NFC,
            granted = NfcAdapter.getDefaultAdapter(context)?.isEnabled == true
        )
    )
}
