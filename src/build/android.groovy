// Android build step for a plain Maven build (run by gmavenplus in the `initialize` phase).
//
//  1. Every resolved .aar is unpacked once under target/android/aar/; the artifact's file is
//     swapped for its classes.jar (merged with libs/*.jar when present) and it is marked as a
//     classpath artifact, so kapt, kotlinc, javac and surefire all see AAR classes.
//  2. The app's res/ plus every AAR's res/ is compiled with aapt (v1) against the Debian
//     framework-res.apk into R.java (app package + library packages) and a resource .apk.
//     AAR res is first copied through a small sanitizer, because aapt v1 predates two things
//     that current AARs contain: the <id name=".."/> tag and framework attributes newer than
//     the framework-res it compiles against (e.g. android:lStar, API 31).
//  3. com/android/tools/test_config.properties is written to the test classpath for Robolectric.
//
// Inputs (pom properties): aapt, android.framework.res, android.manifest, android.res,
// android.assets, android.extraPackages (extra R packages of the app itself, ':' or ',' separated).

import java.util.zip.ZipEntry
import java.util.zip.ZipFile
import java.util.zip.ZipOutputStream
import org.apache.maven.artifact.handler.DefaultArtifactHandler

def p = project.properties
File base = project.basedir
File target = new File(project.build.directory)
File work = new File(target, 'android')
String aapt = p['aapt'] ?: 'aapt'
File frameworkRes = new File(p['android.framework.res'] ?: '/usr/share/android-framework-res/framework-res.apk')
File manifest = new File(base, p['android.manifest'] ?: 'src/main/AndroidManifest.xml')
File appRes = new File(base, p['android.res'] ?: 'src/main/res')
File appAssets = new File(base, p['android.assets'] ?: 'src/main/assets')
List<String> extraAppPackages = (p['android.extraPackages'] ?: '').split(/[,:\s]+/).findAll { it }
File genDir = new File(target, 'generated-sources/r')
File resApk = new File(work, 'resources.ap_')
work.mkdirs()

if (!frameworkRes.isFile()) throw new IllegalStateException("framework-res.apk not found at ${frameworkRes} (apt-get install android-framework-res)")

def run = { List<String> cmd ->
    def pb = new ProcessBuilder(cmd).redirectErrorStream(true)
    def proc = pb.start()
    def out = proc.inputStream.text
    int rc = proc.waitFor()
    // aapt v1 can print errors yet exit 0: treat any "ERROR"/"error:" line as failure
    boolean bad = rc != 0 || out.readLines().any { it.contains('ERROR') || it =~ /: error:/ }
    if (bad) throw new IllegalStateException("command failed (${rc}): ${cmd.join(' ')}\n${out}")
    return out
}

def unzip = { File zip, File dir ->
    new ZipFile(zip).withCloseable { zf ->
        zf.entries().each { ZipEntry e ->
            File f = new File(dir, e.name)
            if (!f.canonicalPath.startsWith(dir.canonicalPath)) return
            if (e.isDirectory()) { f.mkdirs(); return }
            f.parentFile.mkdirs()
            f.withOutputStream { os -> zf.getInputStream(e).withCloseable { os << it } }
        }
    }
}

// ---- framework attributes known to this framework-res (for the sanitizer) ----
File fwAttrsFile = new File(work, 'framework-attrs.txt')
if (!fwAttrsFile.isFile() || fwAttrsFile.lastModified() < frameworkRes.lastModified()) {
    def dump = new ProcessBuilder([aapt, 'dump', 'resources', frameworkRes.path]).redirectErrorStream(true).start()
    def names = new TreeSet<String>()
    dump.inputStream.eachLine { line ->
        def m = line =~ /spec resource 0x0101[0-9a-f]{4} android:attr\/(\w+)/
        if (m.find()) names << m.group(1)
    }
    dump.waitFor()
    fwAttrsFile.text = names.join('\n')
}
Set<String> fwAttrs = fwAttrsFile.readLines() as Set

def sanitizeXml = { String text, boolean values ->
    // aapt2-only tag
    text = text.replaceAll(/<id\s+name="([^"]+)"\s*\/>/, '<item name="$1" type="id"/>')
    if (values) {
        text = text.replaceAll(/<attr\s+name="android:(\w+)"\s*\/>/) { all, n -> fwAttrs.contains(n) ? all : '' }
        text = text.replaceAll(/(?s)<item\s+name="android:(\w+)"[^>]*>.*?<\/item>/) { all, n -> fwAttrs.contains(n) ? all : '' }
    } else {
        text = text.replaceAll(/\s+android:(\w+)="[^"]*"/) { all, n -> fwAttrs.contains(n) ? all : '' }
    }
    return text
}

// ---- 1. AARs ----
def jarHandler = new DefaultArtifactHandler('jar')
jarHandler.addedToClasspath = true
jarHandler.language = 'java'
jarHandler.extension = 'jar'

