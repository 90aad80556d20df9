package com.weltavel.pccontroller.tv

/** A TV host, reduced to a bare IP literal (or hostname) — never a pasted label. */
object TvHost {

    /**
     * Loose pattern accepts octets like 999; every match is rechecked with isIpv4.
     */
    private val ipv4 = Regex("""(?:\d{1,3}\.){3}\d{1,3}""")
    private val trailingParen = Regex("""\(([^)]+)\)\s*$""")
    private val hostname = Regex("""[\w.-]+""")
    private val ipv6 = Regex("""[0-9A-Fa-f]*:[0-9A-Fa-f]*:[0-9A-Fa-f:.]*(?:%[\w.-]+)?""")

    /**
     * Reduce [raw] to a bare IP or hostname, or return null when no valid host can be
     * recovered. Only a real IPv4 literal is extracted.
     */
    fun sanitize(raw: String): String? {
        val trimmed = raw.trim()
        if (trimmed.isEmpty()) return null

        // "Den TV (192.168.0.250)" → inner is the host.
        val inner = trailingParen.find(trimmed)?.groupValues?.getOrNull(1)?.trim() ?: trimmed
        if (isIpv4(inner)) return inner

        // A pasted label with loose punctuation: still pull a genuine IPv4 literal.
        ipv4.find(trimmed)?.value?.takeIf { isIpv4(it) }?.let { return it }

        // A bare hostname (no scheme, no whitespace, no paren).
        if (inner.matches(hostname)) return inner

        // Any other pasted label (whitespace or stray markup) has no pullable host.
        if (trimmed.any { it.isWhitespace() || it == '(' || it == ')' }) return null

        // Reached only by strings with characters outside the hostname pattern but no whitespace
        // or parentheses: an IPv6 literal passes through; a port, scheme or path leaves no bare host.
        return trimmed.takeIf { it.matches(ipv6) }
    }

    fun isIpv4(value: String): Boolean {
        val parts = value.split('.')
        if (parts.size != 4) return false
        return parts.all { part ->
            part.isNotEmpty() && part.length <= 3 && part.all(Char::isDigit) && part.toInt() in 0..255
        }
    }
}
