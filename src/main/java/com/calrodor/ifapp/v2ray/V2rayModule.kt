/*
 * Bridges a React Native app to a VPN service and emits the service's replies to JavaScript as
 * events. `doPrepare` asks for VPN consent through the current activity and saves the promise.
 * `vpnResultReceiver` settles that promise when the result broadcast arrives. `startV2Ray` and
 * `stopV2Ray` start and stop the service. `mMsgReceiver` turns the service's numbered messages
 * into `isRunning` updates, cached delays and events. `testAllRealPing` builds configs on a
 * coroutine and counts results down through `taskCount` to a final `EventTestSuccess`. All three
 * receivers are registered only by `startListenBroadcast`, so it must run before any of these
 * replies can arrive.
 */
package com.calrodor.ifapp.v2ray

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.VpnService
import android.os.Build
import android.util.Log
import androidx.core.content.ContextCompat
import androidx.lifecycle.MutableLiveData
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import com.calrodor.ifapp.MainActivity
import com.calrodor.ifapp.v2ray.service.V2RayVpnService
import com.calrodor.ifapp.v2ray.util.AngConfigManager
import com.calrodor.ifapp.v2ray.util.CallbackWorker
import com.calrodor.ifapp.v2ray.util.MessageUtil
import com.calrodor.ifapp.v2ray.util.MmkvManager
import com.calrodor.ifapp.v2ray.util.Utils
import com.calrodor.ifapp.v2ray.util.V2rayConfigUtil
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableArray
import com.facebook.react.bridge.WritableMap
import com.facebook.react.modules.core.DeviceEventManagerModule
import com.google.android.gms.ads.identifier.AdvertisingIdClient
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.google.gson.Gson
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class V2rayModule(context: ReactApplicationContext) : ReactContextBaseJavaModule(context) {

    /**
     * Holds at most one outstanding consent request. `doPrepare` sets it, and `vpnResultReceiver`
     * clears it after settling. While it is non-null, any further `doPrepare` that needs consent
     * is rejected with `PENDING_REQUEST`.
     */
    private var pendingPromise: Promise? = null
    /**
     * The scope defaults to the IO dispatcher, but `testAllRealPing` overrides that with
     * `Dispatchers.Default` for its work.
     */
    private val v2rayModuleScope : CoroutineScope by lazy {
        CoroutineScope(Dispatchers.IO)
    }
    /**
     * Written only by `mMsgReceiver` for keys 11, 12, 31, 32 and 41, and read by `getVpnStatus`.
     * It stays null until the first such message arrives, and `getVpnStatus` reports null as
     * stopped.
     */
    val isRunning: MutableLiveData<Boolean> by lazy {
        MutableLiveData<Boolean>()
    }

    // Broadcast receiver to receive the VPN authorization result
    private val vpnResultReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            if (intent?.action == "com.calrodor.ifapp.VPN_RESULT") {
                // A broadcast without the `resultCode` extra defaults to `RESULT_CANCELED`, so it
                // is treated as a denial.
                val resultCode = intent.getIntExtra("resultCode", Activity.RESULT_CANCELED)
                val isGranted = resultCode == Activity.RESULT_OK

                Log.d("V2rayModule", "Received VPN authorization result: $isGranted")
                // With no saved promise, the result is only logged.
                pendingPromise?.let {
                    if (isGranted) {
                        it.resolve(true)
                    } else {
                        it.reject("VPN_DENIED", "User denied VPN permission")
                    }
                    // Clearing the promise is what lets the next `doPrepare` request consent
                    // again.
                    pendingPromise = null
                }
            }
        }
    }

    private val callBackReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            // Any broadcast on this action is forwarded to JavaScript as `CallBackEvent`, whatever
            // sent it.
            if (intent?.action == "com.calrodor.ifapp.CALLBACK_ACTION") {
                Log.d("V2rayModule", "Callback triggered after delay")
                val params = Arguments.createMap().apply {
                    putString("status", "callback_executed")
                }
                sendEvent(reactApplicationContext, "CallBackEvent", params)
            }
        }
    }

    /**
     * Receivers registered with `RECEIVER_NOT_EXPORTED` only get broadcasts from this app. Events
     * from the service, consent results and callbacks are lost until this method has run.
     */
    fun startListenBroadcast() {
        Log.d("V2rayModule", "startListenBroadcast ")

        val mFilter = IntentFilter("com.calrodor.ifapp.action.activity")
        val vpnFilter = IntentFilter("com.calrodor.ifapp.VPN_RESULT")
        val callbackFilter = IntentFilter("com.calrodor.ifapp.CALLBACK_ACTION")

        ContextCompat.registerReceiver(reactApplicationContext, mMsgReceiver, mFilter, ContextCompat.RECEIVER_NOT_EXPORTED)
        // Register VPN receiver
        ContextCompat.registerReceiver(reactApplicationContext, vpnResultReceiver, vpnFilter, ContextCompat.RECEIVER_NOT_EXPORTED)
        // This call has no scheduler argument, so `onReceive` runs on the main thread. That is
        // what lets `mMsgReceiver` set `isRunning.value` directly.
        ContextCompat.registerReceiver(reactApplicationContext, callBackReceiver, callbackFilter, ContextCompat.RECEIVER_NOT_EXPORTED)

        // Message 1 to the service
        MessageUtil.sendMsg2Service(reactApplicationContext, 1, "")
    }

    /**
     * JavaScript reaches this module under this name.
     */
    override fun getName(): String {
        return "V2rayModule"
    }

    /**
     * Runs synchronously on the JavaScript thread and only writes a log line.
     */
    @ReactMethod(isBlockingSynchronousMethod = true)
    fun createCalendarEvent(name: String, location: String) {
        // mock calendar event creation
        Log.d("V2rayModule", "Create event called with name: " + name
                + " and location: " + location)
    }

    @ReactMethod
    fun isGooglePlayServicesAvailable(promise: Promise) {
        val googleAPI = GoogleApiAvailability.getInstance()
        val result = googleAPI.isGooglePlayServicesAvailable(reactApplicationContext)
        // Resolves true only for `SUCCESS`. Any other status, such as missing or outdated
        // services, resolves false.
        promise.resolve(result == ConnectionResult.SUCCESS)
    }

    @ReactMethod
    fun cancelTask(promise: Promise) {
        // Uses the same tag as `scheduleTask`. The promise resolves with the fixed message even
        // when no work was pending.
        WorkManager.getInstance(reactApplicationContext).cancelAllWorkByTag("my_task")
        promise.resolve("任务已取消")
    }

    @ReactMethod
    fun scheduleTask(delayInSeconds: Int, promise: Promise) {
        // Cancelling first leaves at most one pending job with this tag. For example,
        // `scheduleTask(30)` followed by `scheduleTask(10)` keeps only the 10-second job.
        WorkManager.getInstance(reactApplicationContext).cancelAllWorkByTag("my_task")
        Log.d("V2rayModule", "Scheduling callback with delay: $delayInSeconds seconds")
        val workRequest = OneTimeWorkRequest.Builder(CallbackWorker::class.java)
            .setInitialDelay(delayInSeconds.toLong(), TimeUnit.SECONDS)
            .addTag("my_task")
            .build()

        WorkManager.getInstance(reactApplicationContext).enqueue(workRequest)

        // Resolves once the request is enqueued, not when the worker runs.
        promise.resolve("Task scheduled successfully")
    }

    /**
     * Emits through React Native's device event emitter. JavaScript listeners get `eventName` with
     * `params`, which may be null.
     */
    private fun sendEvent(reactContext: ReactContext, eventName: String, params: WritableMap?) {
        reactContext
            .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
            .emit(eventName, params)
    }

    @ReactMethod
    fun getDeviceId(promise: Promise) {
        Log.d("V2rayModule", "getDeviceId...")
        try {
            // `getAdvertisingIdInfo` blocks, and React methods run off the main thread. Any
            // exception, including missing Play services, switches to the `DeviceUUIDHelper`
            // value.
            val adInfo = AdvertisingIdClient.getAdvertisingIdInfo(reactApplicationContext)
            promise.resolve(adInfo.getId())
        } catch (e: Exception) {
            // AdvertisingIdClient need Google Play service
            Log.e("V2rayModule", "AdvertisingIdClient failed, falling back to Android ID", e)
            val id = DeviceUUIDHelper.getDeviceUUID(reactApplicationContext);
            promise.resolve(id)
        }

    }

    @ReactMethod
    fun isEnableAD(promise: Promise) {
        Log.d("V2rayModule", "isEnableAD...")
        try {
            // Only success matters here. The ID is read and discarded, so the promise resolves
            // true whenever the lookup throws nothing.
            val adInfo = AdvertisingIdClient.getAdvertisingIdInfo(reactApplicationContext)
            adInfo.getId();
            promise.resolve(true)
        } catch (e: Exception) {
            Log.e("V2rayModule", "AdvertisingIdClient failed, falling back to Android ID", e)
            // The helper's result is discarded, and the promise resolves false either way.
            DeviceUUIDHelper.getDeviceUUID(reactApplicationContext);
            promise.resolve(false)
        }
    }


    @ReactMethod
    fun getConfigByUri(uri: String, promise: Promise) {
        Log.d("V2rayModule", "getConfigByUri...")
        // A null result means the URI could not be imported, and JavaScript gets the `err`
        // rejection.
        val config = AngConfigManager.importConfig(uri)
        if (config == null) {
            promise.reject("err", "import fail")
        } else {
            val gson = Gson()
            // The imported config object is returned to JavaScript as a JSON string.
            val jsonString = gson.toJson(config)
            promise.resolve(jsonString)
            Log.d("V2rayModule", "getConfigByUri => imported")
        }
    }

    @ReactMethod
    fun doPrepare(promise: Promise) {
        Log.d("V2rayModule", "checkVpn (async)...")
        // Stops any running service before checking consent, so each preparation begins from a
        // stopped service.
        Utils.stopVService(reactApplicationContext)

        val activity = currentActivity
        if (activity == null) {
            Log.e("V2rayModule", "No current activity available")
            promise.reject("NO_ACTIVITY", "No current activity available")
            return
        }
        // `VpnService.prepare` returns null when the app already holds VPN consent. Otherwise it
        // returns the intent for the system consent dialog.
        val intent = VpnService.prepare(activity)

        if (intent == null) {
            // VPN is already authorized
            Log.d("V2rayModule", "VPN already prepared")
            promise.resolve(true)
        } else {
            // VPN needs authorization
            Log.d("V2rayModule", "Requesting VPN permission")

            // Save the promise to handle the result later
            if (pendingPromise != null) {
                // A request is already pending, so reject the new one
                promise.reject("PENDING_REQUEST", "Another VPN permission request is already in progress")
                return
            }
            // From here the promise stays unsettled until a `VPN_RESULT` broadcast reaches
            // `vpnResultReceiver`.
            pendingPromise = promise

            // Call the existing doVpnLaunch method
            if (activity is MainActivity) {
                Log.d("V2rayModule", "Calling doVpnLaunch...")
                activity.doVpnLaunch(intent) // Call the activity's doVpnLaunch method to pass the intent.
            } else {
                Log.e("V2rayModule", "Current activity is not MainActivity")
                // Cleared before rejecting, so this failure does not block later `doPrepare` calls
                // with `PENDING_REQUEST`.
                pendingPromise = null
                promise.reject("INVALID_ACTIVITY", "Current activity is not MainActivity")
            }
        }
    }

    @ReactMethod
    fun startV2Ray(config: String) {
        Log.d("V2rayModule", "startV2Ray")
        // The config string goes to the service unchanged as the `config` extra.
        val intent = Intent(reactApplicationContext, V2RayVpnService::class.java)
        intent.putExtra("config", config)

        // Above `N_MR1` means API 26 or later, where a background app must use
        // `startForegroundService`. The service then has to call `startForeground` promptly.
        if(Build.VERSION.SDK_INT > Build.VERSION_CODES.N_MR1){
            reactApplicationContext.startForegroundService(intent)
            Log.e("V2rayModule","startV2Ray startForegroundService------------------------------->")
        }else {
            reactApplicationContext.startService(intent)
            Log.e("V2rayModule","startV2Ray startService------------------------------->")
        }
    }

    @ReactMethod
    fun stopV2Ray() {
        Log.d("V2rayModule", "stopV2Ray...")
        // Returns at once. `isRunning` changes only when the service broadcasts a state message.
        Utils.stopVService(reactApplicationContext)
    }

    @ReactMethod
    fun getVpnStatus(promise: Promise) {
        // Comparing with true treats null, before any state message, as stopped.
        if(isRunning.value == true){
            promise.resolve("running")
        }else{
            promise.resolve("stoped")
        }
    }

    @ReactMethod
    fun copyTheInviteCode(code: String) {
        // The cast throws if no clipboard service is returned.
        val clipboard = ContextCompat.getSystemService(reactApplicationContext, ClipboardManager::class.java) as ClipboardManager
        val clip = ClipData.newPlainText("label", code)
        clipboard.setPrimaryClip(clip)
    }

    /**
     * -1 when nothing is cached for the id
     *
     * other normal
     */
    @ReactMethod(isBlockingSynchronousMethod = true)
    fun getCacheRealPingById(guid: String) : Double {
        // Cases 71 and 73 of `mMsgReceiver` write delays through `encodeServerTestDelayMillis`. A
        // guid with no stored info returns -1.0.
        val config = MmkvManager.decodeServerAffiliationInfo(guid)
        if(config == null) {
            return -1.0
        }
        return  config.testDelayMillis.toDouble();
    }

    @ReactMethod
    fun testAllRealPing(
        configList: ReadableArray,
        type: String
    ){
        // Message 72 carrying `type` is sent before any item is prepared or sent.
        MessageUtil.sendMsg2TestService(reactApplicationContext, 72, type)

        v2rayModuleScope.launch(Dispatchers.Default) {
            // `toArrayList` turns the bridge array into plain lists and maps. Each item is
            // expected to be a map with string `id` and `content`.
            val configListToTest = configList.toArrayList()

            val formatConfigList = mutableListOf<Pair<String, Any?>>()

            for(configItem: Any? in configListToTest) {

                configItem as Map<String, String>

                // A missing `id` becomes an empty string. A missing `content` is passed to
                // `importConfig` as null.
                val configId = configItem["id"] ?: "";
                val configContent = configItem["content"]

                Log.d("V2rayModule", "configId ===> ${configId}")
                val config = AngConfigManager.importConfig(configContent)
                // Items that fail to import or to build a config are skipped, so they do not count
                // toward `taskCount`.
                if(config == null) {
                    continue
                }

                val data = V2rayConfigUtil.getV2rayConfig(reactApplicationContext, config)

                if (!data.status) {
                    // 失败
                    continue
                }

                formatConfigList.add(Pair(configId, data.content))
            }

            // Set before any message 7 is sent, so each result can count down from it. For
            // example, 5 items with 2 failures give 3, and `EventTestSuccess` follows the third
            // key-71 result.
            this@V2rayModule.taskCount = formatConfigList.size
            // With nothing to test, no result can end the batch, so it ends here.
            if (formatConfigList.isEmpty()) {
                sendEvent(reactApplicationContext, "EventTestSuccess", Arguments.createMap().apply { putString("status", "ok") })
            }

            for(formatConfig in formatConfigList) {
                // Each id and config pair is sent as its own message 7.
                MessageUtil.sendMsg2TestService(reactApplicationContext, 7, formatConfig)
            }
        }
    }

    /**
     * -1 means no batch is running. Case 71 decrements it only while it is positive, so after a
     * batch it stays at zero.
     */
    var taskCount = -1

    /**
     * Receives state and measurement messages from the service
     */
    private val mMsgReceiver = object : BroadcastReceiver() {
        override fun onReceive(ctx: Context?, intent: Intent?) {
            // A missing `key` reads as 0, and a null intent gives null. Neither matches a branch,
            // so the broadcast is ignored.
            val key = intent?.getIntExtra("key", 0)
            when (key) {
                // Keys 11 and 12 only update `isRunning`. Keys 31, 32 and 41 also emit
                // `EventState` with states "0", "-1" and "1".
                11 -> {
                    this@V2rayModule.isRunning.value = true
                    Log.d("V2rayModule", "AppConfig.MSG_STATE_RUNNING: ${ this@V2rayModule.isRunning.value.toString()}")
                }

                12 -> {
                    this@V2rayModule.isRunning.value = false
                    Log.d("V2rayModule", "AppConfig.MSG_STATE_NOT_RUNNING: ${ this@V2rayModule.isRunning.value.toString()}")
                }

                31 -> {
                    this@V2rayModule.isRunning.value = true
                    Log.d("V2rayModule", "AppConfig.MSG_STATE_START_SUCCESS: ${ this@V2rayModule.isRunning.value.toString()}")
                    val params = Arguments.createMap().apply {
                        putString("state", "0")
                    }
                    sendEvent(reactApplicationContext, "EventState", params)
                }

                32 -> {
                    this@V2rayModule.isRunning.value = false
                    Log.d("V2rayModule", "AppConfig.MSG_STATE_START_FAILURE: ${ this@V2rayModule.isRunning.value.toString()}")
                    val params = Arguments.createMap().apply {
                        putString("state", "-1")
                    }
                    sendEvent(reactApplicationContext, "EventState", params)
                }

                41 -> {
                    this@V2rayModule.isRunning.value = false
                    Log.d("V2rayModule", "AppConfig.MSG_STATE_STOP_SUCCESS: ${ this@V2rayModule.isRunning.value.toString()}")
                    val params = Arguments.createMap().apply {
                        putString("state", "1")
                    }
                    sendEvent(reactApplicationContext, "EventState", params)
                }

                // A successful delay measurement is only logged.
                61 -> {
                    Log.d("V2rayModule", "AppConfig.MSG_MEASURE_DELAY_SUCCESS: content = ${intent!!.getStringExtra("content")}")
                }

                71 -> {
                    // The extra is expected to be a serialized `Pair` of config id and delay in
                    // milliseconds.
                    val resultPair = intent!!.getSerializableExtra("content") as Pair<String, Long>

                    MmkvManager.encodeServerTestDelayMillis(resultPair.first, resultPair.second)
                    val params = Arguments.createMap().apply {
                        putString("speed", resultPair.second.toString())
                        putString("id", resultPair.first)
                    }

                    sendEvent(reactApplicationContext, "EventPing", params)

                    //  广播到了多次, 只是为了得到最后结果
                    if(this@V2rayModule.taskCount > 0) {
                        // With `taskCount` 3, results bring it to 2, 1 and 0, and only the third
                        // emits `EventTestSuccess`. Results arriving when no batch is running emit
                        // only `EventPing`.
                        this@V2rayModule.taskCount--
                        if(this@V2rayModule.taskCount == 0) {
                            val events = Arguments.createMap().apply {
                                putString("status", "ok")
                            }

                            sendEvent(reactApplicationContext, "EventTestSuccess", events)
                        }
                    }

                    Log.d("V2rayModule", "AppConfig.MSG_MEASURE_CONFIG_SUCCESS: resultPair.first = ${resultPair.first } resultPair.second=${ resultPair.second}")
                }
                73 -> {
                    // A single-ping result is cached the same way as key 71 and answered with
                    // `EventOncePing`. It never touches `taskCount`.
                    val data = intent!!.getSerializableExtra("content") as Pair<String, Long>

                    MmkvManager.encodeServerTestDelayMillis(data.first, data.second)

                    val params = Arguments.createMap().apply {
                        putString("speed", data.second.toString())
                        putString("status", "ok")
                        putString("id", data.first)
                    }

                    sendEvent(reactApplicationContext, "EventOncePing", params)
                }
            }
        }
    }
}
