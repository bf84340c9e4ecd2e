package com.selradex.store

import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.core.content.FileProvider
import androidx.compose.ui.test.onAllNodesWithText
import com.selradex.store.stubs.StubServer
import com.selradex.store.utils.CrashReporter
import java.io.File

/** Starts the stub store with its data as shipped; by default its app_version equals the app's own (code 1). */
fun startStubStore(newerVersion: Boolean = false) {
    StubServer.reset()
    StubServer.start()
    if (!newerVersion) {
        StubServer.setData("app_version", File("stubs/data/app_version.json").readText().replace("\"versionCode\": 2", "\"versionCode\": 1"))
    }
}

fun ComposeTestRule.waitForText(text: String, substring: Boolean = false, timeoutMs: Long = 15_000) =
    waitUntil(timeoutMs) { onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty() }

/** CrashReporter installs once per class loader and keeps the context it got; lets the next start install it for this test's app. */
fun forgetCrashReporterInstall() =
    CrashReporter::class.java.getDeclaredField("isInstalled").apply { isAccessible = true }.setBoolean(null, false)

/** FileProvider keeps the roots of the first app data dir it saw; each Robolectric test has its own. */
fun forgetFileProviderRoots() =
    (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
