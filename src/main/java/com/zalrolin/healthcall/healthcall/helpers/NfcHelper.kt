/*
 * Reads NFC tags that the Android system delivers to an Activity, turns each tag into a map
 * holding its hex id, the first NDEF text payload and that payload's language code, and passes the
 * map to the constructor callback. enableForegroundDispatch and disableForegroundDispatch bracket
 * the period in which tag intents are routed to this activity, and handleIntent must be fed each
 * intent that arrives. defaultCallback in the companion is a ready-made consumer of that map: it
 * posts the map's contents to the API and acts on the decoded response type, with a per-tag
 * cooldown shared by all instances.
 */
package com.zalrolin.healthcall.healthcall.helpers

import android.app.Activity
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.nfc.NdefMessage
import android.nfc.NdefRecord
import android.nfc.NfcAdapter
import android.nfc.Tag
import android.nfc.tech.IsoDep
import android.util.Log

import com.zalrolin.healthcall.healthcall.data.model.NfcApiResponse
import com.zalrolin.healthcall.healthcall.data.model.NfcType
import com.zalrolin.healthcall.healthcall.services.GroovitApiClient
import com.zalrolin.healthcall.healthcall.services.GroovitRepository
import com.zalrolin.healthcall.healthcall.ui.BatteryStatusViewModel
import com.zalrolin.healthcall.healthcall.utils.AppUtils

