// Seeds the data of the gh stand-in (stubs/runtime/gh), which plays GitHub: an account folder srv/github/<login>
// in the stand-in rootfs holding bare git repositories made with this machine's git. Used by AppHost and tests.
package com.drarero.mh

import java.io.File
import java.nio.file.Files

/** Each repository is a name and a description; it gets one commit with a README.md. */
fun seedGitHubAccount(rootfs: File, login: String, vararg repositories: Pair<String, String>) {
    repositories.forEach { (name, description) ->
        val bare = File(rootfs, "srv/github/$login/$name.git")
        val work = Files.createTempDirectory("github-seed").toFile()
        File(work, "README.md").writeText("# $name\n\n$description\n")
        git(work, "init", "-q", "-b", "main")
        git(work, "add", ".")
        git(work, "-c", "user.name=$login", "-c", "user.email=$login@users.noreply.github.com", "commit", "-q", "-m", "Initial commit")
        git(work, "clone", "-q", "--bare", ".", bare.path)
        File(bare, "description").writeText("$description\n")
        work.deleteRecursively()
    }
}

private fun git(dir: File, vararg args: String) =
    check(ProcessBuilder(listOf("git") + args).directory(dir).inheritIO().start().waitFor() == 0) { "git ${args.first()} failed" }
