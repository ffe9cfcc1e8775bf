#!/usr/bin/env python3
"""Build step run by Maven at generate-sources (see pom.xml).

Unpacks every resolved AAR (target/aars.txt) so that its classes are on the class path, stages
its res/ with the fix-ups that Debian's aapt 1 needs, links all resources with aapt into R.java
and target/resources.ap_, and writes the test_config.properties that Robolectric reads.
"""
import glob, os, re, shutil, subprocess, sys, zipfile

base = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
target = os.path.join(base, 'target')
classes = os.path.join(target, 'classes')
framework = '/usr/share/android-framework-res/framework-res.apk'
package = 'com.braranor.shortcut'


def unpack_jar(data, into):
    with zipfile.ZipFile(data) as jar:
        for name in jar.namelist():
            if name.endswith('/') or name == 'META-INF/MANIFEST.MF':
                continue
            out = os.path.join(into, name)
            os.makedirs(os.path.dirname(out), exist_ok=True)
            with open(out, 'wb') as f:
                f.write(jar.read(name))


def fix_res(src, dst):
    """Copies an AAR's res with aapt 1's fix-ups."""
    for root, _, files in os.walk(src):
        for name in files:
            path = os.path.join(root, name)
            out = os.path.join(dst, os.path.relpath(path, src))
            os.makedirs(os.path.dirname(out), exist_ok=True)
            if not name.endswith('.xml'):
                shutil.copyfile(path, out)
                continue
            text = open(path, encoding='utf-8').read()
            text = re.sub(r'<id name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', text)
            text = re.sub(r'<attr format="[^"]*" name="(android:[^"]+)"\s*/>', r'<attr name="\1"/>', text)
            text = re.sub(r'<attr name="(android:[^"]+)" format="[^"]*"\s*/>', r'<attr name="\1"/>', text)
            with open(out, 'w', encoding='utf-8') as f:
                f.write(text)


def main():
    aars = [p for p in open(os.path.join(target, 'aars.txt')).read().strip().split(os.pathsep) if p]
    staged = os.path.join(target, 'aar')
    res_dirs, packages, ids = [], [], set()
    os.makedirs(classes, exist_ok=True)
    for aar in aars:
        name = os.path.basename(aar)[:-4]
        out = os.path.join(staged, name)
        if not os.path.isdir(out):
            os.makedirs(out)
            with zipfile.ZipFile(aar) as z:
                z.extractall(os.path.join(out, 'aar'))
            for jar in [os.path.join(out, 'aar', 'classes.jar')] + glob.glob(os.path.join(out, 'aar', 'libs', '*.jar')):
                if os.path.exists(jar):
                    unpack_jar(jar, classes)
            if os.path.isdir(os.path.join(out, 'aar', 'res')):
                fix_res(os.path.join(out, 'aar', 'res'), os.path.join(out, 'res'))
        if os.path.isdir(os.path.join(out, 'res')):
            res_dirs.append(os.path.join(out, 'res'))
            for root, _, files in os.walk(os.path.join(out, 'res')):
                for f in files:
                    if f.endswith('.xml'):
                        ids.update(re.findall(r'@\+id/([A-Za-z0-9_.]+)', open(os.path.join(root, f), encoding='utf-8').read()))
        rtxt = os.path.join(out, 'aar', 'R.txt')
        if os.path.exists(rtxt) and os.path.getsize(rtxt) > 0:
            manifest = open(os.path.join(out, 'aar', 'AndroidManifest.xml'), encoding='utf-8').read()
            packages.append(re.search(r'package="([^"]+)"', manifest).group(1))

    app_res = os.path.join(base, 'src', 'main', 'res')
    for root, _, files in os.walk(app_res):
        for f in files:
            if f.endswith('.xml'):
                ids.update(re.findall(r'@\+id/([A-Za-z0-9_.]+)', open(os.path.join(root, f), encoding='utf-8').read()))
    ids_res = os.path.join(target, 'ids-res', 'values')
    os.makedirs(ids_res, exist_ok=True)
    with open(os.path.join(ids_res, 'ids.xml'), 'w') as f:
        f.write('<resources>\n' + ''.join('  <item type="id" name="%s"/>\n' % i for i in sorted(ids)) + '</resources>\n')

    r_dir = os.path.join(target, 'generated-sources', 'r')
    shutil.rmtree(r_dir, ignore_errors=True)
    os.makedirs(r_dir)
    apk = os.path.join(target, 'resources.ap_')
    manifest = os.path.join(base, 'src', 'main', 'AndroidManifest.xml')
    cmd = ['aapt', 'package', '-f', '-m', '--auto-add-overlay', '-M', manifest, '-S', app_res,
           '-S', os.path.dirname(ids_res)]
    for d in res_dirs:
        cmd += ['-S', d]
    cmd += ['-A', os.path.join(base, 'src', 'main', 'assets'), '-I', framework,
            '--custom-package', package, '--extra-packages', ':'.join(sorted(set(packages)) or [package]),
            '-J', r_dir, '-F', apk]
    result = subprocess.run(cmd)
    if result.returncode:
        sys.exit(result.returncode)

    config = os.path.join(target, 'test-config', 'com', 'android', 'tools')
    os.makedirs(config, exist_ok=True)
    with open(os.path.join(config, 'test_config.properties'), 'w') as f:
        f.write('android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=%s\n' % (manifest, apk, package))


if __name__ == '__main__':
    main()
