package pridabex

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.PrintStream
import java.nio.file.Files
import java.time.Instant
import java.time.LocalTime
import java.time.format.DateTimeFormatter
import java.time.format.DateTimeParseException
import java.util.concurrent.TimeUnit
import java.util.zip.ZipFile
import kotlin.concurrent.thread
import org.apache.sshd.common.config.keys.PublicKeyEntry
import org.apache.sshd.common.file.virtualfs.VirtualFileSystemFactory
import org.apache.sshd.server.SshServer
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider
import org.apache.sshd.sftp.server.SftpSubsystemFactory
import org.bukkit.Server
import org.bukkit.configuration.ConfigurationSection
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import org.yaml.snakeyaml.Yaml

class PridaBexTest {
	private val stdout = System.out
	private val stderr = System.err
	/**
	 * Captures both streams from construction; JUnit makes a new instance per test by default, so
	 * each test starts with an empty buffer.
	 */
	private val out = ByteArrayOutputStream().also { System.setOut(PrintStream(it, true)); System.setErr(PrintStream(it, true)) }
	private var server: Server? = null
	private var reader: Thread? = null
	private val defaults = javaClass.getResource("/config.yml")!!.readText()

	@AfterEach
	fun stop() {
		// Disables plugins left by the last start(); disablePlugins empties the list, so a server
		// already disabled in the test sees nothing run twice.
		server?.disablePlugins()
		System.setOut(stdout)
		System.setErr(stderr)
		print(out)
	}

	private fun output() = out.toString()

	private fun await(check: () -> Boolean) {
		val end = System.currentTimeMillis() + 15000
		while (!check()) {
			assertTrue(System.currentTimeMillis() < end, "timed out")
			Thread.sleep(50)
		}
	}

	private fun install(dir: File, vararg lines: String) {
		val folder = dir.resolve("plugins/PridaBex")
		folder.deleteRecursively()
		File("../PridaBex.jar").copyTo(dir.resolve("plugins/PridaBex.jar"), true)
		// With no lines no config is written, so the plugin creates its own.
		if (lines.isEmpty()) return
		var text = defaults
		// Each line replaces every defaults line that starts, after spaces, with its key, and
		// keeps the given indent; timeoutSec: 0 goes first, so a later "timeoutSec: 2" turns that
		// 0 into 2.
		for (line in listOf("timeoutSec: 0", *lines)) {
			text = text.replace(Regex("(?m)^ *${line.trim().substringBefore(':')}:.*"), line)
		}
		folder.mkdirs()
		folder.resolve("config.yml").writeText(text)
	}

	private fun start(vararg lines: String): Server {
		install(File("."), *lines)
		return Server().also { server = it; it.loadPlugins() }
	}

	/**
	 * At 20 ticks a second, ticks(1200) is one minute of scheduler time.
	 */
	private fun Server.ticks(count: Int) = repeat(count) { tick() }

	/**
	 * A separate JVM lets the server's System.exit and exit code be checked without ending the
	 * test JVM.
	 */
	private fun child(vararg lines: String): Process {
		val dir = Files.createTempDirectory("server").toFile()
		install(dir, *lines)
		val stub = File(Server::class.java.protectionDomain.codeSource.location.toURI())
		val process = ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-jar", stub.path)
			.directory(dir).redirectErrorStream(true).start()
		reader = thread { process.inputStream.copyTo(out) }
		await { "monitor enabled" in output() }
		return process
	}

	private fun Process.say(line: String) = outputStream.run { write("$line\n".toByteArray()); flush() }

	private fun Process.exits(code: Int, text: String) {
		assertTrue(waitFor(30, TimeUnit.SECONDS))
		// Joining after exit makes sure all child output has reached out.
		reader!!.join()
		assertEquals(code, exitValue())
		assertTrue(text in output(), text)
	}

	@Test
	fun enableWritesConfigAndRunsMonitorUntilDisable() {
		val server = start()
		assertTrue(File("plugins/PridaBex/config.yml").isFile)
		await { "=== PridaBex monitor enabled ===" in output() }
		server.disablePlugins()
		await { "=== PridaBex monitor disabled ===" in output() }
		// loadPlugins catches the failing onEnable, prints its message and leaves the plugin out.
		assertTrue(start("timeoutSec: -1").plugins.isEmpty())
		assertTrue("Timeout can't be negative" in output())
	}

