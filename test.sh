#!/usr/bin/env bash
# Builds the project and runs its tests against real redis-server processes on loopback: a plain
# server, one with a password and an ACL user, a cluster of three masters, a master watched by a
# sentinel that requires a password, a master with a password watched by that sentinel and by one
# without a password, a TLS-only server that requires client certificates, and a spare server and a
# one-node cluster that tests shut down. They are stopped however the build ends.
set -u
cd "$(dirname "$0")"
dir=$(mktemp -d)
pids=()
cleanup() {
    kill "${pids[@]}" 2>/dev/null
    wait 2>/dev/null
    rm -rf "$dir"
}
trap cleanup EXIT
trap 'exit 1' INT TERM HUP

start() { # $1: name; the rest: redis-server arguments
    local name=$1
    shift
    mkdir -p "$dir/$name"
    (cd "$dir/$name" && exec redis-server "$@" --bind 127.0.0.1 --save '' --appendonly no) > "$dir/$name.log" 2>&1 &
    pids+=($!)
}

# Certificates: a CA, a server certificate for localhost/127.0.0.1, a client certificate (PKCS#8
# key), and a PKCS12 key store with the client's key and the CA.
tls=$dir/tls
mkdir -p "$tls"
(
    cd "$tls"
    openssl req -x509 -newkey rsa:2048 -nodes -days 2 -subj /CN=TestCA -keyout ca.key -out ca.crt
    openssl req -newkey rsa:2048 -nodes -subj /CN=localhost -keyout server.key -out server.csr
    printf 'subjectAltName=DNS:localhost,IP:127.0.0.1\n' > server.ext
    openssl x509 -req -in server.csr -CA ca.crt -CAkey ca.key -CAcreateserial -days 2 -extfile server.ext -out server.crt
    openssl req -newkey rsa:2048 -nodes -subj /CN=client -keyout client.key -out client.csr
    openssl x509 -req -in client.csr -CA ca.crt -CAkey ca.key -CAcreateserial -days 2 -out client.crt
    openssl pkcs12 -export -in client.crt -inkey client.key -certfile ca.crt -passout pass:secret -out client.p12
) > "$dir/openssl.log" 2>&1 || { cat "$dir/openssl.log"; exit 1; }

start plain --port 16401
start auth --port 16402 --requirepass secret --user alice on '>wonder' '~*' '&*' '+@all'
start spare --port 16405
for port in 17001 17002 17003; do
    start "node$port" --port $port --cluster-enabled yes --cluster-config-file nodes.conf
done
start lone --port 17004 --cluster-enabled yes --cluster-config-file nodes.conf
start master --port 16403
start pwmaster --port 16406 --requirepass masterpass
sentinel() { # $1: port; the rest: lines of its configuration
    local port=$1
    shift
    mkdir -p "$dir/sentinel$port"
    printf '%s\n' "port $port" "$@" > "$dir/sentinel$port/sentinel.conf"
    start "sentinel$port" sentinel.conf --sentinel
}
watch_pwmaster=('sentinel monitor pwmaster 127.0.0.1 16406 1' 'sentinel auth-pass pwmaster masterpass')
sentinel 26403 'requirepass sentpass' 'sentinel monitor mymaster 127.0.0.1 16403 1' "${watch_pwmaster[@]}"
sentinel 26406 "${watch_pwmaster[@]}"
start tls --port 0 --tls-port 16404 --tls-cert-file "$tls/server.crt" --tls-key-file "$tls/server.key" \
    --tls-ca-cert-file "$tls/ca.crt" --tls-auth-clients yes

for port in 16401 16402 16403 16405 16406 17001 17002 17003 17004 26403 26406; do
    for _ in $(seq 50); do
        redis-cli -p $port --no-auth-warning -a x ping 2>&1 | grep -qE 'PONG|NOAUTH|WRONGPASS|invalid' && break
        sleep 0.1
    done
done
redis-cli --cluster create 127.0.0.1:17001 127.0.0.1:17002 127.0.0.1:17003 --cluster-replicas 0 --cluster-yes > "$dir/cluster.log" 2>&1 \
    || { cat "$dir/cluster.log"; exit 1; }
redis-cli -p 17004 cluster addslotsrange 0 16383 > /dev/null
for port in 17001 17004; do
    for _ in $(seq 100); do
        redis-cli -p $port cluster info | grep -q 'cluster_state:ok' && break
        sleep 0.1
    done
done

REDIS_TEST_TLS_DIR=$tls mvn -B test "$@"
