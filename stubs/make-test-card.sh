#!/usr/bin/env bash
# Makes the test card that stands in for a real smart card: a SoftHSM2 token (driver /usr/lib/softhsm/libsofthsm2.so)
# in DIR, labelled "FS USB Test Card", user PIN 1234, SO PIN (the PUK) 87654321, with an RSA key and its certificate
# (CKA_ID 01, DIR/signer.pem, extended key usage clientAuth and emailProtection) and a certificate without key
# (CKA_ID 02, DIR/nokey.pem). A program that uses the card needs SOFTHSM2_CONF=DIR/softhsm2.conf.
# Uses softhsm2-util (softhsm2), pkcs11-tool (opensc) and openssl. Usage: make-test-card.sh DIR [LABEL]
set -e
dir=$(mkdir -p "$1" && cd "$1" && pwd)
label=${2:-FS USB Test Card}
lib=/usr/lib/softhsm/libsofthsm2.so
export SOFTHSM2_CONF="$dir/softhsm2.conf"
if [ ! -f "$SOFTHSM2_CONF" ]; then
    rm -rf "$dir/tokens"
    mkdir -p "$dir/tokens"
    printf 'directories.tokendir = %s/tokens\nobjectstore.backend = file\nlog.level = ERROR\n' "$dir" > "$SOFTHSM2_CONF"
fi
softhsm2-util --init-token --free --label "$label" --pin 1234 --so-pin 87654321 >/dev/null
work=$(mktemp -d)
trap 'rm -rf "$work"' EXIT
cat > "$work/ext.cnf" <<CNF
[signer]
keyUsage = critical, digitalSignature, nonRepudiation, keyEncipherment
extendedKeyUsage = clientAuth, emailProtection
certificatePolicies = 1.3.6.1.4.1.99999.1
[nokey]
keyUsage = critical, digitalSignature
extendedKeyUsage = emailProtection
CNF
openssl req -x509 -newkey rsa:2048 -nodes -keyout "$work/key.pem" -out "$dir/signer.pem" -days 3650 \
    -subj "/CN=Test Signer/O=MoldSign Test" -config "$work/ext.cnf" -extensions signer 2>/dev/null
openssl req -x509 -newkey rsa:2048 -nodes -keyout "$work/other.pem" -out "$dir/nokey.pem" -days 3650 \
    -subj "/CN=Test Root/O=MoldSign Test" -config "$work/ext.cnf" -extensions nokey 2>/dev/null
openssl pkcs8 -topk8 -nocrypt -in "$work/key.pem" -outform DER -out "$work/key.der"
openssl pkey -in "$work/key.pem" -pubout -outform DER -out "$work/pub.der"
openssl x509 -in "$dir/signer.pem" -outform DER -out "$work/cert.der"
openssl x509 -in "$dir/nokey.pem" -outform DER -out "$work/nokey.der"
p11() { pkcs11-tool --module "$lib" --token-label "$label" --login --pin 1234 "$@" >/dev/null 2>&1; }
p11 --write-object "$work/key.der" --type privkey --id 01 --label signer
p11 --write-object "$work/pub.der" --type pubkey --id 01 --label signer
p11 --write-object "$work/cert.der" --type cert --id 01 --label signer
p11 --write-object "$work/nokey.der" --type cert --id 02 --label root
