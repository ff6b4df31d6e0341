package com.zalrolin.healthcall.healthcall.services

import android.os.Handler
import android.os.Looper
import android.util.Log
import com.zalrolin.healthcall.healthcall.data.managers.ConnectionStateManager
import com.zalrolin.healthcall.healthcall.data.model.EntityType
import com.zalrolin.healthcall.healthcall.utils.DiagnosticHttpInterceptor
import com.zalrolin.healthcall.healthcall.utils.DiagnosticLogger
import java.io.File
import java.io.IOException
import kotlinx.serialization.json.Json
import okhttp3.Call
import okhttp3.Callback
import okhttp3.FormBody
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import org.json.JSONArray
import org.json.JSONObject

/**
 * Client unique pour communiquer avec l'API du serveur.
 *
 * Usage :
 *   GroovitApiClient.getService(uuid = "abc",
 *       onSuccess = { body -> ... },
 *       onError   = { err  -> ... }
 *   )
 */
object GroovitApiClient {

    // ================================================================= Configuration

    /** Read at each use: the system property healthcall.api.url points the app at another server. */
    val BASE_URL get() = System.getProperty("healthcall.api.url") ?: "https://backend.example/api"


    /** Sérialiseur JSON partagé (évite de recréer une instance à chaque appel). */
    val json = Json { ignoreUnknownKeys = true; isLenient = true; prettyPrint = true }


    /**
     * The literal is a valid media type, so this parses to a non-null value. Its utf-8 charset is
     * the one toRequestBody uses to encode every JSON body here.
     */
    private val JSON_MEDIA = "application/json; charset=utf-8".toMediaTypeOrNull()

    /**
     * Instance OkHttpClient partagée.
     *
     * On utilise l'intercepteur diagnostic pour tracer les appels HTTP.
     */
    private val client = OkHttpClient.Builder()
        .addInterceptor(DiagnosticHttpInterceptor("GroovitApiClient"))
        .build()

    /** Handler partagé pour poster les callbacks sur le thread principal. */
    internal val mainHandler = Handler(Looper.getMainLooper())

    // ================================================================= Helpers internes

    /**
     * Construit une URL HTTP complète à partir d'un chemin et de paramètres optionnels.
     *
     * @param path        Chemin relatif à BASE_URL (ex : "/mob/services/uuid")
     * @param queryParams Paramètres à ajouter en GET (ex : mapOf("clientNumber" to "...")).
     *                    Les valeurs sont encodées via [HttpUrl.Builder.addQueryParameter]
     *                    qui gère automatiquement l'échappement de &, =, espaces, etc.
     */
    private fun buildUrl(
        path: String,
        queryParams: Map<String, String> = emptyMap()
    ): String {
        // The path is joined as is, so a path value holding "/", "?" or "#" adds segments or
        // starts the query. Only the query values go through encoding.
        val urlBuilder = "$BASE_URL$path".toHttpUrlOrNull()?.newBuilder()
        for ((key, value) in queryParams) {
            urlBuilder?.addQueryParameter(key, value)
        }
        // If "$BASE_URL$path" does not parse as an HTTP URL, the builder is null, the query
        // parameters are dropped, and this returns the text "null" instead of a URL.
        return urlBuilder?.build().toString()
    }

    /** Exécute une requête POST JSON et normalise le callback de réponse. */
    private fun postJson(
        url: String,
        jsonBody: String,
        headers: Map<String, String> = emptyMap(),
        onSuccess: (String) -> Unit,
        onError: (String) -> Unit
    ) {
        // JSON_MEDIA carries charset utf-8, so the string is encoded as UTF-8 bytes and accented
        // text keeps its characters.
        val body = jsonBody.toRequestBody(JSON_MEDIA)
        val builder = Request.Builder()
            .url(url)
            .post(body)
            .addHeader("Content-Type", "application/json")
        // addHeader appends, so a duplicate key adds a second value rather than replacing the
        // first.
        for ((k, v) in headers) builder.addHeader(k, v)
        client.newCall(builder.build()).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                // OkHttp calls these methods on a dispatcher thread, so every callback is posted
                // to the main looper and callers may touch views in onSuccess and onError. An
                // IOException message can be null, hence the fallback text.
                mainHandler.post { onError(e.message ?: "Erreur réseau") }
            }