	@Test
	fun hungServerIsEndedAtOnceOrInOrder() {
		for (terminate in listOf(true, false)) {
			out.reset()
			// lag 10 blocks the child's tick thread for 10 s, past the 2 s timeout.
			child("timeoutSec: 2", "terminate: $terminate").run { say("lag 10"); exits(1, "reason: Last tick timeout") }
			assertTrue("Current Thread: main" in output())
			assertEquals(!terminate, "Disabling PridaBex" in output())
		}
	}

	@Test
	fun emptyServerIsEndedSinceLastJoin() = child("emptyTimeoutSec: 2").run {
		say("join Steve")
		// Steve stays past the 2 s timeout, yet the server must live while he is online.
		Thread.sleep(3000)
		say("quit Steve")
		say("join Alex")
		say("quit Alex")
		// 4.5 s after start the 2 s timeout has still not fired, so the count restarted with these
		// last joins and quits.
		Thread.sleep(1500)
		assertTrue(isAlive)
		exits(1, "reason: Zero online")
	}

	@Test
	fun eachActivityKeepsServerUpUntilAllStop() = child("inactivityTimeoutSec: 3").run {
		// Gaps of 2.5 s stay under the 3 s timeout over 12.5 s in all, so each kind of action
		// resets the count.
		Thread.sleep(2500)
		for (action in listOf("move", "place", "break", "interact")) {
			say("$action Steve")
			Thread.sleep(2500)
			assertTrue(isAlive, action)
		}
		exits(1, "reason: Activity timeout")
	}

	@Test
	fun quietHoursKeepEmptyAndIdleServerUp() {
		val now = LocalTime.now()
		// The window runs from one minute ago to two minutes ahead, covering the 3 s wait; near
		// midnight it crosses midnight.
		val window = "[{start: \"${now.minusMinutes(1).format(HH_MM)}\", end: \"${now.plusMinutes(2).format(HH_MM)}\"}]"
		child("emptyTimeoutSec: 1", "inactivityTimeoutSec: 1", "inactivityIgnore: $window").run {
			Thread.sleep(3000)
			// Reaching stop and exit 0 after both 1 s timeouts shows neither fired.
			say("stop")
			exits(0, "Disabling PridaBex")
		}
	}

	@Test
	fun backupZipsIncludedFilesAfterRotatingOldOnes() {
		File("dir/sub").mkdirs()
		listOf("a.txt", "dir/sub/b.txt", "c.txt").forEach { File(it).writeText(it) }
		File("backups").deleteRecursively()
		File("backups").mkdirs()
		// Dated 1, 2 and 3 s after the epoch, so old1 is the oldest.
		val old = (1..3).map { File("backups/old$it.zip").apply { writeText(""); setLastModified(it * 1000L) } }
		start("backupPeriodMin: 1", "backupMaxCount: 2", "backupInclude: [a.txt, dir, backups]").ticks(1200)
		await { "=== PridaBex backup complete ===" in output() }
		// Only the oldest goes, leaving old2, old3 and the new zip.
		assertEquals(listOf(false, true, true), old.map { it.exists() })
		val zip = File("backups").listFiles { file -> !file.name.startsWith("old") }!!.single()
		// c.txt is not listed, and the listed backups folder adds no entries.
		assertEquals(listOf("a.txt", "dir/sub/b.txt"), ZipFile(zip).use { z -> z.entries().toList().map { it.name }.sorted() })
	}

