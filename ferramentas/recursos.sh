#!/usr/bin/env bash
# Abre os AARs que o Maven copiou para target/aar, junta suas classes em target/aar-classes e gera,
# com o aapt do Debian, as classes R (do app e de cada biblioteca) e o pacote de recursos que o
# Robolectric lê (target/recursos.ap_, apontado por com/android/tools/test_config.properties).
set -euo pipefail
raiz=$(cd "${1:-.}" && pwd)
alvo=$raiz/target
abertos=$alvo/aar-abertos
classes=$alvo/aar-classes
r=$alvo/generated-sources/r
rm -rf "$abertos" "$r" "$alvo/lstar"
mkdir -p "$abertos" "$classes" "$r" "$alvo/test-classes/com/android/tools" "$alvo/lstar/res/values"

recursos=()
pacotes=()
for aar in "$alvo"/aar/*.aar; do
  pasta=$abertos/$(basename "$aar" .aar)
  unzip -qo "$aar" -d "$pasta"
  for jar in "$pasta"/classes.jar "$pasta"/libs/*.jar; do
    [ -f "$jar" ] && unzip -qo "$jar" -d "$classes" -x 'META-INF/*'
  done
  pacote=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$pasta/AndroidManifest.xml" | head -n 1)
  [ -n "$pacote" ] && pacotes+=("$pacote")
  if [ -d "$pasta/res" ]; then
    # O aapt 1 não conhece a forma curta <id name="x"/> dos AARs novos.
    find "$pasta/res" -path '*/values*' -name '*.xml' -exec \
      sed -i -E 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' {} +
    recursos+=(-S "$pasta/res")
  fi
done

# android:lStar (API 31) falta no framework-res do Debian: um pacote "android" mínimo o declara.
cat > "$alvo/lstar/AndroidManifest.xml" <<'XML'
<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="android"/>
XML
cat > "$alvo/lstar/res/values/lstar.xml" <<'XML'
<resources>
  <attr name="lStar" format="float"/>
  <public type="attr" name="lStar" id="0x01010647"/>
</resources>
XML
aapt package -f -x -M "$alvo/lstar/AndroidManifest.xml" -S "$alvo/lstar/res" -F "$alvo/lstar/lstar.apk"

proprios=()
[ -d "$raiz/src/main/res" ] && proprios=(-S "$raiz/src/main/res")
extras=$(IFS=:; echo "${pacotes[*]}")
aapt package -f -m --auto-add-overlay -M "$raiz/src/main/AndroidManifest.xml" \
  -I /usr/share/android-framework-res/framework-res.apk -I "$alvo/lstar/lstar.apk" \
  "${proprios[@]}" "${recursos[@]}" --extra-packages "$extras" -J "$r" -F "$alvo/recursos.ap_" \
  2> >(grep -v 'is beyond type entryCount' >&2)

cat > "$alvo/test-classes/com/android/tools/test_config.properties" <<PROP
android_merged_manifest=$raiz/src/main/AndroidManifest.xml
android_resource_apk=$alvo/recursos.ap_
android_custom_package=br.com.zalrato
PROP
