/*
 * Builds and runs the command-line interface on the Clikt library. Command classes nested inside
 * container objects are found by reflection, instantiated through their no-argument constructors
 * and wired recursively under the Root command. Each leaf command passes its parsed, possibly null
 * options to handler objects. The project command stores itself in the Clikt context, and its
 * subcommands read its --id/--name finder from there. Benchmark series for add-data come either
 * inline or from a comma-separated file.
 */
package com.caltetix.phoebench.clients.cli

import com.github.ajalt.clikt.core.CliktCommand
import com.github.ajalt.clikt.core.findOrSetObject
import com.github.ajalt.clikt.core.main
import com.github.ajalt.clikt.core.requireObject
import com.github.ajalt.clikt.core.subcommands
import com.github.ajalt.clikt.parameters.groups.mutuallyExclusiveOptions
import com.github.ajalt.clikt.parameters.groups.single
import com.github.ajalt.clikt.parameters.options.check
import com.github.ajalt.clikt.parameters.options.convert
import com.github.ajalt.clikt.parameters.options.flag
import com.github.ajalt.clikt.parameters.options.option
import com.github.ajalt.clikt.parameters.options.split
import com.github.ajalt.clikt.parameters.options.transformAll
import com.github.ajalt.clikt.parameters.options.versionOption
import com.github.ajalt.clikt.parameters.types.float
import com.github.ajalt.clikt.parameters.types.inputStream
import com.caltetix.phoebench.client.cli.CliVersion
import com.caltetix.phoebench.common.TimeUnit
import java.io.InputStream
import java.util.concurrent.CancellationException
import kotlin.reflect.full.isSubclassOf
import kotlin.reflect.full.primaryConstructor
import kotlin.system.exitProcess
import kotlin.uuid.Uuid

object CLI {
    /**
     * Implemented by anything that supplies child commands. buildSubcommands recurses into any
     * child that also implements this interface.
     */
    interface ICommandContainer {
        fun nestedCommands(): Array<CliktCommand>
    }
    /**
     * Runtime retention is required, because fromReflection looks for this annotation through
     * Kotlin reflection at run time.
     */
    @Retention(AnnotationRetention.RUNTIME)
    annotation class IgnoreNestedCommand

    // Instantiates every nested CliktCommand class (not marked with IgnoreNestedCommand) via its no-arg primary constructor
    internal fun ICommandContainer.fromReflection(): Array<CliktCommand> {
        // nestedClasses also yields the data classes and interfaces declared inside Project, and
        // the subclass filter drops them. A command class without a usable constructor is reported
        // on stderr and dropped by mapNotNull, so startup goes on without it.
        return (this::class.nestedClasses.filter {
            it.isSubclassOf(CliktCommand::class) && it.annotations.none { it is IgnoreNestedCommand }
        }).mapNotNull { clazz ->
            val ctor = clazz.primaryConstructor
            if (ctor == null) {
                System.err.println("Nested command ${clazz.simpleName} (for ${this::class.simpleName}) has no primary constructor.")
                null
            } else if (ctor.parameters.isNotEmpty()) {
                System.err.println("Primary constructor of nested command ${clazz.simpleName} (for ${this::class.simpleName}) requires arguments.")
                null
            } else {
                ctor.call() as CliktCommand
            }
        }.toTypedArray()
    }

    /**
     * Depth-first: each child that is itself a container gets its own subcommands attached before
     * the array is returned. The whole tree is therefore complete by the time the top-level array
     * reaches Root in main.
     */
    internal fun ICommandContainer.buildSubcommands(): Array<CliktCommand> {
        val commands = nestedCommands()
        commands.forEach {
            if (it is ICommandContainer) it.subcommands(*it.buildSubcommands())
        }
        return commands
    }

    fun main(args: Array<String>) {
        try {
            // Commands is not a CliktCommand itself, so its children become Root's direct
            // subcommands. A CancellationException ends the program silently. A PromptException
            // prints its message and exits with -1, which POSIX shells report as 255.
            Root.subcommands(*Commands.buildSubcommands()).main(args)
        } catch (e: CancellationException) {
        } catch (e: PromptException) {
            System.err.println(e.message)
            exitProcess(-1)
        }
    }

    object Root: CliktCommand("phoebench-cli") {
        /**
         * Makes Clikt call run() even when no subcommand is given, so Root can print the help text
         * and fail with its own message.
         */
        override val invokeWithoutSubcommand = true

