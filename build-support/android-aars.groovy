// Runs inside Maven (gmavenplus-plugin, phase generate-sources), after dependency resolution.
//  1. unpacks every resolved AAR to target/aars/<groupId>/<artifactId>/
//  2. makes each AAR artifact point at its classes.jar and marks it "added to class path",
//     so every later plugin (kotlinc, javac, surefire) sees the AAR classes like a jar dependency
//  3. runs Debian's aapt: R.java for the app package and (via --extra-packages) for each AAR package,
//     plus a resource apk (target/<finalName>.ap_) for Robolectric's binary resources
//  4. writes com/android/tools/test_config.properties (Robolectric) into a test resource dir
import org.apache.maven.artifact.handler.DefaultArtifactHandler
import org.apache.maven.model.Resource
import java.util.zip.ZipFile
import java.util.zip.ZipOutputStream
import java.util.zip.ZipEntry
import org.objectweb.asm.ClassReader
import org.objectweb.asm.ClassWriter
import org.objectweb.asm.commons.ClassRemapper
import org.objectweb.asm.commons.Remapper
import org.objectweb.asm.ClassVisitor
import org.objectweb.asm.MethodVisitor
import org.objectweb.asm.Opcodes

def basedir = project.basedir
def target = new File(project.build.directory)
def props = project.properties
def pkg = props['android.package']
def frameworkRes = props['android.framework.res'] ?: '/usr/share/android-framework-res/framework-res.apk'
def aapt = props['android.aapt'] ?: 'aapt'
def manifest = new File(basedir, 'src/main/AndroidManifest.xml')
def appRes = new File(basedir, 'src/main/res')
def appAssets = new File(basedir, 'src/main/assets')

def aarsDir = new File(target, 'aars')
def rDir = new File(target, 'generated-sources/r')
def testCfgDir = new File(target, 'generated-test-resources/android')
def resApk = new File(target, project.build.finalName + '.ap_')

def unzip = { File zip, File dest ->
    def zf = new ZipFile(zip)
    try {
        zf.entries().each { e ->
            def out = new File(dest, e.name)
            if (!out.canonicalPath.startsWith(dest.canonicalPath)) throw new IllegalStateException("bad entry $e.name")
            if (e.directory) { out.mkdirs() } else {
                out.parentFile.mkdirs()
                out.withOutputStream { os -> zf.getInputStream(e).withStream { is -> os << is } }
            }
        }
    } finally { zf.close() }
}

def classpathHandler = new DefaultArtifactHandler('aar')
classpathHandler.extension = 'aar'
classpathHandler.language = 'java'
classpathHandler.addedToClasspath = true

def resDirs = []      // AAR res/ folders that take part in aapt
def extraPackages = [] as LinkedHashSet
project.artifacts.findAll { it.type == 'aar' }.each { a ->
    def dest = new File(aarsDir, "${a.groupId}/${a.artifactId}")
    def stamp = new File(dest, '.unpacked-from')
    if (!stamp.exists() || stamp.text != a.file.absolutePath) {
        dest.deleteDir(); dest.mkdirs()
        unzip(a.file, dest)
        stamp.text = a.file.absolutePath
    }
    def classesJar = new File(dest, 'classes.jar')
    def libs = new File(dest, 'libs').listFiles()?.findAll { it.name.endsWith('.jar') } ?: []
    if (libs) log.warn("AAR ${a.id} carries libs/*.jar that are NOT put on the class path: ${libs*.name}")
    if (classesJar.isFile()) {
        a.file = classesJar
        a.artifactHandler = classpathHandler
    }
    // only AARs of the app's own class path take part in the resources, not test-only ones
    // (androidx.test:monitor etc.); an AAR with resources of its own gets its R class
    // (its classes.jar reads e.g. android.support.v7.appcompat.R$styleable at run time)
    def res = new File(dest, 'res')
    if (a.scope in ['compile', 'runtime', 'provided', 'system'] && res.isDirectory() && res.list().length > 0) {
        resDirs << res
        def libPkg = new groovy.xml.XmlSlurper().parse(new File(dest, 'AndroidManifest.xml')).@package.text()
        if (libPkg && libPkg != pkg) extraPackages << libPkg
    }
    log.debug("AAR ${a.id} -> ${a.file}")
}

// aapt: app res first (highest priority), then the AARs in resolution order
rDir.mkdirs()
def cmd = [aapt, 'package', '-f', '-m', '--auto-add-overlay', '--no-version-vectors',
           '-M', manifest.absolutePath,
           '-I', frameworkRes,
           '-J', rDir.absolutePath,
           '-F', resApk.absolutePath,
           '-S', appRes.absolutePath]