List<File> libResDirs = []
List<String> libPackages = []
int aarCount = 0, swapped = 0
project.artifacts.each { a ->
    if (a.type != 'aar' || a.file == null || !a.file.name.endsWith('.aar')) return
    aarCount++
    File aar = a.file
    File dir = new File(work, "aar/${a.groupId}/${a.artifactId}-${a.version}")
    File stamp = new File(dir, '.unpacked')
    String key = "${aar.absolutePath}:${aar.length()}:${aar.lastModified()}:v3"
    if (!stamp.isFile() || stamp.text != key) {
        dir.deleteDir(); dir.mkdirs()
        unzip(aar, new File(dir, 'x'))
        File x = new File(dir, 'x')
        File classes = new File(x, 'classes.jar')
        List<File> extra = (new File(x, 'libs').listFiles() ?: []).findAll { it.name.endsWith('.jar') }
        if (classes.isFile() && extra) {
            // one jar per artifact: classes.jar + libs/*.jar
            File merged = new File(dir, 'classes-merged.jar')
            Set<String> seen = new HashSet<>()
            new ZipOutputStream(merged.newOutputStream()).withCloseable { zos ->
                ([classes] + extra).each { j ->
                    new ZipFile(j).withCloseable { zf ->
                        zf.entries().each { ZipEntry e ->
                            if (e.isDirectory() || !seen.add(e.name) || e.name ==~ /META-INF\/.*\.(SF|RSA|DSA)/) return
                            zos.putNextEntry(new ZipEntry(e.name))
                            zf.getInputStream(e).withCloseable { zos << it }
                            zos.closeEntry()
                        }
                    }
                }
            }
        }
        File res = new File(x, 'res')
        if (res.isDirectory()) {
            File clean = new File(dir, 'res')
            res.eachFileRecurse { f ->
                if (f.isDirectory()) return
                String rel = res.toPath().relativize(f.toPath()).toString()
                File out = new File(clean, rel)
                out.parentFile.mkdirs()
                if (f.name.endsWith('.xml')) out.setText(sanitizeXml(f.getText('UTF-8'), rel.startsWith('values')), 'UTF-8')
                else out.bytes = f.bytes
            }
        }
        stamp.text = key
    }
    File x = new File(dir, 'x')
    File jar = new File(dir, 'classes-merged.jar').isFile() ? new File(dir, 'classes-merged.jar') : new File(x, 'classes.jar')
    if (jar.isFile()) {   // KMP "anchor" AARs have no classes.jar: they stay off the classpath
        a.file = jar
        a.artifactHandler = jarHandler
        swapped++
    }
    File cleanRes = new File(dir, 'res')
    if (cleanRes.isDirectory() && cleanRes.listFiles()) libResDirs << cleanRes
    File rtxt = new File(x, 'R.txt')
    if (rtxt.isFile() && rtxt.length() > 0) {
        def m = new File(x, 'AndroidManifest.xml').text =~ /package="([^"]+)"/
        if (m.find()) libPackages << m.group(1)
    }
}

// ---- 2. aapt ----
def pm = manifest.text =~ /package="([^"]+)"/
if (!pm.find()) throw new IllegalStateException("no package= in ${manifest}")
String appPackage = pm.group(1)
List<String> extraPackages = (extraAppPackages + libPackages).unique() - [appPackage]
genDir.deleteDir(); genDir.mkdirs()
List<String> cmd = [aapt, 'package', '-f', '-m', '--auto-add-overlay', '--no-version-vectors',
                    '-M', manifest.path, '-I', frameworkRes.path,
                    '-J', genDir.path, '-F', resApk.path, '--output-text-symbols', work.path]
if (appRes.isDirectory()) cmd += ['-S', appRes.path]
libResDirs.each { cmd += ['-S', it.path] }
if (appAssets.isDirectory()) cmd += ['-A', appAssets.path]
if (extraPackages) cmd += ['--extra-packages', extraPackages.join(':')]
long t0 = System.currentTimeMillis()
run(cmd)
project.addCompileSourceRoot(genDir.path)
log.info("android: ${aarCount} AARs (${swapped} on classpath), ${libResDirs.size()} res dirs, R for ${appPackage} + ${extraPackages.size()} packages, aapt ${System.currentTimeMillis() - t0} ms")

// ---- 3. Robolectric build-system config ----
File cfg = new File(project.build.testOutputDirectory, 'com/android/tools/test_config.properties')
cfg.parentFile.mkdirs()
def props = new Properties()
props['android_merged_manifest'] = manifest.absolutePath
props['android_resource_apk'] = resApk.absolutePath
props['android_custom_package'] = appPackage
cfg.withWriter('UTF-8') { props.store(it, 'written by src/build/android.groovy') }

// classpath for quick kotlinc runs outside Maven (tools/kc.sh)
new File(work, 'classpath.txt').text = project.artifacts.findAll { it.file != null && it.artifactHandler.addedToClasspath }.collect { it.file.path }.join(File.pathSeparator)
