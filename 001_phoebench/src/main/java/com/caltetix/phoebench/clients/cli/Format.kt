package com.caltetix.phoebench.clients.cli

import java.time.ZoneId
import java.time.format.DateTimeFormatter
import kotlin.time.Instant
import kotlin.time.toJavaInstant

private val timeFormat = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss").withZone(ZoneId.systemDefault())

/**
 * A timestamp in local time, e.g. "2025-03-01 14:05:09".
 */
fun fmt(time: Instant): String = timeFormat.format(time.toJavaInstant())

/**
 * A colour in RGB-hex-format with uppercase digits: "#1A2B3C" passes, "#1a2b3c" and "1A2B3C" do not.
 */
fun isValidHexColor(color: String): Boolean =
    color.length == 7 && color[0] == '#' && color.substring(1).all { it.isDigit() || it in "ABCDEF" }