resDirs.each { cmd += ['-S', it.absolutePath] }
if (appAssets.isDirectory()) cmd += ['-A', appAssets.absolutePath]
if (extraPackages) cmd += ['--extra-packages', extraPackages.join(':')]
log.info("aapt: ${resDirs.size()} AAR res folders, extra packages: ${extraPackages.join(':')}")
log.debug(cmd.join(' '))
def t0 = System.currentTimeMillis()
if (!new File(frameworkRes).isFile()) throw new IllegalStateException("$frameworkRes missing: apt-get install aapt android-framework-res")
def proc
try {
    proc = new ProcessBuilder(cmd as List<String>).redirectErrorStream(true).start()
} catch (IOException e) {
    throw new IllegalStateException("cannot run '$aapt' (apt-get install aapt android-framework-res): $e.message", e)
}
def output = proc.inputStream.text
def rc = proc.waitFor()
if (rc != 0) {
    log.error(output)
    throw new IllegalStateException("aapt failed with exit code $rc")
}
if (output.trim()) log.debug(output)
log.info("aapt took ${System.currentTimeMillis() - t0} ms")
project.addCompileSourceRoot(rDir.absolutePath)
project.addCompileSourceRoot(new File(basedir, 'stubs').absolutePath)   // the stand-ins of libraries and the server

// Robolectric binary resources: com/android/tools/test_config.properties on the test class path
def cfg = new File(testCfgDir, 'com/android/tools/test_config.properties')
cfg.parentFile.mkdirs()
def emptyAssets = new File(target, 'android-empty-assets'); emptyAssets.mkdirs()
cfg.withWriter('UTF-8') { w ->
    def p = new Properties()
    p['android_merged_manifest'] = manifest.absolutePath
    p['android_merged_resources'] = appRes.absolutePath
    p['android_merged_assets'] = (appAssets.isDirectory() ? appAssets : emptyAssets).absolutePath
    p['android_resource_apk'] = resApk.absolutePath
    p['android_custom_package'] = pkg
    p.store(w, 'written by build-support/android-aars.groovy')
}
def r = new Resource(); r.directory = testCfgDir.absolutePath
project.addTestResource(r)

// kotlin-android-extensions (the synthetic-views compiler plugin) is published only for
// kotlin-compiler-embeddable (IntelliJ classes relocated to org.jetbrains.kotlin.com.intellij),
// but kotlin-maven-plugin runs the plain kotlin-compiler (com.intellij). Undo the relocation.
// Since Kotlin 1.8 the plugin's registrar also reports "no longer supported" as an error before
// registering the (still present) synthetic-view extensions: turn that report into a no-op.
class NoRemovedError extends ClassVisitor {
    NoRemovedError(ClassVisitor next) { super(Opcodes.ASM9, next) }
    @Override MethodVisitor visitMethod(int access, String name, String desc, String sig, String[] exc) {
        MethodVisitor mv = super.visitMethod(access, name, desc, sig, exc)
        if (name == 'reportRemovedError') {
            mv.visitCode(); mv.visitInsn(Opcodes.RETURN); mv.visitMaxs(0, 2); mv.visitEnd()
            return null   // drop the original body
        }
        return mv
    }
}
def pluginUrl = this.class.classLoader.getResource('org/jetbrains/kotlin/android/synthetic/AndroidCommandLineProcessor.class')
if (pluginUrl == null) throw new IllegalStateException('kotlin-android-extensions must be a dependency of gmavenplus-plugin')
def shadedJar = new File(((JarURLConnection) pluginUrl.openConnection()).jarFileURL.toURI())
def unshadedJar = new File(target, 'kotlin-plugins/kotlin-android-extensions-unshaded.jar')
def unshadedStamp = new File(unshadedJar.path + '.from')
if (!unshadedJar.isFile() || !unshadedStamp.isFile() || unshadedStamp.text != shadedJar.absolutePath) {
    unshadedJar.parentFile.mkdirs()
    def remapper = new Remapper() {
        @Override String map(String internalName) {
            internalName.startsWith('org/jetbrains/kotlin/com/intellij/') ? internalName.substring('org/jetbrains/kotlin/'.length()) : internalName
        }
    }
    def zf = new ZipFile(shadedJar)
    def zos = new ZipOutputStream(new FileOutputStream(unshadedJar))
    try {
        zf.entries().each { e ->
            byte[] bytes = zf.getInputStream(e).bytes
            if (e.name.endsWith('.class')) {
                def cw = new ClassWriter(0)
                new ClassReader(bytes).accept(new ClassRemapper(new NoRemovedError(cw), remapper), 0)
                bytes = cw.toByteArray()
            }
            zos.putNextEntry(new ZipEntry(e.name))
            if (!e.directory) zos.write(bytes)
            zos.closeEntry()
        }
    } finally { zos.close(); zf.close() }
    unshadedStamp.text = shadedJar.absolutePath
    log.info("kotlin-android-extensions: ${shadedJar.name} -> ${unshadedJar}")
}
