package com.zalrolin.healthcall.healthcall.data.managers

/**
 * Gestionnaire singleton pour suivre l'état de transition de service
 */
object ConnectionStateManager {
    
    @Volatile
    private var transitionUntil: Long = 0L
    
    /**
     * Marque une transition de service en cours
     * @param durationMs Durée de la transition en millisecondes (défaut: 8s)
     */
    @Synchronized
    fun markServiceSwitch(durationMs: Long = 8000L) {
        // Replaces any earlier deadline, even a later one. For example, marking at t=1000 with the
        // default holds until t=9000.
        transitionUntil = System.currentTimeMillis() + durationMs
    }
    
    /**
     * Vérifie si on est actuellement en période de transition
     * @return true si une transition est en cours
     */
    fun isServiceSwitching(): Boolean {
        // This stays false until the first mark, since the deadline starts at 0.
        return System.currentTimeMillis() < transitionUntil
    }
}
