/*
 * Bundles many unrelated callbacks and helpers into one class: each constructor stores a type code
 * and a target object, and every method casts target to the type it expects. Only then(Task)
 * branches on type; the other methods trust target, so calling one on an instance built for
 * another purpose fails with a ClassCastException. Some instances build others: buildComponent
 * creates a type 16 handler around a provider, and fromString returns a type 9 handler.
 * Token-refresh failures, Play services task continuations, measurement log routing, cached
 * settings reading, JSON writing and reflective window-layout listeners each go through their own
 * method.
 */
package app.tasks

import activityresult.ActivityOutcome
import activityresult.ResultCallback

import analyticsbridge.DefaultEventConnector

import analyticsevents.AnalyticsEventReceiver

import appevents.AppEventListener

import auth.CodeSettings
import auth.SettingsBuilder
import auth.TokenHolder

import authimpl.RecaptchaConfigException
import authimpl.RefreshScheduler
import authimpl.SessionInfo
import authimpl.TokenRefresher
import authimpl.TokenResponse
import authimpl.UserImpl
import authimpl.UserSession

import checks.Guards

import collection.CollectionToggle

import component.ComponentGraph

import consumer.ConsumerHandler
import consumer.ConsumerSubscription

import control.ReportingController

import core.CoreApp
import core.CoreException

import factories.TripleFactory

import inject.Memoized
import inject.ValueSource

import ioutil.StreamUtils

import jsonencoding.EncoderConfig
import jsonencoding.JsonEncoderContext

import layout.LayoutCallback

import measurement.CoreHolder
import measurement.LogChannel
import measurement.MeasurementCore
import measurement.NetworkCallback
import measurement.SettingStatus
import measurement.SettingStatusCodes
import measurement.UploadHandler

import providers.FixedValueFactory
import providers.ProvidedValue
import providers.SelectorFactory

import setup.ComponentContext

import wiring.PairFactory

import android.app.Activity
import android.os.Bundle
import android.text.TextUtils
import android.util.Log

import com.android.billingclient.api.ProxyBillingActivityV2
import com.google.android.gms.internal.measurement.zzr
import com.google.android.gms.internal.play_billing.zze
import com.google.android.gms.tasks.Continuation
import com.google.android.gms.tasks.OnFailureListener
import com.google.android.gms.tasks.OnSuccessListener
import com.google.android.gms.tasks.SuccessContinuation
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.TaskCompletionSource
import com.google.android.gms.tasks.Tasks
import com.google.android.material.behavior.SwipeDismissBehavior
import com.google.android.material.button.MaterialButtonToggleGroup
import com.google.android.recaptcha.RecaptchaAction
import com.google.android.recaptcha.RecaptchaTasksClient
import com.google.firebase.auth.FirebaseAuth

import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.io.StringWriter
import java.io.Writer
import java.lang.reflect.Field
import java.lang.reflect.Proxy
import java.util.concurrent.ConcurrentHashMap

import kotlin.jvm.internal.ClassReference

import org.json.JSONObject

/**
 * Multi-purpose callback whose behaviour depends on [type]; [target] holds the
 * object the selected behaviour works on.
 */
