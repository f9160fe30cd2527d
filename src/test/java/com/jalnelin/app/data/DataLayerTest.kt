package com.jalnelin.app.data

import android.app.Application
import android.content.Context
import android.os.Looper
import android.util.Base64
import androidx.test.core.app.ApplicationProvider
import com.jalnelin.app.CleanAppRule
import com.jalnelin.app.installLauncherApp
import com.jalnelin.app.data.local.ProtectedAppsDataStore
import com.jalnelin.app.di.AppContainer
import com.jalnelin.app.domain.ctf.CtfValidator
import com.jalnelin.app.domain.ctf.VirtualTerminalSimulator
import com.jalnelin.app.domain.model.coding.CodingChallengeType
import com.jalnelin.app.domain.model.coding.CodingMode
import com.jalnelin.app.domain.model.ctf.CtfUserStats
import com.jalnelin.app.domain.model.ctf.SolvedChallengeRecord
import com.jalnelin.app.domain.model.rules.ProtectionRule
import com.jalnelin.app.presentation.lock.LockGateActivity
import java.net.URLDecoder
import java.time.LocalDateTime
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class DataLayerTest {
    @get:Rule
    val clean = CleanAppRule()

    private val context: Context get() = ApplicationProvider.getApplicationContext()

    @Test
    fun protectingAnAppPersistsAndShowsInTheLauncherAppList() = runBlocking {
        installLauncherApp("com.example.maps", "Maps")
        installLauncherApp("com.example.chat", "Chat")
        val repository = AppContainer.getRepository(context)
        repository.refreshApps()

        repository.setAppProtected("com.example.maps", true)
        repository.toggleAppProtected("com.example.chat")
        repository.toggleAppProtected("com.example.chat")
        repository.setAppProtected(context.packageName, true)
        repository.toggleAppProtected(context.packageName)

        // Sorted by name; the app itself is neither listed nor ever stored as protected.
        val apps = repository.installedLaunchableApps.first()
        assertEquals(listOf("Chat" to false, "Maps" to true), apps.map { it.appName to it.isProtected })
        assertEquals(setOf("com.example.maps"), ProtectedAppsDataStore(context).getProtectedPackages())

        repository.setAppProtected("com.example.maps", false)
        assertFalse(repository.isAppProtected("com.example.maps"))
    }

    @Test
    fun bundledPacksLoadAndEveryFlagValidates() {
        val ctf = AppContainer.getCtfChallengeRepository(context)
        val challenges = ctf.getAllChallenges()
        val manifest = ctf.getBuiltinManifest()!!
        assertEquals(manifest.challengeCount, challenges.size)
        assertEquals(manifest.categories.toSet(), challenges.map { it.category.name }.toSet())
        challenges.forEach {
            assertEquals(it.id, CtfValidator.ValidationResult.Success, CtfValidator.validateFlag(it, " ${it.flag} "))
        }
        val environments = challenges.map { it.environment }
        assertTrue(environments.any { it.hasFiles } && environments.any { it.hasTerminal } &&
            environments.any { it.hasDecoder } && environments.any { it.hasNetwork } && environments.any { it.hasWeb })

        val coding = AppContainer.getCodingChallengeRepository(context)
        CodingChallengeType.values().forEach { type ->
            val pack = coding.getAllChallenges(type)
            assertEquals(CodingMode.values().toSet(), pack.map { it.mode }.toSet())
            assertTrue(pack.all { it.flag.startsWith(CtfValidator.FLAG_PREFIX) && it.expectedOutput.isNotBlank() })
            assertTrue(type == CodingChallengeType.SQL || pack.all { it.code != null })
        }
        assertTrue(coding.getAllChallenges(CodingChallengeType.SQL).all { it.schema != null && it.sampleData != null })
    }

    @Test
    fun bundledRoomsGiveUpTheirFlagsToTheirOwnTools() {
        val challenges = AppContainer.getCtfChallengeRepository(context).getAllChallenges().associateBy { it.id }
        fun file(id: String) = challenges.getValue(id).environment.files.single().content
        fun rot13(s: String) = s.map { c ->
            when (c) { in 'a'..'z' -> 'a' + (c - 'a' + 13) % 26; in 'A'..'Z' -> 'A' + (c - 'A' + 13) % 26; else -> c }
        }.joinToString("")

        val hidden = challenges.getValue("linux-hidden-file")
        val shell = VirtualTerminalSimulator(hidden.environment)
        assertFalse(shell.execute("ls").contains(".secret"))
        assertTrue(shell.execute("ls -a").contains(".secret"))
        assertEquals("", shell.execute("cd .secret"))
        assertEquals(hidden.flag, shell.execute("cat flag.txt"))

        val log = challenges.getValue("forensics-auth-log")
        assertTrue(VirtualTerminalSimulator(log.environment).execute("grep flag /var/log/auth.log").endsWith(log.flag))

        assertEquals(challenges.getValue("encoding-base64").flag,
            String(Base64.decode(file("encoding-base64"), Base64.DEFAULT)))
        val layers = file("encoding-layers").chunked(2).map { it.toInt(16).toByte() }.toByteArray()
        assertEquals(challenges.getValue("encoding-layers").flag, rot13(String(layers)))
        val network = challenges.getValue("network-plaintext-login")
        assertTrue(network.environment.packets.single { it.info.startsWith("POST") }.details.endsWith(network.flag))
        val web = challenges.getValue("web-robots").environment.webPages.associate { it.path to it.htmlBody }
        val hiddenPath = web.getValue("/robots.txt").substringAfter("Disallow: ").trim()
        assertTrue(URLDecoder.decode(web.getValue(hiddenPath), "UTF-8").endsWith(challenges.getValue("web-robots").flag))
    }

    @Test
    fun solvedRecordsGiveUserStatsAndSteerTheNextChallenge() = runBlocking {
        val repository = AppContainer.getCtfChallengeRepository(context)
        val ids = repository.getAllChallenges().map { it.id }
        ids.drop(1).forEach { repository.markChallengeSolved(SolvedChallengeRecord(it, scoreEarned = 10, attemptsCount = 1, hintsUsed = 0)) }
        // A second solve of the same challenge replaces its record.
        repository.markChallengeSolved(SolvedChallengeRecord(ids[1], scoreEarned = 75, attemptsCount = 3, hintsUsed = 1))

        val others = ids.size - 2
        assertEquals(CtfUserStats(ids.size - 1, others + 3, others * 10 + 75), repository.getUserStats().first())
        // Only the first challenge is unsolved, so it is always the one chosen.
        repeat(5) { assertEquals(ids[0], repository.selectNextChallenge().id) }
    }

    @Test
    fun gateOpensForProtectedAppsInsideTheirScheduleUntilAnUnlock() = runBlocking {
        val apps = AppContainer.getRepository(context)
        val rules = AppContainer.getProtectionRulesRepository(context)
        val manager = AppContainer.getLockGateManager(context)
        listOf("com.example.always", "com.example.inside", "com.example.outside").forEach { apps.setAppProtected(it, true) }
        val now = LocalDateTime.now()
        rules.addRule(ProtectionRule(id = "in", packageName = "com.example.inside", startDateTime = now.minusHours(1), endDateTime = now.plusHours(1)))
        rules.addRule(ProtectionRule(id = "out", packageName = "com.example.outside", startDateTime = now.plusHours(1), endDateTime = now.plusHours(2)))
        val application = shadowOf(ApplicationProvider.getApplicationContext<Application>())

        fun gate(pkg: String, nowElapsedMs: Long = 0L): String? {
            val opened = runBlocking { manager.evaluateAndTriggerGate(pkg, nowElapsedMs) }
            shadowOf(Looper.getMainLooper()).idle()
            val started = application.nextStartedActivity
            assertEquals(opened, started != null)
            if (opened) manager.onGateDismissed(pkg)
            return started?.takeIf { it.component?.className == LockGateActivity::class.java.name }
                ?.getStringExtra("extra_target_package_name")
        }

        assertEquals("com.example.always", gate("com.example.always"))
        assertEquals("com.example.inside", gate("com.example.inside"))
        assertNull(gate("com.example.outside"))
        assertNull(gate("com.example.unprotected"))
        assertNull(gate(context.packageName))

        manager.grantTemporaryUnlock("com.example.always", "linux-hidden-file", durationMs = 60_000L, nowElapsedMs = 1_000L)
        assertNull(gate("com.example.always", nowElapsedMs = 60_999L))
        assertEquals("com.example.always", gate("com.example.always", nowElapsedMs = 61_000L))
    }
}
