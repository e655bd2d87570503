#!/usr/bin/env python3
"""Make AAR dependencies usable by a plain Maven build (no Android Gradle plugin).

Maven has no handler for AARs: an aar-typed dependency never reaches a class path, and AndroidX POMs that
reference an AAR library *without* <type>aar</type> make Maven look for a .jar that does not exist.  This script
  1. runs `mvn dependency:tree` (POM collection only) and finds every node whose POM says <packaging>aar</packaging>
     (skipping Kotlin-multiplatform root modules, whose code sits in a `-android` sibling),
  2. writes them, at the highest version seen, as plain (jar-typed) dependencies between the GENERATED-AAR markers
     of pom.xml (<scope>test</scope> when only the tests reach them), and repeats until the list no longer changes,
  3. downloads the .aar files (throw-away POM + dependency:copy-dependencies) and puts each AAR's classes.jar
     (merged with libs/*.jar) into target/aar-repo, a file:// Maven repository that pom.xml declares,
  4. extracts each AAR's res/ to target/aar-res/<group>+<artifact>/res (with two fixes aapt v1 needs) and writes
     target/aar-res/index.tsv: package name <TAB> res dir ('-' when the AAR has no res) — read by tools/aapt.sh.
"""
import io, os, re, shutil, subprocess, sys, zipfile

BASE = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
POM = os.path.join(BASE, 'pom.xml')
TARGET = os.path.join(BASE, 'target')
REPO = os.path.join(TARGET, 'aar-repo')
RES = os.path.join(TARGET, 'aar-res')
M2 = os.environ.get('M2_REPO', os.path.expanduser('~/.m2/repository'))
MVN = ['mvn', '-B'] + (['-o'] if os.environ.get('OFFLINE') else [])
BEGIN, END = '<!-- BEGIN GENERATED-AAR', '<!-- END GENERATED-AAR -->'
NODE = re.compile(r'([A-Za-z0-9_.\-]+):([A-Za-z0-9_.\-]+):(jar|aar|pom|bundle):([^:\s]+):(compile|runtime|provided|test|system)')


def vkey(v):
    return [(0, int(p), '') if p.isdigit() else (-1, 0, p) for p in re.split(r'[.\-]', v)]


def pom_path(g, a, v):
    return os.path.join(M2, *g.split('.'), a, v, f'{a}-{v}.pom')


def is_real_aar(g, a, v):
    p = pom_path(g, a, v)
    if not os.path.exists(p):
        return False
    t = open(p, encoding='utf-8', errors='replace').read()
    if not re.search(r'<packaging>\s*aar\s*</packaging>', t):
        return False
    return not re.search(r'<artifactId>\s*%s-android\s*</artifactId>' % re.escape(a), t)


def declared_outside_block():
    p = open(POM).read()
    p = p[:p.index(BEGIN)] + p[p.index(END):]
    deps = p[p.index('</dependencyManagement>'):]
    return set(re.findall(r'<groupId>([^<]+)</groupId>\s*<artifactId>([^<]+)</artifactId>', deps))


def tree():
    """{(g, a): (highest version, 'compile' | 'test')} over the whole graph."""
    out = os.path.join(TARGET, 'tree.txt')
    os.makedirs(TARGET, exist_ok=True)
    r = subprocess.run(MVN + ['-f', POM, 'dependency:tree', '-DoutputFile=' + out], capture_output=True, text=True)
    if r.returncode:
        sys.exit('dependency:tree failed:\n' + r.stdout[-4000:] + r.stderr[-2000:])
    best = {}
    for line in open(out):
        m = NODE.search(line)
        if not m or m.group(5) == 'provided':
            continue
        g, a, t, v, s = m.groups()
        s = 'test' if s == 'test' else 'compile'
        ov, os_ = best.get((g, a), (v, s))
        best[(g, a)] = (max(v, ov, key=vkey), 'compile' if 'compile' in (s, os_) else 'test')
    return best


def write_block(deps):
    p = open(POM).read()
    i, j = p.index(BEGIN), p.index(END)
    i = p.index('-->', i) + 3
    body = '\n' + ''.join(
        f'    <dependency><groupId>{g}</groupId><artifactId>{a}</artifactId><version>{v}</version>'
        + ('<scope>test</scope>' if s == 'test' else '') + '</dependency>\n'
        for g, a, v, s in deps) + '    '
    new = p[:i] + body + p[j:]
    open(POM, 'w').write(new)
    return new != p


