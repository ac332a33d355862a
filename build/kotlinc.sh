#!/usr/bin/env bash
# Kotlin 1.7.22 with kotlin-android-extensions, whose jar is built for the embeddable compiler (kotlin-maven-plugin
# runs the other one). Usage: kotlinc.sh OUTPUT_DIR CLASSPATH SOURCE_ROOT...
# It compiles into a folder of its own, then copies the classes to OUTPUT_DIR: with target/classes, which holds the
# AARs' classes, as its output the compiler doesn't find their nested classes.
set -euo pipefail
cd "$(dirname "$0")/.."
out=$1 cp=$2
shift 2
# Robolectric's test-parameter-injector carries module metadata newer than this compiler reads; no test calls it.
cp=$(tr ':' '\n' <<<"$cp" | grep -v /test-parameter-injector- | paste -sd: -)
rm -rf "$out-kotlin"
java -cp "target/kotlinc/*" org.jetbrains.kotlin.cli.jvm.K2JVMCompiler -no-stdlib -no-reflect -jvm-target 1.8 -nowarn \
  -Xplugin=target/plugins/kotlin-android-extensions-1.7.22.jar \
  -P plugin:org.jetbrains.kotlin.android:package=com.welranor.myneoapp \
  -P "plugin:org.jetbrains.kotlin.android:variant=main;$PWD/src/main/res" \
  -Xnullability-annotations=@android.annotation:ignore -Xskip-metadata-version-check \
  -classpath "$cp" -d "$out-kotlin" "$@"
mkdir -p "$out"
cp -r "$out-kotlin/." "$out/"
