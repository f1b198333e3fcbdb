#!/usr/bin/env python3
"""Run by Maven in generate-sources.

Unpacks each AAR that Maven copied to target/aar and target/aar-test, puts the classes of those of target/aar
on the class path (target/classes), links src/main/res and the AARs' res/ with Debian's aapt into R (for the
app, for com.renroren.legal and for each AAR package) and target/resources.ap_, tells Robolectric where the
manifest, resources and assets are, and lists the Kotlin files that the pom's exclusion list leaves in.
"""
import glob, os, re, shutil, subprocess, sys, zipfile

os.chdir(os.path.join(os.path.dirname(os.path.abspath(__file__)), ".."))
T = os.path.relpath(sys.argv[1]) if len(sys.argv) > 1 else "target"
A = T + "/aar"
FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk"


def unpack(aar):
    """The AAR's files in a folder beside it; its res/ made readable by aapt 1 (AARs are made for aapt 2)."""
    folder = aar[:-4]
    if os.path.isdir(folder) and os.path.getmtime(folder) >= os.path.getmtime(aar):
        return folder
    shutil.rmtree(folder, ignore_errors=True)
    zipfile.ZipFile(aar).extractall(folder)
    for xml in glob.glob(folder + "/res/values*/*.xml") + glob.glob(folder + "/res/layout*/*.xml"):
        text = open(xml, encoding="utf-8").read()
        fixed = re.sub(r"<id name=", '<item type="id" name=', text)
        fixed = re.sub(r'<attr format="[^"]*" name="(android:[^"]*)"', r'<attr name="\1"', fixed)
        fixed = re.sub(r'"@id/', '"@+id/', fixed) if "/layout" in xml else fixed
        if fixed != text:
            open(xml, "w", encoding="utf-8").write(fixed)
    return folder


os.makedirs(T + "/classes", exist_ok=True)
libraries = [unpack(aar) for aar in sorted(glob.glob(A + "/*.aar"))]
for aar in glob.glob(T + "/aar-test/*.aar"):
    unpack(aar)
for jar in [j for lib in libraries for j in [lib + "/classes.jar"] + glob.glob(lib + "/libs/*.jar")]:
    if os.path.isfile(jar):
        with zipfile.ZipFile(jar) as z:
            z.extractall(T + "/classes", [n for n in z.namelist() if not n.startswith("META-INF/MANIFEST")])

resources, packages = ["-S", "src/main/res"], ["com.renroren.legal"]
for lib in libraries:
    if os.path.isdir(lib + "/res"):
        resources += ["-S", lib + "/res"]
    packages += re.findall(r'package="([^"]+)"', open(lib + "/AndroidManifest.xml").read())[:1]
if os.path.isdir("src/main/assets"):
    resources += ["-A", "src/main/assets"]
shutil.rmtree(T + "/generated-sources/r", ignore_errors=True)
os.makedirs(T + "/generated-sources/r")
subprocess.run(["aapt", "package", "-f", "-m", "--auto-add-overlay", "-M", "src/main/AndroidManifest.xml", *resources,
                "-I", FRAMEWORK, "-J", T + "/generated-sources/r", "-F", T + "/resources.ap_",
                "--extra-packages", ":".join(packages)], check=True)

os.makedirs(T + "/test-classes/com/android/tools", exist_ok=True)
with open(T + "/test-classes/com/android/tools/test_config.properties", "w") as f:
    here = os.getcwd()
    f.write(f"android_merged_manifest={here}/src/main/AndroidManifest.xml\n"
            f"android_merged_resources={here}/src/main/res\n"
            f"android_merged_assets={here}/src/main/assets\n"
            f"android_resource_apk={os.path.abspath(T)}/resources.ap_\n"
            "android_custom_package=com.bridemex.radarbot\n")

everything = len(sys.argv) > 2 and sys.argv[2] == "true"  # -Dbuild.all=true
excluded = set() if everything else set(re.findall(r"<exclude>([^<]+)</exclude>", open("pom.xml").read()))
shutil.rmtree(T + "/kotlin-sources", ignore_errors=True)
for kt in glob.glob("**/*.kt", root_dir="src/main/java", recursive=True):
    if kt not in excluded:
        os.makedirs(os.path.dirname(f"{T}/kotlin-sources/{kt}"), exist_ok=True)
        os.symlink(os.path.abspath("src/main/java/" + kt), f"{T}/kotlin-sources/{kt}")
