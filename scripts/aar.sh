#!/usr/bin/env bash
# 构建辅助：解包 target/aar 下的 AAR（classes.jar 进 target/classes，res 交给 aapt），
# 用 Debian 的 aapt 链接 src/main/res 与各 AAR 的资源，生成库的 R 类与 .ap_，
# 并写出 Robolectric 读取的 com/android/tools/test_config.properties。
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
FW=/usr/share/android-framework-res/framework-res.apk
rm -rf "$T/aar-unpacked" "$T/generated-sources/r"
mkdir -p "$T/aar-unpacked" "$T/generated-sources/r" "$T/classes" "$T/test-classes/com/android/tools"

res_args=()
pkgs=()
for aar in "$T"/aar/*.aar; do
    name=$(basename "$aar" .aar)
    dir="$T/aar-unpacked/$name"
    mkdir -p "$dir"
    unzip -qo "$aar" -d "$dir"
    # 测试范围的 AAR（Robolectric 带来的 androidx.test）只进测试类路径
    out="$T/classes"
    if [[ "$name" == monitor-* || "$name" == espresso-* ]]; then out="$T/test-classes"; fi
    [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d "$out"
    for j in "$dir"/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d "$out"; done
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
        # aapt v1 不认 values 里的 <id name="x"/>，改写为 <item type="id" name="x"/>
        find "$dir/res" -path '*/values*' -name '*.xml' -exec sed -i -E 's#<id name="([^"]+)"[[:space:]]*/>#<item type="id" name="\1"/>#g' {} +
        res_args+=(-S "$dir/res")
        pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
    fi
done

extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" \
    -I "$FW" -F "$T/app.ap_" -J "$T/generated-sources/r" --extra-packages "$extra"
# 本应用的 R 由 src/main/java/com/gartedor/app/R.java 维护（public.xml 固定其编号）
rm -f "$T/generated-sources/r/com/gartedor/app/R.java"

cat > "$T/test-classes/com/android/tools/test_config.properties" <<EOF
android_resource_apk=$(pwd)/$T/app.ap_
android_merged_manifest=$(pwd)/src/main/AndroidManifest.xml
android_custom_package=com.gartedor.app
EOF