def fix_values(path):
    """aapt v1 rejects <id name="x"/> in values files and does not know android:lStar (API 31)."""
    t = open(path, encoding='utf-8').read()
    n = re.sub(r'<id\s+name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', t)
    n = re.sub(r'<attr\s+name="android:lStar"\s*/>', '', n)
    if n != t:
        open(path, 'w', encoding='utf-8').write(n)


def main():
    for it in range(8):
        direct = declared_outside_block()
        deps = sorted((g, a, v, s) for (g, a), (v, s) in tree().items()
                      if (g, a) not in direct and is_real_aar(g, a, v))
        print(f'[aar_overlay] pass {it + 1}: {len(deps)} AAR libraries in the generated block')
        if not write_block(deps):
            break
    deps = sorted((g, a, v) for (g, a), (v, s) in tree().items() if is_real_aar(g, a, v))
    fetch = os.path.join(TARGET, 'aar-fetch')
    os.makedirs(fetch, exist_ok=True)
    items = ''.join(
        f'<dependency><groupId>{g}</groupId><artifactId>{a}</artifactId><version>{v}</version><type>aar</type>'
        f'<exclusions><exclusion><groupId>*</groupId><artifactId>*</artifactId></exclusion></exclusions></dependency>\n'
        for g, a, v in deps)
    open(os.path.join(fetch, 'pom.xml'), 'w').write(
        '<project xmlns="http://maven.apache.org/POM/4.0.0"><modelVersion>4.0.0</modelVersion>'
        '<groupId>app.superchat</groupId><artifactId>aar-fetch</artifactId><version>0</version><packaging>pom</packaging>'
        f'<dependencies>\n{items}</dependencies></project>\n')
    files = os.path.join(fetch, 'files')
    r = subprocess.run(MVN + ['-f', os.path.join(fetch, 'pom.xml'), 'dependency:copy-dependencies',
                              '-Dmdep.useRepositoryLayout=true', '-DoutputDirectory=' + files],
                       capture_output=True, text=True)
    if r.returncode:
        sys.exit('fetching AARs failed:\n' + r.stdout[-4000:] + r.stderr[-2000:])
    shutil.rmtree(RES, ignore_errors=True)
    os.makedirs(RES)
    index = []
    for g, a, v in deps:
        aar = os.path.join(files, *g.split('.'), a, v, f'{a}-{v}.aar')
        dst_dir = os.path.join(REPO, *g.split('.'), a, v)
        dst = os.path.join(dst_dir, f'{a}-{v}.jar')
        with zipfile.ZipFile(aar) as z:
            names = z.namelist()
            if not (os.path.exists(dst) and os.path.getmtime(dst) >= os.path.getmtime(aar)):
                os.makedirs(dst_dir, exist_ok=True)
                seen = set()
                with zipfile.ZipFile(dst, 'w', zipfile.ZIP_DEFLATED) as out:
                    for e in [e for e in names if e == 'classes.jar' or (e.startswith('libs/') and e.endswith('.jar'))]:
                        with zipfile.ZipFile(io.BytesIO(z.read(e))) as cj:
                            for ent in cj.infolist():
                                if ent.filename in seen or ent.is_dir():
                                    continue
                                seen.add(ent.filename)
                                out.writestr(ent, cj.read(ent.filename))
                shutil.copyfile(pom_path(g, a, v), os.path.join(dst_dir, f'{a}-{v}.pom'))
            manifest = z.read('AndroidManifest.xml').decode('utf-8', 'replace')
            pkg = re.search(r'package="([^"]+)"', manifest).group(1)
            resdir = '-'
            res = [e for e in names if e.startswith('res/') and not e.endswith('/')]
            if res:
                root = os.path.join(RES, f'{g}+{a}')
                for e in res:
                    z.extract(e, root)
                    if e.startswith('res/values') and e.endswith('.xml'):
                        fix_values(os.path.join(root, e))
                resdir = os.path.join(root, 'res')
            index.append(f'{pkg}\t{resdir}\t{g}:{a}:{v}')
    open(os.path.join(RES, 'index.tsv'), 'w').write('\n'.join(index) + '\n')
    print(f'[aar_overlay] {len(deps)} AARs: classes jars in {REPO}, res in {RES}')


if __name__ == '__main__':
    main()
