/*
 * Builds jars and class files with ASM in a temp folder, runs the rules task end to end on a
 * ProjectBuilder project and checks the -dontwarn and keep lines it writes. Each test calls
 * rules() afresh, which rebuilds every input and reruns the task.
 */
package li.songe.remap

import java.io.File
import java.util.jar.JarOutputStream
import java.util.zip.ZipEntry
import org.gradle.testfixtures.ProjectBuilder
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import org.objectweb.asm.ClassWriter
import org.objectweb.asm.Opcodes.ACC_ABSTRACT
import org.objectweb.asm.Opcodes.ACC_PUBLIC
import org.objectweb.asm.Opcodes.V17

/** A class file with the given supertypes and methods, each "name(descriptor)" with its access. */
internal fun classFile(name: String, superName: String, interfaces: List<String>, vararg methods: Pair<String, Int>): ByteArray =
    ClassWriter(0).apply {
        // ClassWriter(0) computes no frames or stack sizes; each method gets only access, name and
        // descriptor, with no signature and no body.
        visit(V17, ACC_PUBLIC, name, null, superName, interfaces.toTypedArray())
        methods.forEach { (method, access) -> visitMethod(access, method.substringBefore('('), method.substring(method.indexOf('(')), null, null).visitEnd() }
        visitEnd()
    }.toByteArray()

/**
 * Writes the entries in map order and returns the file; closing the stream at the end of use
 * completes the archive.
 */
internal fun jar(file: File, entries: Map<String, ByteArray>) = file.also {
    JarOutputStream(it.outputStream()).use { out ->
        entries.forEach { (path, bytes) ->
            out.putNextEntry(ZipEntry(path))
            out.write(bytes)
        }
    }
}

class GenerateRemapConsumerRulesTaskTest {
    /**
     * JUnit gives each test its own temp folder, so no run sees another's files.
     */
    @TempDir lateinit var dir: File

    // The SDK's Widget lacks onNew, and it has no Hidden at all. The program compiles against the
    // stubs: Main (in a folder) overrides both Widget methods, and Sub (in a jar) inherits the
    // dependency Adapter's onHidden. The compile classpath also names a jar that was never built.
    private fun rules(): List<String> {
        val stubs = jar(File(dir, "stubs.jar"), mapOf(
            "stub/Widget.class" to classFile("stub/Widget", "java/lang/Object", emptyList(), "onOld()V" to ACC_PUBLIC, "onNew()V" to ACC_PUBLIC),
            "stub/Hidden.class" to classFile("stub/Hidden", "java/lang/Object", emptyList(), "onHidden()V" to (ACC_PUBLIC or ACC_ABSTRACT)),
        ))
        val sdk = jar(File(dir, "android.jar"), mapOf("android/widget/Widget.class" to classFile("android/widget/Widget", "java/lang/Object", emptyList(), "onOld()V" to ACC_PUBLIC)))
        val dependency = jar(File(dir, "lib.jar"), mapOf("lib/Adapter.class" to classFile("lib/Adapter", "java/lang/Object", listOf("stub/Hidden"), "onHidden()V" to ACC_PUBLIC)))
        jar(File(dir, "app.jar"), mapOf("app/Sub.class" to classFile("app/Sub", "lib/Adapter", emptyList())))
        File(dir, "classes/app").mkdirs()
        File(dir, "classes/app/Main.class").writeBytes(classFile("app/Main", "stub/Widget", emptyList(), "onOld()V" to ACC_PUBLIC, "onNew()V" to ACC_PUBLIC))
        // The index maps both stubs to android names, and only Widget's target is in the boot
        // classpath jar.
        File(dir, "index.txt").writeText("stub/Widget android/widget/Widget\nstub/Hidden android/hidden/Hidden\n")
        // The project folder is the temp folder, so the relative app.jar and classes paths below
        // resolve into it.
        val project = ProjectBuilder.builder().withProjectDir(dir).build()
        val task = project.tasks.register("rules", GenerateRemapConsumerRulesTask::class.java) {
            it.indexFile.set(File(dir, "index.txt"))
            it.artifacts.from(stubs)
            it.bootClasspath.from(sdk)
            it.inputJars.add(project.layout.projectDirectory.file("app.jar"))
            it.inputDirectories.add(project.layout.projectDirectory.dir("classes"))
            it.compileClasspath.from(stubs, sdk, dependency, File(dir, "missing.jar"))
            it.outputFile.set(File(dir, "out/rules.pro"))
        }.get()
        // The actions are run directly, as Gradle would run them on executing the task.
        task.actions.forEach { it.execute(task) }
        return File(dir, "out/rules.pro").readLines()
    }

    @Test
    fun `writes -dontwarn for each remapped stub class that the SDK lacks`() {
        // The -dontwarn names Hidden's index target, not stub.Hidden, so stubs are judged under
        // their targets; Widget's target is in the SDK and gets none.
        assertEquals(listOf("-dontwarn android.hidden.Hidden"), rules().filter { it.startsWith("-dontwarn") })
    }

    @Test
    fun `keeps the names of callbacks that the program declares or inherits`() {
        // Main keeps only onNew, since the SDK's Widget has onOld; Sub only inherits onHidden from
        // the dependency Adapter, so that rule is conditional on Sub.
        val expected = listOf(
            "-keepclassmembers class app.Main {", "    void onNew();", "}",
            "-if class app.Sub", "-keepclassmembers class lib.Adapter {", "    void onHidden();", "}",
        )
        assertEquals(expected, rules().filterNot { it.startsWith("-dontwarn") })
    }
}
