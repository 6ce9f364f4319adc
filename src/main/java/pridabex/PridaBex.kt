/*
 * Watches a Bukkit server from its own daemon thread and stops it when ticks stall, when nobody is
 * online for too long, or when players have been idle for too long; it can also restart the server
 * at a set time of day. It also runs periodic world saves and zip backups, with optional SFTP
 * upload. A main-thread task that runs every tick stores the tick times and online count in atomic
 * fields, and event handlers stamp join and activity times. The monitor thread only reads these
 * fields. On a failure it dumps every thread's stack before calling terminate or shutdown; at
 * restart time it schedules a countdown on the main thread and leaves its loop.
 */
package pridabex

import com.jcraft.jsch.ChannelSftp
import com.jcraft.jsch.JSch
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.lang.management.ManagementFactory
import java.lang.management.ThreadInfo
import java.time.Duration
import java.time.Instant
import java.time.LocalDateTime
import java.time.LocalTime
import java.time.format.DateTimeFormatter
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicReference
import java.util.zip.Deflater
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import org.bukkit.Bukkit
import org.bukkit.event.EventHandler
import org.bukkit.event.EventPriority
import org.bukkit.event.Listener
import org.bukkit.event.block.BlockBreakEvent
import org.bukkit.event.block.BlockPlaceEvent
import org.bukkit.event.player.PlayerInteractEvent
import org.bukkit.event.player.PlayerJoinEvent
import org.bukkit.event.player.PlayerMoveEvent
import org.bukkit.plugin.java.JavaPlugin

@Suppress("unused")
class PridaBex : JavaPlugin(), Listener, Runnable {
    /**
     * Loop condition for run; cleared by onDisable and by the monitor itself once it has decided
     * to stop the server.
     */
    private val active = AtomicBoolean(true)

    /**
     * Set once by the first tick; until then run skips every check, so a slow startup is never
     * treated as a stall.
     */
    val firstTick = AtomicReference<Instant>()
    val lastTick = AtomicReference<Instant>()
    private val lastActivity = AtomicReference<Instant>()
    private val lastJoin = AtomicReference<Instant>()
    /**
     * Sampled on the main thread each tick, so the monitor thread can read the player count
     * without calling Bukkit.
     */
    val lastOnline = AtomicInteger()

    /**
     * Seconds left before the scheduled restart, loaded from autoRestartCountdownSec in onEnable
     * and counted down by doAutoRestart on the main thread.
     */
    private var restartCountdown = 0
    private lateinit var thread: Thread
    private lateinit var c: PridaBexConfig
    /**
     * Id of the repeating countdown task; stays -1 until run schedules it.
     */
    private var restartTask: Int = -1

    private companion object {
        private val JSCH = JSch()
        /**
         * Sortable timestamp used as the backup file name, so newer archives also sort later by
         * name.
         */
        private val FORMAT = DateTimeFormatter.ofPattern("yyyyMMdd HHmmss")

        /**
         * Prints one thread's name, state, held monitors with the frame that locked each, and full
         * stack to standard output.
         */
        fun dumpThread(thread: ThreadInfo) {
            println("------------------------------")
            println("Current Thread: ${thread.threadName}")
            println("\tPID: ${thread.threadId} | Suspended: ${thread.isSuspended} | Native: ${thread.isInNative} | State: ${thread.threadState}")
            if (thread.lockedMonitors.isNotEmpty()) {
                println("\tThread is waiting on monitor(s):")
                for (monitor in thread.lockedMonitors) {
                    println("\t\tLocked on:" + monitor.lockedStackFrame)
                }
            }

            println("\tStack:")
            for (stack in thread.stackTrace) {
                println("\t\t" + stack.toString())
            }
            println("------------------------------")
        }

        /**
         * Cuts the base path and one separator off the file's absolute path, e.g. base "/srv/mc/."
         * (length 9) and file "/srv/mc/./world/level.dat" give "world/level.dat".
         */
        fun getFilenameRelativeTo(base: File, file: File): String {
            return file.absolutePath.substring(base.absolutePath.length + 1)
        }

        /**
         * Recursively collects regular files only; directories themselves are not returned, so
         * empty directories leave no trace in the zip.
         */
        fun getAllFiles(directory: File): Collection<File> {
            val files = ArrayList<File>(128)
            for (file in directory.listFiles()!!) {
                if (file.isDirectory) {
                    files.addAll(getAllFiles(file))
                } else {
                    files.add(file)
                }
            }
            return files
        }
    }

