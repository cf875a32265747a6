/*
 * Command handlers for a CLI that lists projects, shows one project's versions and entries, and
 * creates projects, versions and data entries on a server. Each handler first fills in absent
 * arguments through maybePrompt; lambdas that check typed text end the process with -1 on bad
 * input, before any request is sent. A project given by name is turned into its Uuid by
 * ensureProjectIdentification and then toId. Server calls are chained with Either.bind inside
 * tryAuthenticated, so the first failing step stops the chain. Results go to stdout and failures
 * to stderr.
 */
package com.caltetix.phoebench.clients.cli

import com.caltetix.phoebench.common.Either
import com.caltetix.phoebench.common.EmptyRequest
import com.caltetix.phoebench.common.EntryRequest
import com.caltetix.phoebench.common.ErrorResponse
import com.caltetix.phoebench.common.ProjectRequest
import com.caltetix.phoebench.common.Routes
import com.caltetix.phoebench.common.TimeUnit
import com.caltetix.phoebench.common.VersionRequest
import com.caltetix.phoebench.common.error
import com.caltetix.phoebench.common.value

import java.nio.file.Files
import java.nio.file.Paths

import kotlin.system.exitProcess
import kotlin.time.Clock
import kotlin.uuid.Uuid

/**
 * Each public method is a complete command. It prints its outcome and returns nothing; invalid
 * input exits the process instead of returning.
 */
object ProjectHandlers {
    fun list() {
        when (val got = tryAuthenticated { Client.callRoute(Routes.home, EmptyRequest()) }) {
            is Either.Error -> System.err.println("Could not get projects list: ${got.errorData.msg}")
            is Either.Value -> {
                // The login notice goes to stderr, so stdout carries only the project lines.
                System.err.println("Logged in as ${got.value.username}")

                // toSet drops any project that appears in both lists (by its equals). Sorting by
                // id keeps the output order stable.
                val projects = (got.value.ownProjects + got.value.publicProjects).toSet().sortedBy { it.id }
                for (proj in projects)
                    println("[${proj.id}] ${proj.owner.name}/${proj.name} (${if (proj.isPublic) "public" else "private"})")
            }
        }
    }

    /**
     * Typed text is split on '/' and must give exactly two parts. "alice" or "a/b/c" exits with
     * -1, while "owner/" passes with an empty project name.
     */
    fun ensureProjectIdentification(got: CLI.Commands.Project.IProjectIdentification?): CLI.Commands.Project.IProjectIdentification =
        got.maybePrompt("project name (as [user]/[project])") {
            val split = it.split('/')
            if (split.size != 2) {
                System.err.println("Invalid format (expected [user]/[project])")
                exitProcess(-1)
            } else CLI.Commands.Project.ProjectName(split[0], split[1])
        }

    /**
     * An ID is returned as-is with no request. A ProjectName fetches the home data and takes the
     * first own or public project whose owner name and project name both match exactly. If none
     * matches, it yields an ErrorResponse.
     */
    suspend fun CLI.Commands.Project.IProjectIdentification.toId(): Either<ErrorResponse, Uuid> = when (this) {
        is CLI.Commands.Project.ID -> value(id)
        is CLI.Commands.Project.ProjectName -> Client.callRoute(Routes.home, EmptyRequest()).bind { response ->
            response.ownProjects.plus(response.publicProjects)
                .find { it.owner.name == user && it.name == project }
                ?.id?.let { value(it) } ?: error(
                ErrorResponse("Project $user/$project not found")
            )
        }
    }

    fun details(find: CLI.Commands.Project.IProjectIdentification?) {
        val id = ensureProjectIdentification(find)

        // The get route runs only if id resolution succeeded, and it receives the resolved Uuid.
        when (val resp = tryAuthenticated { id.toId().bind { Client.callRoute(Routes.Project.get, it) } }) {
            is Either.Error -> System.err.println("Failed to get project details: ${resp.errorData.msg}")
            is Either.Value -> {
                println("Project ${resp.value.owner.name}/${resp.value.name} [${resp.value.id}]:")
                println("${resp.value.usedLabels.size} versions:")
                for (label in resp.value.usedLabels)
                    println("  - [${label.id}] VERSION ${label.name} (with color ${label.color}); metadata: ${label.meta}")

                // This id-to-label map lets each entry show its version name. An entry whose
                // labelId is missing from usedLabels prints "<invalid version>".
                val labels = resp.value.usedLabels.associateBy { it.id }
                println()
                println("${resp.value.entries.size} entries:")
                for (entry in resp.value.entries)
                    println("  - [${entry.id}] ENTRY versioned ${labels[entry.labelId]?.name ?: "<invalid version>"} " +
                            "at ${fmt(entry.timestamp)} " +
                            "(${entry.warmups.size} warmup data points, ${entry.measurements.size} measurement data " +
                            "points; in ${entry.unit.disp})")
            }
        }
    }

