package app

import org.junit.runner.JUnitCore
import kotlin.system.exitProcess

/**
 * The start command: boots the app under Robolectric and prints what its screen shows.
 */
object Launcher {
    @JvmStatic
    fun main(args: Array<String>) {
        System.setProperty("robolectric.usePreinstrumentedJars", "false")
        args.firstOrNull()?.toIntOrNull()?.let { StartScreen.seconds = it }
        val result = JUnitCore.runClasses(StartScreen::class.java)
        for (f in result.failures) {
            println(f.testHeader)
            println(f.trace)
        }
        exitProcess(if (result.wasSuccessful()) 0 else 1)
    }
}
