#!/usr/bin/env python3
"""Build step run by Maven in generate-sources (see pom.xml).

Unpacks the AARs that maven-dependency-plugin copied (classes into target/classes, or
target/test-classes for test-only ones), makes R with Debian's aapt from the app's and the
libraries' resources, and writes Robolectric's test_config.properties.
"""
import glob, os, re, shutil, subprocess, sys, zipfile

base = os.path.abspath(sys.argv[1])
target = os.path.abspath(sys.argv[2]) if len(sys.argv) > 2 else os.path.join(base, 'target')
FRAMEWORK = '/usr/share/android-framework-res/framework-res.apk'


def unpack(aar, classes_dir):
    name = os.path.basename(aar)[:-4]
    out = os.path.join(target, 'aar', name)
    if os.path.isdir(out):
        return out
    os.makedirs(out)
    with zipfile.ZipFile(aar) as z:
        for entry in z.namelist():
            if entry == 'classes.jar' or entry == 'AndroidManifest.xml' or \
                    entry.startswith('res/') or (entry.startswith('libs/') and entry.endswith('.jar')):
                z.extract(entry, out)
    for jar in [os.path.join(out, 'classes.jar')] + glob.glob(os.path.join(out, 'libs', '*.jar')):
        if os.path.exists(jar):
            with zipfile.ZipFile(jar) as j:
                j.extractall(classes_dir)
    for xml in glob.glob(os.path.join(out, 'res', '**', '*.xml'), recursive=True):
        text = open(xml, encoding='utf-8').read()
        fixed = re.sub(r'<id name="([^"]+)"\s*/>', r'<item name="\1" type="id"/>', text)
        fixed = '\n'.join(l for l in fixed.split('\n') if 'android:lStar' not in l)
        if fixed != text:
            open(xml, 'w', encoding='utf-8').write(fixed)
    return out


main_aars = sorted(glob.glob(os.path.join(target, 'aar-files', '*.aar')))
main_names = {os.path.basename(a) for a in main_aars}
libraries = [unpack(a, os.path.join(target, 'classes')) for a in main_aars]
for aar in sorted(glob.glob(os.path.join(target, 'aar-test-files', '*.aar'))):
    if os.path.basename(aar) not in main_names:
        unpack(aar, os.path.join(target, 'test-classes'))

packages, res_dirs = [], []
for lib in libraries:
    manifest = os.path.join(lib, 'AndroidManifest.xml')
    if os.path.exists(manifest):
        m = re.search(r'package="([^"]+)"', open(manifest, encoding='utf-8').read())
        if m and m.group(1) not in packages:
            packages.append(m.group(1))
    if os.path.isdir(os.path.join(lib, 'res')) and os.listdir(os.path.join(lib, 'res')):
        res_dirs.append(os.path.join(lib, 'res'))

r_dir = os.path.join(target, 'generated-sources', 'r')
shutil.rmtree(r_dir, ignore_errors=True)
os.makedirs(r_dir)
command = ['aapt', 'package', '-f', '-m', '--auto-add-overlay',
           '-M', os.path.join(base, 'src/main/AndroidManifest.xml'),
           '-S', os.path.join(base, 'src/main/res')]
for res in res_dirs:
    command += ['-S', res]
assets = os.path.join(base, 'src/main/assets')
if os.path.isdir(assets):
    command += ['-A', assets]
command += ['-I', FRAMEWORK, '--extra-packages', ':'.join(packages),
            '-J', r_dir, '-F', os.path.join(target, 'resources.ap_')]
subprocess.run(command, check=True)
# The project keeps its own R.java in src/main/java.
os.remove(os.path.join(r_dir, 'app', 'zallenix', 'R.java'))

config = os.path.join(target, 'test-classes', 'com', 'android', 'tools')
os.makedirs(config, exist_ok=True)
with open(os.path.join(config, 'test_config.properties'), 'w') as f:
    f.write('android_merged_manifest=%s\n' % os.path.join(base, 'src/main/AndroidManifest.xml'))
    f.write('android_resource_apk=%s\n' % os.path.join(target, 'resources.ap_'))
    f.write('android_custom_package=app.zallenix\n')