    fun create(name: String?, isPublic: Boolean) {
        // The name is sent unchecked; visibility comes only from the isPublic flag and is never
        // prompted.
        val useName = name.maybePrompt("project name") { it }

        when (val resp = tryAuthenticated { Client.callRoute(Routes.Project.new, ProjectRequest(useName, isPublic)) }) {
            is Either.Error -> System.err.println("Failed to create project '$useName': ${resp.errorData.msg}")
            is Either.Value -> println("Project ${resp.value.owner.name}/${resp.value.name} [${resp.value.id}] created.")
        }
    }

    fun newVersion(name: String?, color: String?, project: CLI.Commands.Project.IProjectIdentification?, version: String?) {
        // The val shadows the nullable parameter, so the rest of the method uses the completed
        // identification.
        val project = ensureProjectIdentification(project)
        val useName = name.maybePrompt("version name") { it }
        // A color that fails isValidHexColor ends the process here, before the project is resolved
        // over the network.
        val useColor = color.maybePrompt("color") {
            val check = isValidHexColor(it)
            if (check) it
            else {
                System.err.println("Invalid color format: '$it' (expected RGB-hex-format (#ABCDEF))")
                exitProcess(-1)
            }
        }
        val useVersion = version.maybePrompt("version") { it }

        when (val resp = tryAuthenticated {
            // The project id is resolved first. Only a successful resolution sends the
            // VersionRequest.
            project.toId().bind { Client.callRoute(Routes.Version.new, VersionRequest(it, useName, useColor, useVersion)) }
        }) {
            is Either.Error -> System.err.println("Could not create version: ${resp.errorData.msg}")
            is Either.Value ->
                println("Label ${resp.value.name} (${resp.value.color}) [${resp.value.id}] created.")
        }
    }

    /**
     * The path must exist, be a regular file and be readable; any other path exits with -1. The
     * opened stream is handed to floatFile.
     */
    private fun CLI.Commands.Project.IData<Float>?.ensure(label: String): CLI.Commands.Project.IData<Float> =
        maybePrompt("$label data file") {
            val path = Paths.get(it)
            if (Files.exists(path) && Files.isRegularFile(path) && Files.isReadable(path))
                CLI.Commands.Project.FileData.floatFile(Files.newInputStream(path))
            else {
                System.err.println("Path $it is not readable")
                exitProcess(-1)
            }
        }

    fun newData(
        project: CLI.Commands.Project.IProjectIdentification?,
        label: CLI.Commands.Project.ILabelIdentification?,
        warmup: CLI.Commands.Project.IData<Float>?,
        measurement: CLI.Commands.Project.IData<Float>?,
        unit: TimeUnit?,
        input: String?,
        hardware: String?
    ) {
        val project = ensureProjectIdentification(project)
        // Text typed at this prompt always becomes a VersionName, never an ID.
        val version = label.maybePrompt("version name") { CLI.Commands.Project.VersionName(it) }
        // Both data sets are turned into lists here, so their sizes can be reported before the
        // remaining prompts.
        val warmup = (warmup.ensure("warmup")).toList()
        val meas = (measurement.ensure("measurements")).toList()
        println("Loaded ${warmup.size} warmup elements, ${meas.size} measurements")

        val unit = unit.maybePrompt("time unit for data") {
            // Matching is exact and case-sensitive: "MS" or "Min" is rejected. "m" means minutes,
            // not milliseconds.
            when (it) {
                "ns", "nano", "nanosec" -> TimeUnit.NANOSECONDS
                "us", "micro", "μs", "microsec" -> TimeUnit.MICROSECONDS
                "ms", "milli", "millis", "millisec" -> TimeUnit.MILLISECONDS
                "s", "sec", "second" -> TimeUnit.SECONDS
                "min", "m", "minutes" -> TimeUnit.MINUTES
                "h", "hour" -> TimeUnit.HOURS
                else -> {
                    System.err.println("Unknown time unit $it (see help message)")
                    exitProcess(-1)
                }
            }
        }
        val input = input.maybePrompt("benchmark input") { it }
        val hardware = hardware.maybePrompt("hardware description") { it }

        // Resolves the project and version identifiers to their ids
        suspend fun resolve() = project.toId().bind { pId ->
            when (version) {
                is CLI.Commands.Project.ID -> value(version.id)
                is CLI.Commands.Project.VersionName -> Client.callRoute(Routes.Project.get, pId).bind {
                    // The version is looked up by exact name among the project's usedLabels, and
                    // the first match wins. A version given as ID is used without this check.
                    it.usedLabels.find { l -> l.name == version.name }?.id?.let { id -> value(id) } ?: error(
                        ErrorResponse("Version ${version.name} does not exist in this project.")
                    )
                }
            }.map { pId to it }
        }

        // The pair is destructured as (project id, version id). The entry timestamp is the moment
        // of sending, not anything read from the data files.
        suspend fun attempt() = resolve().bind { (p, v) ->
            Client.callRoute(Routes.Entry.new, EntryRequest(v, Clock.System.now(), p, warmup, meas, unit, input, hardware))
        }

        // One tryAuthenticated wraps resolution and creation together. Whichever step fails first
        // supplies the printed message.
        when (val resp = tryAuthenticated { attempt() }) {
            is Either.Error -> System.err.println("Could not add data: ${resp.errorData.msg}")
            is Either.Value -> println("Entry [${resp.value.id}] created.")
        }
    }
}
