#!/bin/bash
# Lays out a TFA home on this machine for TFAMain and CommandLine:
#   tfa_home.sh <tfaHome> [-host <node name>] [-crsowner <user>] [-dbowner <user>] [-keys <tfaHome of another node>] [-port <port>] [-nocerts]
# <tfaHome>/install.properties  AHF_HOME=<tfaHome>, DATA_DIR=<tfaHome>/data, DIAG_DIR=<tfaHome>/diag
# DATA_DIR/tfa_setup.txt        DAEMON_OWNER (the user running this), NODE_NAMES, BUILD_ID
# DATA_DIR/internal/config.properties, DATA_DIR/internal/ssl.properties (passwords stored with
# EncryptionUtil), DATA_DIR/server.jks and client.jks (keytool; each trusts the other's key),
# <tfaHome>/bin/tfactl (stand-in), <tfaHome>/resources (data files of scans and collections).
# -crsowner lays out a cluster stack home whose
# crs/install/crsconfig_params names the owner, whom the daemon adds to its access list at start.
# The OS files the daemon reads for database owners are stand-ins under OS_ROOT=<tfaHome>
# (tfa_setup.txt): -dbowner lays out a database home <tfaHome>/db owned by that user, named in
# <tfaHome>/etc/oratab and in the inventory (etc/oraInst.loc, oraInventory/ContentsXML/inventory.xml).
# -keys takes the key stores and ssl.properties of another node's home, so the nodes trust each other.
# -port makes a node of a cluster: it listens on its node name's address (publicIp=true) at this port,
# which its port map (DATA_DIR/internal/portmapping.txt) names.
# -nocerts lays out <tfaHome>/public.jks, the key store a build's nodes share, instead of server.jks and
# client.jks: the daemon's SecureTFA has those generated (<tfaHome>/jre: the JDK, for its keytool).
# Needs the compiled module (mvn package) for EncryptionUtil.
set -euo pipefail
usage() { echo "Usage: $0 <tfaHome> [-host <node name>] [-crsowner <user>] [-dbowner <user>] [-keys <tfaHome>] [-port <port>] [-nocerts]" >&2; exit 1; }
[ $# -ge 1 ] || usage
H=$(mkdir -p "$1" && cd "$1" && pwd); shift
HOST=$(hostname); OWNER=""; KEYS=""; PORT=""; NOCERTS=""
DBOWNER=""
while [ $# -gt 0 ]; do
  case "$1" in
    -host) HOST=$2; shift 2;;
    -crsowner) OWNER=$2; shift 2;;
    -dbowner) DBOWNER=$2; shift 2;;
    -keys) KEYS=$(cd "$2" && pwd); shift 2;;
    -port) PORT=$2; shift 2;;
    -nocerts) NOCERTS=1; shift;;
    *) usage;;
  esac
done
HERE=$(cd "$(dirname "$0")" && pwd)
CLASSES=$HERE/../target/classes
DATA=$H/data; DIAG=$H/diag; INT=$DATA/internal
ME=$(id -un)
mkdir -p "$INT" "$DIAG/tfactl/user_$ME" "$H/bin" "$DATA/repository"
chmod 755 "$H" "$DATA" "$INT" "$DIAG" "$DIAG/tfactl"
install -m 755 "$HERE/../../stubs/tfa-bin/tfactl" "$H/bin/tfactl"
cp -R "$HERE/../resources" "$H/"
ln -sfn "$(dirname "$(dirname "$(readlink -f "$(command -v java)")")")" "$H/jre"

printf 'AHF_HOME=%s\nDATA_DIR=%s\nDIAG_DIR=%s\n' "$H" "$DATA" "$DIAG" > "$H/install.properties"
printf 'DAEMON_OWNER=%s\nNODE_NAMES=%s\nBUILD_ID=1.0\n' "$ME" "$HOST" > "$DATA/tfa_setup.txt"
if [ -n "$OWNER" ]; then
  mkdir -p "$H/crs/crs/install"
  echo "ORACLE_OWNER=$OWNER" > "$H/crs/crs/install/crsconfig_params"
  echo "CRS_HOME=$H/crs" >> "$DATA/tfa_setup.txt"