class TaskHandler :
    ResultCallback,
    zzr,
    NetworkCallback,
    AppEventListener,
    ValueSource,
    Continuation<Any?, Any?>,
    OnFailureListener,
    OnSuccessListener<Any?>,
    AnalyticsEventReceiver,
    SuccessContinuation<Any?, Any?> {

    /**
     * Only then(Task) reads this code. Every other method selects its behaviour purely by casting
     * target.
     */
    @JvmField
    var type: Int = 0

    /**
     * Cast by each method to the interface or class it needs, so it must match the constructor
     * used for the intended behaviour.
     */
    @JvmField
    var target: Any? = null

    constructor() {
        this.type = 15
    }

    /**
     * Types 7 and 8 start with a null target, and any other type gets a fresh empty
     * ConcurrentHashMap. For example, type 3 built this way holds a map, not a JSONObject.
     */
    constructor(type: Int) {
        this.type = type
        when (type) {
            7, 8 -> {
                this.target = null
            }
            else -> {
                this.target = ConcurrentHashMap<Any, Any>()
            }
        }
    }

    constructor(type: Int, target: Any?) {
        this.type = type
        this.target = target
    }

    /**
     * Type 27 points target at the settings file inside the directory held by component.cache,
     * which readCachedSettings later opens. The cast fails unless cache holds a File at this
     * point.
     */
    constructor(component: ComponentGraph) {
        this.type = 27
        this.target = File(component.cache as File, "com.crashlytics.settings.json")
    }

    /**
     * Sets the alpha fade to run from 0.1 to 0.6 of the swipe distance and sets swipeDirection to
     * 0 on the given behaviour.
     */
    constructor(behavior: SwipeDismissBehavior<*>) {
        this.type = 14
        // Type 14 leaves target null.
        behavior.alphaStartSwipeDistance = 0.1f
        behavior.alphaEndSwipeDistance = 0.6f
        behavior.swipeDirection = 0
    }

    constructor(group: MaterialButtonToggleGroup) : this(group, 12)

    /**
     * Type 2 with the loader as target, which addLayoutListener and loadConsumerClass both need.
     */
    constructor(target: ClassLoader) : this(target, 2)

    constructor(target: Any?, type: Int) {
        this.type = type
        this.target = target
    }

    /**
     * Type 17 makes the field accessible once here, so reflective access to it through target
     * needs no further setup.
     */
    constructor(field: Field) {
        this.type = 17
        this.target = field
        field.isAccessible = true
    }

    /**
     * The flags argument is ignored, so this behaves exactly like the single-argument Field
     * constructor.
     */
    @Suppress("UNUSED_PARAMETER")
    constructor(field: Field, flags: Int) : this(field)

    constructor(target: JSONObject) : this(target, 3)

    /**
     * Passes every argument unchanged to target's UploadHandler.
     */
    override fun forwardLog(source: String?, status: Int, error: Throwable?, body: ByteArray?, headers: Map<*, *>?) {
        (target as UploadHandler).handleResponse(source, status, error, body, headers)
    }

    /**
     * Delegates to target's ValueSource. A null result is turned into a NullPointerException, so
     * callers never receive null.
     */
    override fun get(): Any =
        (target as ValueSource).get() as ProvidedValue?
            ?: throw NullPointerException("Cannot return null from a non-@Nullable @Provides method")

    /**
     * Forwards the bundle to target's connector with the fixed arguments "clx" and "_ae".
     */
    override fun logAppEvent(bundle: Bundle) {
        (target as DefaultEventConnector).logEvent("clx", "_ae", bundle)
    }

    /**
     * Sends the response code read from the returned intent data to the proxy activity's result
     * receiver, logs non-success outcomes, then finishes the activity.
     */
    override fun onAlternativeBillingResult(result: Any?) {
        val proxy = target as ProxyBillingActivityV2
        val activityResult = result as ActivityOutcome
        val data = activityResult.data
        // The code is read once before sending, so the receiver and the log message report the
        // same value.
        val responseCode = zze.zzf(data, "ProxyBillingActivityV2").responseCode
        val sender = proxy.resultReceiver
        // Without a receiver nothing is sent, but the activity still finishes below.
        if (sender != null) {
            sender.send(responseCode, data?.extras)
        }
        val resultCode = activityResult.resultCode
        // A result code other than RESULT_OK, or a nonzero response code, is only logged, not
        // treated as fatal.
        if (resultCode != Activity.RESULT_OK || responseCode != 0) {
            zze.zzl("ProxyBillingActivityV2", "Alternative billing only dialog finished with resultCode $resultCode and billing's responseCode: $responseCode")
        }
        // Runs on every path, whether or not the result was successful.
        proxy.finish()
    }

    /**
     * Holding the controller's monitor across checkState and the toggle keeps the check and the
     * change together relative to enableReporting and any other code locking the same controller.
     */
    fun disableReporting() {
        val controller = target as ReportingController
        synchronized(controller) {
            controller.checkState()
            (controller.settings as CollectionToggle).setEnabled(false)
        }
    }

    /**
     * Same locking as disableReporting, but sets collection to enabled.
     */
    fun enableReporting() {
        val controller = target as ReportingController
        synchronized(controller) {
            controller.checkState()
            (controller.settings as CollectionToggle).setEnabled(true)
        }
    }

    /**
     * Delegates to writeJson. On IOException it returns whatever had been written before the
     * failure.
     */
    fun toJsonString(payload: Any?): String {
        val writer = StringWriter()
        try {
            writeJson(payload, writer)
        } catch (_: IOException) {
            // Writing into a StringWriter does not fail in practice.
        }
        return writer.toString()
    }

    /**
     * Only a CoreException reschedules a refresh. Any other exception is ignored.
     */
    override fun onFailure(exception: Exception) {
        if (exception is CoreException) {
            val logger = TokenRefresher.logger
            logger.log("Failure to refresh token; scheduling refresh after failure")
            val scheduler = target as RefreshScheduler
            val refresher = scheduler.refresher
            // Doubles the delay up to 960 seconds; unknown delays restart at 30 seconds.
            val nextDelay = when (refresher.delaySeconds.toInt()) {
                // Worked values: 120 becomes 240, and 480 becomes 960, which then stays at 960.
                // Because the delay is compared via toInt, a value like 45 falls to the else
                // branch and restarts at 30.
                30, 60, 120, 240, 480 -> 2L * refresher.delaySeconds
                960 -> 960L
                else -> 30L
            }
            refresher.delaySeconds = nextDelay
            // Stored as an absolute wall-clock time. For example, a 60 second delay gives now plus
            // 60000 ms.
            refresher.nextRefreshMillis = System.currentTimeMillis() + nextDelay * 1_000
            logger.log("Scheduling refresh for ${refresher.nextRefreshMillis}")
            // delaySeconds already holds nextDelay here, so the posted delay equals nextDelay
            // times 1000 ms.
            refresher.handler.postDelayed(refresher.refreshTask, refresher.delaySeconds * 1_000)
        }
    }

    /**
     * Completes target's source with a TokenResponse wrapping the string, with its other two
     * fields null. TaskCompletionSource.setResult throws if the source was already completed.
     */
    override fun onSuccess(result: Any?) {
        val json = result as String
        @Suppress("UNCHECKED_CAST")
        val taskCompletionSource = target as TaskCompletionSource<Any>
        taskCompletionSource.setResult(TokenResponse(json, null, null))
    }

    /**
     * Ignores its input and always returns an already-completed task holding true.
     */
    override fun then(result: Any?): Task<Any?> {
        return Tasks.forResult<Any?>(true)
    }

    /**
     * Type 18 builds session info, type 20 runs a reCAPTCHA action, and every other type requests
     * a code using the task's token.
     */
    override fun then(task: Task<Any?>): Any? {
        return when (type) {
            18 -> {
                // A failed task is passed on as a failed task carrying the same exception.
                if (!task.isSuccessful) {
                    Tasks.forException<Any?>(task.exception!!)
                } else {
                    val token = (task.result as TokenHolder).token
                    val user = (target as UserSession).user
                    Guards.requireNonEmpty(token)
                    val info = SessionInfo()
                    info.token = token
                    info.user = user
                    Tasks.forResult(info)
                }
            }
            // On success the client from the task executes target's action. On failure, only
            // RecaptchaConfigException is swallowed into a successful task; all other errors stay
            // failures.
            20 -> {
                if (task.isSuccessful) {
                    (task.result as RecaptchaTasksClient).executeTask(target as RecaptchaAction)
                } else {
                    val exception = task.exception
                    Guards.requireNonNull(exception)
                    if (exception is RecaptchaConfigException) {
                        if (Log.isLoggable("RecaptchaHandler", Log.INFO)) {
                            Log.i(
                                "RecaptchaHandler",
                                "Ignoring error related to fetching recaptcha config - " + exception.message
                            )
                        }
                        Tasks.forResult("")
                    } else {
                        Tasks.forException<Any?>(exception!!)
                    }
                }
            }
            else -> {
                // Unlike the branches above, the task's success is not checked, so reading result
                // from a failed task throws instead of returning a failed task.
                val result = task.result as TokenHolder
                val instance = FirebaseAuth.getInstance(CoreApp.named((target as UserImpl).appName))
                val token = result.token
                Guards.requireNonNull(token)
                Guards.requireNonEmpty(token)
                val languageCode = instance.languageCode
                val settings: CodeSettings?
                if (languageCode != null) {
                    settings = CodeSettings(SettingsBuilder(0))
                    settings.languageCode = languageCode
                } else {
                    settings = null
                }
                // The backend call's return value becomes the continuation's result.
                instance.backend.zza(instance.app, settings, token)
            }
        }
    }

    /**
     * Maps level minus one to a channel: level 1 goes to debug, 2 to an error channel, 4 to
     * verbose, and 5 to a warning channel. Level 3 and any other value go to info. For levels 2
     * and 5, fromService takes precedence, then unreported messages go to the local channel, and
     * the rest go to the plain one.
     */
    override fun zza(level: Int, message: String?, args: List<Any?>, fromService: Boolean, reported: Boolean) {
        val channel: LogChannel
        when (level - 1) {
            0 -> {
                val logger = ((target as CoreHolder).core as MeasurementCore).logger
                // Every branch checks that the logger is initialized before taking a channel from
                // it.
                MeasurementCore.checkInitialized(logger)
                channel = logger.debug
            }
            1 -> {
                val core = (target as CoreHolder).core as MeasurementCore
                if (fromService) {
                    val logger = core.logger
                    MeasurementCore.checkInitialized(logger)
                    channel = logger.serviceError
                } else if (!reported) {
                    val logger = core.logger
                    MeasurementCore.checkInitialized(logger)
                    channel = logger.localError
                } else {
                    val logger = core.logger
                    MeasurementCore.checkInitialized(logger)
                    channel = logger.error
                }
            }
            3 -> {
                val logger = ((target as CoreHolder).core as MeasurementCore).logger
                MeasurementCore.checkInitialized(logger)
                channel = logger.verbose
            }
            4 -> {
                val core = (target as CoreHolder).core as MeasurementCore
                if (fromService) {
                    val logger = core.logger
                    MeasurementCore.checkInitialized(logger)
                    channel = logger.serviceWarning
                } else if (!reported) {
                    val logger = core.logger
                    MeasurementCore.checkInitialized(logger)
                    channel = logger.localWarning
                } else {
                    val logger = core.logger
                    MeasurementCore.checkInitialized(logger)
                    channel = logger.warning
                }
            }
            else -> {
                val logger = ((target as CoreHolder).core as MeasurementCore).logger
                MeasurementCore.checkInitialized(logger)
                channel = logger.info
            }
        }
        // One to three arguments select the matching overload. Zero or more than three log the
        // message alone, so extra arguments are dropped. The single-argument form takes the value
        // before the message.
        when (args.size) {
            1 -> channel.logValue(args[0], message)
            2 -> channel.logPair(message, args[0], args[1])
            3 -> channel.logTriple(message, args[0], args[1], args[2])
            else -> channel.log(message)
        }
    }

    /**
     * Requires a ComponentContext in target; null throws IllegalStateException. Each provider is
     * built from fields assigned earlier, so reordering these steps would pass unset fields into
     * factories.
     */
    fun buildComponent(): ComponentGraph {
        val context = target as ComponentContext?
            ?: throw IllegalStateException("${ComponentContext::class.java.canonicalName} must be set")
        val component = ComponentGraph()
        // The graph refers to itself through this field.
        component.self = component
        val contextProvider = FixedValueFactory(context)
        component.inputFactory = contextProvider
        val settingsCacheProvider = Memoized.wrap(SelectorFactory(contextProvider, 1))
        component.cache = settingsCacheProvider
        val reportManagerPreconditionsProvider =
            Memoized.wrap(PairFactory(28, component.inputFactory as ValueSource, settingsCacheProvider))
        component.preconditions = reportManagerPreconditionsProvider
        val fileStoreProvider = Memoized.wrap(SelectorFactory(component.inputFactory as ValueSource, 0))
        component.fileStore = fileStoreProvider
        val sessionReportingCoordinatorProvider =
            Memoized.wrap(
                TripleFactory(
                    component.preconditions as ValueSource,
                    fileStoreProvider,
                    component.inputFactory as ValueSource,
                    21
                )
            )
        component.coordinator = sessionReportingCoordinatorProvider
        val crashlyticsControllerProvider =
            Memoized.wrap(TaskHandler(sessionReportingCoordinatorProvider, 16))
        component.controller = crashlyticsControllerProvider
        return component
    }

    /**
     * Returns null when the file is missing or when reading or parsing fails, logging each case.
     * The finally block runs even on the early return, when the stream is still null.
     */
    fun readCachedSettings(): JSONObject? {
        if (Log.isLoggable("FirebaseCrashlytics", Log.DEBUG)) {
            Log.d("FirebaseCrashlytics", "Checking for cached settings...")
        }
        var fileInputStream: FileInputStream? = null
        return try {
            val settingsFile = target as File
            if (!settingsFile.exists()) {
                if (Log.isLoggable("FirebaseCrashlytics", Log.VERBOSE)) {
                    Log.v("FirebaseCrashlytics", "Settings file does not exist.")
                }
                return null
            }
            fileInputStream = FileInputStream(settingsFile)
            val fileContent = StreamUtils.readFully(fileInputStream)
            // The whole file must be one JSON object. Malformed content throws and is caught
            // below, yielding null.
            JSONObject(fileContent)
        } catch (ex: Exception) {
            Log.e("FirebaseCrashlytics", "Failed to fetch cached settings", ex)
            null
        } finally {
            StreamUtils.closeOrLog(fileInputStream, "Error while closing settings cache file.")
        }
    }

    /**
     * target supplies the object encoders, value encoders, fallback encoder and null policy.
     * finish runs before flush so all encoded output reaches the writer.
     */
    @Throws(IOException::class)
    fun writeJson(payload: Any?, writer: Writer) {
        val settings = target as EncoderConfig
        val jsonWriter = JsonEncoderContext(
            writer,
            settings.objectEncoders,
            settings.valueEncoders,
            settings.fallbackEncoder,
            settings.ignoreNulls
        )
        jsonWriter.encode(payload)
        jsonWriter.finish()
        jsonWriter.writer.flush()
    }

    /**
     * Creates a dynamic proxy implementing the Consumer type loaded through target, registers it
     * on obj by reflection, and returns a subscription holding the matching remove method and the
     * same proxy so it can be unregistered.
     */
    fun addLayoutListener(
        obj: Any,
        clazz: ClassReference,
        activity: Activity,
        callback: LayoutCallback
    ): ConsumerSubscription {
        val proxyHandler = ConsumerHandler(clazz, callback)
        val classLoader = target as ClassLoader
        val proxy = Proxy.newProxyInstance(
            classLoader,
            arrayOf<Class<*>?>(loadConsumerClass()),
            proxyHandler
        )

        val componentClass = obj.javaClass
        val consumerClass = loadConsumerClass()
        // Looked up on obj's runtime class. A missing method throws NoSuchMethodException, and
        // invocation failures propagate.
        val addMethod = componentClass.getMethod("addWindowLayoutInfoListener", Activity::class.java, consumerClass)
        addMethod.invoke(obj, activity, proxy)

        val removeMethod = obj.javaClass.getMethod("removeWindowLayoutInfoListener", loadConsumerClass())
        return ConsumerSubscription(removeMethod, obj, proxy)
    }

    /**
     * Loading by name through target; a ClassNotFoundException propagates to the caller.
     */
    fun loadConsumerClass(): Class<*> {
        return (target as ClassLoader).loadClass("java.util.function.Consumer")
    }

    companion object {
        /**
         * Null, empty, or multi-character input maps to UNINITIALIZED, and a single character is
         * decoded by fromChar. For example, "ab" gives UNINITIALIZED. The status becomes the
         * target of a type 9 handler.
         */
        @JvmStatic
        fun fromString(payload: String?): TaskHandler {
            val status =
                if (TextUtils.isEmpty(payload) || payload!!.length > 1) {
                    SettingStatus.UNINITIALIZED
                } else {
                    SettingStatusCodes.fromChar(payload[0])
                }
            return TaskHandler(status, 9)
        }
    }
}
