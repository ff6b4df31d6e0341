package com.zalrolin.healthcall.healthcall.helpers

import android.content.Context
import android.content.SharedPreferences

/**
 * Helper class pour gérer les SharedPreferences de l'application
 */
object SharedPreferenceHelper {
    /**
     * Every method below reads this field, so init must run first; otherwise access throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var sharedPreferences: SharedPreferences
    
    private val isInit: Boolean
        get() = ::sharedPreferences.isInitialized

    fun init(context: Context) {
        // Calling init again only reassigns the same "MyPreferences" file, and MODE_PRIVATE keeps
        // it to this app.
        sharedPreferences = context.getSharedPreferences("MyPreferences", Context.MODE_PRIVATE)
    }
    
    /**
     * Enregistre une chaîne de caractères dans les préférences
     * @param key La clé pour indexer la valeur
     * @param value La valeur à enregistrer (peut être null)
     */
    fun saveString(key: String, value: String?) {
        val editor = sharedPreferences.edit()
        editor.putString(key, value)
        // apply updates the in-memory values at once and writes to disk in the background,
        // reporting no failure.
        editor.apply()
    }
    
    /**
     * Récupère une chaîne de caractères depuis les préférences
     * @param key La clé pour indexer la valeur
     * @param default La valeur par défaut si la clé n'existe pas (null par défaut)
     * @return La chaîne de caractères ou la valeur par défaut
     */
    fun getString(key: String, default: String? = null): String? {
        return sharedPreferences.getString(key, default)
    }
    
    /**
     * Enregistre une chaîne de caractères de manière synchrone
     * @param key La clé pour indexer la valeur
     * @param value La valeur à enregistrer
     */
    fun saveStringSync(key: String, value: String) {
        val editor = sharedPreferences.edit()
        editor.putString(key, value)
        // commit writes on the calling thread and returns whether it succeeded; that result is
        // dropped here.
        editor.commit()
    }
    
    /**
     * Enregistre un entier dans les préférences
     * @param key La clé pour indexer la valeur
     * @param value La valeur à enregistrer (peut être null)
     */
    fun saveInt(key: String, value: Int?) {
        // A null value removes the key, so getInt then returns the caller's default.
        if (value != null) {
            val editor = sharedPreferences.edit()
            editor.putInt(key, value)
            editor.apply()
        } else {
            val editor = sharedPreferences.edit()
            editor.remove(key)
            editor.apply()
        }
    }
    
    /**
     * Récupère un entier depuis les préférences
     * @param key La clé pour indexer la valeur
     * @param default La valeur par défaut si la clé n'existe pas (null par défaut)
     * @return L'entier ou la valeur par défaut
     */
    fun getInt(key: String, default: Int? = null): Int? {
        // contains is checked first because SharedPreferences.getInt needs a non-null default;
        // when the key exists the stored value is returned and the fallback is unused.
        return if (sharedPreferences.contains(key)) {
            sharedPreferences.getInt(key, default ?: 0)
        } else {
            default
        }
    }
    
    /**
     * Enregistre un booléen dans les préférences
     * @param key La clé pour indexer la valeur
     * @param value La valeur à enregistrer (peut être null)
     */
    fun saveBoolean(key: String, value: Boolean?) {
        if (value != null) {
            val editor = sharedPreferences.edit()
            editor.putBoolean(key, value)
            editor.apply()
        } else {
            val editor = sharedPreferences.edit()
            editor.remove(key)
            editor.apply()
        }
    }
    
    /**
     * Enregistre un booléen de manière synchrone
     * @param key La clé pour indexer la valeur
     * @param value La valeur à enregistrer
     */
    fun saveBooleanSync(key: String, value: Boolean) {
        val editor = sharedPreferences.edit()
        editor.putBoolean(key, value)
        editor.commit()
    }
    
    /**
     * Récupère un booléen depuis les préférences
     * @param key La clé pour indexer la valeur
     * @param default La valeur par défaut si la clé n'existe pas (null par défaut)
     * @return Le booléen ou la valeur par défaut
     */
    fun getBoolean(key: String, default: Boolean? = null): Boolean? {
        // Same pattern as getInt, so an absent key yields the caller's default, possibly null.
        return if (sharedPreferences.contains(key)) {
            sharedPreferences.getBoolean(key, default ?: false)
        } else {
            default
        }
    }
    
    /**
     * Supprime une clé spécifique dans les préférences
     * @param key La clé à supprimer
     */
    fun remove(key: String) {
        val editor = sharedPreferences.edit()
        editor.remove(key)
        // commit here, so the removal is on disk before this returns.
        editor.commit()
    }
    
    /**
     * Supprime plusieurs clés dans les préférences
     * @param keys Liste des clés à supprimer
     */
    fun removeAll(keys: List<String>) {
        // Each key gets its own editor and apply; an empty list changes nothing.
        keys.forEach { key ->
            val editor = sharedPreferences.edit()
            editor.remove(key)
            editor.apply()
        }
    }
    
    /**
     * Efface toutes les préférences de l'application
     */
    fun clear() {
        val editor = sharedPreferences.edit()
        editor.clear()
        // Removes every key in the file, including the ones TabletDisplayPreferences writes
        // through this helper.
        editor.commit()
    }
}