	@Test
	fun backupIsUploadedBySftp() {
		val root = Files.createTempDirectory("sftp")
		Files.createDirectory(root.resolve("up"))
		val sftp = SshServer.setUpDefaultServer().apply {
			host = "127.0.0.1"
			keyPairProvider = SimpleGeneratorHostKeyProvider()
			setPasswordAuthenticator { user, password, _ -> user == "bob" && password == "secret" }
			subsystemFactories = listOf(SftpSubsystemFactory())
			fileSystemFactory = VirtualFileSystemFactory(root)
			start()
		}
		val home = System.getProperty("user.home")
		// Points user.home at the SFTP root so ~/.ssh/known_hosts resolves there; restored in
		// finally.
		System.setProperty("user.home", root.toString())
		try {
			val server = start("backupPeriodMin: 1", "backupSFTPUpload: true", "  address: 127.0.0.1", "  port: ${sftp.port}",
				"  username: bob", "  password: secret", "  dir: up")
			server.ticks(1200)
			// The first upload is refused while the host key is unknown.
			await { "reject HostKey" in output() }
			val key = PublicKeyEntry.toString(sftp.keyPairProvider.loadKeys(null).single().public)
			// Known-hosts form [host]:port for a port other than 22.
			root.resolve(".ssh").toFile().apply { mkdir() }.resolve("known_hosts").writeText("[127.0.0.1]:${sftp.port} $key\n")
			server.ticks(1200)
			await { "=== PridaBex backup complete ===" in output() }
			assertTrue(root.resolve("up").toFile().list()!!.single().endsWith(".zip"))
		} finally {
			System.setProperty("user.home", home)
			sftp.stop()
		}
	}

	@Test
	fun autoSaveSavesPlayersAndWorlds() {
		val server = start("autoSavePeriodMin: 1")
		server.console("join Steve")
		server.ticks(1200)
		assertTrue("autosaving" in output() && "Saved players [Steve]" in output() && "Saved world" in output())
	}

	@Test
	fun dailyRestartCountsDownToPlayersAndShutsDown() {
		// Late in a minute, wait into the next so the restart time below stays the current minute.
		if (LocalTime.now().second > 55) Thread.sleep(6000)
		val server = start("autoRestart: true", "autoRestartTime: \"${LocalTime.now().format(HH_MM)}\"", "autoRestartCountdownSec: 10",
			"autoRestartCountdownSecPrint: [10, 5, 1]", "autoRestartCountdown: \"&aRestart in %seconds% s\"")
		server.console("join Steve")
		server.tick()
		(server.plugins[0] as PridaBex).firstTick.set(Instant.now().minusSeconds(120))
		await { "restarting server in 10 seconds" in output() }
		// 220 ticks are 11 s, one more than the 10 s countdown.
		server.ticks(11 * 20)
		assertEquals(listOf(10, 5, 1).map { "[Steve] \u00a7aRestart in $it s" }, output().lines().filter { it.startsWith("[Steve]") })
		assertFalse(server.running)
	}

	@Test
	fun configRefusesNegativeValues() {
		mapOf("emptyTimeoutSec" to "Empty timeout", "inactivityTimeoutSec" to "Inactivity timeout",
			"autoRestartCountdownSec" to "AutoRestart countdown", "autoSavePeriodMin" to "AutoSave period").forEach { (key, what) ->
			val map = Yaml().load<MutableMap<String, Any>>(defaults).apply { put(key, -1) }
			// Each key is checked alone, the rest left at defaults.
			assertEquals("$what can't be negative", assertThrows<IllegalArgumentException> { PridaBexConfig(ConfigurationSection(map)) }.message)
		}
	}

	@Test
	fun ignoreWindowMatchesInsideOutsideAndAcrossMidnight() {
		val day = PridaBexConfig.IgnoreDef(mapOf("start" to "08:00", "end" to "17:00"))
		val night = PridaBexConfig.IgnoreDef(mapOf("start" to "22:00", "end" to "06:00"))
		assertTrue(day.match(LocalTime.NOON) && night.match(LocalTime.of(23, 0)) && night.match(LocalTime.of(5, 0)))
		assertFalse(day.match(LocalTime.of(18, 0)) || night.match(LocalTime.NOON))
		assertThrows<DateTimeParseException> { PridaBexConfig.IgnoreDef(mapOf("start" to "7:30", "end" to "08:00")) }
	}

	@Test
	fun placeholdersIgnoreCaseAndWriteNull() =
		assertEquals("5 s, null", "%SECONDS% s, %x%".replacePlaceholders("seconds" to 5, "x" to null))

	private companion object {
		val HH_MM: DateTimeFormatter = DateTimeFormatter.ofPattern("HH:mm")
	}
}
