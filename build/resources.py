#!/usr/bin/env python3
"""Compiles src/main/aidl with Debian's aidl into target/generated-sources/aidl. Packages src/main/res with Debian's aapt into target/resources.ap_, the resource APK that
Robolectric reads. Every resource keeps the id that src/main/java/com/calmenia/R.java gives it:
a values/public.xml is made from R.java for the resources the res folder holds, and every R.id is
declared. Then writes Robolectric's test_config.properties, and takes classes.jar out of
androidx.test:monitor's AAR (target/aar/monitor.aar, which the pom copies) for the tests.

Usage (from the project's root, as the pom runs it): python3 build/resources.py
"""
import os, re, shutil, subprocess, sys, zipfile

ROOT = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
RES = os.path.join(ROOT, "src/main/res")
TARGET = os.path.join(ROOT, "target")
MERGED = os.path.join(TARGET, "merged-res")
FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk"
VALUE_TAGS = {"string": "string", "color": "color", "dimen": "dimen", "style": "style",
              "string-array": "array", "integer-array": "array", "array": "array", "attr": "attr"}

def r_java():
    text = open(os.path.join(ROOT, "src/main/java/com/calmenia/R.java"), encoding="utf-8").read()
    ids = {}
    for m in re.finditer(r"class (\w+) \{(.*?)\n    \}", text, re.S):
        if m.group(1) == "styleable":
            continue
        for e in re.finditer(r"int (\w+)=(0x[0-9a-fA-F]+);", m.group(2)):
            ids.setdefault(m.group(1), {})[e.group(1)] = e.group(2)
    return ids

def defined():
    """(type, name as R.java spells it) -> the name the res folder gives it."""
    have = {}
    for folder in os.listdir(RES):
        kind = folder.split("-")[0]
        for name in os.listdir(os.path.join(RES, folder)):
            path = os.path.join(RES, folder, name)
            if kind != "values":
                have[(kind, name.split(".")[0])] = name.split(".")[0]
                continue
            text = open(path, encoding="utf-8").read()
            for m in re.finditer(r"<([\w-]+)\s+name=\"([^\"]+)\"", text):
                if m.group(1) in VALUE_TAGS:
                    have[(VALUE_TAGS[m.group(1)], m.group(2).replace(".", "_"))] = m.group(2)
    return have

def aidl():
    src = os.path.join(ROOT, "src/main/aidl")
    out = os.path.join(TARGET, "generated-sources", "aidl")
    shutil.rmtree(out, ignore_errors=True)
    for folder, _, names in os.walk(src):
        for name in names:
            path = os.path.join(folder, name)
            if name.endswith(".aidl") and "interface" in open(path).read():
                subprocess.run(["aidl", "-I" + src, "-o" + out, path], check=True)

def main():
    aidl()
    ids = r_java()
    shutil.rmtree(MERGED, ignore_errors=True)
    shutil.copytree(RES, MERGED)
    have = defined()
    public = ['<?xml version="1.0" encoding="utf-8"?>', "<resources>"]
    for kind, entries in sorted(ids.items()):
        for name, value in sorted(entries.items(), key=lambda e: e[1]):
            if kind == "id" or (kind, name) in have:
                public.append('  <public type="%s" name="%s" id="%s"/>' % (kind, have[(kind, name)] if kind != "id" else name, value))
    public.append("</resources>")
    declared = ['<?xml version="1.0" encoding="utf-8"?>', "<resources>"]
    declared += ['  <item type="id" name="%s"/>' % n for n in sorted(ids.get("id", {}))]
    declared.append("</resources>")
    os.makedirs(os.path.join(MERGED, "values"), exist_ok=True)
    open(os.path.join(MERGED, "values", "public.xml"), "w").write("\n".join(public) + "\n")
    open(os.path.join(MERGED, "values", "ids.xml"), "w").write("\n".join(declared) + "\n")
    apk = os.path.join(TARGET, "resources.ap_")
    assets = os.path.join(ROOT, "src/main/assets")
    cmd = ["aapt", "package", "-f", "--auto-add-overlay", "-M", os.path.join(ROOT, "src/main/AndroidManifest.xml"),
           "-S", MERGED, "-I", FRAMEWORK, "-F", apk]
    if os.path.isdir(assets):
        cmd += ["-A", assets]
    subprocess.run(cmd, check=True)
    config = os.path.join(TARGET, "test-classes", "com", "android", "tools")
    os.makedirs(config, exist_ok=True)
    with open(os.path.join(config, "test_config.properties"), "w") as f:
        f.write("android_resource_apk=%s\n" % apk)
        f.write("android_merged_manifest=%s\n" % os.path.join(ROOT, "src/main/AndroidManifest.xml"))
        f.write("android_merged_assets=%s\n" % assets)
        f.write("android_custom_package=com.calmenia\n")
    aar = os.path.join(TARGET, "aar", "monitor.aar")
    if os.path.exists(aar):
        with zipfile.ZipFile(aar) as z, open(os.path.join(TARGET, "aar", "monitor-classes.jar"), "wb") as out:
            out.write(z.read("classes.jar"))

if __name__ == "__main__":
    sys.exit(main())
