/*
 * Reads the plugin's settings from one configuration section into typed values as soon as it is
 * constructed: timeouts become Durations, minute periods become server ticks, times are parsed as
 * HH:mm, and nested entries become SFTP and ignore-window objects. Negative timeouts, countdown or
 * autosave period make the constructor throw IllegalArgumentException, so a bad section fails at
 * load time.
 */
package pridabex

import org.bukkit.configuration.ConfigurationSection
import java.io.File
import java.time.Duration
import java.time.LocalTime
import java.time.format.DateTimeFormatterBuilder
import java.time.temporal.ChronoField

class PridaBexConfig(private val c: ConfigurationSection) {

	/**
	 * One inclusive time-of-day window read from a map's "start" and "end" strings; a missing
	 * value fails the cast. For 22:00 to 06:00, 23:30 and 05:00 match but 12:00 does not.
	 */
	class IgnoreDef(map: Map<*, *>) {
		val start: LocalTime = LocalTime.parse(map["start"] as String, TIME_FORMATTER)
		val end: LocalTime = LocalTime.parse(map["end"] as String, TIME_FORMATTER)

		// A start later than the end means the range wraps past midnight
		fun match(t: LocalTime): Boolean = if (start > end) t >= start || t <= end
			else t >= start && t <= end
	}

	class SFTPConfig(c: ConfigurationSection) {
		val address = c.getString("address").trim()
		val port = c.getInt("port")
		val username = c.getString("username").trim()
		val password = c.getString("password").trim()
		val dir = c.getString("dir").trim()
	}

	val timeout: Duration = Duration.ofSeconds(c.getLong("timeoutSec"))
	val emptyTimeout: Duration = Duration.ofSeconds(c.getLong("emptyTimeoutSec"))
	val inactivityTimeout: Duration = Duration.ofSeconds(c.getLong("inactivityTimeoutSec"))
	/**
	 * Defaults to true when the key is absent, while the other booleans here default to false.
	 */
	val terminate: Boolean = c.getBoolean("terminate", true)

	val inactivityIgnore: List<IgnoreDef> = c.getMapList("inactivityIgnore").map { IgnoreDef(it) }

	/**
	 * Minutes to ticks at 20 ticks per second: 5 minutes gives 5 * 20 * 60 = 6000 ticks.
	 */
	val backupPeriodTicks: Long = c.getLong("backupPeriodMin") * 20 * 60
	val backupMaxCount: Int = c.getInt("backupMaxCount")
	val backupDir: File = File(c.getString("backupDir"))
	val backupInclude: Set<String> = c.getStringList("backupInclude").toSet()

	val backupSFTPUpload: Boolean = c.getBoolean("backupSFTPUpload")
	/**
	 * Read even when backupSFTPUpload is false, so the section has to be present.
	 */
	val backupSFTP: SFTPConfig = SFTPConfig(c.getConfigurationSection("backupSFTP"))

	val autoRestart: Boolean = c.getBoolean("autoRestart")
	/**
	 * Hour and minute must each have exactly two digits, so "04:30" parses and "4:30" throws.
	 */
	val autoRestartTime: LocalTime = LocalTime.parse(c.getString("autoRestartTime"), TIME_FORMATTER)
	val autoRestartCountdownSec: Int = c.getInt("autoRestartCountdownSec")
	val autoRestartCountdownSecPrint: Set<Int> = c.getIntegerList("autoRestartCountdownSecPrint").toSet()
	val autoRestartCountdown: String = c.getString("autoRestartCountdown").translateColors()

	val autoSavePeriodTicks: Long = c.getLong("autoSavePeriodMin") * 20 * 60

	/**
	 * Runs after every property above is set, because Kotlin runs initializers and init blocks in
	 * declaration order.
	 */
	init {
		if (timeout.isNegative)
			throw IllegalArgumentException("Timeout can't be negative")
		if (emptyTimeout.isNegative)
			throw IllegalArgumentException("Empty timeout can't be negative")
		if (inactivityTimeout.isNegative)
			throw IllegalArgumentException("Inactivity timeout can't be negative")

		if (autoRestartCountdownSec < 0)
			throw IllegalArgumentException("AutoRestart countdown can't be negative")

		if (autoSavePeriodTicks < 0)
			throw IllegalArgumentException("AutoSave period can't be negative")
	}

	private companion object {
		// HH:mm
		val TIME_FORMATTER = DateTimeFormatterBuilder()
			.appendValue(ChronoField.HOUR_OF_DAY, 2)
			.appendLiteral(':')
			.appendValue(ChronoField.MINUTE_OF_HOUR, 2)
			.toFormatter()
	}
}
