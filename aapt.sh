# Generates R.java with aapt and swaps the real classes of each AAR into the android plugin's classpath entries.
set -e
cd "$(dirname "$0")"
out=target/generated-sources/r; mkdir -p $out
res=(); pk=()
for a in target/aars/*.aar; do
  n=$(basename "$a" .aar); d=target/aar/$n; rm -rf "$d"; mkdir -p "$d"
  unzip -q -o "$a" 'res/*' AndroidManifest.xml classes.jar -d "$d" 2>/dev/null || true
  ver=${n##*-}; ga=${n%-*}; art=${ga##*.}; grp=${ga%.*}
  ini=$(echo "$grp" | tr '.' '\n' | cut -c1 | tr -d '\n')
  j=target/unpacked-libs/${ini}_${art}_${ver}/classes.jar
  [ -f "$d/classes.jar" ] && [ -f "$j" ] && cp "$d/classes.jar" "$j"
  [ -d "$d/res" ] && res+=(-S "$d/res")
  p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1); [ -n "$p" ] && pk+=("$p")
done
extra=$(IFS=:; echo "${pk[*]}")
aapt package -f -m --auto-add-overlay -J $out -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" -A src/main/assets -I /usr/share/android-framework-res/framework-res.apk --extra-packages "$extra" -F target/resources.ap_
