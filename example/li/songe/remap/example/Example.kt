package li.songe.remap.example

import java.io.File
import li.songe.remap.GenerateRemapConsumerRulesTask
import org.gradle.testfixtures.ProjectBuilder

/**
 * Does Gradle's part, since Gradle cannot run here: registers the task on a ProjectBuilder project
 * as a build script would, sets its properties from `--property path` pairs (a property that takes
 * several files may be given several times) and runs its actions.
 */
fun main(args: Array<String>) {
    // Paths are made absolute, because the project resolves relative ones against its own folder.
    val options = args.toList().chunked(2).groupBy({ it[0].removePrefix("--") }, { File(it[1]).absoluteFile })
    fun files(name: String) = options[name].orEmpty()
    val project = ProjectBuilder.builder().build()
    val task = project.tasks.register("generateRemapConsumerRules", GenerateRemapConsumerRulesTask::class.java) { task ->
        task.indexFile.set(files("indexFile").single())
        task.artifacts.from(files("artifacts"))
        task.bootClasspath.from(files("bootClasspath"))
        task.inputJars.set(files("inputJars").map { project.layout.projectDirectory.file(it.path) })
        task.inputDirectories.set(files("inputDirectories").map { project.layout.projectDirectory.dir(it.path) })
        task.compileClasspath.from(files("compileClasspath"))
        task.outputFile.set(files("outputFile").single())
    }.get()
    task.actions.forEach { it.execute(task) }
}
