/*
 * Checks TaskHandler's component-side callbacks. The cases are a provider get that rejects null,
 * app-event logging, reporting toggles made under the controller's lock after its state check,
 * wiring of a memoized provider graph from a ComponentContext, and reading cached settings JSON
 * from a file under a cache folder.
 */
package app.tasks

import analyticsbridge.DefaultEventConnector
import android.os.Bundle
import collection.CollectionToggle
import component.ComponentGraph
import control.ReportingController
import inject.ValueSource
import java.io.File
import java.nio.file.Files
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import providers.FixedValueFactory
import providers.ProvidedValue
import setup.ComponentContext

@RunWith(RobolectricTestRunner::class)
class ComponentCallbacksTest {
    @Test
    fun getGivesTheSourceValueAndRefusesNull() {
        val value = ProvidedValue(1)
        assertSame(value, TaskHandler(FixedValueFactory(value), 16).get())
        // A null value from the source is refused with the provider message rather than returned.
        val error = assertThrows(NullPointerException::class.java) { TaskHandler(FixedValueFactory(null), 16).get() }
        assertEquals("Cannot return null from a non-@Nullable @Provides method", error.message)
    }

    @Test
    fun logAppEventLogsTheBundleAsAnAppEvent() {
        val logged = mutableListOf<Any>()
        val connector = object : DefaultEventConnector {
            override fun logEvent(origin: String, name: String, params: Bundle) {
                logged.addAll(listOf(origin, name, params))
            }
        }
        val bundle = Bundle()
        TaskHandler(connector, 0).logAppEvent(bundle)
        // The bundle is logged unchanged under origin "clx" and event name "_ae".
        assertEquals(listOf("clx", "_ae", bundle), logged)
    }

    private class Controller(private val failing: Boolean) : ReportingController {
        val calls = mutableListOf<String>()
        override val settings = object : CollectionToggle {
            override fun setEnabled(enabled: Boolean) {
                // Records whether the calling thread holds the controller's monitor, which shows
                // the toggle ran under its lock.
                calls += "setEnabled($enabled) locked=${Thread.holdsLock(this@Controller)}"
            }
        }

        override fun checkState() {
            calls += "checkState locked=${Thread.holdsLock(this)}"
            // A failing check throws before the setting is touched.
            if (failing) throw IllegalStateException("not now")
        }
    }

    @Test
    fun reportingTogglesTheSettingAfterTheCheckUnderTheLock() {
        val controller = Controller(failing = false)
        TaskHandler(controller, 0).disableReporting()
        TaskHandler(controller, 0).enableReporting()
        assertEquals(
            listOf("checkState locked=true", "setEnabled(false) locked=true", "checkState locked=true", "setEnabled(true) locked=true"),
            controller.calls
        )
        val refusing = Controller(failing = true)
        assertThrows(IllegalStateException::class.java) { TaskHandler(refusing, 0).enableReporting() }
        // The throw stops enableReporting, so setEnabled is never called.
        assertEquals(listOf("checkState locked=true"), refusing.calls)
    }

    @Test
    fun buildComponentWiresMemoizedProviders() {
        val context = ComponentContext("files", "settings")
        val graph = TaskHandler(context, 0).buildComponent()
        assertSame(graph, graph.self)
        val providers = listOf(graph.inputFactory, graph.cache, graph.preconditions, graph.fileStore, graph.coordinator, graph.controller)
        // Two gets return the same object for every provider, which shows each one is memoized.
        providers.forEach { val source = it as ValueSource; assertSame(source.get(), source.get()) }
        val controller = (graph.controller as ValueSource).get() as ProvidedValue
        // The coordinator and controller providers hand out the same instance.
        assertSame((graph.coordinator as ValueSource).get(), controller)
        assertEquals(21, controller.type)
        val preconditions = controller.parts[0] as ProvidedValue
        assertEquals(28, preconditions.type)
        // Preconditions (type 28) are built from the context and its settings cache. The
        // controller (type 21) is built from the preconditions, the file store and the context.
        assertEquals(listOf(context, "settings"), preconditions.parts.toList())
        assertEquals(listOf("files", context), controller.parts.drop(1))
        // A null context fails at once with IllegalStateException naming the missing class.
        val error = assertThrows(IllegalStateException::class.java) { TaskHandler(null, 0).buildComponent() }
        assertEquals("setup.ComponentContext must be set", error.message)
    }

    @Test
    fun readCachedSettingsGivesTheFileJsonOrNull() {
        val folder = Files.createTempDirectory("cache").toFile()
        val handler = TaskHandler(ComponentGraph().apply { cache = folder })
        // With no file yet the result is null; target exposes the file the handler reads.
        assertNull(handler.readCachedSettings())
        val file = handler.target as File
        // Valid JSON is parsed, and its fields can be read back.
        file.writeText("{\"version\":3}")
        assertEquals(3, handler.readCachedSettings()!!.getInt("version"))
        // Text that isn't JSON also gives null rather than throwing.
        file.writeText("not json")
        assertNull(handler.readCachedSettings())
        assertTrue(folder.deleteRecursively())
    }
}
