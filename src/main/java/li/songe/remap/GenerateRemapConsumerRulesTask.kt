/*
 * Generates consumer rule text for a Gradle build from a remap index and class files. The index
 * feeds one remapper, which is applied to callback types read from the stub artifacts and from the
 * program jars and directories. Boot classpath classes are indexed unmapped, and the other compile
 * classpath entries through the remapper. Both indexes resolve the callback hierarchy and must
 * stay open while it is read.
 */
package li.songe.remap

import org.gradle.api.DefaultTask
import org.gradle.api.file.ConfigurableFileCollection
import org.gradle.api.file.Directory
import org.gradle.api.file.RegularFile
import org.gradle.api.file.RegularFileProperty
import org.gradle.api.provider.ListProperty
import org.gradle.api.tasks.CacheableTask
import org.gradle.api.tasks.Classpath
import org.gradle.api.tasks.InputFile
import org.gradle.api.tasks.OutputFile
import org.gradle.api.tasks.PathSensitive
import org.gradle.api.tasks.PathSensitivity
import org.gradle.api.tasks.TaskAction

@CacheableTask
abstract class GenerateRemapConsumerRulesTask : DefaultTask() {
    @get:Classpath abstract val artifacts: ConfigurableFileCollection
    @get:Classpath abstract val bootClasspath: ConfigurableFileCollection
    @get:Classpath abstract val inputJars: ListProperty<RegularFile>
    @get:Classpath abstract val inputDirectories: ListProperty<Directory>
    @get:Classpath abstract val compileClasspath: ConfigurableFileCollection
    @get:InputFile @get:PathSensitive(PathSensitivity.NONE) abstract val indexFile: RegularFileProperty
    @get:OutputFile abstract val outputFile: RegularFileProperty

    @TaskAction
    fun generate() {
        val remapper = RemapRemapper(parseRemapIndex(indexFile.get().asFile.readText()))
        val stubs = callbackTypes(artifacts.files, remapper)
        val programs = callbackTypes(inputJars.get().map(RegularFile::getAsFile) + inputDirectories.get().map(Directory::getAsFile), remapper)
        // Passing null keeps boot classpath class names as they appear in the files.
        val rules = CallbackTypeIndex(null).use { sdkIndex ->
            sdkIndex.add(bootClasspath.files)
            CallbackTypeIndex(remapper).use { dependencyIndex ->
                dependencyIndex.add(compileClasspath.files - artifacts.files - bootClasspath.files)
                val (sdk, dependencies) = callbackHierarchy(programs, stubs, sdkIndex, dependencyIndex)
                remapConsumerRules(stubs.keys, sdkIndex.names) +
                    callbackConsumerRules(programs, stubs, sdk, dependencies)
            }
        }
        outputFile.get().asFile.apply {
            // Creates missing parent directories so writeText can create the file.
            parentFile.mkdirs()
            writeText(rules)
        }
    }
}