            override fun onResponse(call: Call, response: Response) {
                // The body is read inside use() because the response is closed when the block
                // ends. The text is captured first, and only that String crosses to the main
                // thread.
                response.use {
                    val responseBody = try {
                        it.body?.string().orEmpty()
                    } catch (e: IOException) {
                        // OkHttp calls no onFailure for an error thrown in onResponse.
                        onFailure(call, e)
                        return
                    }
                    // isSuccessful covers codes 200 to 299 only. A 404 with body {"error":"x"}
                    // reaches onError as: Erreur HTTP 404 : {"error":"x"}.
                    if (it.isSuccessful) {
                        mainHandler.post { onSuccess(responseBody) }
                    } else {
                        // An empty or missing body still gives a message, for example a 500 with
                        // no body yields "Erreur HTTP 500 : ".
                        mainHandler.post { onError("Erreur HTTP ${it.code} : $responseBody") }
                    }
                }
            }
        })
    }

    /** Exécute une requête GET et normalise le callback de réponse. */
    private fun get(
        url: String,
        headers: Map<String, String> = emptyMap(),
        onSuccess: (String) -> Unit,
        onError: (String) -> Unit
    ) {
        val builder = Request.Builder().url(url).get()
        for ((k, v) in headers) builder.addHeader(k, v)
        client.newCall(builder.build()).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                // Unlike postJson and postMultipart, GET errors start with "GET <url>". The full
                // URL, query string included, becomes part of the message handed to onError.
                mainHandler.post { onError("GET $url : ${e.message ?: "Erreur réseau"}") }
            }

            override fun onResponse(call: Call, response: Response) {
                response.use {
                    val responseBody = try {
                        it.body?.string().orEmpty()
                    } catch (e: IOException) {
                        onFailure(call, e)
                        return
                    }
                    if (it.isSuccessful) {
                        mainHandler.post { onSuccess(responseBody) }
                    } else {
                        mainHandler.post { onError("GET $url : erreur HTTP ${it.code} : $responseBody") }
                    }
                }
            }
        })
    }

    /** Envoie des champs de formulaire et des fichiers vers l'API. */
    private fun postMultipart(
        url: String,
        formParams: Map<String, String> = emptyMap(),
        fileParams: Map<String, File> = emptyMap(),
        onSuccess: (String) -> Unit,
        onError: (String) -> Unit
    ) {
        // Only file names are logged, not file content, while form values are logged in full.
        DiagnosticLogger.info(
            "GroovitApiClient",
            "HTTP multipart · données envoyées",
            "Route : $url\nDonnées envoyées : $formParams\nFichiers joints : ${fileParams.mapValues { it.value.name }}"
        )

        val bodyBuilder = MultipartBody.Builder().setType(MultipartBody.FORM)
        // Form fields are added before files, each in map iteration order. mapOf keeps insertion
        // order, so parts leave in the order the caller wrote them.
        for ((k, v) in formParams) bodyBuilder.addFormDataPart(k, v)
        for ((k, f) in fileParams) {
            val mediaType = "application/octet-stream".toMediaTypeOrNull()
            // Every file goes out as application/octet-stream under its own file name, whatever
            // its extension. asRequestBody opens the file only when the request is written on the
            // dispatcher thread, after this method returns. The file must still exist and stay
            // unchanged until the callback fires.
            bodyBuilder.addFormDataPart(k, f.name, f.asRequestBody(mediaType))
        }
        // No Content-Type header is set by hand here. The multipart body supplies its own type
        // together with the generated boundary.
        val request = Request.Builder().url(url).post(bodyBuilder.build()).build()
        client.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                // Multipart failures use the same message shape as postJson, without the URL.
                mainHandler.post { onError(e.message ?: "Erreur réseau") }
            }

            override fun onResponse(call: Call, response: Response) {
                response.use {
                    val responseBody = try {
                        it.body?.string().orEmpty()
                    } catch (e: IOException) {
                        onFailure(call, e)
                        return
                    }
                    if (it.isSuccessful) {
                        mainHandler.post { onSuccess(responseBody) }
                    } else {
                        mainHandler.post { onError("Erreur HTTP ${it.code} : $responseBody") }
                    }
                }
            }
        })
    }

    /** Trace les paramètres HTTP d'un appel dans les logs. */
    private fun logInfoApi(method : String ,url : String,body : String ){
        // Le code d'accès n'est jamais écrit en clair dans les logs
        val safeBody = body.replace(Regex("\"code\"\\s*:\\s*\"[^\"]*\""), "\"code\": \"****\"")
        // Only the body is masked. A "code" key whose value is a quoted string, with any spacing
        // around the colon, is replaced. For {"code":"1234","battery":80} the log shows {"code":
        // "****","battery":80}. A numeric code value is not matched, and the url argument is
        // logged as given.
        Log.i("GroovitApiClient API DEBUG", "Method: $method" )
        Log.i("GroovitApiClient API DEBUG", "Url: $url" )
        Log.i("GroovitApiClient API DEBUG", "Body: $safeBody" )
    }

    // ================================================================= Méthodes publiques

    // ---------------------------------------------------------------- Vocal (TTS)

    /**
     * Récupère le fichier audio TTS généré pour un texte donné.
     * Endpoint : POST /mob/textcareai/{uuid}
     *
     * @param uuid      Identifiant du client sur le serveur (pas le smartphoneUUID)
     * @param text      Texte à convertir en parole
     * @param onSuccess Reçoit le contenu audio brut (ByteArray)
     * @param onError   Reçoit un message d'erreur lisible
     */
    fun fetchCareAiSpeech(
        uuid: String,
        text: String,
        onSuccess: (ByteArray) -> Unit,
        onError: (String) -> Unit
    ){
        val url = buildUrl("/mob/textcareai/$uuid")
        // JSONObject.quote adds the surrounding quotes and escapes quotes, backslashes and control
        // characters. Text such as Il a dit "oui" becomes "Il a dit \"oui\"", so the body stays
        // valid JSON.
        val jsonBody = """{"text": ${JSONObject.quote(text)}}"""
        val body = jsonBody.toRequestBody(JSON_MEDIA)
        // No Content-Type header is added here. The request body's utf-8 JSON media type is what
        // the server receives.
        val request = Request.Builder()
            .url(url)
            .post(body)
            .build()

        client.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                mainHandler.post { onError(e.message ?: "Erreur réseau") }
            }

            override fun onResponse(call: Call, response: Response) {
                response.use {
                    if (it.isSuccessful) {
                        // A successful response is read whole into memory as bytes, and an empty
                        // or missing body gives an empty array rather than an error. The body is
                        // read once, as bytes on success and as text on failure.
                        val audio = try {
                            it.body?.bytes() ?: ByteArray(0)
                        } catch (e: IOException) {
                            onFailure(call, e)
                            return
                        }
                        mainHandler.post { onSuccess(audio) }
                    } else {
                        val responseBody = try {
                            it.body?.string().orEmpty()
                        } catch (e: IOException) {
                            onFailure(call, e)
                            return
                        }
                        mainHandler.post { onError("Erreur HTTP ${it.code} : $responseBody") }
                    }
                }
            }
        })
    }

    //************************************** Modify Person stuff ****************************************************

    /**
     * Log au serveur si le collaborateur est en appel
     *
     * API : POST
     * Endpoint : $BASE_URL/mob/calls/{uuid}
     * Body : JSON
     *   - code       : Code PIN 4 chiffres
     *
     * @param uuid Identifiant du client sur le serveur
     * @param code code acces client smartphone
     * @param onSuccess      Callback succès — reçoit le corps de réponse brut
     * @param onError        Callback erreur — reçoit un message lisible
     */
    fun appelEnCours(
        uuid: String,
        code: String,
        onSuccess: (String) -> Unit,
        onError: (String) -> Unit
    ){

        // As in every route built by concatenation, uuid goes into the path unencoded, so it must
        // contain no "/", "?" or "#".
        val url = "$BASE_URL/mob/calls/$uuid"
        // code is quoted as a string, so a PIN with leading zeros such as "0042" keeps them.
        val jsonBody = """{"code": ${JSONObject.quote(code)}}"""
        postJson(url, jsonBody, onSuccess = onSuccess, onError = onError)
    }

    /**
     * Récupère les Conditions Générales d'Utilisation.
     *
     * Endpoint : GET $BASE_URL/mob/conditions/{language}
     *
     * @param language Code langue (ex. "FR", "EN")
     * @param onSuccess      Callback succès — reçoit le corps de réponse brut
     * @param onError        Callback erreur — reçoit un message lisible
     */
    fun cgu(
        language: String,
        onSuccess: (String) -> Unit,
        onError: (String) -> Unit
    ) {
        val url = "$BASE_URL/mob/conditions/$language"
        get(url, onSuccess = onSuccess, onError = onError)
    }

    /**
     * Remet le collaborateur au stand by
     *
     * API : GET
     * Endpoint : $BASE_URL/mob/col-standby/{uuid}
     *
     * @param uuid Identifiant du client sur le serveur
     * @param onSuccess      Callback succès — reçoit le corps de réponse brut
     * @param onError        Callback erreur — reçoit un message lisible
     */
    fun collaborateurStandby(
        uuid: String,
        onSuccess: (String) -> Unit,
        onError: (String) -> Unit
    ){
        val url = "$BASE_URL/mob/col-standby/$uuid"
        get(url, onSuccess = onSuccess, onError = onError)
    }

    /**
     * Vérifie si une personne est déjà loggée sur le service actuel
     *
     * API : GET
     * Endpoint : $BASE_URL/mob/col-present-service/{uuid}
     *
     * @param uuid Identifiant du client sur le serveur
     * @param onSuccess      Callback succès — reçoit le corps de réponse brut
     * @param onError        Callback erreur — reçoit un message lisible
     */
    fun collaborateurPresentService(
        uuid: String,
        onSuccess: (String) -> Unit,
        onError: (String) -> Unit
    ){
        val url = "$BASE_URL/mob/col-present-service/$uuid"
        get(url, onSuccess = onSuccess, onError = onError)
    }

    /**
     * Vérifie si une personne est déjà loggée sur un autre service
     *
     * API : GET
     * Endpoint : $BASE_URL/mob/col-present/{uuid}
     *
     * @param uuid Identifiant du client sur le serveur
     * @param onSuccess      Callback succès — reçoit le corps de réponse brut
     * @param onError        Callback erreur — reçoit un message lisible
     */
    fun collaborateurPresentAutreService(uuid: String, onSuccess: (String) -> Unit, onError: (String) -> Unit){
        val url = "$BASE_URL/mob/col-present/$uuid"
        get(url, onSuccess = onSuccess, onError = onError)
    }

    /**
     * Récupère la liste des services disponibles pour l'application
     *
     * API : GET
     * Endpoint : $BASE_URL/mob/services/{uuid}
     *
     * @param uuid Identifiant du client sur le serveur
     * @param onSuccess      Callback succès — reçoit le corps de réponse brut
     * @param onError        Callback erreur — reçoit un message lisible
     */
    fun getService(uuid: String, onSuccess: (String) -> Unit, onError: (String) -> Unit){
        val url = "$BASE_URL/mob/services/$uuid"
        // The label "get Service Dialog" appears only in the log, and the request itself is a
        // plain GET.
        logInfoApi("get Service Dialog",url,"")
        get(url, onSuccess = onSuccess, onError = onError)
    }

    /**
     * logger le client
     *
     * API : POST
     * Endpoint : $BASE_URL/mob/logcollab/{uuid}
     *
     * @param uuid Identifiant du client sur le serveur
     * @param code code acces client smartphone
     * @param battery état en pourcentage de la batterie
     * @param isCharging état de charge du smartphone
     * @param onSuccess      Callback succès — reçoit le corps de réponse brut
     * @param onError        Callback erreur — reçoit un message lisible
     */
    fun postLoginPersonnel(
        uuid: String,
        code: String,
        battery: Int,
        isCharging: Boolean,
        onSuccess: (String) -> Unit,
        onError: (String) -> Unit
    ){
        val url = "$BASE_URL/mob/logcollab/$uuid"
        // battery and isCharging are written as bare JSON values, so 85 and true give "battery":
        // 85, "charging": true. In the log, the code appears as "****".
        val jsonBody =
            """{"code": ${JSONObject.quote(code)}, "battery": $battery, "charging": $isCharging}"""

        logInfoApi("post",url,jsonBody)
        postJson(url, jsonBody, onSuccess = onSuccess, onError = onError)
    }

    /**
     * Change le service actuel du collaborateur
     *
     * API : POST
     * Endpoint : $BASE_URL/mob/services/{uuid}
     *
     * @param uuid Identifiant du client sur le serveur
     * @param serviceJson Service sélectionné par le collaborateur
     * @param clientNumber Identifiant du client
     * @param code code acces client smartphone
     * @param onSuccess      Callback succès — reçoit le corps de réponse brut
     * @param onError        Callback erreur — reçoit un message lisible
     */
    fun postService(
        uuid: String,
        serviceJson: String,
        code : String,
        clientNumber : String,
        onSuccess: (String) -> Unit,
        onError: (String) -> Unit
    ){
        val url = "$BASE_URL/mob/services/$uuid"
        // serviceJson is inserted without quoting, so it must already be a complete JSON value
        // such as an object, or the body is invalid. code and clientNumber are quoted and escaped.
        val jsonBody = """{"service": $serviceJson, "code": ${JSONObject.quote(code)}, "clientNumber": ${JSONObject.quote(clientNumber)}}"""
        // The switch is marked before the request is enqueued, so it is recorded even when the
        // call later fails.
        ConnectionStateManager.markServiceSwitch()
        postJson(url, jsonBody, onSuccess = onSuccess, onError = onError)
    }

    /**
     * Déconnexion d'un collaborateur
     *
     * API : POST
     * Endpoint : $BASE_URL/mob/delogcollab/{uuid}
     *
     * @param uuid Identifiant du client sur le serveur
     * @param code code acces client smartphone
     * @param onSuccess      Callback succès — reçoit le corps de réponse brut
     * @param onError        Callback erreur — reçoit un message lisible
     */
    fun postDelogger(
        uuid: String,
        code: String,
        onSuccess: (String) -> Unit,
        onError: (String) -> Unit
    ){
        val url = "$BASE_URL/mob/delogcollab/$uuid"
        val jsonBody = """{"code": ${JSONObject.quote(code)}}"""

        postJson(url, jsonBody, onSuccess = onSuccess, onError = onError)
    }

    /**
     * Soumet la sélection de soins actes accomplis ainsi que les informations supplémentaires nécessaires à l'Acte AGE
     *
     * API : POST
     * Endpoint : $BASE_URL/mob/actionactage/{uuid}
     *
     * @param uuid Identifiant du client sur le serveur
     * @param code code acces client smartphone
     * @param soin Le code du soin actuel
     * @param number Le numéro qui a appelé
     * @param typelocal Le type de lieu
     * @param emplacement L'emplacement du patient
     * @param service Le service du patient
     * @param presenceTime Les temps de présence
     * @param residentsJson Liste des soins effectués (tableau JSON)
     * @param commentaire Le commentaire du personnel global pour la série de soins
     * @param photoActage Photo de l'Acte AGE
     * @param residentId Identifiant du résident, envoyé seulement s'il est renseigné
     * @param onSuccess      Callback succès — reçoit le corps de réponse brut
     * @param onError        Callback erreur — reçoit un message lisible
     */
    fun postSelectActionActage(
        uuid: String,
        code: String,
        soin : String,
        number : String,
        typelocal : String,
        emplacement : String,
        service : String,
        presenceTime : List<Long>,
        residentsJson : String,
        commentaire : String,
        photoActage : String,
        residentId: String? = null,
        onSuccess: (String) -> Unit,
        onError: (String) -> Unit
    ) {
        val url = "$BASE_URL/mob/actionactage/$uuid"

        // put escapes every value, and putting the same key twice keeps only the last value.
        val body = JSONObject()
        body.put("code", code)
        body.put("soin", soin)
        body.put("number", number)
        body.put("typelocal", typelocal)
        body.put("emplacement", emplacement)
        body.put("service", service)
        // Each Long becomes a JSON number, for example listOf(30L, 45L) gives [30,45].
        body.put("presenceTime", JSONArray(presenceTime))
        // residentsJson is parsed here. Malformed text throws JSONException on the calling thread
        // before any request is sent, and onError is not called.
        body.put("residents", JSONArray(residentsJson))
        body.put("commentaire", commentaire)
        body.put("photo", photoActage)
        // Null, empty and whitespace-only ids all leave the key out of the body rather than
        // sending it empty.
        if (!residentId.isNullOrBlank()) {
            body.put("residentId", residentId)
        }

        // Le body final est bien du JSON valide
        val jsonBody = body.toString()
        // toString gives compact JSON such as "code":"1234" with no spaces, which the log mask
        // still matches.
        logInfoApi("post", url, jsonBody)

        postJson(url, jsonBody, onSuccess = onSuccess, onError = onError)
    }

    /**
     * Envoie l'enregistrement d'une série de soins en cours
     *
     * API : POST
     * Endpoint : $BASE_URL/mob/lectureencours/{smartphoneUUID}
     *
     * @param smartphoneUUID Identifiant du client sur le serveur
     * @param clientNumber Numéro du client
     * @param code code acces client smartphone
     * @param appelEnCoursJson Sérialisation en JSON de l'enregistrement
     * @param onSuccess      Callback succès — reçoit le corps de réponse brut
     * @param onError        Callback erreur — reçoit un message lisible
     */
    fun postLectureEncours(
        smartphoneUUID: String,
        clientNumber: String,
        code: String,
        appelEnCoursJson: String,
        onSuccess: (String) -> Unit,
        onError: (String) -> Unit
    ){
        val url = "$BASE_URL/mob/lectureencours/$smartphoneUUID"
        // appelEnCoursJson is inserted raw and must be valid JSON on its own. smartphoneUUID goes
        // both into the path and into the body. trimIndent removes only the shared indentation,
        // and leftover whitespace is harmless in JSON.
        val jsonBody = """
            {
              "uuid": ${JSONObject.quote(smartphoneUUID)},
              "clientNumber": ${JSONObject.quote(clientNumber)},
              "code": ${JSONObject.quote(code)},
              "appelEnCours": $appelEnCoursJson
            }
        """.trimIndent()

        postJson(url, jsonBody, onSuccess = onSuccess, onError = onError)
    }

    /**
     * Envoie un audio au serveur pour le traiter
     *
     * API : POST
     * Endpoint : $BASE_URL/mob/wavetech/{uuid}
     *
     * @param uuid Identifiant du client sur le serveur
     * @param audioFileBase64 Le fichier audio en base 64
     * @param number Le numéro qui a enregistré l'audio
     * @param onSuccess      Callback succès — reçoit le corps de réponse brut
     * @param onError        Callback erreur — reçoit un message lisible
     */
    fun postWaveForTech(
        uuid : String,
        audioFileBase64 : String,
        number : String,
        onSuccess: (String) -> Unit,
        onError: (String) -> Unit
    ){
        val url = "$BASE_URL/mob/wavetech/$uuid"
        // audio_file travels as a text form part holding base64, not as a file part. time and
        // delay are always present, as empty strings, and the parts keep this order.
        val formMap = mapOf( "audio_file" to audioFileBase64
            , "time" to ""
            , "number" to  number
            ,"delay" to "")
        postMultipart(
            url = url,
            formParams = formMap,
            onSuccess = onSuccess,
            onError = onError
        )
    }

    /**
     *
     * Envoie un audio au serveur pour le traiter
     *
     * API : POST
     * Endpoint : $BASE_URL/mob/wavecare/{uuid}
     *
     * @param uuid Identifiant du client sur le serveur
     * @param audioFileBase64 Le fichier audio en base 64
     * @param number Le numéro qui a enregistré l'audio
     * @param onSuccess      Callback succès — reçoit le corps de réponse brut
     * @param onError        Callback erreur — reçoit un message lisible
     */
    fun postWaveForCare(
        uuid : String,
        audioFileBase64 : String,
        number : String,
        onSuccess: (String) -> Unit,
        onError: (String) -> Unit
    ){
        val url = "$BASE_URL/mob/wavecare/$uuid"
        // This is the same form as postWaveForTech, and only the route differs.
        val formMap = mapOf( "audio_file" to audioFileBase64
            , "time" to ""
            , "number" to  number
            ,"delay" to "")
        postMultipart(
            url = url,
            formParams = formMap,
            onSuccess = onSuccess,
            onError = onError
        )
    }

    /**
     *
     * Envoie un audio au serveur pour le retourner en texte
     *
     * API : POST
     * Endpoint : $BASE_URL/mob/transcription/{uuid}
     *
     * @param uuid Identifiant du client sur le serveur
     * @param audioFileBase64 Le fichier audio en base 64
     * @param fromSearch Indique si la transcription sert à une recherche
     * @param onSuccess      Callback succès — reçoit le corps de réponse brut
     * @param onError        Callback erreur — reçoit un message lisible
     */
    fun postWaveForTanscription(
        uuid : String,
        audioFileBase64 : String,
        fromSearch : Boolean = false,
        onSuccess: (String) -> Unit,
        onError: (String) -> Unit
    ){
        // fromSearch becomes search=true or search=false in the query string.
        val url = buildUrl("/mob/transcription/$uuid", mapOf("search" to fromSearch.toString()))
        // Only audio_file is sent here, without time, number or delay.
        val formMap = mapOf("audio_file" to audioFileBase64)
        postMultipart(
            url = url,
            formParams = formMap,
            onSuccess = onSuccess,
            onError = onError
        )
    }

    /**
     * Modifie les informations du collaborateur, à l'exception de la photo
     *
     * API : POST
     * Endpoint : $BASE_URL/mob/modcollab/{uuid}
     *
     * @param uuid Identifiant du client sur le serveur
     * @param sexe Nouvelle civilité entrée par l'utilisateur
     * @param nom Nouveau nom entré par l'utilisateur
     * @param email Nouvel email entré par l'utilisateur
     * @param code code acces client smartphone
     * @param text Texte associé au collaborateur
     * @param size Taille
     * @param onSuccess      Callback succès — reçoit le corps de réponse brut
     * @param onError        Callback erreur — reçoit un message lisible
     */
    fun postEditCollab(
        uuid: String,
        sexe: String,
        nom: String,
        email: String,
        code: String,
        text: String,
        size: String,
        onSuccess: (String) -> Unit,
        onError: (String) -> Unit
    ){
        val url = "$BASE_URL/mob/modcollab/$uuid"
        val jsonBody = """
            {
              "sexe": ${JSONObject.quote(sexe)},
              "nom": ${JSONObject.quote(nom)},
              "email": ${JSONObject.quote(email)},
              "code": ${JSONObject.quote(code)},
              "text": ${JSONObject.quote(text)},
              "size": ${JSONObject.quote(size)}
            }
        """.trimIndent()

        postJson(url, jsonBody, onSuccess = onSuccess, onError = onError)
    }

    /**
     * Modifie la photo du collaborateur
     *
     * API : POST
     * Endpoint : $BASE_URL/mob/modcollabphoto/{uuid}
     *
     * @param uuid Identifiant du client sur le serveur
     * @param file Le fichier de la photo à modifier
     * @param nom Nom du collaborateur
     * @param onSuccess      Callback succès — reçoit le corps de réponse brut
     * @param onError        Callback erreur — reçoit un message lisible
     */
    fun editPhoto(
        uuid: String,
        file: File,
        nom: String,
        onSuccess: (String) -> Unit,
        onError: (String) -> Unit
    ) {
        val url = "$BASE_URL/mob/modcollabphoto/$uuid"
        val formMap = mapOf(
            "nom" to nom
        )
        // The photo is read when the request is written, after this method returns, so the file
        // must still exist then.
        val fileMap = mapOf("file" to file)
        postMultipart(
            url = url,
            formParams = formMap,
            fileParams = fileMap,
            onSuccess = onSuccess,
            onError = onError
        )
    }

    /**
     * Envoie la photo de l´acte AGE au serveur
     *
     * API : POST
     * Endpoint : $BASE_URL/mob/actagephoto/{uuid}
     *
     * @param uuid Identifiant du client sur le serveur
     * @param file Le fichier de la photo
     * @param onSuccess      Callback succès — reçoit le corps de réponse brut
     * @param onError        Callback erreur — reçoit un message lisible
     */
    fun postPhotoActage(
        uuid: String,
        file : File,
        onSuccess: (String) -> Unit,
        onError: (String) -> Unit
    ){
        val url = "$BASE_URL/mob/actagephoto/$uuid"
        // A file-only upload is still multipart, just with no text fields.
        val fileMap = mapOf( "file" to file)
        postMultipart(
            url = url,
            fileParams = fileMap,
            onSuccess = onSuccess,
            onError = onError
        )
    }

    /**
     * Retourne les notifications du personnel
     *
     * API : GET
     * Endpoint : $BASE_URL/mob/notifications/{uuid}
     *
     * @param uuid Identifiant du client sur le serveur
     * @param onSuccess      Callback succès — reçoit le corps de réponse brut
     * @param onError        Callback erreur — reçoit un message lisible
     */
    fun postNotification(
        uuid : String,
        onSuccess: (String) -> Unit,
        onError: (String) -> Unit
    ){
        // This sends a GET despite the post prefix in the name.
        val url = "$BASE_URL/mob/notifications/$uuid"
        get(
            url = url,
            onSuccess = onSuccess,
            onError = onError)
    }

    /**
     * Retourne si le smartphone est en ligne
     *
     * API : GET
     * Endpoint : $BASE_URL/mob/connected/{uuid}
     *
     * @param uuid Identifiant du client sur le serveur
     * @param onSuccess      Callback succès — reçoit le corps de réponse brut
     * @param onError        Callback erreur — reçoit un message lisible
     */
    fun isConnected(
        uuid : String,
        onSuccess: (String) -> Unit,
        onError: (String) -> Unit
    ){
        val url = "$BASE_URL/mob/connected/$uuid"
        get(url, onSuccess = onSuccess, onError = onError)
    }

    /**
     * Retourne la feuille de route des soins planifiés d’un patient spécifique.
     *
     * API : GET
     * Endpoint : $BASE_URL/mob/soinsplan/{uuid}
     *
     * @param uuid              Identifiant du client sur le serveur
     * @param roomNumber        Numéro de la chambre du patient
     * @param residentId        Identifiant unique du patient
     * @param onSuccess         Callback succès — reçoit le corps JSON de la feuille de route
     * @param onError           Callback erreur — reçoit un message lisible
     */
    fun plannedCare(
        uuid: String,
        roomNumber : String,
        residentId : String,
        onSuccess: (String) -> Unit,
        onError: (String) -> Unit
    ) {
        val url = buildUrl(
            path = "/mob/soinsplan/$uuid",
            queryParams = mapOf(
                "roomNumber" to roomNumber,
                "id"         to residentId,
            )
        )
        Log.i("GroovitApiClient", "Feuille de route : GET $url")
        get(url, onSuccess = onSuccess, onError = onError)
    }

    /**
     * Envoie une photo de soin au serveur
     *
     * API : POST
     * Endpoint : $BASE_URL/mob/photocare/{uuid}
     *
     * @param uuid Identifiant du client sur le serveur
     * @param file Le fichier de la photo
     * @param onSuccess      Callback succès — reçoit le corps de réponse brut
     * @param onError        Callback erreur — reçoit un message lisible
     */
    fun postCarePhoto(
        uuid : String,
        file: File,
        onSuccess: (String) -> Unit,
        onError: (String) -> Unit
    ){
        val url = "$BASE_URL/mob/photocare/$uuid"
        val fileMap = mapOf( "file" to file)
        postMultipart(
            url = url,
            fileParams = fileMap,
            onSuccess = onSuccess,
            onError = onError
        )
    }

    /**
     * Enregistre la photo pour la tech
     *
     * API : POST
     * Endpoint : $BASE_URL/mob/phototech/{uuid}
     *
     * @param uuid Identifiant du client sur le serveur
     * @param file Le fichier de la photo
     * @param onSuccess      Callback succès — reçoit le corps de réponse brut
     * @param onError        Callback erreur — reçoit un message lisible
     */
    fun postTechPhoto(
        uuid: String,
        file: File,
        onSuccess: (String) -> Unit,
        onError: (String) -> Unit
    ){
        val url = "$BASE_URL/mob/phototech/$uuid"

        val fileMap = mapOf( "file" to file)

        postMultipart(
            url = url,
            fileParams = fileMap,
            onSuccess = onSuccess,
            onError = onError
        )
    }

    /**
     * Enregistre les informations complémentaires de la tech
     *
     * API : POST
     * Endpoint : $BASE_URL/mob/validtech/{uuid}
     *
     * @param uuid Identifiant du client sur le serveur
     * @param id Identifiant de la tech
     * @param code code acces client smartphone
     * @param comment Le commentaire global
     * @param audio Lien audio
     * @param photo Lien photo
     * @param onSuccess      Callback succès — reçoit le corps de réponse brut
     * @param onError        Callback erreur — reçoit un message lisible
     */
    fun postTech(
        uuid : String,
        id : String,
        code : String,
        comment : String,
        audio : String,
        photo: String,
        onSuccess: (String) -> Unit,
        onError: (String) -> Unit
    ){
        val url = "$BASE_URL/mob/validtech/$uuid"
        // The server receives id under the key "_id". photo and audio are sent as strings even
        // when empty.
        val jsonBody = """
            {
              "_id": ${JSONObject.quote(id)},
              "code": ${JSONObject.quote(code)},
              "comment": ${JSONObject.quote(comment)},
              "photo": ${JSONObject.quote(photo)},
              "audio": ${JSONObject.quote(audio)}
            }
        """.trimIndent()
        postJson(url, jsonBody, onSuccess = onSuccess, onError = onError)
    }

    /**
     * Enregistre les informations sur la série de soins
     *
     * API : POST
     * Endpoint : $BASE_URL/mob/validcare/{uuid}
     *
     * @param uuid Identifiant du client sur le serveur
     * @param id Identifiant du soin
     * @param idCaresPlanning Identifiant du planning de soin
     * @param code code acces client smartphone
     * @param comment le commentaire complet de la série de soin
     * @param photo Lien photo
     * @param audio Lien audio
     * @param isPast indique si la série de soins est passée
     * @param onSuccess      Callback succès — reçoit le corps de réponse brut
     * @param onError        Callback erreur — reçoit un message lisible
     */
    fun postSelectedCare(
        uuid: String,
        id : String,
        idCaresPlanning : String,
        code : String,
        comment: String,
        audio : String,
        photo: String,
        isPast : Boolean,
        onSuccess: (String) -> Unit,
        onError: (String) -> Unit
    ){
        val url = "$BASE_URL/mob/validcare/$uuid"
        // isPast is the only unquoted field, written as true or false.
        val jsonBody =
            """
                {
                  "_id": ${JSONObject.quote(id)},
                  "idCaresPlanning": ${JSONObject.quote(idCaresPlanning)},
                  "code": ${JSONObject.quote(code)},
                  "comment": ${JSONObject.quote(comment)},
                  "photo": ${JSONObject.quote(photo)},
                  "isPast": $isPast,
                  "audio": ${JSONObject.quote(audio)}
                }
            """.trimIndent()
        postJson(url, jsonBody, onSuccess = onSuccess, onError = onError)
    }

    /**
     * Envoie un rapport de bug au serveur
     *
     * API : POST
     * Endpoint : $BASE_URL/mob/submitissue/{uuid}
     *
     * @param smartphoneUUID Identifiant du client sur le serveur
     * @param clientNumber Numéro du client
     * @param comment Description du problème
     * @param onSuccess      Callback succès — reçoit le corps de réponse brut
     * @param onError        Callback erreur — reçoit un message lisible
     */
    fun postSubmitIssue(
        smartphoneUUID: String,
        clientNumber: String,
        comment: String,
        onSuccess: (String) -> Unit,
        onError: (String) -> Unit
    ){
        // clientNumber est passé en paramètre de requête
        val url = buildUrl("/mob/submitissue/$smartphoneUUID", mapOf("clientNumber" to clientNumber))

        val jsonBody =
            """
            {
              "comment": ${JSONObject.quote(comment)}
            }
        """.trimIndent()

        logInfoApi("post", url, jsonBody)
        postJson(url, jsonBody, onSuccess = onSuccess, onError = onError)
    }

    /**
     * Retourne la liste des smartphones disponibles selon une entreprise (clientNumber)
     *
     * API : POST
     * Endpoint : $BASE_URL/mob/smartphones
     *
     * @param clientNumber Identifiant du client sur le serveur
     * @param passwordEtablissement mot de passe de l´établissement
     * @param onSuccess      Callback succès — reçoit le corps de réponse brut
     * @param onError        Callback erreur — reçoit un message lisible
     */
    fun getSmartphonesUuid(clientNumber: String, passwordEtablissement : String, onSuccess: (String) -> Unit, onError: (String) -> Unit) {
        val url = "$BASE_URL/mob/smartphones"
        // This log line and the failure logs give only the URL and status code. The form fields,
        // including the establishment password, are not written.
        Log.i("GroovitApiClient", "Company login request: POST $url")
        // FormBody encodes both fields and already declares application/x-www-form-urlencoded. The
        // header added below repeats that type.
        val formBody = FormBody.Builder()
            .add("clientNumber", clientNumber)
            .add("passwordetablissement", passwordEtablissement)
            .build()

        val request = Request.Builder()
                        .url(url)
                        .post(formBody)
                        .addHeader("Content-Type", "application/x-www-form-urlencoded")
                        .build()

        // Envoi de la requête asynchrone
        client.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                Log.e("GroovitApiClient", "Company login failed: POST $url", e)
                mainHandler.post { onError(e.message ?: "Erreur réseau") }
            }

            override fun onResponse(call: Call, response: Response) {
                response.use {
                    val responseBody = try {
                        it.body?.string().orEmpty()
                    } catch (e: IOException) {
                        onFailure(call, e)
                        return
                    }
                    if (it.isSuccessful) {
                        mainHandler.post { onSuccess(responseBody) }
                    } else {
                        // The response body is left out of the log but is still passed to onError.
                        Log.e("GroovitApiClient", "Company login failed: POST $url (HTTP ${it.code})")
                        mainHandler.post { onError("Erreur HTTP ${it.code} : $responseBody") }
                    }
                }
            }
        })
    }

    /**
     * Trouve les résidents ayant une activité assignée
     *
     * API : GET
     * Endpoint : $BASE_URL/mob/residents/{smartphoneUUID}
     *
     * @param smartphoneUUID Identifiant du client sur le serveur
     * @param clientNumber Numéro du client
     * @param onSuccess      Callback succès — reçoit le corps de réponse brut
     * @param onError        Callback erreur — reçoit un message lisible
     */
    fun getActiveResidents(
        smartphoneUUID: String,
        clientNumber: String,
        onSuccess: (String) -> Unit,
        onError: (String) -> Unit
    ) {
        // clientNumber est passé en paramètre de requête
        val url = buildUrl("/mob/residents/$smartphoneUUID", mapOf("clientNumber" to clientNumber))
        Log.e("GroovitApiClient", "getActiveResidents url: $url")
        get(url, onSuccess = onSuccess, onError = onError)
    }

    /**
     * Trouve les résidents ayant une activité (toute activité confondue)
     *
     * API : GET
     * Endpoint : $BASE_URL/mob/residentsbycare/{smartphoneUUID}
     *
     * @param smartphoneUUID Identifiant du client sur le serveur
     * @param clientNumber Numéro du client
     * @param onSuccess      Callback succès — reçoit le corps de réponse brut
     * @param onError        Callback erreur — reçoit un message lisible
     */
    fun getResidentsByCare(
        smartphoneUUID: String,
        clientNumber: String,
        onSuccess: (String) -> Unit,
        onError: (String) -> Unit) {
        // clientNumber est passé en paramètre de requête
        val url = buildUrl("/mob/residentsbycare/$smartphoneUUID", mapOf("clientNumber" to clientNumber))
        get(url, onSuccess = onSuccess, onError = onError)
    }

    /**
     * Récupère la liste des boutons d'une entité
     *
     * API : GET
     * Endpoint : $BASE_URL/mob/buttonlist/{smartphoneUUID}/{entityId}
     *
     * @param smartphoneUUID Identifiant du client sur le serveur
     * @param entityId Identifiant de l´entité
     * @param clientNumber Numéro du client
     * @param type     Type de l'entité, envoyé en minuscules
     * @param statusCode Code de statut envoyé au serveur
     * @param onSuccess      Callback succès — reçoit le corps de réponse brut
     * @param onError        Callback erreur — reçoit un message lisible
     */
    fun getButtonList(
        smartphoneUUID: String,
        entityId: String,
        clientNumber: String,
        type: EntityType,
        statusCode: Int? = 0,
        onSuccess: (String) -> Unit,
        onError: (String) -> Unit
    ) {
        // statusCode is nullable: null is sent as the text "null" and the default as "0".
        // lowercase() ignores the device locale, so the type value does not change with the phone
        // language.
        val url = buildUrl(
            "/mob/buttonlist/$smartphoneUUID/$entityId",
            mapOf(
                "clientNumber" to clientNumber,
                "type" to type.name.lowercase(),
                "statuscode" to statusCode.toString()
            )
        )
        // The URL is logged after encoding, so values appear as sent, for example a space as %20.
        logInfoApi("get",url,"")
        get(url, onSuccess = onSuccess, onError = onError)
    }

    /**
     * Demande une aide de l´IA
     *
     * API : POST
     * Endpoint : $BASE_URL/mob/careai/{smartphoneUUID}
     *
     * @param smartphoneUUID Identifiant du client sur le serveur
     * @param clientNumber Numéro du client
     * @param message Question posée
     * @param code code acces client smartphone
     * @param isNew Indique une nouvelle conversation
     * @param onSuccess      Callback succès — reçoit le corps de réponse brut
     * @param onError        Callback erreur — reçoit un message lisible
     */
    fun postCareAI(
        smartphoneUUID: String,
        clientNumber: String,
        message: String,
        code: String,
        isNew: Boolean,
        onSuccess: (String) -> Unit,
        onError: (String) -> Unit
    ){
        val url = buildUrl(
            "/mob/careai/$smartphoneUUID",
            mapOf("clientNumber" to clientNumber)
        )

        // isNew is written as an unquoted JSON literal, true or false.
        val jsonBody =
            """
        {
          "message": ${JSONObject.quote(message)},
          "code": ${JSONObject.quote(code)},
          "new": $isNew
        }
    """.trimIndent()

        postJson(url, jsonBody, onSuccess = onSuccess, onError = onError)
    }

    /**
     * Récupère l´historique du smartphone
     *
     * API : GET
     * Endpoint : $BASE_URL/mob/careai/{smartphoneUUID}
     *
     * @param smartphoneUUID Identifiant du client sur le serveur
     * @param clientNumber Numéro du client
     * @param code code acces client smartphone
     * @param onSuccess      Callback succès — reçoit le corps de réponse brut
     * @param onError        Callback erreur — reçoit un message lisible
     */
    fun getCareAI(
        smartphoneUUID: String,
        clientNumber: String,
        code: String,
        onSuccess: (String) -> Unit,
        onError: (String) -> Unit
    ) {
        // code travels in the query string here. addQueryParameter percent-encodes it like any
        // other value.
        val url = buildUrl(
            "/mob/careai/$smartphoneUUID",
            mapOf("clientNumber" to clientNumber, "code" to code)
        )
        get(url, onSuccess = onSuccess, onError = onError)
    }

    /**
     * Envoie un NFC scanné au serveur
     *
     * API : POST
     * Endpoint : $BASE_URL/nfc
     *
     * @param smartphoneUUID Identifiant du client sur le serveur
     * @param nfcId       L'identifiant du tag NFC
     * @param nfcData     Les données brutes du tag NFC
     * @param onSuccess   Callback succès — reçoit le corps de réponse brut
     * @param onError     Callback erreur — reçoit un message lisible
     */
    fun postNfcData(
        smartphoneUUID: String,
        nfcId: String,
        nfcData: String,
        onSuccess: (String) -> Unit,
        onError: (String) -> Unit
    ) {
        // This route lies outside /mob, and smartphoneUUID goes only in the body, not in the path.
        val url = buildUrl("/nfc")

        val jsonBody = """
        {
          "uuid": ${JSONObject.quote(smartphoneUUID)},
          "nfcId": ${JSONObject.quote(nfcId)},
          "nfcData": ${JSONObject.quote(nfcData)}
        }
    """.trimIndent()
        postJson(url, jsonBody, onSuccess = onSuccess, onError = onError)
    }

    /**
     * Récupère un résident par son residentId et le smartphoneUUID
     *
     * API : GET
     * Endpoint : $BASE_URL/mob/resident/{smartphoneUUID}/{residentId}
     *
     * @param smartphoneUUID Identifiant du client sur le serveur
     * @param residentId     Identifiant unique du patient (résident)
     * @param clientNumber   Numéro du client
     * @param onSuccess      Callback succès — reçoit le corps de réponse brut
     * @param onError        Callback erreur — reçoit un message lisible
     */
    fun getOneResident(
        smartphoneUUID: String,
        residentId: String,
        clientNumber: String,
        onSuccess: (String) -> Unit,
        onError: (String) -> Unit
    ) {
        // residentId is a path segment, so a "/" inside it would add a segment.
        val url = buildUrl(
            "/mob/resident/$smartphoneUUID/$residentId",
            mapOf("clientNumber" to clientNumber)
        )
        get(url, onSuccess = onSuccess, onError = onError)
    }

    /**
     * Demande des renforts
     *
     * API : POST
     * Endpoint : $BASE_URL/mob/backup/{smartphoneUUID}
     *
     * @param smartphoneUUID Identifiant du client sur le serveur
     * @param clientNumber Numéro du client
     * @param room Numéro de la chambre
     * @param onSuccess      Callback succès — reçoit le corps de réponse brut
     * @param onError        Callback erreur — reçoit un message lisible
     */
    fun postNeedBackup(
        smartphoneUUID: String,
        clientNumber: String,
        room: String,
        onSuccess: (String) -> Unit,
        onError: (String) -> Unit
    ) {
        // clientNumber travels in the query string while room goes in the body.
        val url = buildUrl("/mob/backup/$smartphoneUUID", mapOf("clientNumber" to clientNumber))
        val jsonBody = """
        {
          "room": ${JSONObject.quote(room)}
        }
    """.trimIndent()
        logInfoApi("post",url,jsonBody)
        postJson(url, jsonBody, onSuccess = onSuccess, onError = onError)
    }

    /**
     * Actionne la lumière d'une chambre
     *
     * API : POST
     * Endpoint : $BASE_URL/mob/light/{smartphoneUUID}
     *
     * @param smartphoneUUID Identifiant du client sur le serveur
     * @param clientNumber Numéro du client
     * @param room Numéro de la chambre
     * @param onSuccess      Callback succès — reçoit le corps de réponse brut
     * @param onError        Callback erreur — reçoit un message lisible
     */
    fun postSwitchLight(
        smartphoneUUID: String,
        clientNumber: String,
        room: String,
        onSuccess: (String) -> Unit,
        onError: (String) -> Unit
    ) {
        val url = buildUrl("/mob/light/$smartphoneUUID", mapOf("clientNumber" to clientNumber))
        val jsonBody = """
        {
          "room": ${JSONObject.quote(room)}
        }
    """.trimIndent()
        logInfoApi("post",url,jsonBody)
        postJson(url, jsonBody, onSuccess = onSuccess, onError = onError)
    }

    /**
     * marque une absence pour le résident
     *
     * API : POST
     * Endpoint : $BASE_URL/mob/absence/{smartphoneUUID}
     *
     * @param smartphoneUUID Identifiant du client sur le serveur
     * @param clientNumber Numéro du client
     * @param residentId Identifiant du résident
     * @param absence état de l'absence
     * @param onSuccess      Callback succès — reçoit le corps de réponse brut
     * @param onError        Callback erreur — reçoit un message lisible
     */
    fun postSwitchAbsence(
        smartphoneUUID: String,
        clientNumber: String,
        residentId: String,
        absence: Boolean,
        onSuccess: (String) -> Unit,
        onError: (String) -> Unit
    ) {
        // The resident id is sent under the key "id", and absence is a JSON boolean.
        val url = buildUrl("/mob/absence/$smartphoneUUID", mapOf("clientNumber" to clientNumber))
        val jsonBody = """
        {
          "id": ${JSONObject.quote(residentId)},
          "absence": $absence
        }
    """.trimIndent()
        logInfoApi("post",url,jsonBody)
        postJson(url, jsonBody, onSuccess = onSuccess, onError = onError)
    }

    /**
     * Envoie les informations de l´Acte AGE par le collaborateur
     *
     * API : POST
     * Endpoint : $BASE_URL/mob/enactment/{smartphoneUUID}
     *
     * @param smartphoneUUID Identifiant du client sur le serveur
     * @param clientNumber Numéro du client
     * @param code code acces client smartphone
     * @param number residentId ou chambre
     * @param onSuccess      Callback succès — reçoit le corps de réponse brut
     * @param onError        Callback erreur — reçoit un message lisible
     */
    fun postEnactment(
        smartphoneUUID: String,
        clientNumber: String,
        code: String,
        number: String,
        onSuccess: (String) -> Unit,
        onError: (String) -> Unit
    ) {
        val url = buildUrl("/mob/enactment/$smartphoneUUID", mapOf("clientNumber" to clientNumber))
        val jsonBody = """
        {
          "code": ${JSONObject.quote(code)},
          "number": ${JSONObject.quote(number)}
        }
    """.trimIndent()
        logInfoApi("post",url,jsonBody)
        postJson(url, jsonBody, onSuccess = onSuccess, onError = onError)
    }

    /**
     * Informe de la prise en charge
     *
     * API : POST
     * Endpoint : $BASE_URL/mob/handling/{smartphoneUUID}
     *
     * @param smartphoneUUID Identifiant du client sur le serveur
     * @param clientNumber Numéro du client
     * @param code code acces client smartphone
     * @param number residentId ou chambre
     * @param onSuccess      Callback succès — reçoit le corps de réponse brut
     * @param onError        Callback erreur — reçoit un message lisible
     */
    fun postHandling(
        smartphoneUUID: String,
        clientNumber: String,
        code: String,
        number: String,
        onSuccess: (String) -> Unit,
        onError: (String) -> Unit
    ) {
        val url = buildUrl("/mob/handling/$smartphoneUUID", mapOf("clientNumber" to clientNumber))
        // The body has the same shape as postEnactment, and only the route differs. number is
        // quoted as a string whether it holds a resident id or a room.
        val jsonBody = """
        {
          "code": ${JSONObject.quote(code)},
          "number": ${JSONObject.quote(number)}
        }
    """.trimIndent()
        logInfoApi("post",url,jsonBody)
        postJson(url, jsonBody, onSuccess = onSuccess, onError = onError)
    }

    /**
     * actionne la porte
     *
     * API : POST
     * Endpoint : $BASE_URL/mob/door/{smartphoneUUID}
     *
     * @param smartphoneUUID Identifiant du client sur le serveur
     * @param clientNumber Numéro du client
     * @param room Numéro de la chambre
     * @param onSuccess      Callback succès — reçoit le corps de réponse brut
     * @param onError        Callback erreur — reçoit un message lisible
     */
    fun postSwitchDoor(
        smartphoneUUID: String,
        clientNumber: String,
        room: String,
        onSuccess: (String) -> Unit,
        onError: (String) -> Unit
    ) {
        val url = buildUrl("/mob/door/$smartphoneUUID", mapOf("clientNumber" to clientNumber))
        val jsonBody = """
        {
          "room": ${JSONObject.quote(room)}
        }
    """.trimIndent()
        logInfoApi("post",url,jsonBody)
        postJson(url, jsonBody, onSuccess = onSuccess, onError = onError)
    }

    /**
     * Déclenche un appel téléphonique vers une chambre ou un résident.
     *
     * API : POST
     * Endpoint : $BASE_URL/mob/phonecall/{smartphoneUUID}
     *
     * @param smartphoneUUID Identifiant du client sur le serveur
     * @param clientNumber Numéro du client
     * @param residentId residentId du résident
     * @param room Numéro de la chambre
     * @param onSuccess      Callback succès — reçoit le corps de réponse brut
     * @param onError        Callback erreur — reçoit un message lisible
     */
    fun postPhoneCall(
        smartphoneUUID: String,
        clientNumber: String,
        residentId : String,
        room: String,
        onSuccess: (String) -> Unit,
        onError: (String) -> Unit
    ) {
        val url = buildUrl("/mob/phonecall/$smartphoneUUID", mapOf("clientNumber" to clientNumber))
        // Both values are quoted as strings, even a numeric room.
        val jsonBody = """
            {
                "residentId": ${JSONObject.quote(residentId)},
                "room": ${JSONObject.quote(room)}
            }
            """.trimIndent()
        logInfoApi("post",url,jsonBody)
        postJson(url, jsonBody, onSuccess = onSuccess, onError = onError)
    }

    /**
     * Retourne les droits d´un collaborateur
     *
     * API : GET
     * Endpoint : $BASE_URL/mob/modcollabright/{uuid}
     *
     * @param uuid Identifiant du client sur le serveur
     * @param onSuccess      Callback succès — reçoit le corps de réponse brut
     * @param onError        Callback erreur — reçoit un message lisible
     */
    fun getCollaborateurRight(
        uuid: String,
        onSuccess: (String) -> Unit,
        onError: (String) -> Unit
    ) {
        val url = "$BASE_URL/mob/modcollabright/$uuid"
        logInfoApi("get",url,"")
        get(url, onSuccess = onSuccess, onError = onError)
    }

    /**
     * Retourne les présences en cours pour une chambre
     *
     * API : GET
     * Endpoint : $BASE_URL/mob/presence/{smartphoneUUID}
     *
     * @param smartphoneUUID Identifiant du client sur le serveur
     * @param clientNumber   Numéro du client
     * @param roomNumber     Numéro de la chambre
     * @param onSuccess      Callback succès — reçoit le corps de réponse brut
     * @param onError        Callback erreur — reçoit un message lisible
     */
    fun getPresence(
        smartphoneUUID: String,
        clientNumber: String,
        roomNumber: String,
        onSuccess: (String) -> Unit,
        onError: (String) -> Unit
    ) {
        // Each value is encoded on its own, so a room number containing a space is sent with %20.
        val url = buildUrl(
            "/mob/presence/$smartphoneUUID",
            mapOf("clientNumber" to clientNumber,
                          "roomNumber" to roomNumber)
        )
        get(url, onSuccess = onSuccess, onError = onError)
    }

    /**
     * Envoie le pourcentage de batterie et l'état de charge du smartphone au serveur
     *
     * API : POST
     * Endpoint : $BASE_URL/mob/status/{uuid}
     *
     * @param uuid Identifiant du client sur le serveur
     * @param battery état en pourcentage de la batterie
     * @param isCharging état de charge du smartphone
     * @param clientNumber   Numéro du client
     * @param onSuccess      Callback succès — reçoit le corps de réponse brut
     * @param onError        Callback erreur — reçoit un message lisible
     */
    fun postBatteryStatus(
        uuid: String,
        battery: Int,
        isCharging: Boolean,
        clientNumber: String,
        onSuccess: (String) -> Unit,
        onError: (String) -> Unit
    ){
        val url = buildUrl("/mob/status/$uuid", mapOf("clientNumber" to clientNumber))
        // battery is inserted as a bare number with no range check, for example 85 and true give
        // "battery": 85, "charging": true.
        val jsonBody =
            """
            {
              "battery": $battery,
              "charging": $isCharging
            }
            """.trimIndent()
        logInfoApi("post",url,jsonBody)
        postJson(url, jsonBody, onSuccess = onSuccess, onError = onError)
    }

    /**
     * Récupère les informations d'une chambre et de son résident
     *
     * API : GET
     * Endpoint : $BASE_URL/mob/residentbylocal/{smartphoneUUID}
     *
     * @param smartphoneUUID Identifiant du client sur le serveur
     * @param clientNumber   Numéro du client
     * @param roomNumber     Numéro de la chambre
     * @param onSuccess      Callback succès — reçoit le corps de réponse brut
     * @param onError        Callback erreur — reçoit un message lisible
     */
    fun getEntityByRoomNumber(
        smartphoneUUID: String,
        clientNumber: String,
        roomNumber: String,
        onSuccess: (String) -> Unit,
        onError: (String) -> Unit
    ) {
        val url = buildUrl(
            "/mob/residentbylocal/$smartphoneUUID",
            mapOf("clientNumber" to clientNumber, "roomNumber" to roomNumber)
        )
        get(url, onSuccess = onSuccess, onError = onError)
    }
}
