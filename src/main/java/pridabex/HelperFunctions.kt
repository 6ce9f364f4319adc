/*
 * Shared helpers: '&' color codes to chat colors, %name% placeholder filling, a message to every
 * online player, and stopping the JVM with or without shutdown hooks.
 */
package pridabex

import org.bukkit.Bukkit
import org.bukkit.ChatColor

fun String.translateColors(): String {
	return ChatColor.translateAlternateColorCodes('&', this)
}

fun String.replacePlaceholders(vararg params: Pair<String, Any?>): String {
	var result = this
	params.forEach {
		// Matching ignores case, a null value becomes the text "null", and each pair works on the
		// result of the previous one.
		result = result.replace("%${it.first}%", it.second.toString(), true)
	}
	return result
}

fun broadcast(message: String) {
	Bukkit.getOnlinePlayers().forEach {
		it.sendMessage(message)
	}
}

@Deprecated("Ends the JVM at once: no shutdown hooks run")
fun terminate(returnCode: Int, printStackTrace: Boolean) {
	if (printStackTrace) Thread.dumpStack()
	Runtime.getRuntime().halt(returnCode)
}

@Deprecated("Ends the JVM in order: shutdown hooks run")
fun shutdown(returnCode: Int, printStackTrace: Boolean) {
	if (printStackTrace) Thread.dumpStack()
	System.exit(returnCode)
}
