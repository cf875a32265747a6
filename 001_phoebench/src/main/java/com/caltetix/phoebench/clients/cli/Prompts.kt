package com.caltetix.phoebench.clients.cli

import kotlin.uuid.Uuid

/**
 * A value marked with (*) could not be obtained: it is missing in batch mode, the input ended,
 * or the answer was not valid. CLI.main prints the message and exits with -1.
 */
class PromptException(message: String) : Exception(message)

/**
 * Asks for [name] on standard input. With [maybeDuplicate] the question is asked again while the
 * answer is blank; with [echo] false the answer is not shown while it is typed (on a terminal).
 */
private fun ask(name: String, maybeDuplicate: Boolean, echo: Boolean): String {
    // Outside a CLI run no command line was parsed, and batch mode is off.
    if (runCatching { CLI.Root.batchMode }.getOrDefault(false)) throw PromptException("Missing value for $name (required in batch mode)")
    while (true) {
        print("Enter $name: ")
        System.out.flush()
        val console = System.console()
        val answer = (if (!echo && console != null) console.readPassword()?.let { String(it) } else readlnOrNull())
            ?: throw PromptException("No input given for $name")
        if (!maybeDuplicate || answer.isNotBlank()) return answer
    }
}

/**
 * Returns [value] as it is when given; otherwise asks for [name] and converts the typed answer
 * with [transform].
 */
fun <T> maybePrompt(value: T?, name: String, maybeDuplicate: Boolean = false, echo: Boolean = true, transform: (String) -> T): T =
    value ?: transform(ask(name, maybeDuplicate, echo))

fun <T> T?.maybePrompt(name: String, transform: (String) -> T): T = maybePrompt(this, name, transform = transform)

fun maybePromptUUID(value: Uuid?, name: String, maybeDuplicate: Boolean = false): Uuid =
    maybePrompt(value, name, maybeDuplicate) {
        Uuid.parseOrNull(it.trim()) ?: throw PromptException("Invalid $name: '$it' (expected a UUID)")
    }

/**
 * Like [maybePrompt], but a typed answer is asked for twice and both must match.
 */
fun <T> maybeCheckedPrompt(value: T?, name: String, maybeDuplicate: Boolean = false, echo: Boolean = true, transform: (String) -> T): T =
    value ?: run {
        val first = ask(name, maybeDuplicate, echo)
        if (ask("$name again", maybeDuplicate, echo) != first) throw PromptException("The two ${name}s do not match")
        transform(first)
    }
