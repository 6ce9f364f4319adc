package pridabex

import org.bukkit.Bukkit
import org.bukkit.ChatColor

fun String.translateColors(): String {
	return ChatColor.translateAlternateColorCodes('&', this)
}

fun String.replacePlaceholders(vararg params: Pair<String, Any?>): String {
	var result = this
	params.forEach {
		// Tokens are %key% and match ignoring case. A null value becomes "null".
		result = result.replace("%${it.first}%", it.second.toString(), true)
	}
	return result
}

/**
 * Only players online now receive it, not the console.
 */
fun broadcast(message: String) {
	Bukkit.getOnlinePlayers().forEach {
		it.sendMessage(message)
	}
}