    override fun onEnable() {
        super.onEnable()
        // Writes the bundled default config first so the settings below can be read on a fresh
        // install.
        saveDefaultConfig()
        c = PridaBexConfig(config)
        restartCountdown = c.autoRestartCountdownSec
        // Runs every tick on the main thread; compareAndSet keeps firstTick at the first tick ever
        // seen while lastTick moves forward.
        server.scheduler.scheduleSyncRepeatingTask(this, {
            val now = Instant.now()
            lastTick.set(now)
            firstTick.compareAndSet(null, now)
            lastOnline.set(Bukkit.getOnlinePlayers().size)
        }, 1, 1)
        server.pluginManager.registerEvents(this, this)
        if (c.backupPeriodTicks > 0L) {
            // Backups run off the main thread so zipping and uploading do not hold up ticks; a
            // period of zero or less disables them.
            server.scheduler.runTaskTimerAsynchronously(this, {
                doBackup()
            }, c.backupPeriodTicks, c.backupPeriodTicks)
        }
        if (c.autoSavePeriodTicks > 0L) {
            // Saving players and worlds goes through the main thread.
            server.scheduler.scheduleSyncRepeatingTask(this, {
                doAutoSave()
            }, c.autoSavePeriodTicks, c.autoSavePeriodTicks)
        }
        // Daemon thread, so it does not keep the JVM alive if the server exits without disabling
        // the plugin.
        thread = kotlin.concurrent.thread(true, true, null, "PridaBex Monitor") { run() }
    }

    override fun onDisable() {
        super.onDisable()
        active.set(false)
        // Interrupt wakes the monitor from its one-second sleep so it sees the cleared flag
        // promptly.
        thread.interrupt()
    }

    /**
     * MONITOR priority with ignoreCancelled records only joins that actually went through.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    fun join(event: PlayerJoinEvent) {
        lastJoin.set(Instant.now())
    }

    @EventHandler(priority = EventPriority.MONITOR)
    fun move(event: PlayerMoveEvent) {
        // Any movement counts as activity for the inactivity timeout in run.
        lastActivity.set(Instant.now())
    }

    @EventHandler(priority = EventPriority.MONITOR)
    fun blockPlace(event: BlockPlaceEvent) {
        lastActivity.set(Instant.now())
    }

    @EventHandler(priority = EventPriority.MONITOR)
    fun blockBreak(event: BlockBreakEvent) {
        lastActivity.set(Instant.now())
    }

    @EventHandler(priority = EventPriority.MONITOR)
    fun interact(event: PlayerInteractEvent) {
        lastActivity.set(Instant.now())
    }

    /**
     * Called once a second; e.g. with a countdown of 10 it announces on each call whose remaining
     * seconds are in autoRestartCountdownSecPrint, decrements from 10 to 0 over ten calls, and on
     * the eleventh call cancels itself and shuts the server down.
     */
    fun doAutoRestart() {
        if (!c.autoRestartCountdown.isBlank()) {
            if (restartCountdown in c.autoRestartCountdownSecPrint) {
                broadcast(c.autoRestartCountdown.replacePlaceholders("seconds" to restartCountdown))
            }
        }
        if (restartCountdown > 0) {
            --restartCountdown
            return
        }
        server.scheduler.cancelTask(restartTask)
        server.shutdown()
    }

    fun doAutoSave() {
        println("=== PridaBex is autosaving the world ===")
        server.savePlayers()
        for (world in server.worlds) {
            world.save()
        }
    }

