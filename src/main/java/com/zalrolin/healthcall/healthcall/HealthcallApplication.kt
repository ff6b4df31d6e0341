package com.zalrolin.healthcall.healthcall

import android.app.Application
import com.zalrolin.healthcall.healthcall.helpers.SharedPreferenceHelper
import com.zalrolin.healthcall.healthcall.utils.DiagnosticLogger

/**
 * Classe [Application] principale de l'appli Healthcall.
 *
 * Se charge d'initialiser les fondations partagées avant tout le reste
 * (préférences, journal de diagnostic) et d'enregistrer les crashs non gérés.
 */
class HealthcallApplication : Application() {

    /**
     * Both helpers are initialised before the crash handler is installed, so a crash recorded by
     * that handler finds the logger ready.
     */
    override fun onCreate() {
        super.onCreate()

        // Préférences partagées.
        SharedPreferenceHelper.init(applicationContext)

        // Journal de diagnostic.
        DiagnosticLogger.init(applicationContext)

        // Crash non capturé : on l'enregistre dans le journal de diagnostic avant de
        // laisser la main au gestionnaire d'origine.
        val defaultHandler = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { thread, throwable ->
            DiagnosticLogger.error(
                "Application",
                "Crash non géré",
                "${throwable.javaClass.simpleName} sur ${thread.name}"
            )
            // Handing over to the previous handler keeps the platform's usual crash handling; when
            // none was set, the crash is only logged.
            defaultHandler?.uncaughtException(thread, throwable)
        }
    }
}
