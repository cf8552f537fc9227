/*
 * Drives TaskHandler's activity-side callbacks under Robolectric. The cases are an alternative
 * billing result that must finish a billing proxy activity and reach its result receiver, a
 * proxied layout listener on a window layout component, swipe-dismiss setup, and making a private
 * field readable.
 */
package app.tasks

import activityresult.ActivityOutcome
import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.os.ResultReceiver
import androidx.window.extensions.layout.WindowLayoutComponent
import com.android.billingclient.api.ProxyBillingActivityV2
import com.google.android.material.behavior.SwipeDismissBehavior
import kotlin.jvm.internal.ClassReference
import layout.LayoutCallback
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class ActivityCallbacksTest {
    /**
     * Holds the last code and extras the result receiver got; it stays null when no receiver is
     * set.
     */
    private var sent: Pair<Int, Bundle?>? = null

    /** Runs a billing result through a new proxy activity; gives the warnings logged. */
    private fun billing(resultCode: Int, data: Intent?, withReceiver: Boolean = true): List<String> {
        val activity = Robolectric.buildActivity(ProxyBillingActivityV2::class.java).create().get()
        // The receiver is built with a null handler, so onReceiveResult runs synchronously on the
        // sending thread.
        if (withReceiver) activity.resultReceiver = object : ResultReceiver(null) {
            override fun onReceiveResult(code: Int, extras: Bundle?) {
                sent = code to extras
            }
        }
        // Clearing the log first means only this run's warnings are returned.
        ShadowLog.clear()
        TaskHandler(activity, 0).onAlternativeBillingResult(ActivityOutcome(resultCode, data))
        assertTrue(activity.isFinishing)
        return ShadowLog.getLogsForTag("ProxyBillingActivityV2").map { it.msg }
    }

    private fun response(code: Int) = Intent().putExtra("RESPONSE_CODE", code)

    @Test
    fun billingResultIsSentAndTheActivityFinishes() {
        val data = response(0)
        // Result -1 with response code 0 logs nothing and forwards code 0 along with the intent's
        // extras.
        assertEquals(emptyList<String>(), billing(-1, data))
        assertEquals(0, sent!!.first)
        assertEquals(0, sent!!.second!!.getInt("RESPONSE_CODE"))
    }

    @Test
    fun billingFailuresAreLoggedAndStillFinish() {
        val warning = "Alternative billing only dialog finished with resultCode %d and billing's responseCode: %d"
        // Any other result or response code logs one warning carrying both values. With no intent,
        // the last warning shows response code 6, and the receiver gets 6 with null extras.
        assertEquals(listOf(warning.format(-1, 3)), billing(-1, response(3)))
        assertEquals(listOf(warning.format(0, 0)), billing(0, response(0)))
        assertEquals(warning.format(-1, 6), billing(-1, null).last())
        assertEquals(6 to null, sent)
        sent = null
        // Without a receiver the result is dropped, but the activity still finishes.
        billing(-1, response(0), withReceiver = false)
        assertNull(sent)
    }

    @Test
    fun layoutListenerReachesTheCallbackUntilUnsubscribed() {
        val layouts = mutableListOf<Any?>()
        val callback = object : LayoutCallback {
            override fun accept(layout: Any?) {
                layouts += layout
            }
        }
        val component = WindowLayoutComponent()
        val activity = Robolectric.buildActivity(Activity::class.java).create().get()
        val subscription = TaskHandler(javaClass.classLoader!!)
            .addLayoutListener(component, ClassReference(String::class.java), activity, callback)
        component.onLayoutChanged("folded")
        assertEquals(listOf("folded"), layouts)
        // The handler casts to String, so an Int payload throws ClassCastException instead of
        // reaching the callback.
        assertThrows(ClassCastException::class.java) { component.onLayoutChanged(42) }
        // Unsubscribing removes the proxy from the component, so "flat" is never recorded.
        subscription.unsubscribe()
        component.onLayoutChanged("flat")
        assertEquals(listOf("folded"), layouts)
    }

    @Test
    fun swipeBehaviourGetsItsDistancesAndDirection() {
        val behavior = SwipeDismissBehavior<Any>().apply { swipeDirection = 2 }
        TaskHandler(behavior)
        with(behavior) {
            // The constructor sets the alpha distances to 0.1 and 0.6 and resets the direction
            // from 2 to 0.
            assertEquals(listOf(0.1f, 0.6f, 0f), listOf(alphaStartSwipeDistance, alphaEndSwipeDistance, swipeDirection.toFloat()))
        }
    }

    private val secret = "hidden"

    @Test
    fun fieldHandlerMakesAPrivateFieldReadable() {
        val field = javaClass.getDeclaredField("secret")
        // Constructing the handler on the field makes it accessible, so the private value can be
        // read.
        TaskHandler(field)
        assertEquals("hidden", field.get(this))
    }
}
