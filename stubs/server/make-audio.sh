#!/bin/bash
# Stand-in for the app's server: makes its audio into the build dir $1 (called by build/prepare.sh):
# stream.mp3, the ~12 s loop every live station plays (speech and a scale), and notice.mp3, the
# clip of Voice/only_taiwan.mp3. MPEG-1 layer III, 44.1 kHz joint stereo, 64 kbps CBR, no tag frame.
set -euo pipefail
t=$1
if ! command -v sox >/dev/null || ! command -v lame >/dev/null || ! command -v espeak-ng >/dev/null; then
  DEBIAN_FRONTEND=noninteractive apt-get install -y -qq sox lame espeak-ng >/dev/null
fi
a=$(mktemp -d)
trap 'rm -rf "$a"' EXIT
say() { espeak-ng -s 150 -w "$a/raw.wav" "$2"; sox "$a/raw.wav" -r 44100 -c 2 "$a/$1.wav"; }
say v1 "You are listening to the local test radio stream."
say v2 "All stations of this test server play this loop."
say v3 "This station can only be heard in Taiwan."
notes=()
for f in 262 294 330 349 392 440 494 523; do
  sox -n -r 44100 -c 2 "$a/n$f.wav" synth 0.4 sine "$f" fade 0.02 0.4 0.05 vol 0.5
  notes+=("$a/n$f.wav")
done
sox -n -r 44100 -c 2 "$a/pause.wav" trim 0 0.7
sox "$a/v1.wav" "$a/pause.wav" "${notes[@]}" "$a/pause.wav" "$a/v2.wav" "$a/pause.wav" "$a/loop.wav"
lame --quiet -t --cbr -b 64 -m j --resample 44.1 "$a/loop.wav" "$t/stream.mp3.part"
lame --quiet -t --cbr -b 64 -m j --resample 44.1 "$a/v3.wav" "$t/notice.mp3.part"
mv "$t/stream.mp3.part" "$t/stream.mp3"
mv "$t/notice.mp3.part" "$t/notice.mp3"
