/*
 * Emulates a few shell commands over the in-memory file list of a CTF environment. execute trims
 * the input, splits it on whitespace, lowercases only the command name and hands the remaining
 * arguments to a handler. Handlers that take a path pass it through resolvePath, which joins
 * relative paths to the current directory, and normalizePath then collapses "." and "..". The only
 * mutable state is currentDirectory, which only cd changes and which pwd, ls and path resolution
 * read. Directories are not stored: one exists when some file path lies beneath it.
 */
package com.jalnelin.app.domain.ctf

import com.jalnelin.app.domain.model.ctf.CtfEnvironment
import com.jalnelin.app.domain.model.ctf.VirtualFile

/**
 * Virtual terminal simulator for CTF challenge environments.
 * Provides a sandboxed emulation of common shell commands.
 */
class VirtualTerminalSimulator(private val environment: CtfEnvironment) {

    /**
     * A blank initial directory from the environment falls back to /home/ctf, the same place an
     * argument-less cd returns to.
     */
    private var currentDirectory: String = environment.terminalInitialDir.ifBlank { "/home/ctf" }

    /**
     * Executes a command in the virtual terminal emulator.
     */
    fun execute(rawCommand: String): String {
        val cmdTrimmed = rawCommand.trim()
        if (cmdTrimmed.isEmpty()) return ""
        
        // Quoting is not handled, so a pattern or file name containing spaces becomes several
        // arguments.
        val parts = cmdTrimmed.split("\\s+".toRegex())
        val cmdName = parts[0].lowercase()
        val args = parts.drop(1)
        
        return when (cmdName) {
            "whoami" -> "ctf"
            "pwd" -> currentDirectory
            "cd" -> handleCd(args)
            "ls" -> handleLs(args)
            "cat" -> handleCat(args)
            "find" -> handleFind(args)
            "head" -> handleHead(args)
            "tail" -> handleTail(args)
            "grep" -> handleGrep(args)
            "clear" -> ""
            "help" -> "Available commands:\n" +
                    "  pwd         - print name of current/working directory\n" +
                    "  ls [-a]     - list directory contents\n" +
                    "  cat < file>  - print contents of file\n" +
                    "  find        - search for files in a directory hierarchy\n" +
                    "  head < file> - output the first part of files\n" +
                    "  tail < file> - output the last part of files\n" +
                    "  grep <pat> < file> - print lines matching a pattern\n" +
                    "  whoami      - print effective userid\n" +
                    "  help        - display this help menu\n" +
                    "  clear       - clear terminal screen"
            else -> "$cmdName: command not found. Type 'help' for available commands."
        }
    }

    private fun resolvePath(relativeOrAbs: String): String {
        return if (relativeOrAbs.startsWith("/")) {
            normalizePath(relativeOrAbs)
        } else {
            normalizePath("$currentDirectory/$relativeOrAbs")
        }
    }

    private fun normalizePath(raw: String): String {
        // Empty segments from doubled or trailing slashes are dropped along with ".", so "a//b/"
        // and "a/./b" both yield [a, b].
        val splitParts = raw.split("/").filter { it.isNotEmpty() && it != "." }
        val stack = mutableListOf<String>()
        for (part in splitParts) {
            if (part == "..") {
                // A ".." at the root is ignored, so "/../etc" resolves to "/etc" and a path can
                // never climb above "/".
                if (stack.isNotEmpty()) {
                    stack.removeAt(stack.lastIndex)
                }
            } else {
                stack.add(part)
            }
        }
        // For example "/home/ctf/../x/./y" gives "/x/y", and an empty stack gives "/".
        return "/" + stack.joinToString("/")
    }

    private fun handleCd(args: List<String>): String {
        if (args.isEmpty()) {
            currentDirectory = "/home/ctf"
            return ""
        }
        val target = resolvePath(args[0])
        // A target counts as a directory only if some file path starts with it plus "/", or it is
        // "/" or /home/ctf, so these two are accepted even with no files under them. A path that
        // names a file is rejected.
        val isDir = environment.files.any { it.path.startsWith("$target/") } || target == "/" || target == "/home/ctf"
        return if (isDir) {
            currentDirectory = target
            ""
        } else {
            "cd: ${args[0]}: No such file or directory"
        }
    }

    private fun handleLs(args: List<String>): String {
        // Only these exact flag spellings turn on hidden entries; combined flags such as "-alh" do
        // not.
        val showAll = args.contains("-a") || args.contains("-la") || args.contains("-al")
        val targetDir = if (args.isNotEmpty() && !args[0].startsWith("-")) {
            resolvePath(args[0])
        } else {
            currentDirectory
        }

        // The root needs a bare "/" prefix so that the string does not become "//".
        val prefix = if (targetDir == "/") "/" else "$targetDir/"
        val filesInDir = environment.files
            .filter { it.path.startsWith(prefix) }
            .map { 
                val fileSubPart = it.path.removePrefix(prefix)
                val parts = fileSubPart.split("/")
                // In /home/ctf, the files /home/ctf/notes/a and /home/ctf/notes/b both map to
                // "notes", and distinct then lists it once.
                parts[0] // First path component below the directory
            }
            .distinct()

        val filtered = if (showAll) {
            (listOf(".", "..") + filesInDir).distinct()
        } else {
            filesInDir.filter { !it.startsWith(".") }
        }

        // A missing directory yields empty output, not an error.
        return if (filtered.isEmpty()) "" else filtered.joinToString("  ")
    }

    private fun handleCat(args: List<String>): String {
        if (args.isEmpty()) return "cat: missing file operand"
        val path = resolvePath(args[0])
        // The path must equal a file path exactly, so naming a directory reports no such file.
        val file = environment.files.find { it.path == path }
        return file?.content ?: "cat: ${args[0]}: No such file or directory"
    }

    private fun handleFind(args: List<String>): String {
        // Lists the paths of all virtual files in the environment
        return environment.files.joinToString("\n") { it.path }
    }

    private fun handleHead(args: List<String>): String {
        if (args.isEmpty()) return "head: missing file operand"
        val path = resolvePath(args[0])
        val file = environment.files.find { it.path == path }
            ?: return "head: ${args[0]}: No such file or directory"
        // Files with fewer than ten lines are returned whole.
        return file.content.lines().take(10).joinToString("\n")
    }

    private fun handleTail(args: List<String>): String {
        if (args.isEmpty()) return "tail: missing file operand"
        val path = resolvePath(args[0])
        val file = environment.files.find { it.path == path }
            ?: return "tail: ${args[0]}: No such file or directory"
        return file.content.lines().takeLast(10).joinToString("\n")
    }

    private fun handleGrep(args: List<String>): String {
        // The first argument is the pattern and the second is the file; any further arguments are
        // ignored.
        if (args.size < 2) return "grep: usage: grep <pattern> < file>"
        val pattern = args[0]
        val path = resolvePath(args[1])
        val file = environment.files.find { it.path == path }
            ?: return "grep: ${args[1]}: No such file or directory"
        // Matching is a plain substring test that ignores case, not a regex, so "flag{" matches
        // the text literally.
        val matchingLines = file.content.lines().filter { it.contains(pattern, ignoreCase = true) }
        return matchingLines.joinToString("\n")
    }
}