import java.nio.charset.Charset
import java.util.Arrays
import java.util.concurrent.ConcurrentHashMap

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class NfcHelper(
    private val activity: Activity, private val callback: (Map<String, String>) -> Unit = {}) {

    private var nfcAdapter: NfcAdapter? = NfcAdapter.getDefaultAdapter(activity)
    // Relaunches the same activity class with SINGLE_TOP so an existing top instance receives the
    // tag intent; FLAG_MUTABLE lets the system add the tag extras to it.
    private var pendingIntent: PendingIntent = PendingIntent.getActivity(
        activity, 0,
        Intent(activity, activity.javaClass).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),
        PendingIntent.FLAG_MUTABLE
    )

    companion object {
        private const val TAG = "NFC"
        // Maps a tag's hex id to the wall-clock time of its last successfully decoded API
        // response; being in the companion, it spans every NfcHelper and every defaultCallback
        // call.
        private val lastScans = ConcurrentHashMap<String, Long>()
        private const val SCAN_COOLDOWN_MS = 5000L // 5 seconds

        fun defaultCallback(
            context: Context,
            data: Map<String, String>,
            batteryStatusViewModel: BatteryStatusViewModel,
            callback: (NfcApiResponse, Boolean) -> Unit
        ) {
            Log.d("CALLBACK NFC", "RECEIVE NFC CALLBACK")
            // Missing keys become empty strings, so an entry without nfcId skips the cooldown
            // check but is still posted.
            val nfcId = data["nfcId"] ?: ""
            val nfcData = data["nfcData"] ?: ""
            val nfcDataLang = data["nfcDataLang"] ?: ""
            Log.d(TAG, "NFC ID: $nfcId, Data: $nfcData, Language: $nfcDataLang")

            // Ignore repeated scans of the same tag within the cooldown window
            if (nfcId.isNotEmpty()) {
                // Example: a response recorded at 10000 ms and a rescan at 13000 ms gives 3000 <
                // 5000, so the scan is dropped; a rescan at 16000 ms gives 6000, so the entry is
                // removed and the post proceeds.
                val now = System.currentTimeMillis()
                val lastScan = lastScans[nfcId]
                if (lastScan != null) {
                    if (now - lastScan < SCAN_COOLDOWN_MS) {
                        Log.i(TAG, "Skipping API call for NFC ID $nfcId due to cooldown")
                        return
                    }
                    lastScans.remove(nfcId)
                }
            }

            val deviceUuid = SharedPreferenceHelper.getString("deviceUuid", "").toString()
            Log.e(TAG, "Smartphone ID: $deviceUuid")
            Log.e(TAG, "NFC ID: $nfcId")

            GroovitApiClient.postNfcData(deviceUuid, nfcId, nfcData, { response ->
                runCatching {
                    GroovitApiClient.json.decodeFromString<NfcApiResponse>(response)
                }.onSuccess { apiResponse ->
                    Log.e(TAG, "apiResponse: $apiResponse")
                    if (nfcId.isNotEmpty()) {
                        // The timestamp is stored only after a response decodes, so failed posts
                        // or unreadable replies never start a cooldown.
                        lastScans[nfcId] = System.currentTimeMillis()
                    }
                    when (apiResponse.type) {
                        NfcType.ERROR -> {
                            Log.e(TAG, "Error: $apiResponse")
                        }
                        NfcType.LOGIN -> {
                            // Login is refused while the battery view model reports low battery;
                            // the scan still counts toward the cooldown.
                            if (!batteryStatusViewModel.isLowBattery.value) {
                                loginToGroovitApi(TAG, apiResponse, context)
                            } else {
                                Log.d("MainActivity", "Don't handle NFC Intent, doesn't have enough battery")
                            }
                        }
                        NfcType.LOGOUT -> {
                            GroovitRepository.logout { AppUtils.restartApp(context) }
                        }
                        NfcType.PRESENCE -> {
                            val numberRoom = apiResponse.number
                            Log.d("NFCDEBUG", "1- Scan de présence reçu : $numberRoom")
                            // Waits one second on the main dispatcher before asking for presence;
                            // the caller's callback gets the result, or false if the lookup fails.
                            CoroutineScope(Dispatchers.Main).launch {
                                delay(1000L)
                                GroovitRepository.getPresence(numberRoom, { isPresent ->
                                    Log.d("NFCDEBUG", "2- Presence : $isPresent")
                                    Log.d("NFCDEBUG", "3- Room number: $numberRoom")
                                    callback(apiResponse, isPresent)
                                }, { error ->
                                    Log.e(TAG, "Error getting presence: $error")
                                    callback(apiResponse, false)
                                })
                            }
                        }
                    }
                }.onFailure { e ->
                    Log.e(TAG, "Invalid NFC API response; ignoring it to keep the app running", e)
                }
            }, {
                Log.e(TAG, "Error posting NFC data: $it")
            })
        }
    }

    // With no adapter, every later adapter call is skipped through the safe-call operator, so the
    // helper does nothing rather than failing.
    init {
        if (nfcAdapter == null) {
            Log.e(TAG, "NFC is not available on this device.")
        }
    }

    fun enableForegroundDispatch() {
        // Null filters and tech lists act as a wildcard, so every tag is routed to this activity
        // while it is in the foreground.
        nfcAdapter?.enableForegroundDispatch(activity, pendingIntent, null, null)
    }

    fun disableForegroundDispatch() {
        nfcAdapter?.disableForegroundDispatch(activity)
    }

    fun handleIntent(intent: Intent) {
        Log.d("NFC", "Intent: $intent")

        val tag = intent.getParcelableExtra<Tag>(NfcAdapter.EXTRA_TAG)
        tag?.let {
            val techList = tag.techList
            Log.d("NFC", "${techList.contentToString()}")
            // ISO-DEP tags return here without calling the callback at all.
            if (IsoDep.get(tag) != null) {
                Log.i(TAG, "Ignoring ISO-DEP tag in the legacy NFC flow")
                return
            }
            // Each id byte becomes two uppercase hex digits, so bytes 0x04, 0xA1 give "04A1".
            val nfcId = it.id.joinToString("") { byte -> "%02X".format(byte) }

            when (intent.action) {
                NfcAdapter.ACTION_NDEF_DISCOVERED -> {
                    val rawMsgs = intent.getParcelableArrayExtra(NfcAdapter.EXTRA_NDEF_MESSAGES)
                    // The messages arrive as a Parcelable[], so each one is cast, not the array.
                    val msgs = rawMsgs?.filterIsInstance<NdefMessage>()?.toTypedArray()
                    if (msgs != null) {
                        processNdefMessages(it, msgs, nfcId)
                    } else {
                        // An NDEF intent without message extras still reports the id, with empty
                        // data and language.
                        callback(mapOf("nfcId" to nfcId, "nfcData" to "", "nfcDataLang" to ""))
                    }
                }
                else -> {
                    callback(mapOf("nfcId" to nfcId, "nfcData" to "", "nfcDataLang" to ""))
                }
            }
        }
    }

    // Only the first well-known Text record across all messages is reported, so the callback runs
    // exactly once per call.
    private fun processNdefMessages(tag: Tag, ndefMessages: Array<NdefMessage>, tagId: String) {
        var dataSent = false

        for (ndefMessage in ndefMessages) {
            for (ndefRecord in ndefMessage.records) {
                if (ndefRecord.tnf == NdefRecord.TNF_WELL_KNOWN && Arrays.equals(ndefRecord.type, NdefRecord.RTD_TEXT)) {
                    val payload = ndefRecord.payload
                    // The status byte's low six bits give the language-code length; records whose
                    // header and code would not fit in the payload are skipped.
                    if (payload.isEmpty() || (payload[0].toInt() and 0x3F) + 1 > payload.size) {
                        Log.w(TAG, "Ignoring malformed NDEF text record")
                        continue
                    }

                    // Bit 7 of the status byte selects UTF-16 instead of UTF-8 for the text.
                    val textEncoding = if ((payload[0].toInt() and 0x80) == 0) Charset.forName("UTF-8") else Charset.forName("UTF-16")
                    val languageCodeLength = payload[0].toInt() and 0x3F
                    // Example: payload 0x02 'e' 'n' 'H' 'i' has a code length of 2, so the text is
                    // the 2 bytes from offset 3 ("Hi") and the code is "en".
                    val text = String(payload, languageCodeLength + 1, payload.size - languageCodeLength - 1, textEncoding)
                    val languageCode = String(payload, 1, languageCodeLength, Charset.forName("US-ASCII"))

                    callback(mapOf("nfcId" to tagId, "nfcData" to text, "nfcDataLang" to languageCode))

                    dataSent = true
                    break
                }
            }
            // Stops the outer loop too, once the inner loop has reported a record.
            if (dataSent) break
        }

        // When no valid Text record was found, the id is reported with empty data, as for a tag
        // without NDEF messages.
        if (!dataSent) {
            callback(mapOf("nfcId" to tagId, "nfcData" to "", "nfcDataLang" to ""))
        }
    }

}
