// Runs inside Maven (gmavenplus-plugin, phase initialize), after Maven has resolved the full
// test-scope dependency graph, AARs included (as type aar, transitively).
// For every AAR artifact it:
//   1. unpacks classes.jar, libs/*.jar, res/, AndroidManifest.xml, R.txt to target/aars/<g>-<a>-<v>/
//   2. points the artifact at its classes jar and marks it "added to classpath", so compile,
//      testCompile and surefire put it on their class paths (scope is kept: compile/runtime/test)
//   3. patches the two things in AGP-built AAR resources that Debian's aapt v1 (API 29) rejects
// It then sets the project property aapt.libArgs (-S <aar res>... --extra-packages a:b:c) used by
// the exec-maven-plugin aapt execution, and writes Robolectric's
// com/android/tools/test_config.properties into target/test-classes.
import java.util.zip.ZipEntry
import java.util.zip.ZipFile
import java.util.zip.ZipOutputStream
import org.apache.maven.artifact.handler.DefaultArtifactHandler

final String RECIPE = 'recipe-1'   // bump when the unpack/patch logic changes, to force re-unpacking

def target = new File(project.build.directory)
def base = new File(target, 'aars')

def handler = new DefaultArtifactHandler('aar')
handler.extension = 'jar'
handler.language = 'java'
handler.addedToClasspath = true

def resDirs = []
def packages = new LinkedHashSet<String>()
int count = 0

project.artifacts.findAll { it.type == 'aar' }.each { a ->
    count++
    def dir = new File(base, "${a.groupId}-${a.artifactId}-${a.version}")
    def stamp = new File(dir, '.unpacked')
    def stampText = "${a} ${a.file.length()} ${a.file.lastModified()} ${RECIPE}"
    if (!stamp.exists() || stamp.text != stampText) {
        dir.deleteDir()
        dir.mkdirs()
        new ZipFile(a.file).withCloseable { z ->
            z.entries().each { e ->
                def n = e.name
                if (e.directory) return
                if (n == 'classes.jar' || n == 'AndroidManifest.xml' || n == 'R.txt' || n.startsWith('res/')
                        || (n.startsWith('libs/') && n.endsWith('.jar'))) {
                    def f = new File(dir, n)
                    f.parentFile.mkdirs()
                    z.getInputStream(e).withCloseable { ins -> f.withOutputStream { it << ins } }
                }
            }
        }
        // aapt v1 fixes, applied to res/values*/*.xml only
        def res = new File(dir, 'res')
        if (res.isDirectory()) res.eachFileRecurse { f ->
            if (f.name.endsWith('.xml') && f.parentFile.name.startsWith('values')) {
                def t = f.getText('UTF-8')
                def t2 = t
                    // <id name="x"/> shorthand (written by AGP 7+) -> <item type="id" name="x"/>
                    .replaceAll(/<id name="([^"]+)"\s*\/>/, '<item type="id" name="$1"/>')
                    // android:lStar is API 31; Debian's framework-res.apk is API 29. Keep the styleable
                    // index field R.styleable.ColorStateListItem_android_lStar (core's classes read it)
                    // by declaring a local attribute with the same generated field name.
                    .replace('<attr name="android:lStar"/>', '<attr name="android_lStar" format="float"/>')
                if (t2 != t) f.setText(t2, 'UTF-8')
            }
        }
        // one class path entry per AAR: classes.jar, or classes.jar + libs/*.jar merged
        def jars = ([new File(dir, 'classes.jar')] + (new File(dir, 'libs').listFiles()?.toList() ?: []))
                .findAll { it.isFile() && it.name.endsWith('.jar') }
        if (jars.size() > 1) {
            def seen = new HashSet<String>()
            new File(dir, 'classes-all.jar').withOutputStream { os ->
                new ZipOutputStream(os).withCloseable { zos ->
                    jars.each { j ->
                        new ZipFile(j).withCloseable { zj ->
                            zj.entries().each { e ->
                                if (e.directory || e.name == 'META-INF/MANIFEST.MF' || !seen.add(e.name)) return
                                zos.putNextEntry(new ZipEntry(e.name))
                                zj.getInputStream(e).withCloseable { zos << it }
                                zos.closeEntry()
                            }
                        }
                    }
                }
            }
        }
        stamp.text = stampText
    }

    def merged = new File(dir, 'classes-all.jar')
    def classes = new File(dir, 'classes.jar')
    if (merged.isFile()) {
        a.file = merged
    } else if (classes.isFile()) {
        a.file = classes
    } else {                       // AAR without code: an empty directory keeps the class path valid
        def empty = new File(dir, 'no-classes'); empty.mkdirs(); a.file = empty
    }
    a.artifactHandler = handler

    def res = new File(dir, 'res')
    def rtxt = new File(dir, 'R.txt')
    boolean hasRes = res.isDirectory() && res.list().length > 0
    if (hasRes) resDirs << res
    if (hasRes || (rtxt.isFile() && rtxt.length() > 0)) {      // the library has an R class: generate it
        def m = new File(dir, 'AndroidManifest.xml').getText('UTF-8') =~ /package="([^"]+)"/
        if (m.find()) packages << m.group(1)
    }
}

packages.addAll((project.properties['android.extraPackages'] ?: '').split(':').findAll { it })   // own extra R packages
new File(target, 'generated-sources/aapt').mkdirs()
def args = resDirs.collect { "-S ${it.absolutePath}" }
if (!packages.isEmpty()) args << "--extra-packages ${packages.join(':')}"
project.properties.setProperty('aapt.libArgs', args.join(' '))
log.info("Unpacked ${count} AARs: ${resDirs.size()} with res, R classes for ${packages.size()} library packages")

// Robolectric's build-system API (read by RobolectricTestRunner from the test class path)
def cfg = new File(project.build.testOutputDirectory, 'com/android/tools/test_config.properties')
cfg.parentFile.mkdirs()
cfg.setText("""android_merged_manifest=${new File(project.basedir, project.properties['android.manifest']).absolutePath}
android_resource_apk=${new File(target, 'resources.ap_').absolutePath}
android_custom_package=${project.properties['android.package']}
""", 'UTF-8')
