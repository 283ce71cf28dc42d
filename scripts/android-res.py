#!/usr/bin/env python3
"""Run by Maven (generate-sources) after the AARs are copied to target/aar.

Unpacks each AAR, puts its classes.jar and libs/*.jar into target/classes (Maven puts no AAR on a
class path), mends the library resources that Debian's aapt1 can't read, links src/main/res with
them against framework-res.apk into target/resources.ap_ (what Robolectric reads), and writes each
library's R class with the ids the app got. The committed R classes of the app and of
androidx.recyclerview are compiled as they are; res/values/public.xml keeps their ids."""
import glob
import os
import re
import shutil
import subprocess
import sys
import zipfile

TARGET = 'target'
FRAMEWORK = '/usr/share/android-framework-res/framework-res.apk'
COMMITTED_R = {'com.galvaren.app', 'androidx.recyclerview'}
AAPT_R = os.path.join(TARGET, 'generated-sources', 'aapt')
LIBRARY_R = os.path.join(TARGET, 'generated-sources', 'library-r')


def mend_res(res):
    """Rewrites what aapt1 (API 29) rejects in a library's res/ (see README)."""
    for d in glob.glob(os.path.join(res, '*-v3[1-9]*')):
        shutil.rmtree(d)
    files = glob.glob(os.path.join(res, '*', '*.xml'))
    texts = {f: open(f, encoding='utf-8').read() for f in files}
    macros = {}
    for t in texts.values():
        macros.update(re.findall(r'<macro name="([^"]+)">([^<]*)</macro>', t))
    for f, t in texts.items():
        new = re.sub(r'@macro/([\w.]+)', lambda m: macros[m.group(1)], t)
        new = re.sub(r'\s*<macro name="[^"]+">[^<]*</macro>', '', new)
        new = re.sub(r'<id name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', new)
        new = re.sub(r'<attr format="[^"]*" name="(android:[^"]+)"', r'<attr name="\1"', new)
        new = re.sub(r'<attr name="(android:[^"]+)" format="[^"]*"', r'<attr name="\1"', new)
        new = new.replace('<attr name="android:lStar"/>', '<attr name="android_lStar" format="float"/>')
        new = re.sub(r'<dimen name="([^"]+)">([^<]*%)</dimen>', r'<item name="\1" type="dimen">\2</item>', new)
        if os.sep + 'layout' in os.path.dirname(f):
            new = new.replace('="@id/', '="@+id/')
        if new != t:
            open(f, 'w', encoding='utf-8').write(new)


def unpack(aar):
    out = aar[:-4]
    if not os.path.isdir(out):
        with zipfile.ZipFile(aar) as z:
            z.extractall(out)
        for jar in [os.path.join(out, 'classes.jar')] + glob.glob(os.path.join(out, 'libs', '*.jar')):
            if os.path.exists(jar):
                with zipfile.ZipFile(jar) as z:
                    z.extractall(os.path.join(TARGET, 'classes'))
        if os.path.isdir(os.path.join(out, 'res')):
            mend_res(os.path.join(out, 'res'))
    return out


def read_r(path):
    """{(type, name): value} from an R.java that aapt wrote; arrays keep their brace text."""
    text = open(path, encoding='utf-8').read()
    values = {}
    for part in re.split(r'public static final class ', text)[1:]:
        kind = part.split(None, 1)[0]
        for name, value in re.findall(r'int\[\] (\w+) = (\{[^}]*\})', part):
            values[(kind, name)] = ' '.join(value.split())
        for name, value in re.findall(r'int (\w+)\s*=\s*(\w+);', part):
            values[(kind, name)] = value
    return values


def write_library_r(lib, app_ids):
    r_txt = os.path.join(lib, 'R.txt')
    manifest = os.path.join(lib, 'AndroidManifest.xml')
    if not os.path.exists(r_txt) or os.path.getsize(r_txt) == 0:
        return
    package = re.search(r'package="([^"]+)"', open(manifest, encoding='utf-8').read()).group(1)
    if package in COMMITTED_R:
        return
    classes = {}
    for line in open(r_txt, encoding='utf-8'):
        fields = line.split(None, 3)
        if len(fields) < 3 or (fields[1], fields[2]) not in app_ids:
            continue
        java_type = 'int[]' if fields[0] == 'int[]' else 'int'
        classes.setdefault(fields[1], []).append(
            '    public static %s %s = %s;' % (java_type, fields[2], app_ids[(fields[1], fields[2])]))
    out = os.path.join(LIBRARY_R, *package.split('.'))
    os.makedirs(out, exist_ok=True)
    body = ''.join('  public static final class %s {\n%s\n  }\n' % (kind, '\n'.join(lines))
                   for kind, lines in sorted(classes.items()))
    with open(os.path.join(out, 'R.java'), 'w', encoding='utf-8') as f:
        f.write('package %s;\n\npublic final class R {\n%s}\n' % (package, body))


def main():
    libs = [unpack(aar) for aar in sorted(glob.glob(os.path.join(TARGET, 'aar', '*.aar')))]
    for d in (AAPT_R, LIBRARY_R):
        shutil.rmtree(d, ignore_errors=True)
        os.makedirs(d)
    os.makedirs(os.path.join(TARGET, 'assets'), exist_ok=True)
    cmd = ['aapt', 'package', '-f', '-m', '--auto-add-overlay',
           '-M', 'src/main/AndroidManifest.xml', '-S', 'src/main/res']
    for lib in libs:
        if os.path.isdir(os.path.join(lib, 'res')):
            cmd += ['-S', os.path.join(lib, 'res')]
    cmd += ['-I', FRAMEWORK, '-J', AAPT_R, '-F', os.path.join(TARGET, 'resources.ap_')]
    run = subprocess.run(cmd, capture_output=True, text=True)
    if run.returncode != 0:
        sys.exit('aapt failed:\n' + run.stderr[-6000:])
    app_ids = read_r(os.path.join(AAPT_R, 'com', 'galvaren', 'app', 'R.java'))
    for lib in libs:
        write_library_r(lib, app_ids)


if __name__ == '__main__':
    main()
