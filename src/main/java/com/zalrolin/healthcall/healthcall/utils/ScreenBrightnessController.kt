/*
 * Reads and writes the system screen brightness as a percentage clamped to 10–100, mapped onto the
 * 0–255 setting. Writing needs the write-settings permission. When it is missing, setPercentage
 * returns a Failure, and openWriteSettings opens the system screen where the user can grant it. A
 * write sets manual brightness mode and then the brightness value.
 */
package com.zalrolin.healthcall.healthcall.utils

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.Settings

object ScreenBrightnessController {
    private const val MINIMUM_PERCENTAGE = 10
    private const val MAXIMUM_BRIGHTNESS = 255

    fun currentPercentage(context: Context): Int {
        // If the setting is missing, the 255 default reads as 100%.
        val brightness = Settings.System.getInt(
            context.contentResolver,
            Settings.System.SCREEN_BRIGHTNESS,
            MAXIMUM_BRIGHTNESS
        )

        // Integer division truncates. 128 gives 12800/255 = 50. Any stored value below 26 gives
        // under 10 and is raised to 10; for example, 20 gives 2000/255 = 7, which becomes 10.
        return (brightness * 100 / MAXIMUM_BRIGHTNESS).coerceIn(MINIMUM_PERCENTAGE, 100)
    }

    fun setPercentage(context: Context, percentage: Int): ScreenBrightnessResult {
        if (!Settings.System.canWrite(context)) {
            return ScreenBrightnessResult.Failure("Autorisez d’abord la modification des paramètres système")
        }

        val sanitizedPercentage = percentage.coerceIn(
            MINIMUM_PERCENTAGE,
            100
        )

        // Example: 50% gives 12750/100 = 127. Reading 127 back gives 12700/255 = 49, so a round
        // trip can lose a point.
        val brightness =
            sanitizedPercentage *
                    MAXIMUM_BRIGHTNESS / 100

        val contentResolver =
            context.contentResolver

        val modeWasSet =
            Settings.System.putInt(
                contentResolver,
                Settings.System.SCREEN_BRIGHTNESS_MODE,
                Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL
            )

        // This write runs even if the mode write returned false. Both must succeed for a Success
        // result.
        val brightnessWasSet =
            Settings.System.putInt(
                contentResolver,
                Settings.System.SCREEN_BRIGHTNESS,
                brightness
            )

        return if (
            modeWasSet &&
            brightnessWasSet
        ) {
            // The result carries the clamped value, so a request for 3 reports 10.
            ScreenBrightnessResult.Success(sanitizedPercentage)
        } else {
            ScreenBrightnessResult.Failure("La tablette a refusé le changement de luminosité")
        }
    }

    fun openWriteSettings(context: Context) {
        // The package: URI opens the permission page for this app. NEW_TASK lets a non-activity
        // context start it.
        val intent = Intent(
            Settings.ACTION_MANAGE_WRITE_SETTINGS,
            Uri.parse("package:${context.packageName}")
        )
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)

        context.startActivity(intent)
    }
}