fi
echo "OS_ROOT=$H" >> "$DATA/tfa_setup.txt"
if [ -n "$DBOWNER" ]; then
  mkdir -p "$H/etc" "$H/db" "$H/oraInventory/ContentsXML"
  chown "$DBOWNER" "$H/db"
  echo "db:$H/db:N" > "$H/etc/oratab"
  echo "inventory_loc=$H/oraInventory" > "$H/etc/oraInst.loc"
  printf '<INVENTORY>\n<HOME_LIST>\n<HOME NAME="OraDB" LOC="%s" TYPE="O" IDX="1"/>\n</HOME_LIST>\n</INVENTORY>\n' \
    "$H/db" > "$H/oraInventory/ContentsXML/inventory.xml"
fi
[ -f "$INT/config.properties" ] || printf 'publicIp=false\n' > "$INT/config.properties"
if [ -n "$PORT" ]; then
  printf 'publicIp=true\nport=%s\nusablePorts=%s\n' "$PORT" "$PORT" >> "$INT/config.properties"
  echo "$HOST=$PORT" > "$INT/portmapping.txt"
fi

if [ -n "$KEYS" ]; then
  for f in data/server.jks data/client.jks public.jks; do [ ! -f "$KEYS/$f" ] || cp -p "$KEYS/$f" "$H/$f"; done
  sed "s|$KEYS/|$H/|" "$KEYS/data/internal/ssl.properties" > "$INT/ssl.properties"
  chmod 600 "$INT/ssl.properties"
  echo "TFA home laid out in $H (node $HOST, keys of $KEYS)"; exit 0
fi
pw() { head -c 18 /dev/urandom | base64 | tr -d '/+='; }
kt() { keytool -noprompt "$@" > "$INT/keytool.log" 2>&1 || { cat "$INT/keytool.log" >&2; exit 1; }; }
SSP=$(pw); SKP=$(pw); CSP=$(pw); CKP=$(pw)
rm -f "$DATA/server.jks" "$DATA/client.jks"
if [ -n "$NOCERTS" ]; then
  umask 077; kt -genkeypair -storetype JKS -keystore "$H/public.jks" -storepass "$SSP" -keypass "$SKP" -alias tfapublic \
     -keyalg RSA -keysize 2048 -validity 365 -dname "CN=TFA public"
  ENC=($(java -cp "$CLASSES" oracle.rat.tfa.util.EncryptionUtil "$SKP" "$SSP")); rm -f "$INT/keytool.log"
  printf 'sslKey=1\nclientCert=%s\nclientKeyStorePass=%s\nclientTrustStorePass=%s\nserverKeyStorePass=%s\nserverTrustStorePass=%s\n' \
    "$H/public.jks" "${ENC[0]}" "${ENC[1]}" "${ENC[0]}" "${ENC[1]}" > "$INT/ssl.properties"
  echo "TFA home laid out in $H (node $HOST, no certificates yet)"; exit 0
fi
kt -genkeypair -storetype JKS -keystore "$DATA/server.jks" -storepass "$SSP" -keypass "$SKP" -alias tfaserver \
   -keyalg RSA -keysize 2048 -validity 365 -dname "CN=$HOST, OU=TFA server"
kt -genkeypair -storetype JKS -keystore "$DATA/client.jks" -storepass "$CSP" -keypass "$CKP" -alias tfaclient \
   -keyalg RSA -keysize 2048 -validity 365 -dname "CN=$HOST, OU=TFA client"
kt -exportcert -keystore "$DATA/server.jks" -storepass "$SSP" -alias tfaserver -file "$INT/server.cer"
kt -exportcert -keystore "$DATA/client.jks" -storepass "$CSP" -alias tfaclient -file "$INT/client.cer"
kt -importcert -keystore "$DATA/server.jks" -storepass "$SSP" -alias tfaclient -file "$INT/client.cer"
kt -importcert -keystore "$DATA/client.jks" -storepass "$CSP" -alias tfaserver -file "$INT/server.cer"
rm -f "$INT/server.cer" "$INT/client.cer" "$INT/keytool.log"
chmod 600 "$DATA/server.jks" "$DATA/client.jks"

ENC=($(java -cp "$CLASSES" oracle.rat.tfa.util.EncryptionUtil "$CKP" "$CSP" "$SKP" "$SSP"))
umask 077
printf 'sslKey=1\nclientCert=%s\nclientKeyStorePass=%s\nclientTrustStorePass=%s\nserverKeyStorePass=%s\nserverTrustStorePass=%s\n' \
  "$DATA/client.jks" "${ENC[0]}" "${ENC[1]}" "${ENC[2]}" "${ENC[3]}" > "$INT/ssl.properties"
echo "TFA home laid out in $H (node $HOST)"