    fun doBackup() {
        println("=== PridaBex is performing backup ===")
        c.backupDir.mkdirs()
        // Pruning happens before the new archive is written, keeping the backupMaxCount newest
        // files by modification time; a limit below 1 keeps everything.
        val files = c.backupDir.listFiles()
        if (c.backupMaxCount >= 1) {
            if (files.count() > c.backupMaxCount) {
                files.asSequence().filter { it.isFile }
                    .sortedByDescending(File::lastModified).drop(c.backupMaxCount).forEach(File::delete)
            }
        }
        val file = c.backupDir.resolve(LocalDateTime.now().format(FORMAT) + ".zip")
        // BEST_SPEED trades archive size for a shorter backup.
        ZipOutputStream(FileOutputStream(file)).use { z ->
            z.setLevel(Deflater.BEST_SPEED)
            val basedir = File(".")
            for (backupEntry in basedir.listFiles()) {
                // Only top-level entries of the working directory named in backupInclude are
                // archived; "backups" is skipped even when listed.
                if (backupEntry.name in c.backupInclude && backupEntry.name != "backups") {
                    if (backupEntry.isFile) {
                        // Entry names use forward slashes so Windows separators do not end up in
                        // the zip.
                        z.putNextEntry(ZipEntry(getFilenameRelativeTo(basedir, backupEntry).replace("\\", "/")))
                        FileInputStream(backupEntry).use { input ->
                            input.copyTo(z)
                        }
                        z.closeEntry()
                    } else if (backupEntry.isDirectory) {
                        for (subFile in getAllFiles(backupEntry)) {
                            z.putNextEntry(ZipEntry(getFilenameRelativeTo(basedir, subFile).replace("\\", "/")))
                            FileInputStream(subFile).use { input ->
                                input.copyTo(z)
                            }
                            z.closeEntry()
                        }
                    }
                }
            }
        }
        if (c.backupSFTPUpload) {
            println("=== PridaBex is uploading backup to SFTP host ===")
            JSCH.setKnownHosts("~/.ssh/known_hosts")
            val session = JSCH.getSession(c.backupSFTP.username, c.backupSFTP.address, c.backupSFTP.port)
            try {
                // Strict checking against the known_hosts file means an unknown or changed host
                // key stops the upload before authentication.
                session.setConfig("StrictHostKeyChecking", "yes")
                if (c.backupSFTP.password.isNotBlank()) {
                    // A blank password is not set, so the session authenticates without one.
                    session.setPassword(c.backupSFTP.password)
                }
                session.connect()
                val sftp = session.openChannel("sftp") as ChannelSftp
                try {
                    sftp.connect()
                    sftp.cd(c.backupSFTP.dir)
                    FileInputStream(file).use { input ->
                        sftp.put(input, file.name, ChannelSftp.OVERWRITE)
                    }
                } finally {
                    // Channel then session are closed even when the upload throws; the exception
                    // still leaves doBackup.
                    sftp.disconnect()
                }
            } finally {
                session.disconnect()
            }
        }
        println("=== PridaBex backup complete ===")
    }

    override fun run() {
        println("=== PridaBex monitor enabled ===")
        while (active.get()) {
            val now = Instant.now()
            val localTime = LocalTime.now()
            var reason: String? = null
            val firstTick = firstTick.get()
            // Before the first tick no timeouts apply.
            if (firstTick != null) {
                val lastTick = lastTick.get()
                // A zero duration disables each check; later checks overwrite reason, so activity
                // timeout wins over zero online, which wins over tick timeout.
                if (!c.timeout.isZero) {
                    if (Duration.between(lastTick, now) >= c.timeout) {
                        reason = "Last tick timeout"
                    }
                }
                // Empty and inactivity checks are skipped while the local time matches any
                // inactivityIgnore entry; the tick timeout still applies.
                if (!c.inactivityIgnore.any { it.match(localTime) }) {
                    // With no join yet, the empty-server timer runs from the first tick.
                    val lastJoin = lastJoin.get() ?: firstTick
                    if (!c.emptyTimeout.isZero) {
                        // If server is empty
                        if (lastOnline.get() <= 0) {
                            if (Duration.between(lastJoin, now) >= c.emptyTimeout) {
                                reason = "Zero online"
                            }
                        }
                    }
                    val lastActivity = lastActivity.get() ?: firstTick
                    if (!c.inactivityTimeout.isZero) {
                        if (Duration.between(lastActivity, now) >= c.inactivityTimeout) {
                            reason = "Activity timeout"
                        }
                    }
                }
            }
            if (reason == null) {
                if (c.autoRestart && firstTick != null) {
                    // The one-minute guard stops a server started within the restart minute from
                    // restarting again right away.
                    if (Duration.between(firstTick, now).toMinutes() >= 1) {
                        if (localTime.hour == c.autoRestartTime.hour && localTime.minute == c.autoRestartTime.minute) {
                            println("=== PridaBex is restarting server in ${restartCountdown} seconds ===")
                            restartTask = server.scheduler.scheduleSyncRepeatingTask(this, {
                                doAutoRestart()
                            }, 20L, 20L)
                            // The monitor loop ends here; from now on only the countdown task is
                            // running.
                            break
                        }
                    }
                }
                try {
                    Thread.sleep(1000)
                } catch (e: InterruptedException) {
                }
                continue
            }
            println("=== PridaBex is terminating server right now (reason: $reason) ===")
            // Includes locked monitors and synchronizers so a stalled main thread can be diagnosed
            // from the log.
            for (threadInfo in ManagementFactory.getThreadMXBean().dumpAllThreads(true, true)) {
                dumpThread(threadInfo)
            }
            // Cleared before stopping so the loop exits after this pass.
            active.set(false)
            if (c.terminate) {
                @Suppress("DEPRECATION")
                terminate(returnCode = 1, printStackTrace = false)
            } else {
                @Suppress("DEPRECATION")
                shutdown(returnCode = 1, printStackTrace = false)
            }
            println("=== PridaBex just detected universe is gone wrong way... ===")
        }
        println("=== PridaBex monitor disabled ===")
    }
}
