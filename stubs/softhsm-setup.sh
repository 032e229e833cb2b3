#!/usr/bin/env bash
# Lays out the PKCS#11 token that stands in for the USB token: a SoftHSM2 token (Debian's
# softhsm2) and the folder that VimassData.ROOT_PATH names.
#   bash stubs/softhsm-setup.sh [DIR]      (DIR defaults to target/ at the repo root)
# Makes, anew each run:
#   DIR/softhsm/softhsm2.conf   its tokens in DIR/softhsm/tokens: set SOFTHSM2_CONF to it
#   a token labelled "vimass", user PIN $USER_PIN (default 123456), SO PIN $SO_PIN
#   DIR/vimass/Libs/<the token library names VimassMPKIFunc uses> -> libsofthsm2.so
#   DIR/vimass/softtoken.key    the soft OTP key text (VimassData.TEMP3), random
# Then run with -Dvimass.root=DIR/vimass/ and -Dvimass.token=<the token's number, see below>.
set -euo pipefail
DIR="${1:-$(cd "$(dirname "$0")/.." && pwd)/target}"
mkdir -p "$DIR"
DIR="$(cd "$DIR" && pwd)"
LIB="${SOFTHSM2_LIB:-/usr/lib/softhsm/libsofthsm2.so}"
USER_PIN="${USER_PIN:-123456}"
SO_PIN="${SO_PIN:-12345678}"
[ -f "$LIB" ] || { echo "no $LIB: apt-get install softhsm2" >&2; exit 1; }

rm -rf "$DIR/softhsm" "$DIR/vimass"
mkdir -p "$DIR/softhsm/tokens" "$DIR/vimass/Libs"
printf 'directories.tokendir = %s\nobjectstore.backend = file\nlog.level = ERROR\nslots.removable = false\n' \
    "$DIR/softhsm/tokens" > "$DIR/softhsm/softhsm2.conf"
export SOFTHSM2_CONF="$DIR/softhsm/softhsm2.conf"
# The token's number is the digits of its serial's last four characters (VimassSoftToken):
# SoftHSM's serials are random hex, so a token is made anew until those hold a digit.
for attempt in 1 2 3 4 5 6 7 8; do
    rm -rf "$DIR/softhsm/tokens"/*
    softhsm2-util --init-token --free --label vimass --so-pin "$SO_PIN" --pin "$USER_PIN" >/dev/null
    SERIAL="$(softhsm2-util --show-slots | sed -n 's/^ *Serial number: *\([0-9a-f]\{16\}\).*/\1/p')"
    case "${SERIAL: -4}" in *[0-9]*) break ;; esac
done

for name in lib2pkcs11x64sc.dll lib3pkcs11x64sc.dll lib3pkcs11x64sd.dll lib2pkcs11x64sd.dll; do
    ln -s "$LIB" "$DIR/vimass/Libs/$name"
done
# 10,040 characters at least: an offset of up to 9999 plus a 40-character secret.
head -c 7000 /dev/urandom | base32 -w 0 > "$DIR/vimass/softtoken.key"

echo "SOFTHSM2_CONF=$SOFTHSM2_CONF"
echo "vimass.root=$DIR/vimass/"
echo "token serial=$SERIAL  (vimass.token=${SERIAL: -4} binds this install to it)"
