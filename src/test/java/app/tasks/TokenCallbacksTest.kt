/*
 * Checks TaskHandler's token-related task callbacks on the main looper under Robolectric. The
 * cases are a refresh scheduler backing off on failure, completing a task source with a token
 * response, and continuations that build a session, run a RecaptchaAction, or send a code request
 * with the auth language.
 */
package app.tasks

import android.os.Handler
import android.os.Looper
import auth.CodeSettings
import auth.TokenHolder
import authimpl.RecaptchaConfigException
import authimpl.RefreshScheduler
import authimpl.SessionInfo
import authimpl.TokenRefresher
import authimpl.TokenResponse
import authimpl.UserImpl
import authimpl.UserSession
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.TaskCompletionSource
import com.google.android.gms.tasks.Tasks
import com.google.android.recaptcha.RecaptchaAction
import com.google.android.recaptcha.RecaptchaTasksClient
import com.google.firebase.auth.FirebaseAuth
import core.CoreApp
import core.CoreException
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class TokenCallbacksTest {
    /**
     * Counts how many times the posted refresh task has run.
     */
    private var refreshes = 0

    private fun refresher(delaySeconds: Long) =
        TokenRefresher(delaySeconds, Handler(Looper.getMainLooper()), Runnable { refreshes++ })

    @Test
    fun onFailureDoublesTheDelayAndPostsTheRefresh() {
        val refresher = refresher(120)
        val before = System.currentTimeMillis()
        // A CoreException doubles the delay from 120 to 240 seconds and schedules the refresh that
        // far ahead.
        TaskHandler(RefreshScheduler(refresher), 0).onFailure(CoreException("expired"))
        assertEquals(240L, refresher.delaySeconds)
        // The one-second window allows for time passing between reading the clock here and inside
        // the handler.
        assertTrue(refresher.nextRefreshMillis - before in 240_000L..241_000L)
        assertEquals(
            listOf(
                "Failure to refresh token; scheduling refresh after failure",
                "Scheduling refresh for ${refresher.nextRefreshMillis}"
            ),
            ShadowLog.getLogsForTag("TokenRefresher").map { it.msg }
        )
        // Idling 239 seconds leaves the refresh pending; one more second runs it exactly once.
        shadowOf(Looper.getMainLooper()).idleFor(239, TimeUnit.SECONDS)
        assertEquals(0, refreshes)
        shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS)
        assertEquals(1, refreshes)
    }

    @Test
    fun onFailureCapsOrRestartsTheDelayAndIgnoresOtherExceptions() {
        // A delay of 960 stays at 960 rather than doubling, and 45 is reset to 30 rather than
        // doubled to 90. An exception other than CoreException leaves 120 unchanged.
        for ((start, exception, expected) in listOf(
            Triple(960L, CoreException("x"), 960L),
            Triple(45L, CoreException("x"), 30L),
            Triple(120L, RuntimeException("x"), 120L)
        )) {
            val refresher = refresher(start)
            TaskHandler(RefreshScheduler(refresher), 0).onFailure(exception)
            assertEquals(expected, refresher.delaySeconds)
        }
    }

    @Test
    fun onSuccessCompletesTheSourceOnce() {
        val source = TaskCompletionSource<Any>()
        val handler = TaskHandler(source, 0)
        handler.onSuccess("{\"token\":\"t\"}")
        assertEquals("{\"token\":\"t\"}", (source.task.result as TokenResponse).json)
        // A second onSuccess fails because a TaskCompletionSource can be completed only once.
        assertThrows(IllegalStateException::class.java) { handler.onSuccess("again") }
    }

    @Test
    fun thenOfAResultGivesTrue() {
        // Type 0 given a plain value yields a task whose result is true.
        assertEquals(true, TaskHandler(0).then("anything").result)
    }

    @Test
    fun type18MakesASessionOrPassesTheFailureOn() {
        val user = Any()
        val handler = TaskHandler(UserSession(user), 18)
        // Type 18 copies the token and the session's user into a SessionInfo.
        val info = (handler.then(Tasks.forResult(TokenHolder("tok"))) as Task<*>).result as SessionInfo
        assertEquals("tok", info.token)
        assertSame(user, info.user)
        val failure = CoreException("no token")
        // A failed input task passes its exception through unchanged.
        assertSame(failure, (handler.then(Tasks.forException(failure)) as Task<*>).exception)
        // An empty token is rejected with IllegalArgumentException.
        assertThrows(IllegalArgumentException::class.java) { handler.then(Tasks.forResult(TokenHolder(""))) }
    }

    @Test
    fun type20RunsTheActionOrDowngradesConfigFailures() {
        val action = RecaptchaAction()
        val clientTask = Tasks.forResult("verified")
        var asked: RecaptchaAction? = null
        val client = object : RecaptchaTasksClient {
            override fun executeTask(action: RecaptchaAction): Task<String> = clientTask.also { asked = action }
        }
        val handler = TaskHandler(action, 20)
        // Given a client, the action is executed and the client's own task is returned.
        assertSame(clientTask, handler.then(Tasks.forResult(client)))
        assertSame(action, asked)
        val config = handler.then(Tasks.forException(RecaptchaConfigException("no config"))) as Task<*>
        // A RecaptchaConfigException becomes a task that succeeds with an empty string; other
        // failures pass through.
        assertEquals("", config.result)
        val other = IllegalStateException("down")
        assertSame(other, (handler.then(Tasks.forException(other)) as Task<*>).exception)
    }

    @Test
    fun otherTypesSendTheTokenWithTheAuthLanguage() {
        val app = CoreApp("token-app")
        // The auth instance belongs to the app registered under the same name the user carries.
        val auth = FirebaseAuth.getInstance(app)
        val handler = TaskHandler(UserImpl("token-app"), 0)
        auth.languageCode = "fr"
        handler.then(Tasks.forResult(TokenHolder("tok")))
        val sent = auth.backend.sent.last()
        // The backend receives the app, code settings carrying the auth's language, and the token.
        assertEquals(listOf(app, "tok"), listOf(sent[0], sent[2]))
        assertEquals("fr", (sent[1] as CodeSettings).languageCode)
        auth.languageCode = null
        handler.then(Tasks.forResult(TokenHolder("tok")))
        // With no language set, null is sent in place of the code settings.
        assertNull(auth.backend.sent.last()[1])
        // A user whose app name was never registered fails with IllegalStateException.
        assertThrows(IllegalStateException::class.java) {
            TaskHandler(UserImpl("never-created"), 0).then(Tasks.forResult(TokenHolder("tok")))
        }
    }
}