        /**
         * Both option names set the same boolean, which is false when neither name is given.
         */
        val batchMode by option(
            "--batch-mode", "--script-mode", help = "Disable all interactive input (makes arguments marked with (*) mandatory)"
        ).flag()

        init {
            versionOption(CliVersion.VERSION)
        }

        override fun run() {
            // invokedSubcommand is null only when the arguments named no subcommand, for example a
            // bare invocation with just --batch-mode.
            if (currentContext.invokedSubcommand == null) {
                System.err.println(getFormattedHelp())
                System.err.println("\nNo subcommand given.")
                exitProcess(-1)
            }
        }
    }
    object Commands: ICommandContainer {
        override fun nestedCommands() = fromReflection()

        class Login: CliktCommand("login") {
            val server by option("--server", help = "The server to connect to (*)")
            val user by option("--user", help = "The username to log in with (*)")
            val pass by option("--pass", help = "The password to log in with (*)")

            // Every option is nullable, so an omitted --server, --user or --pass reaches tryLogin
            // as null.
            override fun run() {
                AuthHandlers.tryLogin(server, user, pass)
            }
        }

        class Register: CliktCommand("register") {
            val server by option("--server", help = "The server to connect to (*)")
            val invite by option("--invite", help = "The invite code to register with (*)")
                .convert { Uuid.parse(it) }
            val user by option("--user", help = "The username for the new account (*)")
            val pass by option("--pass", help = "The password for the new account (*)")

            override fun run() {
                AuthHandlers.tryRegister(server, invite, user, pass)
            }
        }

        class Project: CliktCommand("project"), ICommandContainer {
            /**
             * ID implements both identification interfaces, so one UUID wrapper can name either a
             * project or a version.
             */
            sealed interface IProjectIdentification
            data class ProjectName(val user: String, val project: String): IProjectIdentification
            sealed interface ILabelIdentification
            data class VersionName(val name: String): ILabelIdentification

            data class ID(val id: Uuid): IProjectIdentification, ILabelIdentification

            /**
             * --name is split at the first '/': "alice/bench" gives ProjectName("alice", "bench")
             * and "a/b/c" gives ("a", "b/c"). Without a slash, both substring calls return the
             * whole text, so "bench" gives ProjectName("bench", "bench"). single() leaves finder
             * null when neither option is given.
             */
            val finder by mutuallyExclusiveOptions(
                option("--id", help = "Find a project by UUID.").convert { ID(Uuid.parse(it)) },
                option("--name", help = "Find a project by name (formatted [user]/[project])").convert { ProjectName(it.substringBefore('/'), it.substringAfter('/')) }
            ).single()

            /**
             * On first access this registers the Project command instance as the context object.
             * Subcommands then retrieve it with requireObject<Project>().
             */
            val project: Project by findOrSetObject { this }

            override fun nestedCommands() = fromReflection()

            override fun run() {
                // Touching project forces the context object to be set here. Clikt runs this
                // command before its subcommand, so without this access the subcommands'
                // requireObject<Project>() would find nothing.
                project
            }

            class ProjectList: CliktCommand("list") {
                override fun run() {
                    ProjectHandlers.list()
                }
            }

            class Details: CliktCommand("details") {
                /**
                 * Throws at access time if the parent Project has not stored itself in the
                 * context.
                 */
                val parent by requireObject<Project>()
                override fun run() {
                    ProjectHandlers.details(parent.finder)
                }
            }

            class Create: CliktCommand("create") {
                val name by option("--name", help = "Set the project's name (*)")
                val isPublic by option("--public", help = "Make the project publicly visible").flag()

                override fun run() {
                    ProjectHandlers.create(name, isPublic)
                }
            }

            class AddVersion: CliktCommand("add-version") {
                val parent by requireObject<Project>()
                val name by option("--name", help = "Set the version's name (*)")
                val color by option("--color", help = "Set the version's color (*)")
                    .check("Color must be specified in RGB-hex-format (#ABCDEF)") { isValidHexColor(it) }
                val meta by option("--meta", help = "Add metadata to the version (*)")

                override fun run() {
                    ProjectHandlers.newVersion(name, color, parent.finder, meta)
                }
            }
            
            /**
             * Abstracts a float series that is either already parsed (DirectData) or parsed from a
             * stream only when toList is called (FileData).
             */
            sealed interface IData<T> {
                fun toList(): List<T>
            }
            data class DirectData<T>(val data: List<T>): IData<T> {
                override fun toList() = data
            }
            data class FileData<T>(val file: InputStream, val parse: (String) -> T?): IData<T> {
                override fun toList(): List<T> {
                    // Reads the whole stream, and use closes the reader afterwards. Only commas
                    // separate entries, so newlines are removed by trim. Example: "1.5,\n2, ,x"
                    // yields "1.5", "2", "" and "x". The empty entry is skipped, 1.5 and 2 are
                    // parsed, and "x" is collected as an error.
                    val str = file.bufferedReader().use { it.readText() }
                    val raw = str.split(',')
                    val parsed = ArrayList<T>(raw.size)
                    val errors = mutableListOf<String>()
                    raw.forEach {
                        val use = it.trim()
                        if (use.isNotEmpty()) {
                            // parse returning null falls through the elvis to the error list.
                            // Every bad entry is collected before exiting, so the user sees all of
                            // them at once.
                            parse(use)?.let { p -> parsed.add(p) } ?: run { errors.add(use) }
                        }
                    }
                    if (errors.isNotEmpty()) {
                        System.err.println("Failed to parse these entries: " + errors.map { "'$it'" })
                        exitProcess(-1)
                    }
                    return parsed
                }

                companion object {
                    fun floatFile(file: InputStream): FileData<Float> {
                        // Uses Kotlin's toFloatOrNull, so "3" and "1e3" parse while "abc" becomes
                        // null and is reported as an error.
                        return FileData(file) { it.toFloatOrNull() }
                    }
                }
            }

            class AddData: CliktCommand("add-data") {
                val parent by requireObject<Project>()
                val version by mutuallyExclusiveOptions(
                    option("--version-id", help = "Set the version by UUID.").convert { ID(Uuid.parse(it)) },
                    option("--version", help = "Set the version by name.").convert { VersionName(it) }
                ).single()
                /**
                 * For inline values, each occurrence is split on commas and transformAll flattens
                 * all occurrences. Example: --warmup 1,2 --warmup 3 gives [[1.0, 2.0], [3.0]],
                 * which becomes DirectData([1.0, 2.0, 3.0]). The file variant wraps the opened
                 * stream and defers parsing.
                 */
                val warmup by mutuallyExclusiveOptions(
                    option("--warmup", help = "Set warmup data directly.")
                        .float()
                        .split(",")
                        .transformAll { DirectData(it.flatten()) },
                    option("--warmup-file", help = "Read warmup data from file.").inputStream().convert { FileData.floatFile(it) }
                ).single()
                val measurement by mutuallyExclusiveOptions(
                    option("--measure", help = "Set measurement data directly.")
                        .float()
                        .split(",")
                        .transformAll { DirectData(it.flatten()) },
                    option("--measure-file", help = "Read measurement data from file.").inputStream().convert { FileData.floatFile(it) }
                ).single()
                /**
                 * The explicit nullable type is there because single() yields null when no unit
                 * flag is given. Only one of the six unit groups may be used at a time.
                 */
                val unit: TimeUnit? by mutuallyExclusiveOptions(
                    option("--ns", "--nano", "--nanosec", help = "Set the time unit to nanoseconds").flag().convert { TimeUnit.NANOSECONDS },
                    option("--us", "--micro", "--μs", "--microsec", help = "Set the time unit to microseconds").flag().convert { TimeUnit.MICROSECONDS },
                    option("--ms", "--milli", "--millis", "--millisec", help = "Set the time unit to milliseconds").flag().convert { TimeUnit.MILLISECONDS },
                    option("--s", "--sec", "--second", help = "Set the time unit to seconds").flag().convert { TimeUnit.SECONDS },
                    option("--min", "--m", "--minutes", help = "Set the time unit to minutes").flag().convert { TimeUnit.MINUTES },
                    option("--h", "--hour", help = "Set the time unit to hours").flag().convert { TimeUnit.HOURS },
                ).single()

                val input by option("--input", help = "Set the input used to benchmark")
                val hardware by option("--hardware", "--hw", help = "Set the hardware on which the benchmark was run")

                override fun run() {
                    // Everything is forwarded exactly as parsed. The finder, version, series,
                    // unit, input and hardware may each be null when their options were omitted.
                    ProjectHandlers.newData(
                        parent.finder,
                        version,
                        warmup,
                        measurement,
                        unit, input, hardware,
                    )
                }
            }
        }

        class Version: CliktCommand("version") {
            override fun run() {
                // Writes to standard output through Clikt's echo, separately from the
                // versionOption registered on Root.
                echo("phoebench-cli version ${CliVersion.VERSION}")
            }
        }
    }
}
